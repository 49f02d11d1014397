/*
 * Parses JSON text with org.json and turns each parse or lookup failure into a logged default
 * instead of an exception. Each getter parses the whole string again on every call and keeps the
 * parsed object in a static field shared by all callers.
 */
package com.quanorel.sdk;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Internal util for Json parsing
 */

public final class JsonUtils {
    public static final String TAG = "l";
    /**
     * Overwritten by a getter once parsing succeeds, even if the key lookup then fails; a string
     * that does not parse leaves the previous object in place.
     */
    public static JSONObject lastParsedObject = null;

    /**
     * Returns true if the text parses as either an object or an array; the array parse is tried
     * only after the object parse fails.
     */
    public static boolean isValidJson(String JsonInString) {
        try {
            new JSONObject(JsonInString);
        } catch (JSONException ex) {
            try {
                new JSONArray(JsonInString);
            } catch (JSONException ex1) {
                return false;
            }
        }
        Log.i(TAG, "VALID JSON String: " + JsonInString);
        return true;
    }

    public static String getStringValue(String jsonString, String key) {
        // Stays empty when the string is not a JSON object or the key is missing.
        String result = "";
        try {
            lastParsedObject = new JSONObject(jsonString);
            result = lastParsedObject.getString(key);
            Log.i(TAG, "APIResponse: Key: " + key + " Parsed JSON String Value: " + result);
        } catch (JSONException e) {
            Log.v(TAG, "APIResponse: Parsing JSON Fail: " + e.getMessage());
        }
        return result;
    }

    public static boolean getBooleanValue(String jsonString, String key) {
        // False comes back both for a stored false and for any parse or lookup failure, so callers
        // cannot tell these apart.
        boolean result = false;
        try {
            lastParsedObject = new JSONObject(jsonString);
            result = lastParsedObject.getBoolean(key);
            Log.i(TAG, "APIResponse: Key: " + key + " Parsed JSON String Value: " + result);
        } catch (JSONException e) {
            Log.v(TAG, "APIResponse: Parsing JSON Fail: " + e.getMessage());
        }
        return result;
    }

}
