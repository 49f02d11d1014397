/* Stand-in for the Google Maps SDK's MapStyleOptions (play-services-maps needs the Play services
 * app): the JSON map style, read from a raw resource. The stand-in map keeps it and draws no
 * tiles. */
package com.google.android.gms.maps.model;

import android.content.Context;
import android.content.res.Resources;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class MapStyleOptions {
    private final String json;

    public MapStyleOptions(String json) { this.json = json; }

    public static MapStyleOptions loadRawResourceStyle(Context context, int resourceId) throws Resources.NotFoundException {
        try (InputStream in = context.getResources().openRawResource(resourceId)) {
            return new MapStyleOptions(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new Resources.NotFoundException("failed to read style resource " + resourceId + ": " + e);
        }
    }

    /** Stand-in internal: the style's JSON text. */
    public String getJson() { return json; }
}
