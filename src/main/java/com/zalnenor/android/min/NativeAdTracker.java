package com.zalnenor.android.min;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalnenor.proto.Models$NativeEvent;
import com.zalnenor.proto.Tags$GetNativeTagResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Native event for a tracked event type together with its tracker urls.
 */
public class NativeAdTracker extends NativeEventBase {
    /**
     * Value set on the event if positive; -1 for the second constructor.
     */
    public final int maxImpressions;

    /**
     * Which event we are reporting.
     */
    public final AdOwner type;

    /**
     * Tracker urls of this event.
     */
    public final List<String> trackerUrls;

    public NativeAdTracker(String adId, Tags$GetNativeTagResponse response, AdOwner event,
                           List<SessionSource> requiredImages, NativeAsset data, long maxImpressions, long requestFlags, String adUnitId) {
        // Both longs are narrowed with (int) casts, so values above Integer.MAX_VALUE wrap; for
        // example, 2147483648L becomes -2147483648.
        super(adId, adUnitId, response, data, (int) maxImpressions, (int) requestFlags);
        this.type = event;
        this.trackerUrls = ChainedList.ofNullable(requiredImages).map(SessionSource::getUrl).toList();
        this.maxImpressions = (int) maxImpressions;
    }

    /**
     * Takes the tracker urls for the event type from the placement data, or none if {@code preload} is set.
     */
    public NativeAdTracker(@NonNull String uniqueId, @NonNull String adUnitId, @NonNull Tags$GetNativeTagResponse response,
                           @NonNull AdOwner type, @NonNull AdPlacementData session, NativeAsset data, int requestFlags, int adView, boolean preload) {
        super(uniqueId, adUnitId, response, data, requestFlags, adView);
        this.type = type;
        // Preload events get an empty url list; otherwise the urls of this type's verifications
        // are taken from the placement data.
        this.trackerUrls = preload ? new ArrayList<>() : ChainedList.ofNullable(session.getVerificationsByState().get(type)).map(SessionSource::getUrl).toList();
        // -1 is never > 0, so fillEvent never sets maxImpressions for events built with this
        // constructor.
        this.maxImpressions = -1;
    }

    /**
     * Assigns information about the events being sent
     */
    @Override
    public void fillEvent(final Models$NativeEvent.Builder event) {
        super.fillEvent(event);

        event.setEventName(NativeEventUtils.eventName(type));

        // 0 and negative values, including -1 and wrapped casts, leave the field unset.
        if (maxImpressions > 0) {
            event.setMaxImpressions(maxImpressions);
        }

        Map<String, String> vastRewire = tagResponse.getTag().getConfig().getVastEventRewiringmapMap();

        String adType = type.name();

        // use the first rewiring rule whose target is this event
        for (Map.Entry<String, String> rule : vastRewire.entrySet()) {

            // A rule maps a source event name (key) to a target name (value). Only rules whose
            // value equals this type's enum name match, and the first match in the map's iteration
            // order is used.
            if (!adType.equals(rule.getValue())) {
                continue;
            }

            // convert the rule's key to an event, skip it if unknown
            AdOwner vastEvent;
            try {
                // An unknown key makes valueOf throw an IllegalArgumentException. No vast event is
                // set then, but the loop still stops at this first match.
                vastEvent = AdOwner.valueOf(rule.getKey());
                event.setVastEvent(NativeEventUtils.eventName(vastEvent));
            } catch (IllegalArgumentException e) {
            }

            break;
        }
    }

    @Override
    @Nullable
    public AdOwner getAdSize() {
        return type;
    }

    @Override
    @NonNull
    public Collection<String> getKeywords() {
        // For this event the keywords are the tracker urls.
        return trackerUrls;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " " + type.name() + ": " + adId;
    }
}
