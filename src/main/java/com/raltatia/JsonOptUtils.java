/*
 * Static wrappers over JSONObject's opt getters: a missing int key gives the caller's default, and
 * a missing string key gives an empty string.
 */
package com.raltatia;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public final class JsonOptUtils {


    public static int optInt(@NonNull JSONObject jsonObject, String str, int defaultValue) {
        return jsonObject.optInt(str, defaultValue);
    }

    public static String optString(@NonNull JSONObject jsonObject, String str) {
        return jsonObject.optString(str, "");
    }
}
