/* Stand-in for AdMob's LoadAdError (play-services-ads needs the Play services app and the ad
 * network, neither of which is here): why an ad did not load. */
package com.google.android.gms.ads;

public final class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain) { super(code, message, domain); }
}
