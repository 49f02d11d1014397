/*
 * Holds, in final fields, a native tag response, the placement data resolved from it, and the
 * number of the request that produced them. RequestHandler.onPostExecute compares that number with
 * its counter before it delivers the response.
 */
package com.zalnenor.android.min;

import androidx.annotation.NonNull;

import com.zalnenor.proto.Tags$GetNativeTagResponse;

/**
 * Result from an ad request. Contains the ad data.
 */
@SuppressWarnings("PublicField")
public class AdResponse {
    public final int requestNumber;
    @NonNull
    public final Tags$GetNativeTagResponse tagResponse;
    @NonNull
    public final AdPlacementData placementData;

    public AdResponse(final int requestNumber, @NonNull final Tags$GetNativeTagResponse tagResp, @NonNull final AdPlacementData adData) {
        this.requestNumber = requestNumber;
        tagResponse = tagResp;
        placementData = adData;
    }

    /**
     * Copy constructor. It copies only the three references, so the copy shares the same tag
     * response and placement data objects with the source.
     */
    public AdResponse(final AdResponse source) {
        this(source.requestNumber, source.getTagResponse(), source.getPlacementData());
    }

    @NonNull
    public Tags$GetNativeTagResponse getTagResponse() {
        return tagResponse;
    }

    @NonNull
    public AdPlacementData getPlacementData() {
        return placementData;
    }
}
