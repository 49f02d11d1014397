/* Stand-in for play-services-location's Geofence (geofencing needs the Play services app): the
 * transition types a geofencing event reports. */
package com.google.android.gms.location;

public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
}
