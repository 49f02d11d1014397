package com.lorveria.metadata.config.beacon

import android.content.SharedPreferences

/**
 * Manages device-request configuration persisted in [SharedPreferences].
 *
 * Each property is backed by a SharedPreferences key so that the values
 * survive across app restarts.
 *
 * @property prefs The [SharedPreferences] instance used for persistence.
 */
class DeviceSettings(
    private val prefs: SharedPreferences
) {
    /** Time interval between device requests. */
    var requestTimeInterval: Int
        get() = prefs.getInt(KEY_GET_DEVICE_REQUEST_TIME_INTERVAL, DEFAULT_GET_DEVICE_REQUEST_TIME_INTERVAL)
        set(value) = prefs.edit().putInt(KEY_GET_DEVICE_REQUEST_TIME_INTERVAL, value).apply()

    /** Time interval between device post attempts. */
    var lastPostAttemptTimeInterval: Int
        get() = prefs.getInt(KEY_LAST_POST_DEVICE_ATTEMPT_TIME_INTERVAL, DEFAULT_LAST_POST_DEVICE_ATTEMPT_TIME_INTERVAL)
        set(value) = prefs.edit().putInt(KEY_LAST_POST_DEVICE_ATTEMPT_TIME_INTERVAL, value).apply()

    /**
     * Applies configuration values from a map.
     *
     * Only keys present in the map are updated; absent keys retain their current values.
     *
     * @param config Map containing configuration key-value pairs.
     */
    fun updateFromConfig(config: Map<String, Any>) {
        if (config.containsKey(KEY_GET_DEVICE_REQUEST_TIME_INTERVAL))
            // Unchecked Int cast: a non-Int value throws ClassCastException. If the second entry
            // is the one that fails, the first has already been persisted.
            requestTimeInterval = config[KEY_GET_DEVICE_REQUEST_TIME_INTERVAL] as Int
        if (config.containsKey(KEY_LAST_POST_DEVICE_ATTEMPT_TIME_INTERVAL))
            lastPostAttemptTimeInterval = config[KEY_LAST_POST_DEVICE_ATTEMPT_TIME_INTERVAL] as Int
    }

    companion object {
        /**
         * These are stored key names. Renaming either one makes its getter return the default
         * instead of the saved value.
         */
        private const val KEY_GET_DEVICE_REQUEST_TIME_INTERVAL = "GET_DEVICE_REQUEST_TIME_INTERVAL"
        private const val KEY_LAST_POST_DEVICE_ATTEMPT_TIME_INTERVAL = "LAST_POST_DEVICE_ATTEMPT_TIME_INTERVAL"

        /**
         * Defaults are read only while the key is absent from prefs.
         */
        private const val DEFAULT_GET_DEVICE_REQUEST_TIME_INTERVAL = 48
        private const val DEFAULT_LAST_POST_DEVICE_ATTEMPT_TIME_INTERVAL = 2
    }
}
