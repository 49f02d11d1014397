/*
 * Stores whether department callbacks are active (true by default) and their minimum hour (0 by
 * default). applyConfig overwrites either one from a parsed config map when its key is present.
 */
package com.lorveria.metadata.config.beacon

import android.content.SharedPreferences

class DepartmentCallbackSettings(private val preferences: SharedPreferences) {

    var isDepartmentCallbacksActivated: Boolean
        get() = preferences.getBoolean("SPT_CONFIG_DEPARTMENT_CALLBACKS_ACTIVATED", true)
        set(value) {
            preferences.edit().putBoolean("SPT_CONFIG_DEPARTMENT_CALLBACKS_ACTIVATED", value).apply()
        }

    var minHour: Int
        get() = preferences.getInt("SPT_CONFIG_DEPARTMENT_CALLBACKS_MIN_HOUR", 0)
        set(value) {
            preferences.edit().putInt("SPT_CONFIG_DEPARTMENT_CALLBACKS_MIN_HOUR", value).apply()
        }

    fun applyConfig(config: Map<String, Any>) {
        if (config.containsKey("SPT_CONFIG_DEPARTMENT_CALLBACKS_ACTIVATED")) {
            // Stores true only when the value equals the Int 1, so 0 or a JSON boolean true turns
            // callbacks off.
            isDepartmentCallbacksActivated = (config["SPT_CONFIG_DEPARTMENT_CALLBACKS_ACTIVATED"] == 1)
        }
        if (config.containsKey("SPT_CONFIG_DEPARTMENT_CALLBACKS_MIN_HOUR")) {
            minHour = config["SPT_CONFIG_DEPARTMENT_CALLBACKS_MIN_HOUR"] as Int
        }
    }

    companion object
}
