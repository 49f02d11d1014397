/*
 * Sends a batch of analytics events to the server as one signed JSON POST and reports the outcome
 * through a listener. postAnalytics turns the event set into a JSON object holding an "analytics"
 * array and builds the endpoint from the configured base URL. It then hands off to
 * postAnalyticsRequestOkHTTP, which runs the call synchronously through an OkHttp client whose
 * HMACInterceptor signs it with the app token, secret and user agent. A 204 status is reported
 * through onResponse; any other status and any IOException reach onError as a map with a
 * "status_code" entry.
 */
package com.k.basemanager.OkHttp.Client;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.google.common.base.Optional;
import com.k.basemanager.Analytics.KEvent;
import com.k.basemanager.Config;
import com.k.basemanager.Logger;
import com.k.basemanager.OkHttp.Utils.HMACInterceptor;
import com.k.basemanager.Utils.UriGenerator;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsHTTPClient {
    private static final String CONTENT_TYPE_APPLICATION_JSON_UTF8 ="application/json; charset=utf-8";
    /**
     * Signing secret passed to HMACInterceptor on every post; unlike the app token and user agent,
     * it is not read from Config.
     */
    @NonNull private final String mSecret = "YOUR_ANALYTICS_SECRET";
    @NonNull private Logger mLogger;
    @NonNull Config mConfig;

    public AnalyticsHTTPClient(@NonNull Logger logger, @NonNull Config config) {
        mLogger = logger;
        mConfig = config;
    }

    /**
     * Builds a new OkHttpClient for each call and blocks in execute() until a response or
     * exception arrives, so it has to run off the Android main thread.
     */
    private void postAnalyticsRequestOkHTTP(@NonNull Uri uri, @NonNull JSONObject jsonObject, AnalyticsHttpClientListener analyticsHttpClientListener) {

        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new HMACInterceptor(mConfig.getAppToken(), mSecret, mConfig.getUserAgent()))
                .build();

        // The body is the JSON text, sent with an explicit UTF-8 JSON content type.
        RequestBody body = RequestBody.create(MediaType.parse(CONTENT_TYPE_APPLICATION_JSON_UTF8),
                jsonObject.toString());

        Request request = new Request.Builder()
                .url(uri.toString())
                .method("POST", body)
                .build();

        try {
            Response response  = client.newCall(request).execute();
            int statusCode = response.code();
            // Only 204 counts as success, so even a 200 with a body is routed to onError.
            if (statusCode == 204) {
                analyticsHttpClientListener.onResponse(statusCode);
            } else {
                // The listener gets only the status code; the response body and the request are
                // written to the error log instead.
                HashMap httpErrorParams = new HashMap();
                httpErrorParams.put("status_code", response.code());
                String responseString = response.body() != null ? response.body().string() : "Empty Body";
                mLogger.e(responseString);
                mLogger.e("request was " + uri.toString() + "  " + jsonObject.toString());
                analyticsHttpClientListener.onError(httpErrorParams);
            }
            response.body().close();
        }
        catch (UnknownHostException | SocketException e) {
            HashMap connectionErrorParams = new HashMap();
            connectionErrorParams.put("status_code", 0);
            connectionErrorParams.put("error", Optional.fromNullable(e.getMessage()).or("Network error"));
            analyticsHttpClientListener.onError(connectionErrorParams);
            return;
        }
        catch (SocketTimeoutException e) {
            HashMap timeoutParams = new HashMap();
            timeoutParams.put("status_code", 408);
            timeoutParams.put("error", Optional.fromNullable(e.getMessage()).or("IOException: socket timeout"));
            analyticsHttpClientListener.onError(timeoutParams);
            return;
        }
        catch (IOException e) {
            HashMap exceptionParams = new HashMap();
            exceptionParams.put("status_code", 400);
            exceptionParams.put("error", Optional.fromNullable(e.getMessage()).or("IOException: request problem"));
            analyticsHttpClientListener.onError(exceptionParams);
        }
    }

    /**
     * Returns early on an empty set, so the listener gets no callback at all in that case. Each
     * element must be a KEvent, because the raw set is iterated as KEvent.
     */
    public void postAnalytics(@NonNull HashSet kEvents, AnalyticsHttpClientListener analyticsHttpClientListener) {
        if (kEvents.isEmpty()) {
            return;
        }
        JSONArray analyticsArray = new JSONArray();

        // HashSet iteration order is unspecified, so the array order need not match the order in
        // which events were added.
        Iterator<KEvent> iter = kEvents.iterator();
        while (iter.hasNext()) {
            KEvent event = iter.next();
            analyticsArray.put(event.getJSON());
        }

        JSONObject eventJson = new JSONObject();
        try {
            eventJson.put("analytics", analyticsArray);
        } catch (JSONException e) {
            // The checked JSONException is rethrown unchecked, so it propagates to the caller
            // instead of reaching the listener.
            throw new RuntimeException(e);
        }
        Uri uri = UriGenerator.getFullMultiAnalyticsUri("v1.1", mConfig.getBaseUrl());
        mLogger.i("Posting " + kEvents.size() + " analytics events");
        // The endpoint and the full event dump are logged only in debug builds.
        if (mConfig.isDebugBuild()) {
            mLogger.d("Endpoint: " + uri.toString());
            mLogger.d("Events : " + kEvents.toString());
        }
        postAnalyticsRequestOkHTTP(uri, eventJson, analyticsHttpClientListener);
    }
}
