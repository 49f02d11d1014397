/*
 * Decides whether an incoming location fix gets processed. It drops null fixes, fixes stamped at
 * epoch zero, and fixes that arrive less than 5000 ms after the last accepted one. The time of
 * each accepted fix is saved in shared preferences under "last_loc_received_time", which sets the
 * window for the next check. It also reports whether the device is in television UI mode.
 */
package com.lorveria.locServices;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.location.Location;

import androidx.annotation.Nullable;

import com.lorveria.helper.LogManager;
import com.lorveria.helper.SharedPrefHelper;

import java.util.Date;

public class LocationFilter {
    static boolean acceptLocation(Context context, @Nullable Location location) {
        // The window test uses the raw difference, so a fix older than the saved time gives a
        // negative difference and is dropped too. With a saved time of 100000, a fix at 104000 is
        // dropped and one at 105000 is accepted.
        if ((location == null) || (location.getTime() == new Date(0).getTime()) || isRecentLocation(context, location.getTime())) {
            LogManager.logIfInternalEnabled("LocationReceiverHelper", "Received a new location but dropped it because it" + (location == null ? " was null." : " had non desired time."), LogManager.Level.WARNING);
            return false;
        }

        LogManager.logIfInternalEnabled("LocationReceiverHelper", "************ RECEIVED A NEW LOCATION ****************", LogManager.Level.DEBUG);
        // The time is stored only for accepted fixes, so dropped fixes do not move the 5000 ms
        // window forward.
        saveLastReceivedTime(context, location.getTime());
        return true;
    }

    /**
     * Also returns true when the UI mode service is unavailable, so callers treat that case like a
     * TV.
     */
    static boolean isTelevisionMode(Context context) { 
        UiModeManager umm = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);

        return umm == null || umm.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    static boolean isRecentLocation(Context context, long timestamp) {
        long last_location_time = SharedPrefHelper.getLong(context,"last_loc_received_time");
        return (timestamp - last_location_time) < 5000;
    }

    private static void saveLastReceivedTime(Context context, long timestamp) {
        SharedPrefHelper.storeLong(context,"last_loc_received_time", timestamp);
    }
}
