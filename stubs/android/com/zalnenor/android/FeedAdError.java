// Stand-in for the zalnenor ad SDK's public error type, which the first commit lacks.
package com.zalnenor.android;

import androidx.annotation.NonNull;

public interface FeedAdError {
    @NonNull String getErrorMessage();

    int getErrorCode();
}
