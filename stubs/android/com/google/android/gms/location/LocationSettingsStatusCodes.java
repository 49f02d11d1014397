/* Stand-in for play-services-location's LocationSettingsStatusCodes (the settings API needs the
 * Play services app): the settings status codes beside the served CommonStatusCodes
 * (RESOLUTION_REQUIRED). */
package com.google.android.gms.location;

import com.google.android.gms.common.api.CommonStatusCodes;

public final class LocationSettingsStatusCodes extends CommonStatusCodes {
    public static final int SETTINGS_CHANGE_UNAVAILABLE = 8502;

    private LocationSettingsStatusCodes() {}
}
