/*
 * Native event recording a raw VAST tag response: response headers, tag URI, body as text and as
 * bytes, and a variant number, written into the native event proto under the name
 * verbose_vast_tag_response.
 */
package com.zalnenor.android.min;

import androidx.annotation.NonNull;

import com.zalnenor.proto.Models$NativeEvent;
import com.zalnenor.proto.Tags$GetNativeTagResponse;
import com.google.protobuf.ByteString;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;

public class VerboseVastTagEvent extends NativeEventBase {

    @NonNull public final HttpResponseHeaders requestContext;
    @NonNull public final URI tagUri;
    @NonNull public final String tagContent;
    public final int variant;
    @NonNull public final byte[] tagBytes;

    public VerboseVastTagEvent(@NonNull String placementId, @NonNull String adRequestId,
                               @NonNull Tags$GetNativeTagResponse nativeTag,
                               @NonNull HttpResponseHeaders requestContext,
                               @NonNull URI tagUri,
                               @NonNull String tagContent,
                               int variant,
                               @NonNull byte[] tagBytes) {

        // The base receives null and two zeros for its trailing arguments, so only placement,
        // request and tag context come through it.
        super(placementId, adRequestId, nativeTag, null, 0, 0);

        this.requestContext = requestContext;
        this.tagUri = tagUri;
        this.tagContent = tagContent;
        this.variant = variant;
        this.tagBytes = tagBytes;
    }

    @Override
    public void writeTo(Models$NativeEvent.Builder nativeEventProto) {
        // Base fields are written first; the event name set afterwards is the one kept in the
        // proto.
        super.writeTo(nativeEventProto);
        nativeEventProto.setEventName("verbose_vast_tag_response");
        nativeEventProto.setHeaders(HttpHeadersConverter.fromResponseHeaders(requestContext));
        nativeEventProto.setUri(tagUri.toString());
        nativeEventProto.setBody(tagContent);
        nativeEventProto.setVariant(variant);
        // ByteString.copyFrom copies the array, so later changes to tagBytes do not alter the
        // built proto.
        nativeEventProto.setRawBody(ByteString.copyFrom(tagBytes));
    }

    @NonNull
    @Override
    public Collection<String> getKeywords() {
        // This event contributes no keywords.
        return Collections.emptyList();
    }
}
