/*
 * Opens HttpURLConnections to the URL from an EndpointConfig, with short timeouts and an
 * uncompressed response requested, and exposes the config's two names.
 */
package com.raltatia;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpConnectionFactory implements ConnectionProvider {
    public URL url;
    public EndpointConfig config;

    public HttpConnectionFactory(@NonNull EndpointConfig httpConfig) {
        config = httpConfig;
        try {
            // A malformed URL leaves url null; openConnection then hits a NullPointerException,
            // catches it and returns null.
            url = new URL(config.getUrl());
        } catch (MalformedURLException e) {
        }
    }

    @Override
    public HttpURLConnection openConnection() {
        HttpURLConnection httpUrlConnection = null;
        try {
            httpUrlConnection = (HttpURLConnection) url.openConnection();
            // Timeouts are 2 s to connect and 1 s per read, and "identity" asks the server not to
            // compress the body.
            httpUrlConnection.setConnectTimeout(2000);
            httpUrlConnection.setReadTimeout(1000);
            httpUrlConnection.setRequestProperty("Accept-Encoding", "identity");
        } catch (IOException | NullPointerException | IllegalStateException ignore) {
        }
        return httpUrlConnection;
    }

    @Override
    public final String getPrimaryName() {
        return config.primaryName;
    }

    @Override
    public final String getSecondaryName() {
        return config.secondaryName;
    }
}
