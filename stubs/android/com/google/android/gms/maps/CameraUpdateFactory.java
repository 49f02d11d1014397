/* Stand-in for the Google Maps SDK's CameraUpdateFactory (play-services-maps needs the Play
 * services app): camera moves for the stand-in GoogleMap. Bounds are fitted in Web Mercator like
 * the real map. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {}

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(map -> {
            CameraPosition c = map.getCameraPosition();
            return new CameraPosition(latLng, c.zoom, c.tilt, c.bearing);
        });
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(map -> {
            CameraPosition c = map.getCameraPosition();
            return new CameraPosition(latLng, zoom, c.tilt, c.bearing);
        });
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate(map -> cameraPosition);
    }

    /** Fits the bounds into the map view (or the display while the view has no size yet). */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        // Before layout the display size stands in; the real map throws IllegalStateException when
        // this update is applied to a map that has no size yet.
        return new CameraUpdate(map -> Projection.fit(bounds, map.viewWidth(), map.viewHeight(), padding, map.density()));
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate(map -> Projection.fit(bounds, width, height, padding, map.density()));
    }
}
