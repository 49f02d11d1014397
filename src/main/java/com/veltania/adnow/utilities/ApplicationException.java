/*
 * Checked exception that carries the server's refusal text as its message.
 */
package com.veltania.adnow.utilities;

/**
 * A request the server understood but refused (its description is the message).
 */
public class ApplicationException extends Exception {

    public ApplicationException(String message) {
        super(message);
    }
}
