/*
 * Ad event recording a received tag response with its headers, URI and HTTP status; fillEvent
 * writes them into a native event named "verbose_fa_tag_response".
 */
package com.zalnenor.android.min;

import androidx.annotation.NonNull;

import com.zalnenor.proto.Models$NativeEvent;
import com.zalnenor.proto.Tags$GetNativeTagResponse;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;

public class TagResponseEvent extends BaseAdEvent {
    @NonNull
    public final HttpResponseHeaders headers;
    @NonNull
    public final URI uri;
    public final int statusCode;

    public TagResponseEvent(@NonNull String adId, @NonNull String adPlacementGroupId, @NonNull Tags$GetNativeTagResponse tagResponse, @NonNull HttpResponseHeaders headers, @NonNull URI uri, int statusCode) {
        // Null and zeros fill the base event's remaining fields.
        super(adId, adPlacementGroupId, tagResponse, null, 0, 0);
        this.headers = headers;
        this.uri = uri;
        this.statusCode = statusCode;
    }

    /**
     * The payload is the tag response serialized again, not the raw HTTP body. Base fields are
     * filled first, so the values set here overwrite any the base wrote.
     */
    @Override
    public void fillEvent(Models$NativeEvent.Builder event) {
    super.fillEvent(event);
        event.setName("verbose_fa_tag_response");
        event.setPayload(tagResponse.toByteString());
        event.setStatusCode(statusCode);
        event.setUrl(uri.toString());
        event.setHeaders(HttpHeadersConverter.fromResponseHeaders(headers));
    }

  @NonNull
  @Override
  public Collection<String> getKeywords() {
    return Collections.emptyList();
  }
}
