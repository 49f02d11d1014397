/*
 * Adapts an app-supplied CustomEvent into the NativeSessionData shape so it can be reported
 * alongside ad events. The request id doubles as placement id, and an optional tag response
 * supplies placement context, macro mode and the tag fields copied by fillEvent. Most other
 * accessors return null, zero or empty collections, and the timestamp is taken once at
 * construction.
 */
package com.zalnenor.android.min;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalnenor.android.CustomEvent;
import com.zalnenor.proto.Models$NativeEvent;
import com.zalnenor.proto.PlacementContext;
import com.zalnenor.proto.Tags$GetNativeTagResponse;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class CustomAdEvent implements NativeSessionData {
    @NonNull
    public final CustomEvent customEvent;
    public final long timestamp;
    @Nullable
    public final String requestId;
    @Nullable
    public final Tags$GetNativeTagResponse response;
    public final AdConfig context;

    public CustomAdEvent(@NonNull CustomEvent customEvent, @Nullable String requestId, @Nullable Tags$GetNativeTagResponse response, @Nullable AdConfig context) {
        this.customEvent = customEvent;
        this.requestId = requestId;
        this.response = response;
        this.context = context;
        // Captured when the object is built, not when fillEvent runs, so the reported time
        // reflects when the custom event was created.
        this.timestamp = System.currentTimeMillis();
    }

    @Nullable
    @Override
    public String getAdUnitId() {
        return null;
    }

    @Nullable
    @Override
    public String getTagId() {
        return null;
    }

    @Nullable
    @Override
    public String getPlacementId() {
        return this.requestId;
    }

    @Nullable
    @Override
    public Tags$GetNativeTagResponse getTagResponse() {
        return this.response;
    }

    @Override
    public int getPlacementType() {
        return 900;
    }

    @NonNull
    @Override
    public PlacementContext getPlacementContext() {
        // Without a tag response there is no tracking config to read, so the unknown context is
        // used.
        return this.response == null ? PlacementContext.PlacementContextUnknown :
                this.response.getTrackingConfig().getPlacementContext();
    }

    @Nullable
    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Nullable
    @Override
    public AdOwner getAdSize() {
        return null;
    }

    @Nullable
    @Override
    public URI getUrl() {
        return null;
    }

    @NonNull
    @Override
    public MacroMode getAdFormat() {
        // Falls back to ENCODE when no response exists; otherwise the mode comes from the tag
        // config's unknown-macro setting.
        return this.response == null ? MacroMode.ENCODE :
                MacroMode.parse(this.response.getTag().getConfig().getUnknownMacros());
    }

    @Nullable
    @Override
    public AdConfig getAdConfig() {
        return this.context;
    }

    @Override
    public long getTimestamp() {
        return this.timestamp;
    }

    @Override
    public int getRetryDelay() {
        return 0;
    }

    @NonNull
    @Override
    public Collection<UniversalAdId> getViews() {
        return Collections.emptyList();
    }

    @NonNull
    @Override
    public Collection<String> getKeywords() {
        return Collections.emptyList();
    }

    @Override
    public void fillEvent(Models$NativeEvent.Builder builder) {
        builder.setType("custom");

        builder.setLabel(this.customEvent.getLabel());

        // Revenue and currency are written only as a pair, keyed on currency being present; the
        // revenue is cast to int before being set.
        if (this.customEvent.getCurrency() != null) {
            builder.setRevenue((int)this.customEvent.getRevenue());
            builder.setCurrency(this.customEvent.getCurrency());
        }

        if (this.requestId != null) {
            builder.setPlacementId(this.requestId);
        }

        // All tag-derived fields come from the same response, so they are either all set or all
        // left unset.
        if (this.response != null) {
            builder.setAdType(this.response.getTag().getAdType());
            builder.setTagId(this.response.getTag().getId());
            builder.setTagRequestId(this.response.getTagRequestId());
            builder.setPlacementGroupId(this.response.getPlacementGroupId());
            builder.setReportingShouldSample(this.response.getReportingShouldSample());
        }
    }
}
