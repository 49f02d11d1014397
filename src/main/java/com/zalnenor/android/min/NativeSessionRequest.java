/*
 * Fetches a native session by POSTing a protobuf request to a fixed API endpoint and decoding the
 * protobuf response. The request body is taken from the provider at send time, and fetch must run
 * on a worker thread.
 */
package com.zalnenor.android.min;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.zalnenor.proto.Sessions$CreateNativeSessionRequest;
import com.zalnenor.proto.Sessions$CreateNativeSessionResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

public class NativeSessionRequest implements SessionProvider<Sessions$CreateNativeSessionResponse>, UrlMap {
    /**
     * The endpoint URI is built once for each instance.
     */
    public final URI endpoint = ApiUriBuilder.buildUri("/1/native/sessions");
    public Provider2<Sessions$CreateNativeSessionRequest> requestProvider;

    @WorkerThread
    @Override
    public Sessions$CreateNativeSessionResponse fetch() throws HttpException, ResponseParseException {
        // The provider is asked on every fetch, so each call can send a fresh request.
        return (Sessions$CreateNativeSessionResponse) new HttpCall<>(HttpVerb.POST, endpoint, Sessions$CreateNativeSessionResponse::parseFrom)
                .send(requestProvider.get()).response;
    }

    public NativeSessionRequest(@NonNull Provider2<Sessions$CreateNativeSessionRequest> requestProvider) {
        // A null provider fails here with IllegalArgumentException instead of at the first fetch.
        this.requestProvider = Optionals.requireValue(requestProvider);
    }

    @Override
    public Object parseResponse(Object input) throws ResponseParseException {
        // The input must be an InputStream, otherwise the cast throws; I/O or decoding failures
        // are wrapped in ResponseParseException.
        InputStream inputStream = (InputStream) input;
        try {
            return Sessions$CreateNativeSessionResponse.parseFrom(inputStream);
        } catch (IOException e) {
            throw new ResponseParseException(e);
        }
    }
}
