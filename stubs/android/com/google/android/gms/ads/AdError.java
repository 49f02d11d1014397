/* Stand-in for AdMob's AdError (play-services-ads needs the Play services app and the ad network,
 * neither of which is here): an error code, message and domain. */
package com.google.android.gms.ads;

public class AdError {
    private final int code;
    private final String message;
    private final String domain;

    public AdError(int code, String message, String domain) {
        this.code = code;
        this.message = message;
        this.domain = domain;
    }

    public int getCode() { return code; }

    public String getMessage() { return message; }

    /**
     * A plain field list here; AdMob's AdError.toString gives a JSON text.
     */
    @Override public String toString() { return "AdError{code=" + code + ", message=" + message + ", domain=" + domain + "}"; }
}
