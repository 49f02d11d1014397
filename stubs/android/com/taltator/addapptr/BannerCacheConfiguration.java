/* Stand-in for the AATKit ad SDK's BannerCacheConfiguration (the ad SDK is not here, and no ad
 * network is reached): a banner cache's placement name and size. */
package com.taltator.addapptr;

public class BannerCacheConfiguration {
    final String placementName;
    final int size;
    private boolean shouldCacheAdditionalAdAtStart;

    public BannerCacheConfiguration(String placementName, int size) {
        this.placementName = placementName;
        this.size = size;
    }

    public boolean isShouldCacheAdditionalAdAtStart() { return shouldCacheAdditionalAdAtStart; }

    public void setShouldCacheAdditionalAdAtStart(boolean value) { shouldCacheAdditionalAdAtStart = value; }
}
