/*
 * Connection factory that takes the base factory's connection, casts it to HTTPS and installs a
 * TlsSocketFactory on it.
 */
package com.raltatia;

import androidx.annotation.NonNull;

import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;

public final class TlsUrlConnectionFactory extends HttpConnectionFactory {

    @Override
    public final HttpURLConnection openConnection() {
        HttpsURLConnection connection = (HttpsURLConnection) super.openConnection();
        try {
            // A failure to build the socket factory is swallowed, and the connection keeps its
            // default socket factory. A non-HTTPS connection has already failed the cast above
            // with ClassCastException.
            connection.setSSLSocketFactory(new TlsSocketFactory());
        } catch (NullPointerException | NoSuchAlgorithmException | KeyManagementException ignored) {}

        return connection;
    }

    public TlsUrlConnectionFactory(@NonNull ConnectionRequest aRequest) {
        super(aRequest);
    }
}
