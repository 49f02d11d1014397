/* Stand-in for the AATKit ad SDK's BannerCache (the ad SDK is not here, and no ad network is
 * reached): a cache that never fills, so consume always finds no banner. */
package com.taltator.addapptr;

public class BannerCache {
    private final BannerCacheConfiguration configuration;

    public BannerCache(BannerCacheConfiguration configuration) { this.configuration = configuration; }

    /** The next cached banner, or null when there is none (always, here). */
    public BannerPlacementLayout consume(boolean force) { return null; }
}
