package com.zalnenor.android.min;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalnenor.proto.Tags$GetNativeTagResponse;

/**
 * Builder for {@link AdData} instances.
 */
public class AdRequestBuilder {

    /**
     * Required and fixed at construction; every other field is optional and may stay null.
     */
    @NonNull
    public final String placementId;

    @Nullable
    public String requestId;

    @Nullable
    public Tags$GetNativeTagResponse nativeTag;

    @Nullable
    public AdPlacementData adConfig;

    @Nullable
    public FormatKey session;

    @Nullable
    public AdIdentifier extras;

    /**
     * Constructor
     *
     * @param placementId Placement ID, must not be {@code null}.
     */
    public AdRequestBuilder(@NonNull String placementId) {
        this.placementId = placementId;
    }

    /**
     * Alternative constructor to create a builder from existing ad data.
     *
     * @param adData Ad data, must not be {@code null}.
     */
    public AdRequestBuilder(@NonNull AdRequest2 adData) {
        // Copies every field of the given instance through the setters, so an existing request can
        // be rebuilt with a few values changed.
        this(adData.getPlacementId());
        setRequestId(adData.getRequestId());
        setNativeTag(adData.getNativeTag());
        setAdConfig(adData.getAdConfig());
        setSession(adData.getSession());
        setExtras(adData.getExtras());
    }

    /**
     * Build ad data instance from current state.
     *
     * @return New ad data instance
     */
    public AdRequest2 build() {
        // Each call creates a new AdData from the current field values; setters called afterwards
        // reassign only this builder's fields.
        return new AdData(placementId, requestId, nativeTag, adConfig, session, extras);
    }

    /**
     * Sets ad data extras.
     *
     * @param extras Extras. Optional.
     * @return This builder
     */
    public AdRequestBuilder setExtras(@Nullable AdIdentifier extras) {
        // Passing null clears a previously set value; every setter returns this so calls can be
        // chained.
        this.extras = extras;
        return this;
    }

    /**
     * Sets ad data session.
     *
     * @param session Session. Optional.
     * @return This builder
     */
    public AdRequestBuilder setSession(@Nullable FormatKey session) {
        this.session = session;
        return this;
    }

    /**
     * Sets ad placement data.
     *
     * @param adConfig Ad config. Optional.
     * @return This builder
     */
    public AdRequestBuilder setAdConfig(@Nullable AdPlacementData adConfig) {
        this.adConfig = adConfig;
        return this;
    }

    /**
     * Sets native tag.
     *
     * @param nativeTag New native tag. Optional.
     * @return This builder
     */
    public AdRequestBuilder setNativeTag(@Nullable Tags$GetNativeTagResponse nativeTag) {
        this.nativeTag = nativeTag;
        return this;
    }

    /**
     * Sets request ID.
     *
     * @param requestId New request ID. Optional.
     * @return This builder
     */
    public AdRequestBuilder setRequestId(@Nullable String requestId) {
        this.requestId = requestId;
        return this;
    }

}
