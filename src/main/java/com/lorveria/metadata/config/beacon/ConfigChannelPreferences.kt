/*
 * Stores the config channel's on/off flag, minimum refresh days and significant-change value in
 * the given SharedPreferences, and reads each with a default when its key is absent. applyConfig
 * copies whichever of these keys appear in a config map into storage. The SessionTimer overrides
 * read the same stored values back, so they return what the last applyConfig or setter wrote.
 */
package com.lorveria.metadata.config.beacon

import android.content.SharedPreferences
import com.lorveria.metadata.session.SessionTimer

open class ConfigChannelPreferences(private val preferences: SharedPreferences) : SessionTimer {
    /**
     * Defaults to true, so the channel counts as activated until a config turns it off.
     */
    open val isConfigChannelActivated: Boolean
        get() = preferences.getBoolean(SPT_CONFIG_CHANNEL_ACTIVATED, true)

    open fun setConfigChannelActivated(value: Boolean) {
        preferences.edit().putBoolean(SPT_CONFIG_CHANNEL_ACTIVATED, value).apply()
    }

    open fun getConfigChannelMinDaysRefresh(): Long {
        return preferences.getLong(SPT_CONFIG_CHANNEL_MIN_DAYS_REFRESH, 7)
    }

    open fun setConfigChannelMinDaysRefresh(value: Long) {
        preferences.edit().putLong(SPT_CONFIG_CHANNEL_MIN_DAYS_REFRESH, value).apply()
    }

    open fun getConfigSignificantChange(): Int {
        return preferences.getInt(SPT_CONFIG_SIGNIFICANT_CHANGE, 20)
    }

    open fun setConfigSignificantChange(value: Int) {
        preferences.edit().putInt(SPT_CONFIG_SIGNIFICANT_CHANGE, value).apply()
    }

    /**
     * Each present key gets its own apply() edit, so if a later cast throws, the earlier keys stay
     * stored; absent keys keep their stored value.
     */
    open fun applyConfig(config: Map<String, Any>) {
        // The match uses equals, so only an Int 1 counts; a Long 1L, true or "1" all store false.
        if (config.containsKey(SPT_CONFIG_CHANNEL_ACTIVATED)) {
            // The flag arrives as an integer; only 1 enables it
            setConfigChannelActivated(config[SPT_CONFIG_CHANNEL_ACTIVATED] == 1)
        }
        if (config.containsKey(SPT_CONFIG_CHANNEL_MIN_DAYS_REFRESH)) {
            // The value must be a Long; an Int 7 or a null value throws on this cast.
            setConfigChannelMinDaysRefresh(config[SPT_CONFIG_CHANNEL_MIN_DAYS_REFRESH] as Long)
        }
        if (config.containsKey(SPT_CONFIG_SIGNIFICANT_CHANGE)) {
            setConfigSignificantChange(config[SPT_CONFIG_SIGNIFICANT_CHANGE] as Int)
        }
    }

    override fun getTimestampMillis(): Long {
        // Returns the stored minimum-days value unchanged, 7 when unset.
        return getConfigChannelMinDaysRefresh()
    }

    override fun getDurationSeconds(): Int {
        return getConfigSignificantChange()
    }

    companion object {
        private const val SPT_CONFIG_CHANNEL_ACTIVATED = "SPT_CONFIG_CHANNEL_ACTIVATED"
        private const val SPT_CONFIG_CHANNEL_MIN_DAYS_REFRESH = "SPT_CONFIG_CHANNEL_MIN_DAYS_REFRESH"
        private const val SPT_CONFIG_SIGNIFICANT_CHANGE = "SPT_CONFIG_SIGNIFICANT_CHANGE"
    }
}
