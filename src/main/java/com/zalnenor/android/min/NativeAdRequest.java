/*
 * A tag request for native ads with two optional hooks. One maps the raw native tag response in
 * transformResponse, and the other maps the placement data that TagRequest's transformResult
 * produces. Every other argument goes unchanged to TagRequest. When a mapper is null, its value
 * passes through as it is.
 */
package com.zalnenor.android.min;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalnenor.android.RequestOptions;
import com.zalnenor.proto.DeviceInfo;
import com.zalnenor.proto.Tags$GetNativeTagResponse;

import java.util.Map;

public class NativeAdRequest extends TagRequest {

    /**
     * Applied in transformResponse to the raw native tag response.
     */
    @Nullable public final KeyExtractor<Tags$GetNativeTagResponse, Tags$GetNativeTagResponse> responseMapper;
    /**
     * Applied after the base transformResult, so it receives finished placement data.
     */
    @Nullable public final KeyExtractor<AdPlacementData, AdPlacementData> adMapper;

    public NativeAdRequest(
            @NonNull Context context,
            @NonNull Listener<AdResponse> callback,
            @NonNull Listener<AdError> onError,
            @NonNull Function2<Tags$GetNativeTagResponse, TagRequest.Params, TagResolver> tagResolverFactory,
            @NonNull SessionProvider<Session> sessionProvider,
            @NonNull ConfigSource configSource,
            @NonNull DeviceInfo deviceInfoBuilder,
            @NonNull KeyExtractor<String, Map<String, String>> responseStatistics,
            @NonNull ClientToken clientToken,
            @NonNull ValueProvider<RequestOptions> requestOptions,
            @NonNull Listener<NativeSessionData> eventSink,
            @Nullable KeyExtractor<Tags$GetNativeTagResponse, Tags$GetNativeTagResponse> responseMapper,
            @Nullable KeyExtractor<AdPlacementData, AdPlacementData> adMapper
    ) {
        super(context, callback, onError, tagResolverFactory, sessionProvider, eventSink, configSource, deviceInfoBuilder, responseStatistics, requestOptions, clientToken);
        this.responseMapper = responseMapper;
        this.adMapper = adMapper;
    }

    @Override
    public AdPlacementData transformResult(TagRequest.Params input, AdPlacementData source, Tags$GetNativeTagResponse response) {
        // The base class builds the result first, and the mapper can only modify or replace that
        // result.
        final AdPlacementData value = super.transformResult(input, source, response);
        // A null mapper returns the base result unchanged.
        if (adMapper != null) {
            return adMapper.apply(value);
        }
        return value;
    }

    @Override
    public Tags$GetNativeTagResponse transformResponse(Tags$GetNativeTagResponse response) {
        // Without a mapper, the same response object is returned.
        if (responseMapper != null) {
            return responseMapper.apply(response);
        }
        return response;
    }

}
