package com.lorveria.metadata.config.beacon

import android.content.SharedPreferences

/**
 * Manages place configuration persisted in [SharedPreferences].
 *
 * Controls the activation state and the thresholds used for places
 * (distance max, accuracy threshold, locations outside).
 *
 * Each property is backed by a SharedPreferences key so that the values
 * survive across app restarts.
 *
 * @property prefs The [SharedPreferences] instance used for persistence.
 */
class PlaceSettings(
    private val prefs: SharedPreferences
) {
    /** Whether places are activated. */
    var isPlaceActivated: Boolean
        get() = prefs.getBoolean(KEY_CONFIG_PLACE_ACTIVATED, DEFAULT_CONFIG_PLACE_ACTIVATED)
        set(value) = prefs.edit().putBoolean(KEY_CONFIG_PLACE_ACTIVATED, value).apply()

    /** Maximum place distance. */
    var distanceMax: Int
        get() = prefs.getInt(KEY_PLACE_DISTANCE_MAX, DEFAULT_PLACE_DISTANCE_MAX)
        set(value) = prefs.edit().putInt(KEY_PLACE_DISTANCE_MAX, value).apply()

    /** Minimum location accuracy threshold. */
    var minAccThreshold: Int
        get() = prefs.getInt(KEY_PLACE_MIN_ACC_THRESHOLD, DEFAULT_PLACE_MIN_ACC_THRESHOLD)
        set(value) = prefs.edit().putInt(KEY_PLACE_MIN_ACC_THRESHOLD, value).apply()

    /** Minimum number of locations outside a place. */
    var minLocationsOutside: Int
        get() = prefs.getInt(KEY_PLACE_MIN_LOCATIONS_OUTSIDE, DEFAULT_PLACE_MIN_LOCATIONS_OUTSIDE)
        set(value) = prefs.edit().putInt(KEY_PLACE_MIN_LOCATIONS_OUTSIDE, value).apply()

    /**
     * Applies configuration values from a map.
     *
     * Only keys present in the map are updated; absent keys retain their current values.
     *
     * @param config Map containing configuration key-value pairs.
     */
    fun updateFromConfig(config: Map<String, Any>) {
        if (config.containsKey(KEY_CONFIG_PLACE_ACTIVATED))
            // Only the Int 1 activates places. Any other value, including Boolean true, stores
            // false.
            isPlaceActivated = config[KEY_CONFIG_PLACE_ACTIVATED] == 1
        if (config.containsKey(KEY_PLACE_MIN_LOCATIONS_OUTSIDE))
            // Unchecked Int casts follow. A Long, Double or String value throws ClassCastException
            // after the activation flag above has already been stored.
            minLocationsOutside = config[KEY_PLACE_MIN_LOCATIONS_OUTSIDE] as Int
        if (config.containsKey(KEY_PLACE_DISTANCE_MAX))
            distanceMax = config[KEY_PLACE_DISTANCE_MAX] as Int
        if (config.containsKey(KEY_PLACE_MIN_ACC_THRESHOLD))
            minAccThreshold = config[KEY_PLACE_MIN_ACC_THRESHOLD] as Int
    }

    companion object {
        /**
         * This key carries an SPT_ prefix, unlike its neighbours. It is the stored name, so it
         * must stay as is to keep reading existing values.
         */
        private const val KEY_CONFIG_PLACE_ACTIVATED = "SPT_CONFIG_PLACE_ACTIVATED"
        private const val KEY_PLACE_DISTANCE_MAX = "PLACE_DISTANCE_MAX"
        private const val KEY_PLACE_MIN_ACC_THRESHOLD = "PLACE_MIN_ACC_THRESHOLD"
        private const val KEY_PLACE_MIN_LOCATIONS_OUTSIDE = "PLACE_MIN_LOCATIONS_OUTSIDE"

        private const val DEFAULT_CONFIG_PLACE_ACTIVATED = true
        private const val DEFAULT_PLACE_DISTANCE_MAX = 50
        /**
         * This equals the visit default for its own accuracy threshold, but the two use separate
         * keys and can diverge.
         */
        private const val DEFAULT_PLACE_MIN_ACC_THRESHOLD = 78
        private const val DEFAULT_PLACE_MIN_LOCATIONS_OUTSIDE = 1
    }
}
