/*
 * Sends the SDK's HTTP calls through one OkHttp client and turns each outcome into RequestCallback
 * calls. Each sender method builds a target URL and headers from the API key, secret and a path
 * via NetworkManagerHelper, then hands them to performRequest. performRequest checks connectivity
 * and proxy settings, builds the request and enqueues it. OkHttp answers on its own thread, and
 * dispatchSuccess or handleHttpError then posts the callback onto the main looper. HTTP and
 * transport failures are reported through the MetadataReporter before the callback's onError.
 */
package com.lorveria.network;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;

import com.lorveria.helper.LogManager;
import com.lorveria.metadata.ApiError;
import com.lorveria.metadata.MetadataReporter;
import com.lorveria.network.callback.RequestCallback;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Handles connection
 */
public class NetworkManager {
    /**
     * Shared by every call made here: 60-second connect, write and read timeouts, with the gzip
     * interceptor from NetworkManagerHelper.
     */
    private final OkHttpClient httpClient;
    private final String apiSecret;
    private final String apiKey;
    private final String deviceId;
    private final MetadataReporter errorReporter;

    /**
     * Creates the manager
     *
     * @param apiSecret app secret key.
     * @param apiKey    API key.
     */
    NetworkManager(String apiSecret, String apiKey, String deviceId, MetadataReporter errorReporter) {
        // Starts from a default client's builder, so any setting not overridden below keeps
        // OkHttp's default.
        OkHttpClient.Builder clientBuilder = new OkHttpClient().newBuilder();
        httpClient = clientBuilder
                .connectTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .addInterceptor(new NetworkManagerHelper.GzipInterceptor())
                .build();
        this.apiSecret = apiSecret;
        this.apiKey = apiKey;
        this.deviceId = deviceId;
        this.errorReporter = errorReporter;

        // Runs at construction, so the base URLs are validated before any request can be sent.
        NetworkManagerHelper.validateBaseUrls();
    }

    /**
     * Error batches go to the errors base URL. The same literal is used as the URL suffix, the
     * header path and the error label.
     */
    private void sendDeviceErrors(final Context context, final JSONObject paramsByEvent, final RequestCallback callback) {
        Map<String, String> headers = NetworkManagerHelper.buildRequestHeaders(context, apiKey, apiSecret, "devices_errors");
        performRequest(context, NetworkManagerHelper.HTTPMethodType.Post,
                ApiPaths.errorsBaseUrl + "devices_errors", "devices_errors", headers, paramsByEvent, callback);
    }

    void sendLocationRequest(final Context context, final JSONObject postData, final RequestCallback callback) {
        // The device id is spliced into both the URL and the header path, while the label passed
        // to performRequest stays the fixed "location_requests".
        String fullUrl = ApiPaths.devicesBaseUrl + deviceId + "/location_requests";

        String path = "devices/" + deviceId +
                "/location_requests";
        Map<String, String> headers = NetworkManagerHelper.buildRequestHeaders(context, apiKey, apiSecret, path);
        performRequest(context, NetworkManagerHelper.HTTPMethodType.Post, fullUrl,
                "location_requests",
                headers, postData, callback);
    }

    MetadataReporter getErrorReporter() {
        return errorReporter;
    }

    /**
     * Caller headers go first, then a User-Agent of "Android <package name>". OkHttp's addHeader
     * appends rather than replaces, so a User-Agent in the map yields two entries. Any exception
     * is only logged at debug level, and the request goes on with whatever headers were already
     * added.
     */
    private void addHeaders(final Context context, final Request.Builder builder, final Map<String, String> headers) {
        try {
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    builder.addHeader(entry.getKey(), entry.getValue());
                }
            }

