/*
 * Holds the result of one HTTP exchange as built by MiddlewareHttpClient.execute: status code, raw
 * body, the URI requested, the URI the connection ended on after redirects, and two header sets.
 */
package com.zalnenor.android.min;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.URI;

public class HttpResponse {
  @NonNull
  public final URI requestUri;
  @NonNull
  public final URI finalUri;
  public final byte [] body;
  public final int statusCode;
  @NonNull
  public final HttpResponseHeaders requestHeaders;
  @NonNull
  public final HttpResponseHeaders responseHeaders;

  /**
   * Null header sets are replaced by empty ones, so both header fields are never null; the body is
   * stored as given and may be null.
   */
  public HttpResponse(int statusCode,
               @Nullable byte [] body,
               @NonNull URI finalUri,
               @NonNull URI requestUri,
               @Nullable HttpResponseHeaders requestHeaders,
               @Nullable HttpResponseHeaders responseHeaders) {
    this.body = body;
    this.statusCode = statusCode;
    this.finalUri = finalUri;
    this.requestHeaders = requestHeaders == null ? new HttpResponseHeaders() : requestHeaders;
    this.responseHeaders = responseHeaders == null ? new HttpResponseHeaders() : responseHeaders;
    this.requestUri = requestUri;
  }
}
