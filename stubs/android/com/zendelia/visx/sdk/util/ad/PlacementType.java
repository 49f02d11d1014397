// Stand-in for the zendelia visx ad SDK's ad placement type, which the first commit lacks.
package com.zendelia.visx.sdk.util.ad;

public enum PlacementType {
    INLINE, INTERSTITIAL
}
