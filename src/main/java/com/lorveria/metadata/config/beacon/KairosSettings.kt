package com.lorveria.metadata.config.beacon

import android.content.SharedPreferences

/**
 * Manages Kairos configuration persisted in [SharedPreferences].
 *
 * Each property is backed by a SharedPreferences key so that the values
 * survive across app restarts.
 *
 * @property prefs The [SharedPreferences] instance used for persistence.
 */
class KairosSettings(
    private val prefs: SharedPreferences
) {
    /** Whether Kairos is enabled. */
    var isKairosEnabled: Boolean
        get() = prefs.getBoolean(KEY_KAIROS_ENABLED, DEFAULT_KAIROS_ENABLED)
        set(value) = prefs.edit().putBoolean(KEY_KAIROS_ENABLED, value).apply()

    /** Whether logs should be displayed. */
    var isDisplayLogs: Boolean
        get() = prefs.getBoolean(KEY_DISPLAY_LOGS, DEFAULT_DISPLAY_LOGS)
        set(value) = prefs.edit().putBoolean(KEY_DISPLAY_LOGS, value).apply()

    /**
     * Applies configuration values from a map.
     *
     * Only keys present in the map are updated; absent keys retain their current values.
     *
     * @param config Map containing configuration key-value pairs.
     */
    fun updateFromConfig(config: Map<String, Any>) {
        if (config.containsKey(KEY_KAIROS_ENABLED))
            // Only the Int 1 enables Kairos. 0, Boolean true or 1L store false rather than
            // throwing.
            isKairosEnabled = config[KEY_KAIROS_ENABLED] == 1
        if (config.containsKey(KEY_DISPLAY_LOGS))
            isDisplayLogs = config[KEY_DISPLAY_LOGS] == 1
    }

    companion object {
        /**
         * These are persisted key names. Changing one sends the getter back to the default below.
         */
        private const val KEY_KAIROS_ENABLED = "KAIROS_ENABLED"
        private const val KEY_DISPLAY_LOGS = "DISPLAY_LOGS"

        /**
         * Kairos starts enabled and log display disabled until a config map or setter stores
         * otherwise.
         */
        private const val DEFAULT_KAIROS_ENABLED = true
        private const val DEFAULT_DISPLAY_LOGS = false
    }
}
