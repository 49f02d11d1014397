/*
 * Fetches the SDK parameters from the server with a signed, synchronous GET and wraps them in an
 * Optional. getSdkParameters builds the versioned URI from Config's base URL and uses a fresh
 * OkHttp client whose HMACInterceptor takes Config's token, secret and user agent. On status 200
 * it parses the body into a JSONObject and then into SdkParameters. Other statuses, network
 * errors, timeouts and malformed JSON are logged and yield Optional.absent() instead of
 * propagating.
 */
package com.k.basemanager.OkHttp.Client;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.google.common.base.Optional;
import com.k.basemanager.Config;
import com.k.basemanager.Logger;
import com.k.basemanager.OkHttp.Utils.HMACInterceptor;
import com.k.basemanager.SdkParameter.SdkParameters;
import com.k.basemanager.Utils.UriGenerator;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkParametersHttpClient {
    Logger mLogger;
    Config mConfig;

    public SdkParametersHttpClient(@NonNull Logger logger, @NonNull Config config){
        mLogger = logger;
        mConfig = config;
    }
    /**
     * Blocks in execute(), so callers must run it off the Android main thread.
     */
    public Optional getSdkParameters() {
        Uri uri = UriGenerator.getSdkParametersUri("v1", mConfig.getBaseUrl());
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new HMACInterceptor(mConfig.getAppToken(), mConfig.getAppSecret(), mConfig.getUserAgent()))
                .build();

        // No method is set, so the builder sends its default GET.
        Request request = new Request.Builder()
                .url(uri.toString())
                .build();

        int statusCode;
        try {
            Response response = client.newCall(request).execute();
            statusCode = response.code();
            // The body is read for every status, but only the 200 path uses it.
            String body = response.body().string();
            if (statusCode == 200) {
                // Malformed body text throws JSONException here, which is caught below and turned
                // into an absent result.
                JSONObject jsonObject = new JSONObject(body);
                SdkParameters sdkParameters = new SdkParameters(jsonObject);
                return Optional.of(sdkParameters);
            } else {
                // A non-200 status falls through to the shared failure log and the absent return.
                mLogger.e("getSdkParameters failed with status code " + statusCode);
            }
        }
        catch (UnknownHostException | SocketException e) {
            mLogger.e(e.getClass().getSimpleName() + ": " + Optional.fromNullable(e.getMessage()).or("Network error"));
        }
        catch (SocketTimeoutException e) {
            mLogger.e(e.getClass().getSimpleName() + ": " + Optional.fromNullable(e.getMessage()).or("IOException: socket timeout"));
        }
        catch (IOException e) {
            mLogger.e(e.getClass().getSimpleName() + ": " + Optional.fromNullable(e.getMessage()).or("IOException: request problem"));
        }
        catch (JSONException e) {
            mLogger.e(e.getClass().getSimpleName() + ": " + Optional.fromNullable(e.getMessage()).or("Malformed JSON body"));
        }

        // Reached on every path except a successful parse.
        mLogger.e("Could not fetch SDK parameters.");
        return Optional.absent();
    }
}
