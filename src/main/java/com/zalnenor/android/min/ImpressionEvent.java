/*
 * An ad event that fills the shared fields through BaseAdEvent and then sets the event name to the
 * impression event. For its session ids, it takes the verifications the placement data keeps under
 * the impression state and collects the session id of each.
 */
package com.zalnenor.android.min;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalnenor.proto.Models$NativeEvent;
import com.zalnenor.proto.Tags$GetNativeTagResponse;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Signals an impression for an ad.
 */
public class ImpressionEvent extends BaseAdEvent {

    public AdPlacementData placementData;

    /**
     * placementData is kept only for getSessionIds. The other arguments go to BaseAdEvent
     * unchanged.
     */
    public ImpressionEvent(@NonNull final String clientSessionId, @NonNull final String deploymentId,
            @NonNull final Tags$GetNativeTagResponse nativeTag, @NonNull final AdPlacementData placementData,
            @Nullable final NativeAsset asset, final int loadTime, final int retryIndex) {
        super(clientSessionId, deploymentId, nativeTag, asset, loadTime, retryIndex);
        this.placementData = placementData;
    }

    @Override
    public void populate(final Models$NativeEvent.Builder eventBuilder) {
        super.populate(eventBuilder);
        eventBuilder.setEventName(NativeEventUtils.eventName(AdOwner.impression));
    }

    @Nullable
    @Override
    public AdOwner getEventType() {
        return AdOwner.impression;
    }

    @NonNull
    @Override
    public Collection<String> getSessionIds() {
        // Passes the impression entry of getVerificationsByState, the toSessionIds mapping and an
        // empty list to Optionals.mapOr. The empty list is the fallback argument used when there
        // is no impression entry.
        return Optionals.mapOr((List) placementData.getVerificationsByState().get(AdOwner.impression),
                ImpressionEvent::toSessionIds, Collections.emptyList());
    }

    /**
     * Takes the session id of each element, treated as a SessionSource, through ChainedList.map
     * and returns the resulting items.
     */
    public static List toSessionIds(List sessions) {
        return ChainedList.of(sessions).map((KeyExtractor<SessionSource, String>) SessionSource::getSessionId).items;
    }

    @Override
    public String toString() {
        return ImpressionEvent.class.getSimpleName() + ": " + adId;
    }

}
