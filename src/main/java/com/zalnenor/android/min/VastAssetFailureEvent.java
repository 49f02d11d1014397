/*
 * Reporting event for a failed VAST asset, named "verbose_vast_asset_failed", which adds an asset
 * id and URI to the base event fields. One constructor builds it from a media file and a message,
 * with an Android-specific reason and no asset. The other takes a native asset, a cause and an
 * explicit reason.
 */
package com.zalnenor.android.min;

import androidx.annotation.NonNull;

import com.zalnenor.proto.Models$NativeEvent;
import com.zalnenor.proto.Tags$GetNativeTagResponse;

import java.util.Collection;
import java.util.Collections;

public class VastAssetFailureEvent extends VastEventBase
{
    @NonNull
    public final String assetId;
    @NonNull
    public final String assetUri;

    public VastAssetFailureEvent(@NonNull String sessionId, @NonNull String placementId, @NonNull Tags$GetNativeTagResponse tagResponse, @NonNull MediaFile companion, @NonNull String message)
    {
        // The message is wrapped in a new Exception; no asset and zero numeric values are passed
        // up.
        super(sessionId, placementId, tagResponse, null, 0, 0, new Exception(message), com.zalnenor.proto.ErrorReason.ErrorReasonAndroidSpecific);
        // In this constructor, both the id and the URI take the media file's URL.
        this.assetId = companion.getUrl();
        this.assetUri = companion.getUrl();
    }

    public VastAssetFailureEvent(@NonNull String sessionId, @NonNull String placementId, @NonNull Tags$GetNativeTagResponse tagResponse, @NonNull NativeAsset asset, @NonNull Throwable message, @NonNull com.zalnenor.proto.ErrorReason reason)
    {
        super(sessionId, placementId, tagResponse, asset, 0, 0, message, reason);
        this.assetId = asset.getAssetId();
        this.assetUri = asset.getUri().toString();
    }

    @Override
    public void fillEvent(Models$NativeEvent.Builder builder)
    {
        // Base fields are filled first, then the name and asset fields are set on top.
        super.fillEvent(builder);
        builder.setName("verbose_vast_asset_failed");
        builder.setAssetId(assetId);
        builder.setAssetUri(assetUri);
    }

    @NonNull
    @Override
    public Collection<String> getTags()
    {
        // This event carries no tags.
        return Collections.emptyList();
    }
}
