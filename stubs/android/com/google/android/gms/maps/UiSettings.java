/* Stand-in for the Google Maps SDK's UiSettings (play-services-maps needs the Play services app):
 * the map's control switches, kept only (the stand-in map shows no controls). */
package com.google.android.gms.maps;

/**
 * The SDK's UiSettings has many more switches; only the my-location button one is kept.
 */
public final class UiSettings {
    private boolean myLocationButtonEnabled = true;

    UiSettings() {}

    public boolean isMyLocationButtonEnabled() { return myLocationButtonEnabled; }
    public void setMyLocationButtonEnabled(boolean enabled) { myLocationButtonEnabled = enabled; }
}
