// Stand-in for the zalnenor ad SDK's error as the API reports it, which the first commit lacks.
package com.zalnenor.android.min;

public interface ApiError {
    String getMessage();

    int getCode();
}
