/*
 * Static helpers that build parts of HTTP requests: enums for request, method and ingest types,
 * mapping from request type to HTTP method and relative path, auth headers, JSON bodies or query
 * strings, and error text and JSON. GzipInterceptor is an OkHttp interceptor that, inside the
 * request chain, rewrites bodies bound for hosts beginning with data-stream as GZIP-compressed
 * JSON. The only shared state is the constant JSON media type.
 */
package com.lorveria.network;

import android.content.Context;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.lorveria.helper.AppInfoHelper;
import com.lorveria.helper.LogManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class for all network related requests.
 */
public class NetworkManagerHelper {
    /**
     * Content type for every JSON body built here, including the compressed body made by
     * GzipInterceptor.
     */
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * Kinds of data uploaded through sendData; ApiManager maps its report types onto the first
     * three and sends saved errors as errors.
     */
    @Keep
    public enum DataIngestType {
        locations,
        visits,
        traces,
        errors
    }

    @Keep
    public enum HTTPMethodType {
        None,
        Post,
        Put,
        Get
    }

    /**
     * Each constant maps to an HTTP method in toMethodType and to a path in buildRelativePath.
     */
    @Keep
    public enum HTTPRequestType {
        PostDevice,
        PutDevice,
        GetDevice,
        PostConsents,
        PostConsentWithId,
        PostConsent,
        DataReport
    }

    /**
     * @return HTTPMethodType used according to the RequestType given
     */
    static HTTPMethodType toMethodType(HTTPRequestType requestType) {
        // Starts at None, and only the five post-style types set Post; PutDevice and GetDevice
        // match no case and return None, so applyRequestParams adds no body or query for them.
        HTTPMethodType methodType = HTTPMethodType.None;

        switch (requestType) {
            case PostDevice:
            case DataReport:
            case PostConsents:
            case PostConsentWithId:
            case PostConsent:
                methodType = HTTPMethodType.Post;
                break;
        }

        return methodType;
    }

    /**
     * @return appropriate request error message according to the url
     */
    static String buildErrorMessage(String relativeUrl) {
        LogManager.logIfInternalEnabled("NetworkManagerHelper", "Notify Error on relative Url: " + relativeUrl + " with message: ", LogManager.Level.DEBUG);
        String errorMessage;
        // relativeUrl must be non-null, since switching on a null String throws
        // NullPointerException. Three paths get the Pulsar prefix and all others the Acme prefix,
        // joined without a separator: "visits" gives "Error API Pulsarvisits".
        switch (relativeUrl) {
            case "visits":
            case "locations":
            case "devices_errors":
                errorMessage = "Error API Pulsar" + relativeUrl;
                break;
            default:
                errorMessage = "Error API Acme" + relativeUrl;
        }
        return errorMessage;
    }

    /**
     * Use an HTTP interceptor to compress data in GZIP if needed.
     */
    static class GzipInterceptor implements Interceptor {

        @NonNull
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request originalRequest = chain.request();
            String destinationUrl = originalRequest.url().toString();

            // compress uncompressed bodies sent to the data-stream hosts, except error reports
            if (originalRequest.body() != null
                    && originalRequest.header("Content-Encoding") == null
                    && !destinationUrl.equals("https://data-stream-input.acme.example/devices_errors")
                    && destinationUrl.substring(0, 19).equals("https://data-stream")
            ) {

                // The body is read out as UTF-8 text, compressed, and rewrapped with the JSON
                // media type, whatever its original type was.
                RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, compressGzip(readRequestBody(originalRequest.body())));

