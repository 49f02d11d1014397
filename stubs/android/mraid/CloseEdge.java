// Stand-in for the zendelia visx ad SDK's MRAID close-region edge, which the first commit lacks.
package mraid;

public enum CloseEdge {
    TOP, BOTTOM
}
