/*
 * Reads and writes the user's geodata and geomedia tracking choices under fixed keys in the app's
 * default SharedPreferences, and decides from a stored opt-in time whether to ask for them again.
 */
package com.k.analyticstag;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

public class UserPrivacyPreferences {

    public static final String TRACKING_PREFERENCES_OPTIN_DATE = "com_k_tracking_preferences_optin_date";
    public static final String TRACKING_GEODATA = "com_k_allowGeoDataTracking";
    public static final String TRACKING_GEOMEDIA = "com_k_allowGeoMediaTracking";

    /**
     * An absent key reads as false, so tracking stays off until it is explicitly enabled.
     */
    public static boolean hasTrackingGeodataEnabled(@NonNull Context context) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean(TRACKING_GEODATA, false);
    }

    public static boolean hasTrackingGeomediaEnabled(@NonNull Context context) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean(TRACKING_GEOMEDIA, false);
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk asynchronously, so a
     * following read already sees the new value.
     */
    public static void setTrackingGeodataEnabled(@NonNull Context context, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(TRACKING_GEODATA, enabled).apply();
    }

    public static void setTrackingGeomediaEnabled(@NonNull Context context, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(TRACKING_GEOMEDIA, enabled).apply();
    }

    /**
     * optinInterval is in milliseconds, compared with the wall clock. With no stored date the last
     * time is 0, so the difference is the current epoch time and the result is true for any
     * smaller interval. Example: with an interval of 1000, a stored 5000 and now 5500, the
     * difference is 500, which is not greater, so the result is false. An equal difference also
     * gives false.
     */
    public static boolean shouldAskTrackingPreferences(@NonNull Context context, long optinInterval) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        long lastOptinTime = settings.getLong(TRACKING_PREFERENCES_OPTIN_DATE, 0);

        return System.currentTimeMillis() - lastOptinTime > optinInterval;
    }
}
