/*
 * Asks the server to erase one client's history with a signed, synchronous DELETE and returns the
 * outcome as a map instead of throwing. The constructor stores the credentials, client id, base
 * URI and logger. deleteClientHistory builds a fresh OkHttp client with HMACInterceptor, derives
 * the erase URI from the client id and base URI, and fills the map. On return the map holds
 * "status_code" plus either "response" set to "OK" after a 204 or an "error" entry.
 */
package com.k.basemanager.OkHttp.Client;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.google.common.base.Optional;
import com.k.basemanager.Logger;
import com.k.basemanager.OkHttp.Utils.HMACInterceptor;
import com.k.basemanager.Utils.UriGenerator;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HistoryHttpClient {
    private final Uri mUri;
    private final String mClientID;
    private final String mAppToken;
    private final String mUserAgent;
    private final String mSecret;
    private final Logger mLogger;

    public HistoryHttpClient(@NonNull String secret, @NonNull String appToken, @NonNull String clientID,
                             @NonNull Logger logger, @NonNull Uri baseUrl, @NonNull String useragent ) {
        mSecret = secret;
        mAppToken = appToken;
        mClientID = clientID;
        mLogger = logger;
        mUri = baseUrl;
        mUserAgent = useragent;
    }

    /**
     * Blocks in execute(), so it must not be called on the Android main thread.
     */
    public HashMap deleteClientHistory() {
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new HMACInterceptor(mAppToken, mSecret, mUserAgent))
                .build();

        Uri newUri = UriGenerator.getEraseClientHistoryUri("v1", mClientID, mUri);

        Request request = new Request.Builder()
                .url(newUri.toString())
                .method("DELETE", null)
                .build();


        int statusCode = 0;
        HashMap result = new HashMap();
        try {
            Response response = client.newCall(request).execute();
            statusCode = response.code();
            result.put("status_code", statusCode);
            if (statusCode == 204) {
                result.put("response", "OK");
                mLogger.i("Erase history success with status code: " + String.valueOf(statusCode));
            } else {
                // For any status other than 204, including 200, the response text is stored as the
                // error, so the caller sees a failure.
                result.put("error", Optional.fromNullable(response.body().string()).or("Unknown Error"));
            }
            response.body().close();
        }
        catch (UnknownHostException | SocketException e) {
            result.put("status_code", 0);
            result.put("error", Optional.fromNullable(e.getMessage()).or("Network error"));
        }
        catch (SocketTimeoutException e) {
            e.printStackTrace();
            result.put("status_code", 408);
            result.put("error", Optional.fromNullable(e.getMessage()).or("IOException: socket timeout"));
        }
        catch (IOException e) {
            e.printStackTrace();
            result.put("status_code", 400);
            result.put("error", Optional.fromNullable(e.getMessage()).or("IOException: request problem"));
        }

        // A 204 leaves "error" unset, so only failures are logged here.
        if (result.get("error") != null) {
            mLogger.e("Erase history failed with status code: " + result.get("status_code"));
            mLogger.e("Error message: " + result.get("error"));
        }

        return result;
    }
}
