package com.lorveria.metadata.config.beacon

import android.content.SharedPreferences

/**
 * Manages error-reporting configuration persisted in [SharedPreferences].
 *
 * Each property is backed by a SharedPreferences key so that the values
 * survive across app restarts.
 *
 * @property prefs The [SharedPreferences] instance used for persistence.
 */
class ErrorSettings(
    private val prefs: SharedPreferences
) {
    /** Size of the report array buffer. */
    var reportArrayBufferSize: Int
        get() = prefs.getInt(KEY_REPORT_ARRAY_BUFFER_SIZE, DEFAULT_REPORT_ARRAY_BUFFER_SIZE)
        set(value) = prefs.edit().putInt(KEY_REPORT_ARRAY_BUFFER_SIZE, value).apply()

    /** Report frequency cycle. */
    var reportFrequencyCycle: Int
        get() = prefs.getInt(KEY_REPORT_FREQUENCY_CYCLE, DEFAULT_REPORT_FREQUENCY_CYCLE)
        set(value) = prefs.edit().putInt(KEY_REPORT_FREQUENCY_CYCLE, value).apply()

    /** Whether error collection is enabled. */
    var isCollectActivated: Boolean
        get() = prefs.getBoolean(KEY_ERRORS_COLLECT_ACTIVATED, DEFAULT_ERRORS_COLLECT_ACTIVATED)
        set(value) = prefs.edit().putBoolean(KEY_ERRORS_COLLECT_ACTIVATED, value).apply()

    /** Time interval between error posts. */
    var postTimeInterval: Int
        get() = prefs.getInt(KEY_ERRORS_POST_TIME_INTERVAL, DEFAULT_ERRORS_POST_TIME_INTERVAL)
        set(value) = prefs.edit().putInt(KEY_ERRORS_POST_TIME_INTERVAL, value).apply()

    /** Time interval between error post attempts. */
    var attemptPostTimeInterval: Int
        get() = prefs.getInt(KEY_ERRORS_ATTEMPT_POST_TIME_INTERVAL, DEFAULT_ERRORS_ATTEMPT_POST_TIME_INTERVAL)
        set(value) = prefs.edit().putInt(KEY_ERRORS_ATTEMPT_POST_TIME_INTERVAL, value).apply()

    /** Size of the active error array buffer. */
    var activeArrayBufferSize: Int
        get() = prefs.getInt(KEY_ERRORS_ACTIVE_ARRAY_BUFFER_SIZE, DEFAULT_ERRORS_ACTIVE_ARRAY_BUFFER_SIZE)
        set(value) = prefs.edit().putInt(KEY_ERRORS_ACTIVE_ARRAY_BUFFER_SIZE, value).apply()

    /** Size of the latent error array buffer. */
    var latentArrayBufferSize: Int
        get() = prefs.getInt(KEY_ERRORS_LATENT_ARRAY_BUFFER_SIZE, DEFAULT_ERRORS_LATENT_ARRAY_BUFFER_SIZE)
        set(value) = prefs.edit().putInt(KEY_ERRORS_LATENT_ARRAY_BUFFER_SIZE, value).apply()

    /** Error deactivation master flag. */
    var isDeactivationMaster: Boolean
        get() = prefs.getBoolean(KEY_ERROR_DEACTIVATION_MASTER, DEFAULT_ERROR_DEACTIVATION_MASTER)
        set(value) = prefs.edit().putBoolean(KEY_ERROR_DEACTIVATION_MASTER, value).apply()

    /**
     * Applies configuration values from a map.
     *
     * Only keys present in the map are updated; absent keys retain their current values.
     *
     * @param config Map containing configuration key-value pairs.
     */
    fun updateFromConfig(config: Map<String, Any>) {
        // Integer entries go through an unchecked cast, so a Long, Double or String value throws
        // ClassCastException. Each setter persists its value through its own apply(), so a throw
        // partway through keeps the entries already written and skips the rest.
        if (config.containsKey(KEY_REPORT_FREQUENCY_CYCLE))
            reportFrequencyCycle = config[KEY_REPORT_FREQUENCY_CYCLE] as Int
        if (config.containsKey(KEY_REPORT_ARRAY_BUFFER_SIZE))
            reportArrayBufferSize = config[KEY_REPORT_ARRAY_BUFFER_SIZE] as Int
        if (config.containsKey(KEY_ERRORS_COLLECT_ACTIVATED))
            // Only a value equal to the Int 1 enables collection. 0, Boolean true, 1L or "1" all
            // store false, and this line never throws.
            isCollectActivated = config[KEY_ERRORS_COLLECT_ACTIVATED] == 1
        if (config.containsKey(KEY_ERRORS_POST_TIME_INTERVAL))
            postTimeInterval = config[KEY_ERRORS_POST_TIME_INTERVAL] as Int
        if (config.containsKey(KEY_ERRORS_ATTEMPT_POST_TIME_INTERVAL))
            attemptPostTimeInterval = config[KEY_ERRORS_ATTEMPT_POST_TIME_INTERVAL] as Int
        if (config.containsKey(KEY_ERRORS_ACTIVE_ARRAY_BUFFER_SIZE))
            activeArrayBufferSize = config[KEY_ERRORS_ACTIVE_ARRAY_BUFFER_SIZE] as Int
        if (config.containsKey(KEY_ERRORS_LATENT_ARRAY_BUFFER_SIZE))
            latentArrayBufferSize = config[KEY_ERRORS_LATENT_ARRAY_BUFFER_SIZE] as Int
        if (config.containsKey(KEY_ERROR_DEACTIVATION_MASTER))
            // Same rule as collection: only the Int 1 stores true, and any other value stores
            // false.
            isDeactivationMaster = config[KEY_ERROR_DEACTIVATION_MASTER] == 1
    }

    companion object {
        /**
         * These strings are the persisted SharedPreferences names. Renaming one orphans the saved
         * value, and the getter then falls back to its default.
         */
        private const val KEY_REPORT_ARRAY_BUFFER_SIZE = "REPORT_ARRAY_BUFFER_SIZE"
        private const val KEY_REPORT_FREQUENCY_CYCLE = "REPORT_FREQUENCY_CYCLE"
        private const val KEY_ERRORS_COLLECT_ACTIVATED = "ERRORS_COLLECT_ACTIVATED"
        private const val KEY_ERRORS_POST_TIME_INTERVAL = "ERRORS_POST_TIME_INTERVAL"
        private const val KEY_ERRORS_ATTEMPT_POST_TIME_INTERVAL = "ERRORS_ATTEMPT_POST_TIME_INTERVAL"
        private const val KEY_ERRORS_ACTIVE_ARRAY_BUFFER_SIZE = "ERRORS_ACTIVE_ARRAY_BUFFER_SIZE"
        private const val KEY_ERRORS_LATENT_ARRAY_BUFFER_SIZE = "ERRORS_LATENT_ARRAY_BUFFER_SIZE"
        private const val KEY_ERROR_DEACTIVATION_MASTER = "ERROR_DEACTIVATION_MASTER"

        /**
         * Defaults are read only while a key has never been written. Once a setter or
         * updateFromConfig stores a value, the getter returns that value instead.
         */
        private const val DEFAULT_REPORT_ARRAY_BUFFER_SIZE = 100
        private const val DEFAULT_REPORT_FREQUENCY_CYCLE = 1
        private const val DEFAULT_ERRORS_COLLECT_ACTIVATED = true
        private const val DEFAULT_ERRORS_POST_TIME_INTERVAL = 48
        private const val DEFAULT_ERRORS_ATTEMPT_POST_TIME_INTERVAL = 12
        private const val DEFAULT_ERRORS_ACTIVE_ARRAY_BUFFER_SIZE = 30
        private const val DEFAULT_ERRORS_LATENT_ARRAY_BUFFER_SIZE = 10
        private const val DEFAULT_ERROR_DEACTIVATION_MASTER = false
    }
}
