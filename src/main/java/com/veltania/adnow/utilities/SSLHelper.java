/*
 * Builds one SSLSocketFactory when the class is first loaded, and hands out that same instance
 * through the public field and getSslSocketFactory().
 */
package com.veltania.adnow.utilities;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * The socket factory every HTTPS request of the app uses: the default SSLContext's, so the JVM's
 * or device's trust store decides which servers are trusted.
 */
public final class SSLHelper {

    public static final SSLSocketFactory sslSocketFactory = createSocketFactory();

    private SSLHelper() {
    }

    public static SSLSocketFactory getSslSocketFactory() {
        return sslSocketFactory;
    }

    private static SSLSocketFactory createSocketFactory() {
        try {
            // A failure is rethrown unchecked. Because this runs in the static initializer, the
            // first user of the class sees it as an ExceptionInInitializerError.
            return SSLContext.getDefault().getSocketFactory();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
