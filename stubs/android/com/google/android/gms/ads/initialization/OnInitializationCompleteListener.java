/* Stand-in for AdMob's OnInitializationCompleteListener (play-services-ads needs the Play services
 * app and the ad network, neither of which is here). */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
