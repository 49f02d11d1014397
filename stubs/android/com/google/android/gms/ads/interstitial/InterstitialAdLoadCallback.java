/* Stand-in for AdMob's InterstitialAdLoadCallback (play-services-ads needs the Play services app
 * and the ad network, neither of which is here): the outcome of InterstitialAd.load. */
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {
    public void onAdLoaded(InterstitialAd ad) {}

    public void onAdFailedToLoad(LoadAdError error) {}
}
