/* Stand-in for the Google Maps SDK's VisibleRegion (play-services-maps needs the Play services
 * app): the part of the world the stand-in map's camera shows. */
package com.google.android.gms.maps.model;

/**
 * Only latLngBounds here; the SDK's VisibleRegion also has the four corner points.
 */
public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) { this.latLngBounds = latLngBounds; }
}
