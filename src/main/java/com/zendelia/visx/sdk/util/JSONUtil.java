/*
 * Static helpers that read values out of org.json objects, treating a null object or an absent key
 * as empty. They also decode a Base64 configuration block and build typed instances from a JSON
 * array through each class's JSONObject constructor.
 */
package com.zendelia.visx.sdk.util;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JSONUtil {

    public static JSONObject parseConfigurations(JSONObject src) throws JSONException {
        JSONObject configurations = new JSONObject("{}");
        String encodedConfigurations = getStringOrEmpty(src, "configurations");
        // The Base64 text under "configurations" is decoded using the platform default charset and
        // spliced in as raw JSON, so the result holds whatever value the decoded text spells out.
        String payload = "{\"configurations\":"
                + (!TextUtils.isEmpty(encodedConfigurations) ? new String(Base64.decode(encodedConfigurations, Base64.DEFAULT)) : "")
                + "}";
        return new JSONObject(payload);
    }

    public static String getStringOrEmpty(JSONObject src, String key) throws JSONException {
        return src != null && src.has(key) ? src.getString(key) : "";
    }

    public static JSONArray getJsonArrayOrEmpty(JSONObject src, String key) throws JSONException {
        JSONArray value;
        if (src != null) {
            // A key that is present but holds a non-array value makes getJSONArray throw
            // JSONException instead of falling back to an empty array.
            value = src.has(key) ? src.getJSONArray(key) : new JSONArray();
        } else {
            value = new JSONArray();
        }
        return value;
    }

    /**
     * Each element must be a JSONObject, and T needs a public constructor taking one. Elements
     * that fail are logged and skipped, so the list can be shorter than the array. A null or empty
     * array gives an empty ArrayList.
     */
    public static <T> List<T> mapToList(JSONArray jsonArray, Class<T> clazz) {
        List<T> listToReturn = new ArrayList<>();

        if (jsonArray != null && jsonArray.length() > 0) {
            listToReturn = new LinkedList<T>();
            int size = jsonArray.length();
            for (int i=0; i < size; i++) {
                try {
                    T newInstance = clazz.getConstructor(JSONObject.class).newInstance(jsonArray.getJSONObject(i));
                    listToReturn.add(newInstance);
                } catch (Exception e) {
                    Log.e("VISX_SDK --->", "RemoteConfig -> Config Mapping ERROR -> Generic class not defined correctly");
                }
            }
        }

        return listToReturn;

    }
}
