/*
 * Reporting event recorded when a VAST asset is requested, named "verbose_vast_asset_request". On
 * top of the base event fields, it carries the asset id, the asset URI and the header overrides
 * sent with the request.
 */
package com.zalnenor.android.min;

import androidx.annotation.NonNull;

import com.zalnenor.proto.Models$NativeEvent;
import com.zalnenor.proto.Tags$GetNativeTagResponse;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class VastRequestEvent extends BaseAdEvent
{
    @NonNull
    public final Map<String, String> headerOverrides;
    @NonNull
    public final String requestId;
    @NonNull
    public final URI requestUri;

    public VastRequestEvent(@NonNull String sessionId
            , @NonNull String placementId
            , @NonNull Tags$GetNativeTagResponse tagResponse
            , @NonNull Map<String, String> headerOverrides
            , @NonNull NativeAsset asset)
    {
        super(sessionId, placementId, tagResponse, asset, 0, 0);
        this.headerOverrides = headerOverrides;
        // The id and URI are taken from the asset when the event is built.
        this.requestId = asset.getAssetId();
        this.requestUri = asset.getUri();
    }

    @Override
    public void fillEvent(Models$NativeEvent.Builder builder)
    {
        super.fillEvent(builder);
        builder.setName("verbose_vast_asset_request");
        builder.setAssetId(requestId);
        builder.setAssetUri(requestUri.toString());
        // The header map is converted into the event's header entries.
        builder.addAllHeaders(HttpHeadersConverter.fromStringMap(headerOverrides));
    }

    @NonNull
    @Override
    public Collection<String> getTags()
    {
        // This event carries no tags.
        return Collections.emptyList();
    }
}
