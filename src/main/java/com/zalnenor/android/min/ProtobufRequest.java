/*
 * HTTP client for protobuf bodies that runs a header interceptor, a default interceptor and an
 * encryption interceptor in that order. One static headers map, shared by every instance, sets the
 * protobuf content type.
 */
package com.zalnenor.android.min;

import androidx.annotation.NonNull;

import com.zalnenor.android.core.SdkCore;

import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ProtobufRequest extends MiddlewareHttpClient {

	public static final Map<String,String> headers = new HashMap<>();

	static {
		headers.put("Content-Type", "application/x-protobuf");
	}

	public ProtobufRequest(@NonNull HttpVerb verb, @NonNull URI uri) {

		// The encryption key is read from SdkCore each time a request is constructed.
		super(verb, uri, Arrays.asList(

			new HeaderInterceptor(headers),
			new DefaultInterceptor(),
			new EncryptionInterceptor(SdkCore.getInstance().getEncryptionKey())
		));
	}

}
