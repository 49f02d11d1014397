/* Stand-in for play-services-location's LocationServices (the fused provider needs the Play
 * services app, which Robolectric lacks): hands out the stand-in clients, which work on
 * android.location.LocationManager. */
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
    private LocationServices() {}

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static SettingsClient getSettingsClient(Context context) { return new SettingsClient(context); }
}
