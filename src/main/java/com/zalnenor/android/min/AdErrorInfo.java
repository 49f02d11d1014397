/*
 * Captures an error as a NativeSessionData event. The constructor snapshots the reason, cause,
 * ids, tag response and asset, looks up the cached ad request to fill the session id, trackers and
 * ad identifier, and records the creation time. fillEvent later copies these into a native event
 * builder and writes optional fields only when they are present. The getters derive context,
 * header params, URL and macro mode from the tag response or asset, with fixed fallbacks when
 * those are null. Only adConfig can change after construction.
 */
package com.zalnenor.android.min;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalnenor.proto.ErrorReason;
import com.zalnenor.proto.Models$NativeEvent;
import com.zalnenor.proto.PlacementContext;
import com.zalnenor.proto.Tags$GetNativeTagResponse;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Error information that is reported as a native event.
 */
public class AdErrorInfo implements NativeSessionData {
    public final ErrorReason reason;

    public final Throwable throwable;

    /**
     * Holds the adUnitId constructor argument, which is also the cache key and is written to the
     * event as the ad key.
     */
    public final String tagId;

    public final String placementId;

    public final Tags$GetNativeTagResponse tagResponse;

    public final NativeAsset asset;

    public final int placementType;

    public final int retryDelay;

    /**
     * Not the constructor argument of the same name: this is the session id of the cached
     * placement, or null when nothing is cached.
     */
    public final String adUnitId;

    public final Collection<String> keywords;

    /**
     * Tracker ids of the cached placement. This is an empty list rather than null when there is no
     * cache entry or no placement.
     */
    public final Collection<UniversalAdId> views;

    /**
     * Milliseconds since the epoch, taken at construction, so it marks when the error object was
     * built.
     */
    public final long timestamp;

    public AdIdentifier adConfig;

    /**
     * Creates a new {@link AdErrorInfo}.
     *
     * @param reason        The error reason.
     * @param throwable     The error instance.
     * @param placementId   A placement id.
     * @param adUnitId      An optional ad id.
     * @param tagResponse   An optional response.
     * @param keywords      Additional keywords.
     * @param placementType The placement type.
     * @param asset         An optional asset.
     * @param retryDelay    A potential retry delay.
     */
    public AdErrorInfo(@NonNull ErrorReason reason, @NonNull Throwable throwable, @Nullable String placementId,
                @Nullable String adUnitId, @Nullable Tags$GetNativeTagResponse tagResponse, @Nullable Collection<String> keywords,
                int placementType, @Nullable NativeAsset asset, int retryDelay) {
        this.reason = reason;
        this.throwable = throwable;
        this.placementId = placementId;
        this.tagId = adUnitId;
        this.tagResponse = tagResponse;
        // Null keywords become an empty list, so getKeywords never returns null.
        this.keywords = keywords == null ? Collections.<String>emptyList() : keywords;
        this.placementType = placementType;
        this.asset = asset;
        this.retryDelay = retryDelay;
        // The lookup is keyed by the ad unit id passed in. A cache hit with no placement still
        // supplies adConfig.
        final CachedAdRequest value = AdCache.getInstance().get(adUnitId);
        if (value != null) {
            final AdPlacementData placement = value.getPlacementData();
            this.adUnitId = placement != null ? placement.getSessionId() : null;
            this.views = placement == null ? Collections.<UniversalAdId>emptyList() : placement.getTrackers();
            this.adConfig = value.getAdConfig();
        } else {
            this.adUnitId = null;
            this.views = Collections.<UniversalAdId>emptyList();
            this.adConfig = null;
        }
        this.timestamp = System.currentTimeMillis();
    }

    @Nullable
    @Override
    public AdIdentifier getAdConfig() {
        return this.adConfig;
    }

    @Override
    public void fillEvent(Models$NativeEvent.Builder builder) {
        // The event name always comes from AdOwner.error, the same value getAdSize returns.
        builder.setEventName(NativeEventUtils.eventName(AdOwner.error));
        NativeEventUtils.reportError(builder, throwable, reason);
        if (this.placementId != null) {
            builder.setPlacementId(this.placementId);
        }
        Tags$GetNativeTagResponse tagResponse = this.tagResponse;
        // Tag id, request id, placement group, ad type and sampling are copied only when there is
        // a tag response; otherwise they are left unset.
        if (tagResponse != null) {
            builder.setTagId(tagResponse.getTag().getId());
            builder.setTagRequestId(tagResponse.getTagRequestId());
            builder.setPlacementGroupId(tagResponse.getPlacementGroupId());
            builder.setAdType(tagResponse.getTag().getAdType());
            builder.setReportingShouldSample(tagResponse.getReportingShouldSample());
        }
        NativeAsset asset = this.asset;
        if (asset != null) {
            builder.setMimeType(asset.getMimeType());
        }
        if (this.tagId != null) {
            builder.setAdKey(this.tagId);
        }
        AdIdentifier adConfig = this.adConfig;
        if (adConfig != null) {
            builder.setAdIdentifier(adConfig.getValue());
            builder.setAdIdentifierValid(this.adConfig.isValid());
        }
    }

    @NonNull
    @Override
    public Collection<UniversalAdId> getViews() {
        return this.views;
    }

    @Nullable
    @Override
    public String getAdUnitId() {
        return this.adUnitId;
    }

    @Nullable
    @Override
    public String getTagId() {
        return this.tagId;
    }

    @Nullable
    @Override
    public String getPlacementId() {
        return this.placementId;
    }

    @Nullable
    @Override
    public Tags$GetNativeTagResponse getTagResponse() {
        return this.tagResponse;
    }

    @Override
    public int getPlacementType() {
        return this.placementType;
    }

    @NonNull
    @Override
    public PlacementContext getPlacementContext() {
        return this.tagResponse == null ? PlacementContext.PlacementContextUnknown : this.tagResponse.getTrackingConfig().getPlacementContext();
    }

    @Nullable
    @Override
    public Map<String, String> getParams() {
        // Returns null, not an empty map, when there is no tag response.
        return this.tagResponse == null ? null : this.tagResponse.getTag().getConfig().getHeaderOverridesMap();
    }

    @Nullable
    @Override
    public AdOwner getAdSize() {
        return AdOwner.error;
    }

    @Nullable
    @Override
    public URI getUrl() {
        return this.asset == null ? null : this.asset.getUri();
    }

    @NonNull
    @Override
    public MacroMode getAdFormat() {
        // Without a tag response, macros default to ENCODE; otherwise the mode follows the tag
        // config's unknown-macro setting.
        if (this.tagResponse == null) {
            return MacroMode.ENCODE;
        }
        return MacroMode.fromProto(this.tagResponse.getTag().getConfig().getUnknownMacros());
    }

    @Override
    public int getRetryDelay() {
        return retryDelay;
    }

    @NonNull
    @Override
    public Collection<String> getKeywords() {
        return this.keywords;
    }

    @Override
    public long getTimestamp() {
        return this.timestamp;
    }

    @Override
    public String toString() {
        // Produces text such as "AdErrorInfo <reason>: <placementId>", with "null" printed for a
        // missing placement id.
        return AdErrorInfo.class.getSimpleName() + " " + this.reason + ": " + this.placementId;
    }
}
