/*
 * Holds two consent posting intervals in the shared preferences, defaulting to 48 and 2 while
 * unset, and updates them from a parsed config map.
 */
package com.lorveria.metadata.config.beacon

import android.content.SharedPreferences

class ConsentSettings(private val preferences: SharedPreferences) {

    var postTimeInterval: Int
        get() = preferences.getInt("CONSENT_POST_TIME_INTERVAL", 48)
        set(value) {
            preferences.edit().putInt("CONSENT_POST_TIME_INTERVAL", value).apply()
        }

    var attemptPostTimeInterval: Int
        get() = preferences.getInt("CONSENT_ATTEMPT_POST_TIME_INTERVAL", 2)
        set(value) {
            preferences.edit().putInt("CONSENT_ATTEMPT_POST_TIME_INTERVAL", value).apply()
        }

    fun applyConfig(config: Map<String, Any>) {
        // Only keys present in the map are written, so an absent key keeps the stored value. A
        // value that is not an Int throws ClassCastException.
        if (config.containsKey("CONSENT_POST_TIME_INTERVAL")) postTimeInterval = (config["CONSENT_POST_TIME_INTERVAL"] as Int)
        if (config.containsKey("CONSENT_ATTEMPT_POST_TIME_INTERVAL")) attemptPostTimeInterval = (config["CONSENT_ATTEMPT_POST_TIME_INTERVAL"] as Int)
    }

    companion object
}
