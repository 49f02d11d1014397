package com.zalnenor.android.min;

import android.util.Base64;

import com.zalnenor.proto.Auth$ClientToken;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * Client token.
 */
public class ClientToken {

    public final Auth$ClientToken token;

    /**
     * Constructor
     *
     * @param tokenData Base64 encoded token data.
     * @throws ClientTokenException if the given data cannot be deserialized.
     */
    public ClientToken(String tokenData) throws ClientTokenException {
        // Malformed Base64 makes Base64.decode throw IllegalArgumentException, which is not turned
        // into a ClientTokenException.
        byte[] data = Base64.decode(tokenData, Base64.DEFAULT);
        try {
            token = Auth$ClientToken.parseFrom(data);
        } catch (InvalidProtocolBufferException e) {
            // Only protobuf parse failures become ClientTokenException; the parse exception is not
            // kept as the cause.
            throw new ClientTokenException("invalid client token", null, null);
        }
    }

    /**
     * Get parsed token instance.
     *
     * @return Client token.
     */
    public Auth$ClientToken getToken() {
        return token;
    }

}
