/*
 * Performs one blocking HTTP request over HttpURLConnection. The request passes through an ordered
 * middleware chain before sending, and the response passes back through the same chain in reverse.
 * execute reads the whole body into memory, wraps middleware, I/O and URI failures in
 * HttpException, and disconnects any opened connection on every exit.
 */
package com.zalnenor.android.min;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MiddlewareHttpClient {
  @NonNull
  public final HttpVerb client;
  @NonNull public final URI uri;
  @NonNull public final List<RequestMiddleware> interceptors;

  public MiddlewareHttpClient(@NonNull HttpVerb client, @NonNull URI uri, @NonNull List<RequestMiddleware> interceptors) {
    this.client = Optionals.requireValue(client);
    this.uri = Optionals.requireValue(uri);
    this.interceptors = Optionals.requireValue(interceptors);
  }

  /**
   * With null headers the chain holds only DefaultMiddleware; otherwise HeaderMiddleware runs
   * first on requests and last on responses.
   */
  public static MiddlewareHttpClient create(@NonNull HttpVerb verb, @NonNull URI uri, @Nullable Map<String, String> headers) {
    List<RequestMiddleware> mw;
    if(headers == null) {
      mw = Collections.singletonList(new DefaultMiddleware());
    } else {
      mw = Arrays.asList(new HeaderMiddleware(headers), new DefaultMiddleware());
    }
    return new MiddlewareHttpClient(verb, uri, mw);
  }

  @WorkerThread
  public HttpResponse execute(@Nullable byte[] body) throws HttpException {
    HttpURLConnection connection = null;
    try {
      // Starts from the client's verb, URI and body. Each middleware receives the previous one's
      // result and returns the state to use next, so list order decides which changes win.
      RequestState request = new RequestState(client, uri, body, null);
      for (RequestMiddleware interceptor : interceptors) {
        try {
          request = interceptor.onRequest(request);
        } catch(Exception ex) {
          // A middleware failure aborts the request with code -1 and the middleware's class name
          // in the message.
          throw new HttpException(-1, "error in request middleware: " + interceptor.getClass().getSimpleName(),
                  new IOException(ex));
        }
      }

      String.format(Locale.ENGLISH, "[%s] %s", request.verb.name(), request.uri.toString());

      boolean hasBody = request.body != null && request.body.length > 0;

      connection = (HttpURLConnection) request.uri.toURL().openConnection();
      connection.setRequestMethod(request.verb.name());
      connection.setInstanceFollowRedirects(true);
      connection.setDoInput(true);
      // Output is enabled only for a non-empty body, so a null or zero-length body sends nothing.
      connection.setDoOutput(hasBody);

      if(request.headers != null) {
        for(Map.Entry<String, List<String>> header : request.headers.map.entrySet()) {
          for(String value : header.getValue()) {
            connection.setRequestProperty(header.getKey(), value);
          }
        }
      }

      // Request properties are captured before connect, because HttpURLConnection refuses to
      // report them once connected.
      HttpResponseHeaders requestHeaders = new HttpResponseHeaders(connection.getRequestProperties());
      
      connection.connect();

      if (hasBody) {
        connection.getOutputStream().write(request.body);
      }


      // For error statuses getInputStream throws, which sends control to the IOException handler
      // below.
      InputStream in = connection.getInputStream();
      // Reads in 512 KiB chunks until end of stream, collecting the full body in memory.
      byte[] buffer = new byte[512 * 1024];
      int n;

      ByteArrayOutputStream out = new ByteArrayOutputStream();
      while((n = in.read(buffer, 0, buffer.length)) != -1)
      {
        out.write(buffer, 0, n);
      }
      out.flush();
      in.close();
      HttpResponse response = new HttpResponse(connection.getResponseCode(),
              out.toByteArray(),
              connection.getURL().toURI(),
              request.uri,
              new HttpResponseHeaders(connection.getHeaderFields()),
              requestHeaders);
      // Response middleware runs from last to first, mirroring the request pass.
      for(int i = interceptors.size() - 1; i >= 0; i--) {
        try {
          response = interceptors.get(i).onResponse(response);
        } catch(Exception ex) {
          throw new HttpException(-1, "error in response middleware: " + interceptors.get(i).getClass().getSimpleName(),
                  new IOException(ex));
        }
      }

      return response;
    } catch (IOException e) {
      // Tries to recover the HTTP status and message from the connection; if that also fails, the
      // exception carries -1 and an empty message.
      int code = -1;
      String message = "";
      try {
        if (connection != null) {
          int responseCode = connection.getResponseCode();
          message = connection.getResponseMessage();
          code = responseCode;
        }
      } catch (IOException ioException) {
        // ignore any other errors
      }
      throw new HttpException(code, message, e);
    } catch (URISyntaxException e) {
      // A final URL that cannot be turned into a URI is reported as MalformedURLException, with
      // the status recovered the same way.
      MalformedURLException f = new MalformedURLException(e.getMessage());
      int code = -1;
      String message = "";
      try {
        if (connection != null) {
          int responseCode = connection.getResponseCode();
          message = connection.getResponseMessage();
          code = responseCode;
        }
      } catch (IOException ioException) {
        // ignore any other errors
      }
      throw new HttpException(code, message, f);
    } finally {
      // Runs after success and after every exception, so an opened connection is always
      // disconnected.
      if (connection != null) {
        connection.disconnect();
      }
    }
  }
}
