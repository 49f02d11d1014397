// Stand-in for the zalnenor ad SDK's client token error, which the first commit lacks.
package com.zalnenor.android.min;

import androidx.annotation.Nullable;

public class ClientTokenException extends Exception {
    @Nullable public final String errorLink;

    public ClientTokenException(String message, @Nullable Throwable cause, @Nullable String errorLink) {
        super(message, cause);
        this.errorLink = errorLink;
    }
}
