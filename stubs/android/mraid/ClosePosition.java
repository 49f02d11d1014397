// Stand-in for the zendelia visx ad SDK's MRAID close-button position, which the first commit lacks.
package mraid;

public enum ClosePosition {
    TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
}
