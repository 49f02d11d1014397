/*
 * Wraps URLEncoder with UTF-8, so "a+b/c=" becomes "a%2Bb%2Fc%3D" and a space becomes "+" rather
 * than "%20".
 */
package com.veltania.adnow.utilities;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Percent-encodes a query value (e.g. Base64 text, whose '+', '/' and '=' must be escaped).
 */
public final class UriEncoder {

    private UriEncoder() {
    }

    public static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
