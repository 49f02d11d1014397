/* Stand-in for AdMob's AdRequest (play-services-ads needs the Play services app and the ad
 * network, neither of which is here): an ad request with no targeting; the stand-in ad views
 * answer it with no fill. */
package com.google.android.gms.ads;

public final class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {}

    public static final class Builder {
        public AdRequest build() { return new AdRequest(); }
    }
}
