/*
 * Records a VAST tracker response as a native event named verbose_vast_tracker_response. On top of
 * the base fields it adds the tracker URL, the requested URI, the vendor, the converted response
 * headers, the HTTP status code and the raw body. Like the request event, it passes no asset to
 * BaseAdEvent and reports no session ids.
 */
package com.zalnenor.android.min;

import androidx.annotation.NonNull;

import com.zalnenor.proto.Models$NativeEvent;
import com.zalnenor.proto.Tags$GetNativeTagResponse;
import com.google.protobuf.ByteString;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;

/**
 * Reports a VAST tracker response verbosely, including its url, headers,
 * status code and body.
 */
public class VerboseTrackerResponseEvent extends BaseAdEvent {

    @NonNull
    public final String vendor;

    @NonNull
    public final String url;

    @NonNull
    public final URI uri;

    @NonNull
    public final HttpResponseHeaders headers;

    /**
     * The constructor keeps the caller's array without copying it, so changes to that array before
     * populate runs show up in the event body.
     */
    @NonNull
    public final byte[] body;

    public final int statusCode;

    public VerboseTrackerResponseEvent(@NonNull final String clientSessionId,
            @NonNull final String deploymentId,
            @NonNull final Tags$GetNativeTagResponse tag,
            @NonNull final HttpResponseHeaders headers,
            @NonNull final URI uri,
            @NonNull final String vendor,
            @NonNull final String url,
            @NonNull final byte[] body,
            final int statusCode) {

        super(clientSessionId, deploymentId, tag, null, 0, 0);
        this.headers = headers;
        this.uri = uri;
        this.vendor = vendor;
        this.url = url;
        this.body = body;
        this.statusCode = statusCode;
    }

    @Override
    public void populate(final Models$NativeEvent.Builder eventBuilder) {
        super.populate(eventBuilder);
        eventBuilder.setEventName("verbose_vast_tracker_response");
        eventBuilder.setTrackerUrl(url);
        eventBuilder.setRequestUri(uri.toString());
        eventBuilder.setVendor(vendor);
        eventBuilder.setHeaders(HttpHeadersConverter.fromResponseHeaders(headers));
        eventBuilder.setStatusCode(statusCode);
        // ByteString.copyFrom copies the bytes, so changes to the array after populate do not
        // affect the built event.
        eventBuilder.setBody(ByteString.copyFrom(body));
    }

    @NonNull
    @Override
    public Collection<String> getSessionIds() {
        return Collections.emptyList();
    }
}
