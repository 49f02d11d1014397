/* Stand-in for AdMob's AdListener (play-services-ads needs the Play services app and the ad
 * network, neither of which is here): banner load events. */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {}

    public void onAdFailedToLoad(LoadAdError error) {}
}
