// Stand-in for a helper of the view-measurement SDK (the SDK is not here): a rectangle on screen as JSON
// {x, y, width, height}.
package bounds;

import org.json.JSONException;
import org.json.JSONObject;

public final class RectJson {
    private RectJson() {
    }

    public static JSONObject create(int x, int y, int width, int height) {
        JSONObject json = new JSONObject();
        try {
            json.put("x", x).put("y", y).put("width", width).put("height", height);
        } catch (JSONException ignored) {
            // keys are fixed and values are ints: put does not throw here
        }
        return json;
    }
}
