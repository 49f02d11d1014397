/*
 * Stores beacon tuning values under BEACON_* keys in the preferences passed in, returning a
 * default on each read while no value has been stored. applyConfig copies any recognised keys from
 * a parsed config map through the matching setters, and each setter saves asynchronously with
 * apply().
 */
package com.lorveria.metadata.config.beacon

import android.content.SharedPreferences

class BeaconSettings(private val preferences: SharedPreferences) {

    fun setFeatureActivated(value: Boolean) {
        preferences.edit().putBoolean("BEACON_FEATURE_ACTIVATED", value).apply()
    }

    /**
     * Defaults to 60 while unset. getFallbackProcessingInterval reads the same key with the same
     * default, so the two always agree.
     */
    var processingInterval: Int
        get() = preferences.getInt("BEACON_PROCESSING_INTERVAL", 60)
        set(value) {
            preferences.edit().putInt("BEACON_PROCESSING_INTERVAL", value).apply()
        }

    // The following two getters use the processing interval preference key
    fun getMinimumProcessingInterval(): Int {
        // The default of 15 shows only while nothing is stored under the key. After a value is
        // stored, all three interval getters return that same value.
        return preferences.getInt("BEACON_PROCESSING_INTERVAL", 15)
    }

    fun getFallbackProcessingInterval(): Int {
        return preferences.getInt("BEACON_PROCESSING_INTERVAL", 60)
    }

    fun setMaxEventsDetectedArraySize(value: Int) {
        preferences.edit().putInt("BEACON_MAX_EVENTS_DETECTED_ARRAY_SIZE", value).apply()
    }

    fun setSignificantDistanceChange(value: Int) {
        preferences.edit().putInt("BEACON_SIGNIFICANT_DISTANCE_CHANGE", value).apply()
    }

    var queueProcessing: Int
        get() = preferences.getInt("BEACON_QUEUE_PROCESSING", 30)
        set(value) { preferences.edit().putInt("BEACON_QUEUE_PROCESSING", value).apply() }

    var exitThreshold: Int
        get() = preferences.getInt("BEACON_EXIT_THRESHOLD", 30)
        set(value) { preferences.edit().putInt("BEACON_EXIT_THRESHOLD", value).apply() }

    var postTimeInterval: Int
        get() = preferences.getInt("BEACON_POST_TIME_INTERVAL", 5)
        set(value) { preferences.edit().putInt("BEACON_POST_TIME_INTERVAL", value).apply() }

    var attemptPostTimeInterval: Int
        get() = preferences.getInt("BEACON_ATTEMPT_POST_TIME_INTERVAL", 2)
        set(value) { preferences.edit().putInt("BEACON_ATTEMPT_POST_TIME_INTERVAL", value).apply() }

    fun applyConfig(config: Map<String, Any>) {
        // Only a value equal to the Int 1 stores true, so 0, 2 or a JSON boolean true all store
        // false.
        if (config.containsKey("BEACON_FEATURE_ACTIVATED")) setFeatureActivated(config["BEACON_FEATURE_ACTIVATED"] == 1)
        // Each cast expects an Int. A value that org.json parsed as a Long, Double or String
        // throws ClassCastException and skips every later key in this method.
        if (config.containsKey("BEACON_PROCESSING_INTERVAL")) processingInterval = config["BEACON_PROCESSING_INTERVAL"] as Int
        if (config.containsKey("BEACON_MAX_EVENTS_DETECTED_ARRAY_SIZE")) setMaxEventsDetectedArraySize(config["BEACON_MAX_EVENTS_DETECTED_ARRAY_SIZE"] as Int)
        if (config.containsKey("BEACON_SIGNIFICANT_DISTANCE_CHANGE")) setSignificantDistanceChange(config["BEACON_SIGNIFICANT_DISTANCE_CHANGE"] as Int)
        if (config.containsKey("BEACON_QUEUE_PROCESSING")) queueProcessing = config["BEACON_QUEUE_PROCESSING"] as Int
        if (config.containsKey("BEACON_EXIT_THRESHOLD")) exitThreshold = config["BEACON_EXIT_THRESHOLD"] as Int
        if (config.containsKey("BEACON_POST_TIME_INTERVAL")) postTimeInterval = config["BEACON_POST_TIME_INTERVAL"] as Int
        if (config.containsKey("BEACON_ATTEMPT_POST_TIME_INTERVAL")) attemptPostTimeInterval = config["BEACON_ATTEMPT_POST_TIME_INTERVAL"] as Int
    }

    companion object
}
