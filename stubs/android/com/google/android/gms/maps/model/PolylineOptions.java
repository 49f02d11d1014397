/* Stand-in for the Google Maps SDK's PolylineOptions (play-services-maps needs the Play services
 * app): the points and look of a line. */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK class also has add, zIndex, pattern and isGeodesic; only these are here.
 */
public final class PolylineOptions {
    private final List<LatLng> points = new ArrayList<>();
    private float width = 10f;
    private int color = 0xff000000;

    public PolylineOptions addAll(Iterable<LatLng> points) { for (LatLng p : points) this.points.add(p); return this; }
    public PolylineOptions width(float width) { this.width = width; return this; }
    public PolylineOptions color(int color) { this.color = color; return this; }
    /** Lines are drawn straight on the stand-in map either way. */
    public PolylineOptions geodesic(boolean geodesic) { return this; }

    public List<LatLng> getPoints() { return points; }
    public float getWidth() { return width; }
    public int getColor() { return color; }
}
