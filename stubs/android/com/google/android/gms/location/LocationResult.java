/* Stand-in for play-services-location's LocationResult (the fused provider needs the Play services
 * app): the fixes of one update, oldest first. The fused provider's stand-in hands on to
 * android.location.LocationManager, whose PendingIntent updates carry the fix under
 * LocationManager.KEY_LOCATION_CHANGED: that fix is the result such an intent holds. */
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LocationResult {
    private final List<Location> locations;

    private LocationResult(List<Location> locations) { this.locations = Collections.unmodifiableList(new ArrayList<>(locations)); }

    public static LocationResult create(List<Location> locations) { return new LocationResult(locations); }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED) != null;
    }

    public static LocationResult extractResult(Intent intent) {
        if (!hasResult(intent)) return null;
        return create(Collections.singletonList((Location) intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED)));
    }

    public Location getLastLocation() { return locations.isEmpty() ? null : locations.get(locations.size() - 1); }
}
