/*
 * Records an outgoing VAST tracker request as a native event named verbose_vast_tracker_request.
 * The event carries the tracker URL, the URI actually requested, the vendor, and the request
 * headers converted by HttpHeadersConverter. It is built without an asset and reports no session
 * ids.
 */
package com.zalnenor.android.min;

import androidx.annotation.NonNull;

import com.zalnenor.proto.Models$NativeEvent;
import com.zalnenor.proto.Tags$GetNativeTagResponse;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class VerboseTrackerRequestEvent extends BaseAdEvent {

    @NonNull
    public final String vendor;
    @NonNull
    public final String url;
    /**
     * The map is stored as given and converted only in populate, so changes made to it before
     * populate runs appear in the event.
     */
    @NonNull
    public final Map<String, String> headers;
    @NonNull
    public final URI uri;

    public VerboseTrackerRequestEvent(@NonNull final String clientSessionId,
            @NonNull final String deploymentId,
            @NonNull final Tags$GetNativeTagResponse tag,
            @NonNull final Map<String, String> requestHeaders,
            @NonNull final URI uri,
            @NonNull final String vendor,
            @NonNull final String url) {

        super(clientSessionId, deploymentId, tag, null, 0, 0);
        headers = requestHeaders;
        this.uri = uri;
        this.vendor = vendor;
        this.url = url;
    }

    @Override
    public void populate(final Models$NativeEvent.Builder eventBuilder) {
        super.populate(eventBuilder);
        eventBuilder.setEventName("verbose_vast_tracker_request");
        eventBuilder.setTrackerUrl(url);
        // url and uri are written to separate fields: url as the string supplied, and the request
        // URI through toString.
        eventBuilder.setRequestUri(uri.toString());
        eventBuilder.setVendor(vendor);
        eventBuilder.setHeaders(HttpHeadersConverter.fromStringMap(headers));
    }

    @NonNull
    @Override
    public Collection<String> getSessionIds() {
        return Collections.emptyList();
    }

}
