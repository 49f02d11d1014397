/*
 * Builds absolute HTTPS URIs on a fixed API host from a path.
 */
package com.zalnenor.android.min;

import androidx.annotation.NonNull;

import java.net.URI;
import java.net.URISyntaxException;

public class ApiUriBuilder {
    private static final String BASE_URL = "api.adnetwork.example";
    private static final String SCHEME = "https";

    @NonNull
    public static URI buildUri(String path) {
        try {
            // A leading slash is added when missing, so "ads" and "/ads" give the same URI; a null
            // path throws NullPointerException, which the catch does not handle.
            path = (path.startsWith("/") ? "" : "/") + path;
            return new URI(String.format("%s://%s%s", SCHEME, BASE_URL, path));
        } catch (URISyntaxException e){
            return null;
        }
    }
}
