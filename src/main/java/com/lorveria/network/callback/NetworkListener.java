/*
 * Three callbacks, each receiving a Context: completion, failure with an ApiError, and incoming
 * JSON data.
 */
package com.lorveria.network.callback;

import android.content.Context;

import com.lorveria.metadata.ApiError;

import org.json.JSONObject;

public interface NetworkListener {
    void onComplete(Context context);

    void onFailure(Context context, ApiError error);

    void onData(Context context, JSONObject jsonObject);
}
