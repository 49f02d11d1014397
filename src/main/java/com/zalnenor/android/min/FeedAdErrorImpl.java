/*
 * Copies the message and code of an ApiError into final fields and exposes them as a FeedAdError.
 */
package com.zalnenor.android.min;

import androidx.annotation.NonNull;

import com.zalnenor.android.FeedAdError;

public class FeedAdErrorImpl implements FeedAdError {
    public final String message;
    public final int errorCode;

    public FeedAdErrorImpl(ApiError src) {
        message = src.getMessage();
        errorCode = src.getCode();
    }


    @Override public @NonNull String getErrorMessage() {
        return message;
    }

    @Override public int getErrorCode() {
        return errorCode;
    }

    @Override public java.lang.String toString() {
        // For example, code 3 with message "timeout" gives "FeedAdError (3): timeout".
        return "FeedAdError ("+errorCode+"): "+message;
    }

}