                // The original method is kept, and Content-Encoding marks the body as gzip for the
                // server.
                Request newRequest = originalRequest.newBuilder()
                        .header("Content-Encoding", "gzip")
                        .removeHeader("Accept-Encoding")
                        .method(originalRequest.method(), body)
                        .build();
                return chain.proceed(newRequest);
            } else {
                return chain.proceed(originalRequest);
            }
        }

        /**
         * close() finishes the GZIP stream and writes its trailer, so it must come before
         * toByteArray; reading earlier would give incomplete data. getBytes() uses the default
         * charset, which is UTF-8 on Android. The output buffer starts at the text length as its
         * capacity and grows if needed.
         */
        public static byte[] compressGzip(String text) throws IOException {
            ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream(text.length());
            GZIPOutputStream compressIfNeeded = new GZIPOutputStream(arrayOutputStream);
            compressIfNeeded.write(text.getBytes());
            compressIfNeeded.close();
            byte[] compressedBytes = arrayOutputStream.toByteArray();
            arrayOutputStream.close();
            return compressedBytes;
        }
    }

    /**
     * @return the request body as a UTF-8 string
     */
    private static String readRequestBody(RequestBody requestBody) throws IOException {
        // Copies the body into an in-memory okio Buffer and decodes it as UTF-8 text.
        Buffer bufferData = new Buffer();
        requestBody.writeTo(bufferData);

        return bufferData.readUtf8();
    }

    /**
     * Apply request parameters to an existing Request builder
     */
    public static void applyRequestParams(Request.Builder requestBuilder, String baseUrl, JSONObject params, HTTPMethodType methodType) {
        // A body is built only when params is non-null and its toString succeeds; a failure is
        // logged and leaves body null.
        String paramString = null;
        RequestBody body = null;

        if(params != null) {
            try {
                paramString = params.toString();
            } catch (Exception e) {
                LogManager.debug("NetworkManagerHelper", "Couldn't use toString() on parameters while building the request");
            }

            if (paramString != null) {
                body = RequestBody.create(JSON_MEDIA_TYPE, paramString);
            }
        }

        switch (methodType) {
            case Post:
                if (body != null)  requestBuilder.post(body);
                break;

            case Put:
                if (body != null)  requestBuilder.put(body);
                break;

            case Get:
                if (params != null) {
                    Iterator<String> keys = params.keys();

                    HttpUrl httpUrl = HttpUrl.parse(baseUrl);
                    // An unparsable baseUrl leaves the builder's URL untouched.
                    if (httpUrl == null) return;

                    HttpUrl.Builder urlBuilder = httpUrl.newBuilder();

                    while(keys.hasNext()) {
                        String key = keys.next();

                        try {
                            if (params.has(key))
                                urlBuilder.addQueryParameter(key, params.getString(key));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    requestBuilder.url(urlBuilder.build());
                }
                break;
        }
    }

    /**
     * Throws when either ApiPaths base URL still equals its default value, checking the primary
     * one first; both cases use the same message.
     */
    static void validateBaseUrls() {

        if (ApiPaths.baseUrl.equals(ApiPaths.defaultBaseUrl)) {
            throw new RuntimeException("Wrong URLs");
        } else if (ApiPaths.secondaryBaseUrl.equals(ApiPaths.defaultSecondaryBaseUrl)) {
            throw new RuntimeException("Wrong URLs");
        }
    }

    /**
     * An empty deviceId yields null, and a null one throws at length(). Otherwise every type gets
     * a path under "devices/<deviceId>", e.g. deviceId "d1" with DataReport gives
     * "devices/d1/reports". PostConsentWithId reads consentId[0], so it needs a non-null,
     * non-empty array; the other types ignore consentId.
     */
    static String buildRelativePath(String deviceId, HTTPRequestType type, String[] consentId) {
        String relativePath = null;

        if (deviceId.length() > 0) {
            String devicePart = "devices/" + deviceId;

            switch (type) {
                case PostDevice:
                case PutDevice:
                case GetDevice:
                    relativePath = devicePart;
                    break;
                case DataReport:
                    relativePath = devicePart + "/reports";
                    break;
                case PostConsents:
                    relativePath = devicePart + "/consents";
                    break;
                case PostConsentWithId:
                    relativePath = devicePart + "/consents" + "/" + consentId[0];
                    break;
                case PostConsent:
                    relativePath = devicePart + "/consent";
                    break;
            }
        }

        return relativePath;
    }

    /**
     * Builds a JSON object with url, status_code and response; a null exception gets a fixed
     * placeholder text. A put failure is printed, and the partly filled object is still returned.
     */
    static JSONObject buildErrorJson(String currentUrl, int statusCode, IOException exception) {
        JSONObject errorJson = new JSONObject();
        try {
            errorJson.put("url", currentUrl);
            errorJson.put("status_code", statusCode);
            errorJson.put("response", exception == null ? "no error message received" : exception.toString());
        } catch (JSONException jsonException){
            jsonException.printStackTrace();
        }
        return errorJson;
    }

    @NonNull
    static Map<String, String> buildRequestHeaders(Context context, String appGuid, String token, String deviceId) {
        // Hashes the string "appGuid/deviceId/token/", e.g. "g/d/t/" for values g, d and t, and
        // sends the result as the Authorization token; the raw token goes in X-Api-Key.
        String hash = AppInfoHelper.computeHash(appGuid+"/"+deviceId+"/"+token+"/");
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("Accept", "application/json");
        headerMap.put("Authorization", "Token token="+hash);
        headerMap.put("X-Api-Key", token);
        // The bundle identifier header is added only when a context is given; the other three
        // headers are always present.
        if (context != null) {
            headerMap.put("X-Bundle-Identifier",context.getPackageName());
        }
        return headerMap;
    }
}
