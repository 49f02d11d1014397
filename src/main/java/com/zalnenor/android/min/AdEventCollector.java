/*
 * Keeps per-ad tracking state: an AdTag, tracker entries grouped by AdOwner key, and several
 * public collections and URL fields that start empty or null. addTracker creates a key's list the
 * first time that key is seen and appends a SessionKey built from its arguments. Callers set the
 * remaining fields directly.
 */
package com.zalnenor.android.min;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Collects event data while an ad is shown.
 */
public class AdEventCollector {
    @NonNull
    public final AdTag tag;

    /**
     * Trackers grouped by event type.
     */
    @NonNull
    public final Map<AdOwner, Collection<SessionSource>> trackersByType;

    @NonNull
    public final Collection<MediaFile> companions;

    @Nullable
    public String trackingUrl;

    public long timestamp;

    @NonNull
    public final Collection<TagSnapshot> pendingEvents;

    @Nullable
    public String errorUrl;

    public boolean reportingEnabled;

    @NonNull
    public final Collection<UniversalAdId> finishedEvents;

    /**
     * A click through url.
     */
    @Nullable
    public String clickThroughUrl;

    @Nullable
    public String requestToken;

    public AdEventCollector(@NonNull AdTag tag) {
        this.tag = tag;
        trackersByType = new HashMap<>();
        companions = new ArrayList<>();
        pendingEvents = new ArrayList<>();
        errorUrl = null;
        // Reporting starts enabled, and the companion, pending and finished collections start
        // empty.
        reportingEnabled = true;
        finishedEvents = new ArrayList<>();
    }

    /**
     * A repeated key reuses its existing list, so trackers for the same AdOwner build up in call
     * order. Duplicate urls are not filtered out.
     */
    public void addTracker(@NonNull AdOwner adSize, @NonNull String url, @Nullable String eventName) {
        Collection<SessionSource> tracks = trackersByType.get(adSize);
        if (tracks == null) {
            tracks = new ArrayList<>();
            trackersByType.put(adSize, tracks);
        }
        tracks.add(new SessionKey(adSize, url, eventName));
    }

    public void setClickThroughUrl(@Nullable String url) {
        clickThroughUrl = url;
    }

}