            builder.addHeader("User-Agent", "Android " + context.getPackageName());
        } catch (Exception e) {
            LogManager.debug("NetworkManager", "Couldn't build header's requestBuilder");
        }

    }

    /**
     * Central send path for every sender here. fullUrl is the real target, while path only labels
     * errors. The callback ends up in onCancelled (no network), onError (proxy, transport or HTTP
     * failure) or onSuccess.
     */
    private void performRequest(final Context context,
                                final NetworkManagerHelper.HTTPMethodType method,
                                final String fullUrl,
                                final String path,
                                final Map<String, String> headers,
                                final JSONObject params,
                                final RequestCallback callback) {
        // Without a network, onCancelled runs at once on the caller's thread and nothing is
        // enqueued. The callback is dereferenced unchecked here, so callers must pass one.
        if (!ConnectivityHelper.isNetworkAvailable(context)) {
            LogManager.logIfInternalEnabled("NetworkManager", "Internet connection not fast enough", LogManager.Level.WARNING);
            callback.onCancelled();
            return;
        }

        final Request.Builder builder = new Request.Builder().url(fullUrl);
        addHeaders(context, builder, headers);

        try {
            // On OutOfMemoryError while attaching params, the error is reported and the request is
            // still built and sent.
            NetworkManagerHelper.applyRequestParams(builder, fullUrl, params, method);
        } catch (OutOfMemoryError ex) {
            errorReporter.reportError(context, new ApiError("OOM while sending: " + fullUrl));
        }
        final Request currentRequest = builder.build();

        // when a proxy is detected, skip the request and report an error to the callback
        boolean isProxyDetected = System.getProperty("https.proxyHost") != null || System.getProperty("http.proxyHost") != null;
        // When an http or https proxy system property is set, onError(null) is delivered
        // synchronously and the call is dropped. With a null callback this check is passed over
        // and the request proceeds.
        if (isProxyDetected && callback != null) {
            callback.onError(null);
            return;
        }

        String methodStr = currentRequest.method();
        LogManager.logIfInternalEnabled("NetworkManager", "-> performing " + methodStr + " on " + currentRequest.url(), LogManager.Level.VERBOSE);
        // Params are logged in full at verbose level, and a missing body is logged as the text
        // null.
        if (params == null) {
            LogManager.logIfInternalEnabled("NetworkManager", "-> with params: null", LogManager.Level.VERBOSE);
        } else {
            LogManager.logJson("NetworkManager-> with params: ", params, LogManager.Level.VERBOSE);
        }

        // enqueue returns immediately, and the Callback methods run on an OkHttp worker thread.
        // That is why callback delivery below is posted to the main looper.
        this.httpClient.newCall(currentRequest).enqueue(new Callback() {
            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                // Only a 2xx status with a body counts as success. A 2xx without a body falls
                // through to handleHttpError.
                if (response.isSuccessful() && response.body() != null) {
                    dispatchSuccess(context, currentRequest, response, callback);
                    return;
                }

                // For 422 and 401, a hint about the key and secret configuration is logged, and
                // then the normal error path runs.
                if ((response.code() == 422) || (response.code() == 401)) {
                    Log.e("LorveRia", " Check API key and Secret have been well set in the App AndroidManifest.xml");
                }

                handleHttpError(context, fullUrl, path, response, callback);
            }

            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                LogManager.logIfInternalEnabled("NetworkManager", "-> on " + currentRequest.url() + " error : " + e.getLocalizedMessage(), LogManager.Level.ERROR);
                // Transport failures use status 0 in the error JSON and carry the IOException.
                final ApiError apiError = new ApiError("Android HttpError",
                        NetworkManagerHelper.buildErrorMessage(path), null, NetworkManagerHelper.buildErrorJson(fullUrl, 0, e));
                // Reporting and onError both run on the main thread, with the reporter first.
                new Handler(context.getMainLooper()).post(() -> {
                    errorReporter.reportError(context, apiError);
                    if (callback != null) {
                        callback.onError(apiError);
                    }
                });
            }
        });

    }

    private void dispatchSuccess(final Context context,
                                 final Request currentRequest,
                                 final @NonNull Response response,
                                 final RequestCallback callback) {
        try {
            // onResponse has already checked the body for null before calling here.
            assert response.body() != null;
            // string() consumes the body, which can't be read a second time.
            String serverResponse = response.body().string();

            LogManager.logIfInternalEnabled("NetworkManager", "-> on " + currentRequest.url() + " code: " + response.code() + " response : \n", LogManager.Level.DEBUG);
            LogManager.logIfInternalEnabled("NetworkManager", serverResponse, LogManager.Level.VERBOSE);

            // nextValue may yield a JSONObject, JSONArray, String, Number, Boolean or
            // JSONObject.NULL, hence the Object type. An empty body yields the String "{}", not a
            // JSONObject.
            final Object jsonObject = (serverResponse.length() != 0) ? new JSONTokener(serverResponse).nextValue() : "{}";
            new Handler(context.getMainLooper()).post(() -> NetworkManager.notifySuccess(callback, jsonObject));
        } catch (Exception e) {
            String errorMessage = "Created Exception while parsing successful request's response : " + currentRequest.url();
            // A read or parse failure calls onError directly on the OkHttp thread, with no
            // main-looper hop and no reporter call.
            callback.onError(new ApiError(errorMessage));
            LogManager.logIfInternalEnabled("NetworkManager", errorMessage, LogManager.Level.ERROR);
        }
    }

    /**
     * Static so it can be posted as a plain lambda; a null callback simply drops the result.
     */
    private static void notifySuccess(final RequestCallback callback, Object jsonObject) {
        if (callback != null) {
            callback.onSuccess(jsonObject);
        }
    }

    private void handleHttpError(final Context context,
                                 final String fullUrl,
                                 final String path,
                                 final @NonNull Response response,
                                 final RequestCallback callback) {
        try {
            int statusCode = response.code();
            String serverResponse = (response.body() != null) ? response.body().string() : "null";

            LogManager.logIfInternalEnabled("NetworkManager", "-> on " + fullUrl + " code: " + response.code() + " response : \n", LogManager.Level.ERROR);
            LogManager.logIfInternalEnabled("NetworkManager", serverResponse, LogManager.Level.ERROR);

            final ApiError apiError = new ApiError("Android HttpError",
                    NetworkManagerHelper.buildErrorMessage(path), null, NetworkManagerHelper.buildErrorJson(fullUrl, statusCode, null));
            new Handler(context.getMainLooper()).post(() -> {
                NetworkManager.this.errorReporter.reportError(context, apiError);
                if (callback != null) {
                    callback.onError(apiError);
                }
            });
        } catch (Exception e) {
            String errorMessage = "Created Exception while parsing successful request's response : " + fullUrl + path;
            // As in dispatchSuccess, this catch calls onError on the OkHttp thread without posting
            // or reporting.
            callback.onError(new ApiError(errorMessage));
            LogManager.logIfInternalEnabled("NetworkManager", errorMessage, LogManager.Level.ERROR);
        }
    }

    void sendRequest(final Context context,
                     NetworkManagerHelper.HTTPRequestType requestType,
                     final JSONObject postData,
                     final String[] components,
                     final RequestCallback callback) {
        // The relative path has three roles: URL suffix after apiBaseUrl, header path and error
        // label.
        String relativePath = NetworkManagerHelper.buildRelativePath(deviceId, requestType, components);
        // The HTTP method is derived from the request type, not chosen by the caller.
        NetworkManagerHelper.HTTPMethodType HTTPMethodType = NetworkManagerHelper.toMethodType(requestType);

        String fullUrl = ApiPaths.apiBaseUrl + relativePath;

        // If either the key or the secret is null, nothing is sent and the callback is never
        // invoked.
        if (apiKey != null && apiSecret != null) {
            Map<String, String> headers = NetworkManagerHelper.buildRequestHeaders(context, apiKey, apiSecret, relativePath);
            performRequest(context, HTTPMethodType, fullUrl, relativePath, headers, postData, callback);
        }
    }

    void sendBeacons(final Context context,
                     final JSONObject paramsByEvent,
                     final RequestCallback callback) {
        // Beacons share the ingest path used for location, visit and trace data.
        sendToEndpoint(context, "beacons", paramsByEvent, callback);
    }

    void sendData(final Context context,
                  final JSONObject paramsByEvent,
                  final NetworkManagerHelper.DataIngestType dataIngestType,
                  final RequestCallback callback) {
        String endPoint = null;
        // locations, visits and traces post to the ingest endpoint of the same name. errors goes
        // to the separate errors URL and returns early.
        switch (dataIngestType) {
            case locations:
                endPoint = "locations";
                break;
            case visits:
                endPoint = "visits";
                break;
            case traces:
                endPoint = "traces";
                break;
            case errors:
                this.sendDeviceErrors(context, paramsByEvent, callback);
                return;
        }
        sendToEndpoint(context, endPoint, paramsByEvent, callback);
    }

    private void sendToEndpoint(final Context context,
                                final String endPoint,
                                final JSONObject paramsByEvent,
                                final RequestCallback callback) {
        // endPoint serves as the URL suffix after ingestBaseUrl, the header path and the error
        // label, and the method is always POST.
        Map<String, String> headers = NetworkManagerHelper.buildRequestHeaders(context, apiKey, apiSecret, endPoint);
        performRequest(context, NetworkManagerHelper.HTTPMethodType.Post, ApiPaths.ingestBaseUrl + endPoint, endPoint,
                headers, paramsByEvent, callback);
    }

    void findAreas(final Context context,
                   final double lat,
                   final double lng,
                   final RequestCallback callback) {
        NetworkManagerHelper.HTTPMethodType HTTPMethodType = NetworkManagerHelper.HTTPMethodType.Get;
        // Double-brace initialization creates an anonymous JSONObject subclass. A JSONException
        // from put is only printed, which leaves the params partly filled. How latitude and
        // longitude are encoded on a GET is left to applyRequestParams.
        JSONObject params = new JSONObject() {{
            try {
                put("latitude", lat);
                put("longitude", lng);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }};
        // "2.0/areas/find" is the header path and error label, while the URL is the separate
        // areasFindUrl.
        Map<String, String> headers = NetworkManagerHelper.buildRequestHeaders(context, apiKey, apiSecret, "2.0/areas/find");
        performRequest(context, HTTPMethodType, ApiPaths.areasFindUrl, "2.0/areas/find", headers, params, callback);
    }

    void fetchLocalChannel(final Context context, final RequestCallback callback) {
        NetworkManagerHelper.HTTPMethodType HTTPMethodType = NetworkManagerHelper.HTTPMethodType.Get;
        Map<String, String> headers = NetworkManagerHelper.buildRequestHeaders(context, apiKey, apiSecret, "localChannel.json");
        // No params are passed, so performRequest logs "with params: null" and gives null to
        // applyRequestParams.
        performRequest(context, HTTPMethodType, ApiPaths.localChannelUrl, "localChannel.json", headers, null, callback);
    }

    void sendLocationRequestById(final Context context, final JSONObject postData, final String locationRequestId, final RequestCallback callback) {
        // Like sendLocationRequest but targets one request id. The header path includes the id,
        // while the error label stays "location_requests".
        String fullUrl = ApiPaths.devicesBaseUrl + deviceId + "/location_requests/" + locationRequestId;

        String path = "devices/" + deviceId +
                "/location_requests/" + locationRequestId;
        Map<String, String> headers = NetworkManagerHelper.buildRequestHeaders(context, apiKey, apiSecret, path);
        performRequest(context, NetworkManagerHelper.HTTPMethodType.Post, fullUrl,
                "location_requests",
                headers, postData, callback);
    }

}
