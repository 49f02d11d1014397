/*
 * Ad event recording an outgoing tag request with its headers, URI and raw body; fillEvent writes
 * them into a native event named "verbose_fa_tag_request".
 */
package com.zalnenor.android.min;

import androidx.annotation.NonNull;

import com.zalnenor.proto.Models$NativeEvent;
import com.zalnenor.proto.Tags$GetNativeTagResponse;
import com.google.protobuf.ByteString;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;

public class TagRequestEvent extends BaseAdEvent {
  @NonNull
  public final HttpResponseHeaders headers;
  @NonNull
  public final URI uri;
  @NonNull
  public final byte[] body;

  public TagRequestEvent(@NonNull String adId, @NonNull String adPlacementGroupId, @NonNull Tags$GetNativeTagResponse tagResponse, @NonNull HttpResponseHeaders headers, @NonNull URI uri, @NonNull byte[] body) {
    // Null and zeros fill the base event's remaining fields, which this class does not supply.
    super(adId, adPlacementGroupId, tagResponse, null, 0, 0);
    this.headers = headers;
    this.uri = uri;
    this.body = body;
  }

  /**
   * Base fields are filled first, then name, payload, URL and headers are set; the body bytes are
   * copied into a ByteString.
   */
  @Override
  public void fillEvent(Models$NativeEvent.Builder event) {
    super.fillEvent(event);
    event.setName("verbose_fa_tag_request");
    event.setPayload(ByteString.copyFrom(body));
    event.setUrl(uri.toString());
    event.setHeaders(HttpHeadersConverter.fromResponseHeaders(headers));
  }

  @NonNull
  @Override
  public Collection<String> getKeywords() {
    return Collections.emptyList();
  }
}
