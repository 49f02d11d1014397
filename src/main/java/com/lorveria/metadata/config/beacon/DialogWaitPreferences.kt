/*
 * Stores a wait time and a location-dialog flag in SharedPreferences, and applyConfig copies
 * either value from a config map when its key is present.
 */
package com.lorveria.metadata.config.beacon

import android.content.SharedPreferences

open class DialogWaitPreferences(private val preferences: SharedPreferences) {
    /**
     * Reads 30 when unset; the setter writes through apply(), so the new value is readable at
     * once.
     */
    open var sptWaitTime: Long
        get() = preferences.getLong(SPT_WAIT_TIME, 30)
        set(value) = preferences.edit().putLong(SPT_WAIT_TIME, value).apply()

    open fun setSptLocDialogActivated(value: Boolean) {
        preferences.edit().putBoolean(SPT_LOC_DIALOG_ACTIVATED, value).apply()
    }

    open fun applyConfig(config: Map<String, Any>) {
        if (config.containsKey(SPT_LOC_DIALOG_ACTIVATED)) {
            // The flag arrives as an integer; only 1 enables it
            setSptLocDialogActivated(config[SPT_LOC_DIALOG_ACTIVATED] == 1)
        }
        if (config.containsKey(SPT_WAIT_TIME)) {
            // The value must be a Long; an Int such as 30 throws on this cast.
            sptWaitTime = config[SPT_WAIT_TIME] as Long
        }
    }

    companion object {
        private const val SPT_WAIT_TIME = "SPT_WAIT_TIME"
        private const val SPT_LOC_DIALOG_ACTIVATED = "SPT_LOC_DIALOG_ACTIVATED"
    }
}
