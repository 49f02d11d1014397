/*
 * A checked exception that carries an HTTP status beside its message. The message-only constructor
 * chains to the other one with 0, which getStatusCode() then returns.
 */
package com.veltania.adnow.utilities;

/**
 * A server answered with an unexpected HTTP status (statusCode) or reply; statusCode is 0 when
 * the reply itself was wrong.
 */
public class ServerException extends Exception {

    private final int statusCode;

    public ServerException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public ServerException(String message) {
        this(message, 0);
    }

    public int getStatusCode() {
        return statusCode;
    }
}
