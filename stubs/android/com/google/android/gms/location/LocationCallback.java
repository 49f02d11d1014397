/* Stand-in for play-services-location's LocationCallback (the fused provider needs the Play
 * services app): receives the stand-in FusedLocationProviderClient's updates. */
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {}
}
