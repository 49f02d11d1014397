package com.zalnenor.android.min;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Provides session information.
 */
public interface SessionSource {
    /**
     * @return the tracker correlation id.
     */
    @Nullable
    String getCorrelationId();

    /**
     * The tracking event this session belongs to.
     */
    @NonNull
    AdOwner getEvent();

    @NonNull
    String getSessionId();
}
