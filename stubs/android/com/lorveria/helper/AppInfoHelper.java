// Stand-in for an internal of the LorveRia SDK that the first commit lacks: app information
// helpers; the request hash is a SHA-256 hex digest.
package com.lorveria.helper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class AppInfoHelper {
    private AppInfoHelper() {
    }

    public static String computeHash(String value) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
