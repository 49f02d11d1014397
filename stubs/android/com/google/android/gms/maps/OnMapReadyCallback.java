/* Stand-in for the Google Maps SDK's OnMapReadyCallback (play-services-maps needs the Play services
 * app): told by SupportMapFragment.getMapAsync once the stand-in map exists. */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
