/* Stand-in for the AATKit ad SDK's PlacementSize (the ad SDK is not here, and no ad network is
 * reached): the kind of a placement. */
package com.taltator.addapptr;

public enum PlacementSize {
    Fullscreen,
    Banner320x53
}
