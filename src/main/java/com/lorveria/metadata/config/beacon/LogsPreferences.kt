/*
 * Persists two log-request intervals, a send throttle, a testing flag and a trace maximum in
 * SharedPreferences, and exposes them through SessionData. putExtras copies present keys from a
 * config map into storage. Each SessionData getter reads one stored value back: priority is the
 * send interval, state the attempt interval, event count the throttle, start time the trace
 * maximum and active the testing flag.
 */
package com.lorveria.metadata.config.beacon

import android.content.SharedPreferences
import com.lorveria.metadata.session.SessionData

class LogsPreferences(private val preferences: SharedPreferences) : SessionData {
    var logsRequestSendTimeInterval: Int
        get() = preferences.getInt(LOGS_REQUEST_SEND_TIME_INTERVAL, 24)
        set(value) = preferences.edit().putInt(LOGS_REQUEST_SEND_TIME_INTERVAL, value).apply()

    var logsRequestAttemptTimeInterval: Int
        get() = preferences.getInt(LOGS_REQUEST_ATTEMPT_TIME_INTERVAL, 2)
        set(value) = preferences.edit().putInt(LOGS_REQUEST_ATTEMPT_TIME_INTERVAL, value).apply()

    var snowflakeMaxSendThrottle: Int
        get() = preferences.getInt(SNOWFLAKE_MAX_SEND_THROTTLE, 200)
        set(value) = preferences.edit().putInt(SNOWFLAKE_MAX_SEND_THROTTLE, value).apply()

    /**
     * Defaults to false, unlike the config channel flag, so testing stays off until a config sets
     * it to 1.
     */
    var dataTesting: Boolean
        get() = preferences.getBoolean(DATA_TESTING, false)
        set(value) = preferences.edit().putBoolean(DATA_TESTING, value).apply()

    var traceTimeMax: Long
        get() = preferences.getLong(TRACE_TIME_MAX, 2)
        set(value) = preferences.edit().putLong(TRACE_TIME_MAX, value).apply()

    /**
     * Accepts a map with nullable values; a present key mapped to null makes the Int and Long
     * casts throw, while for DATA_TESTING it stores false.
     */
    override fun putExtras(config: Map<String, *>) {
        if (config.containsKey(LOGS_REQUEST_SEND_TIME_INTERVAL)) {
            logsRequestSendTimeInterval = config[LOGS_REQUEST_SEND_TIME_INTERVAL] as Int
        }
        if (config.containsKey(LOGS_REQUEST_ATTEMPT_TIME_INTERVAL)) {
            logsRequestAttemptTimeInterval = config[LOGS_REQUEST_ATTEMPT_TIME_INTERVAL] as Int
        }
        if (config.containsKey(SNOWFLAKE_MAX_SEND_THROTTLE)) {
            snowflakeMaxSendThrottle = config[SNOWFLAKE_MAX_SEND_THROTTLE] as Int
        }
        // The match uses equals, so 1L or true also store false.
        if (config.containsKey(DATA_TESTING)) {
            // The flag arrives as an integer; only 1 enables it
            dataTesting = config[DATA_TESTING] == 1
        }
        if (config.containsKey(TRACE_TIME_MAX)) {
            // The value must be a Long, so an Int 2 throws; getStartTimeMillis returns the stored
            // number unchanged, 2 when unset.
            traceTimeMax = config[TRACE_TIME_MAX] as Long
        }
    }

    override fun getPriority(): Int {
        return logsRequestSendTimeInterval
    }

    override fun getState(): Int {
        return logsRequestAttemptTimeInterval
    }

    override fun getEventCount(): Int {
        return snowflakeMaxSendThrottle
    }

    override fun getStartTimeMillis(): Long {
        return traceTimeMax
    }

    override fun isActive(): Boolean {
        return dataTesting
    }

    companion object {
        private const val LOGS_REQUEST_SEND_TIME_INTERVAL = "LOGS_REQUEST_SEND_TIME_INTERVAL"
        private const val LOGS_REQUEST_ATTEMPT_TIME_INTERVAL = "LOGS_REQUEST_ATTEMPT_TIME_INTERVAL"
        private const val SNOWFLAKE_MAX_SEND_THROTTLE = "SNOWFLAKE_MAX_SEND_THROTTLE"
        private const val DATA_TESTING = "DATA_TESTING"
        private const val TRACE_TIME_MAX = "TRACE_TIME_MAX"
    }
}
