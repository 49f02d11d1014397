package com.lorveria.metadata.config.beacon

import android.content.SharedPreferences

/**
 * Manages visit configuration persisted in [SharedPreferences].
 *
 * Controls the visit array buffer size, maximum number of locations,
 * and the visit-manager timing, distance and accuracy thresholds.
 *
 * Each property is backed by a SharedPreferences key so that the values
 * survive across app restarts.
 *
 * @property prefs The [SharedPreferences] instance used for persistence.
 */
class VisitSettings(
    private val prefs: SharedPreferences
) {
    /** Size of the visit array buffer. */
    var arrayBufferSize: Int
        get() = prefs.getInt(KEY_VISITS_ARRAY_BUFFER_SIZE, DEFAULT_VISITS_ARRAY_BUFFER_SIZE)
        set(value) = prefs.edit().putInt(KEY_VISITS_ARRAY_BUFFER_SIZE, value).apply()

    /** Maximum number of locations for visits. */
    var maxLocs: Int
        get() = prefs.getInt(KEY_VISITS_MAX_LOCS, DEFAULT_VISITS_MAX_LOCS)
        set(value) = prefs.edit().putInt(KEY_VISITS_MAX_LOCS, value).apply()

    /** Visit manager maximum distance. */
    var dmax: Int
        get() = prefs.getInt(KEY_VISIT_MANAGER_DMAX, DEFAULT_VISIT_MANAGER_DMAX)
        set(value) = prefs.edit().putInt(KEY_VISIT_MANAGER_DMAX, value).apply()

    /** Visit manager minimum location accuracy threshold. */
    var minAccThreshold: Int
        get() = prefs.getInt(KEY_VISIT_MANAGER_MIN_ACC_THRESHOLD, DEFAULT_VISIT_MANAGER_MIN_ACC_THRESHOLD)
        set(value) = prefs.edit().putInt(KEY_VISIT_MANAGER_MIN_ACC_THRESHOLD, value).apply()

    /** Visit manager minimum time. */
    var tmin: Int
        get() = prefs.getInt(KEY_VISIT_MANAGER_TMIN, DEFAULT_VISIT_MANAGER_TMIN)
        set(value) = prefs.edit().putInt(KEY_VISIT_MANAGER_TMIN, value).apply()

    /** Visit manager maximum time. */
    var tmax: Int
        get() = prefs.getInt(KEY_VISIT_MANAGER_TMAX, DEFAULT_VISIT_MANAGER_TMAX)
        set(value) = prefs.edit().putInt(KEY_VISIT_MANAGER_TMAX, value).apply()

    /**
     * Applies configuration values from a map.
     *
     * Only keys present in the map are updated; absent keys retain their current values.
     *
     * @param config Map containing configuration key-value pairs.
     */
    fun updateFromConfig(config: Map<String, Any>) {
        // Every entry goes through an unchecked Int cast, so a Long, Double or String value throws
        // ClassCastException. Entries handled before the failing one stay persisted, and the rest
        // are skipped.
        if (config.containsKey(KEY_VISITS_ARRAY_BUFFER_SIZE))
            arrayBufferSize = config[KEY_VISITS_ARRAY_BUFFER_SIZE] as Int
        if (config.containsKey(KEY_VISITS_MAX_LOCS))
            maxLocs = config[KEY_VISITS_MAX_LOCS] as Int
        if (config.containsKey(KEY_VISIT_MANAGER_DMAX))
            dmax = config[KEY_VISIT_MANAGER_DMAX] as Int
        if (config.containsKey(KEY_VISIT_MANAGER_MIN_ACC_THRESHOLD))
            minAccThreshold = config[KEY_VISIT_MANAGER_MIN_ACC_THRESHOLD] as Int
        // tmin and tmax are stored independently. Nothing here keeps tmin at or below tmax, so a
        // map may set any pair.
        if (config.containsKey(KEY_VISIT_MANAGER_TMIN))
            tmin = config[KEY_VISIT_MANAGER_TMIN] as Int
        if (config.containsKey(KEY_VISIT_MANAGER_TMAX))
            tmax = config[KEY_VISIT_MANAGER_TMAX] as Int
    }

    companion object {
        /**
         * These are stored key names. Renaming one orphans the saved value, and the getter then
         * returns its default.
         */
        private const val KEY_VISITS_ARRAY_BUFFER_SIZE = "VISITS_ARRAY_BUFFER_SIZE"
        private const val KEY_VISITS_MAX_LOCS = "VISITS_MAX_LOCS"
        private const val KEY_VISIT_MANAGER_DMAX = "VISIT_MANAGER_DMAX"
        private const val KEY_VISIT_MANAGER_MIN_ACC_THRESHOLD = "VISIT_MANAGER_MIN_ACC_THRESHOLD"
        private const val KEY_VISIT_MANAGER_TMIN = "VISIT_MANAGER_TMIN"
        private const val KEY_VISIT_MANAGER_TMAX = "VISIT_MANAGER_TMAX"

        /**
         * arrayBufferSize defaults to 500 while maxLocs defaults to 50. dmax defaults to 50 and
         * minAccThreshold to 78, the same numbers as the place defaults, yet each value lives
         * under its own key.
         */
        private const val DEFAULT_VISITS_ARRAY_BUFFER_SIZE = 500
        private const val DEFAULT_VISITS_MAX_LOCS = 50
        private const val DEFAULT_VISIT_MANAGER_DMAX = 50
        private const val DEFAULT_VISIT_MANAGER_MIN_ACC_THRESHOLD = 78
        private const val DEFAULT_VISIT_MANAGER_TMIN = 3
        private const val DEFAULT_VISIT_MANAGER_TMAX = 600
    }
}
