// Stand-in for the zalnenor ad SDK's bounds-to-JSON helper, which the first commit lacks.
package com.zalnenor.android.min;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonBounds {
    public static JSONObject create(int x, int y, int width, int height) {
        JSONObject bounds = new JSONObject();
        try {
            bounds.put("x", x).put("y", y).put("width", width).put("height", height);
        } catch (JSONException ignored) {
            // keys are plain and values finite: put does not fail
        }
        return bounds;
    }
}
