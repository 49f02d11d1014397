package com.zalnenor.android.min;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.URI;

/**
 * The state of an HTTP request
 */
public class RequestState {

    /**
     * The HTTP verb of the request
     */
    @NonNull
    public final HttpVerb verb;

    /**
     * The URI of the request
     */
    @NonNull
    public final URI uri;

    /**
     * The HTTP body of the request
     */
    @Nullable
    public final byte[] body;

    /**
     * The HTTP headers of the request
     */
    @Nullable
    public final HttpResponseHeaders headers;

    /**
     * body and headers may be null. The body array is stored as given, so later changes to it by
     * the caller show through.
     */
    public RequestState(@NonNull final HttpVerb verb, @NonNull final URI uri, @Nullable final byte[] body, @Nullable final HttpResponseHeaders headers) {
        this.verb = verb;
        this.uri = uri;
        this.body = body;
        this.headers = headers;
    }

}
