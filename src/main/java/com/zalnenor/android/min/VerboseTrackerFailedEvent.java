/*
 * Error event for a VAST tracker request that failed. It carries the tracker vendor and URL
 * alongside the exception and error reason handed to BaseErrorEvent, and writes them into a native
 * event named verbose_vast_tracker_failed. It reports no session ids.
 */
package com.zalnenor.android.min;

import androidx.annotation.NonNull;

import com.zalnenor.proto.ErrorReason;
import com.zalnenor.proto.Models$NativeEvent;
import com.zalnenor.proto.Tags$GetNativeTagResponse;

import java.util.Collection;
import java.util.Collections;

/**
 * Reports a failed VAST tracker request.
 */
public class VerboseTrackerFailedEvent extends BaseErrorEvent {

    @NonNull
    public final String vendor;

    @NonNull
    public final String url;

    public VerboseTrackerFailedEvent(@NonNull final String clientSessionId,
                                        @NonNull final String deploymentId,
                                        @NonNull final Tags$GetNativeTagResponse tag,
                                        @NonNull final Throwable exception,
                                        @NonNull final ErrorReason errorReason,
                                        @NonNull final String vendor,
                                        @NonNull final String url) {

        // No asset is passed, and zero is given for both integer arguments.
        super(clientSessionId, deploymentId, tag, null, 0, 0, exception, errorReason);
        this.vendor = vendor;
        this.url = url;
    }

    @Override
    public void populate(final Models$NativeEvent.Builder eventBuilder) {
        // The base fields are written first. The event name set next replaces any name the base
        // populate may have written, because a builder setter keeps the last value.
        super.populate(eventBuilder);
        eventBuilder.setEventName("verbose_vast_tracker_failed");
        eventBuilder.setTrackerUrl(url);
        eventBuilder.setVendor(vendor);
    }

    @NonNull
    @Override
    public Collection<String> getSessionIds() {
        return Collections.emptyList();
    }
}
