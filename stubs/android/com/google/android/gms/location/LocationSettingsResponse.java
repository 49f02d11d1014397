/* Stand-in for play-services-location's LocationSettingsResponse (the settings API needs the Play
 * services app): the answer of a satisfied settings check. */
package com.google.android.gms.location;

public final class LocationSettingsResponse {
    LocationSettingsResponse() {}
}
