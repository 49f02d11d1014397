/* Stand-in for AdMob's FullScreenContentCallback (play-services-ads needs the Play services app
 * and the ad network, neither of which is here): events of a shown full-screen ad (the stand-in
 * never has one to show). */
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {}

    public void onAdFailedToShowFullScreenContent(AdError error) {}

    public void onAdShowedFullScreenContent() {}
}
