// Stand-in for the zalnenor ad SDK's time parsing error, which the first commit lacks.
package com.zalnenor.android.min;

import androidx.annotation.Nullable;

public class TimeFormatException extends Exception {
    public TimeFormatException(String message, @Nullable Throwable cause) {
        super(message, cause);
    }
}
