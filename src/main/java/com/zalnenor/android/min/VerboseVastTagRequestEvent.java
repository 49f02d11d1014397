/*
 * Verbose event recording an outgoing VAST tag request. It carries the URL, user agent and headers
 * and writes them into the protobuf event after the base fields.
 */
package com.zalnenor.android.min;

import androidx.annotation.NonNull;

import com.zalnenor.proto.Models$NativeEvent;
import com.zalnenor.proto.Tags$GetNativeTagResponse;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class VerboseVastTagRequestEvent extends NativeEventBase {

    @NonNull
    public final String url;

    @NonNull
    public final String userAgent;

    @NonNull
    public final Map<String, String> headers;

    public VerboseVastTagRequestEvent(@NonNull final String placementId, @NonNull final String uuid, @NonNull final Tags$GetNativeTagResponse tag, @NonNull final String url, @NonNull final String userAgent, @NonNull final Map<String, String> headers) {
        // Passes null and two zeros for the base arguments that this event leaves unset.
        super(placementId, uuid, tag, null, 0, 0);
        this.url = url;
        this.userAgent = userAgent;
        this.headers = headers;
    }

    @Override
    public @NonNull Collection<String> getKeywords() {
        return Collections.emptyList();
    }

    @Override
    public void fillEvent(final Models$NativeEvent.Builder event) {
        super.fillEvent(event);

        event.setEventName("verbose_vast_tag_request");
        event.setUrl(url);
        // The detail field carries the user agent, so anyone reading verbose_vast_tag_request
        // events must look there for it.
        event.setDetail(userAgent);

        event.addAllHeaders(HttpHeadersConverter.fromStringMap(headers));
    }
}
