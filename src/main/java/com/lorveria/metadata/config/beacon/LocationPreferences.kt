/*
 * Stores four location tuning values in SharedPreferences with defaults of 1000, 30, 1 and 2, and
 * applyConfig copies any of them present in a config map, cast to Int, into storage.
 */
package com.lorveria.metadata.config.beacon

import android.content.SharedPreferences

class LocationPreferences(private val preferences: SharedPreferences) {
    var locationsArrayBufferSize: Int
        get() = preferences.getInt(LOCATIONS_ARRAY_BUFFER_SIZE, 1000)
        set(value) = preferences.edit().putInt(LOCATIONS_ARRAY_BUFFER_SIZE, value).apply()

    var newLocTimeThresholdSec: Int
        get() = preferences.getInt(NEW_LOC_TIME_THRESHOLD_SEC, 30)
        set(value) = preferences.edit().putInt(NEW_LOC_TIME_THRESHOLD_SEC, value).apply()

    /**
     * Defaults to 1; the backing key is the string LOCATION_MIN_SPEED_KH_H, not the constant's
     * name.
     */
    var locationMinSpeedKmh: Int
        get() = preferences.getInt(LOCATION_MIN_SPEED_KmH, 1)
        set(value) = preferences.edit().putInt(LOCATION_MIN_SPEED_KmH, value).apply()

    var locationManagerLocationUpdatesInterval: Int
        get() = preferences.getInt(LOCATION_MANAGER_LOCATION_UPDATES_INTERVAL, 2)
        set(value) = preferences.edit().putInt(LOCATION_MANAGER_LOCATION_UPDATES_INTERVAL, value).apply()

    /**
     * The order here differs from the property order; it only matters for which keys are already
     * stored if a cast throws partway.
     */
    fun applyConfig(config: Map<String, Any>) {
        if (config.containsKey(LOCATION_MANAGER_LOCATION_UPDATES_INTERVAL)) {
            locationManagerLocationUpdatesInterval = config[LOCATION_MANAGER_LOCATION_UPDATES_INTERVAL] as Int
        }
        if (config.containsKey(LOCATIONS_ARRAY_BUFFER_SIZE)) {
            locationsArrayBufferSize = config[LOCATIONS_ARRAY_BUFFER_SIZE] as Int
        }
        if (config.containsKey(NEW_LOC_TIME_THRESHOLD_SEC)) {
            newLocTimeThresholdSec = config[NEW_LOC_TIME_THRESHOLD_SEC] as Int
        }
        if (config.containsKey(LOCATION_MIN_SPEED_KmH)) {
            locationMinSpeedKmh = config[LOCATION_MIN_SPEED_KmH] as Int
        }
    }

    companion object {
        private const val LOCATIONS_ARRAY_BUFFER_SIZE = "LOCATIONS_ARRAY_BUFFER_SIZE"
        private const val NEW_LOC_TIME_THRESHOLD_SEC = "NEW_LOC_TIME_THRESHOLD_SEC"
        /**
         * A config map must carry this exact string, since applyConfig looks the value up by it; a
         * map keyed by the constant's name is ignored.
         */
        private const val LOCATION_MIN_SPEED_KmH = "LOCATION_MIN_SPEED_KH_H"
        private const val LOCATION_MANAGER_LOCATION_UPDATES_INTERVAL = "LOCATION_MANAGER_LOCATION_UPDATES_INTERVAL"
    }
}
