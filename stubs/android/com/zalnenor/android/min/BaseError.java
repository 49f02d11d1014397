// Stand-in for the zalnenor ad SDK's base error of a placement, which the first commit lacks.
package com.zalnenor.android.min;

import androidx.annotation.Nullable;

public class BaseError extends Exception {
    public final String placementId;
    @Nullable public final String errorLink;
    @Nullable public final Object details;
    @Nullable public final Object context;
    public final int code;

    public BaseError(String placementId, @Nullable Throwable cause, @Nullable String errorLink, String message,
                     @Nullable Object details, @Nullable Object context, int code) {
        super(message, cause);
        this.placementId = placementId;
        this.errorLink = errorLink;
        this.details = details;
        this.context = context;
        this.code = code;
    }

    public int getErrorCode() {
        return code;
    }
}
