/*
 * Error event for a failed VAST tag. It has no keywords, and when it fills the protobuf event it
 * adds a fixed event name and the optional tag info as detail on top of the base error data.
 */
package com.zalnenor.android.min;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalnenor.proto.EventType;
import com.zalnenor.proto.Models$NativeEvent;
import com.zalnenor.proto.Tags$GetNativeTagResponse;

import java.util.Collection;
import java.util.Collections;

public class VastTagFailedEvent extends NativeErrorEvent {

        @Nullable
        public final String tagInfo;

        public VastTagFailedEvent(@NonNull final String placementId, @NonNull final String uuid, @NonNull final Tags$GetNativeTagResponse tag, @NonNull final Throwable exception, @NonNull final EventType eventType, @Nullable final String tagInfo) {
            // Passes null and two zeros for the base arguments that this event leaves unset.
            super(placementId, uuid, tag, null, 0, 0, exception, eventType);
            this.tagInfo = tagInfo;
        }

        @Override
        public @NonNull Collection<String> getKeywords() {
            return Collections.emptyList();
        }

        @Override
        public void fillEvent(final Models$NativeEvent.Builder event) {
            // The base fills the event first, so the name and detail set afterwards win if the
            // base also set them; without tag info, any detail set by the base stays.
            super.fillEvent(event);
            event.setEventName("verbose_vast_tag_failed");
            if (tagInfo != null) {
                event.setDetail(tagInfo);
            }
        }
    }
