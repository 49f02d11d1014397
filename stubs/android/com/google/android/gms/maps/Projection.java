/* Stand-in for the Google Maps SDK's Projection (play-services-maps needs the Play services app):
 * Web Mercator between the world and the stand-in map view, for the camera it was taken at (north
 * up; tilt and bearing are not drawn). */
package com.google.android.gms.maps;

import android.graphics.Point;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    static final float MIN_ZOOM = 2f, MAX_ZOOM = 21f;
    private static final double MAX_LATITUDE = 85.05112878;

    private final CameraPosition camera;
    private final int width, height;
    private final double scale;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.scale = 256 * density * Math.pow(2, camera.zoom);
    }

    /** World coordinates in [0, 1]. */
    static double worldX(double longitude) { return (longitude + 180) / 360; }

    static double worldY(double latitude) {
        double s = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    static double latitude(double worldY) { return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY)))); }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round((worldX(location.longitude) - worldX(camera.target.longitude)) * scale + width / 2.0),
                (int) Math.round((worldY(location.latitude) - worldY(camera.target.latitude)) * scale + height / 2.0));
    }

    /**
     * The SDK Projection has a public fromScreenLocation; here the reverse mapping is private and
     * only getVisibleRegion uses it.
     */
    private LatLng fromScreen(double x, double y) {
        double longitude = (worldX(camera.target.longitude) + (x - width / 2.0) / scale) * 360 - 180;
        double wy = Math.max(0, Math.min(1, worldY(camera.target.latitude) + (y - height / 2.0) / scale));
        return new LatLng(latitude(wy), Math.max(-180, Math.min(179.9999999, longitude)));
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(new LatLngBounds(fromScreen(0, height), fromScreen(width, 0)));
    }

    /** The camera (tilt and bearing 0) that shows the bounds in a view of the given size. */
    static CameraPosition fit(LatLngBounds bounds, int width, int height, int padding, float density) {
        double dx = worldX(bounds.northeast.longitude) - worldX(bounds.southwest.longitude);
        double dy = worldY(bounds.southwest.latitude) - worldY(bounds.northeast.latitude);
        double tile = 256 * density;
        double zoom = Math.min(log2(Math.max(1, width - 2 * padding) / (tile * dx)),
                log2(Math.max(1, height - 2 * padding) / (tile * dy)));
        LatLng center = new LatLng(latitude((worldY(bounds.southwest.latitude) + worldY(bounds.northeast.latitude)) / 2),
                (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
        return new CameraPosition(center, (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)), 0, 0);
    }

    private static double log2(double v) { return Math.log(v) / Math.log(2); }
}
