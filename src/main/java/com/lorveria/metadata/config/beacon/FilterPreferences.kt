/*
 * Persists a distance filter, two visit-count thresholds and several home and work range bounds in
 * SharedPreferences, and each property reads a default when its key is absent. applyConfig is the
 * bulk entry point: for each key present in a config map it casts the value to Int and writes it
 * through the matching property or setter. Keys missing from the map keep their stored values. The
 * four work-range setters only write, and this class offers no getter for them.
 */
package com.lorveria.metadata.config.beacon

import android.content.SharedPreferences

class FilterPreferences(private val preferences: SharedPreferences) {
    var visitGroupDistanceFilter: Int
        get() = preferences.getInt(VISIT_GROUP_DISTANCE_FILTER, 50)
        set(value) = preferences.edit().putInt(VISIT_GROUP_DISTANCE_FILTER, value).apply()

    /**
     * Both visit-count thresholds default to 5 and are stored under separate keys, so changing one
     * leaves the other as it was.
     */
    var filterStartTotalVisitsCountThreshold: Int
        get() = preferences.getInt(FILTER_START_TOTAL_VISITS_COUNT_THRESHOLD, 5)
        set(value) = preferences.edit().putInt(FILTER_START_TOTAL_VISITS_COUNT_THRESHOLD, value).apply()

    var filterGroupValidVisitsCountThreshold: Int
        get() = preferences.getInt(FILTER_GROUP_VALID_VISITS_COUNT_THRESHOLD, 5)
        set(value) = preferences.edit().putInt(FILTER_GROUP_VALID_VISITS_COUNT_THRESHOLD, value).apply()

    /**
     * Home bounds default to start 7..12 and end 15..21; nothing here keeps a min at or below its
     * max, so a config can store a start min of 14 with a start max of 12.
     */
    var homeFilterRangeStartMin: Int
        get() = preferences.getInt(HOME_FILTER_RANGE_START_MIN, 7)
        set(value) = preferences.edit().putInt(HOME_FILTER_RANGE_START_MIN, value).apply()

    var homeFilterRangeStartMax: Int
        get() = preferences.getInt(HOME_FILTER_RANGE_START_MAX, 12)
        set(value) = preferences.edit().putInt(HOME_FILTER_RANGE_START_MAX, value).apply()

    var homeFilterRangeEndMin: Int
        get() = preferences.getInt(HOME_FILTER_RANGE_END_MIN, 15)
        set(value) = preferences.edit().putInt(HOME_FILTER_RANGE_END_MIN, value).apply()

    var homeFilterRangeEndMax: Int
        get() = preferences.getInt(HOME_FILTER_RANGE_END_MAX, 21)
        set(value) = preferences.edit().putInt(HOME_FILTER_RANGE_END_MAX, value).apply()

    /**
     * The work simple ranges are two start/end pairs, defaulting to 6..14 and 12..21, so the pairs
     * overlap by default; each bound is stored on its own.
     */
    var workFilterSimpleRangeStart1: Int
        get() = preferences.getInt(WORK_FILTER_SIMPLE_RANGE_START_1, 6)
        set(value) = preferences.edit().putInt(WORK_FILTER_SIMPLE_RANGE_START_1, value).apply()

    var workFilterSimpleRangeEnd1: Int
        get() = preferences.getInt(WORK_FILTER_SIMPLE_RANGE_END_1, 14)
        set(value) = preferences.edit().putInt(WORK_FILTER_SIMPLE_RANGE_END_1, value).apply()

    var workFilterSimpleRangeStart2: Int
        get() = preferences.getInt(WORK_FILTER_SIMPLE_RANGE_START_2, 12)
        set(value) = preferences.edit().putInt(WORK_FILTER_SIMPLE_RANGE_START_2, value).apply()

    var workFilterSimpleRangeEnd2: Int
        get() = preferences.getInt(WORK_FILTER_SIMPLE_RANGE_END_2, 21)
        set(value) = preferences.edit().putInt(WORK_FILTER_SIMPLE_RANGE_END_2, value).apply()

    /**
     * These four work-range bounds have no default in this class because they are only written
     * here; their keys are separate from the simple ranges and the home bounds.
     */
    fun setWorkFilterRangeStartMin(value: Int) {
        preferences.edit().putInt(WORK_FILTER_RANGE_START_MIN, value).apply()
    }

    fun setWorkFilterRangeStartMax(value: Int) {
        preferences.edit().putInt(WORK_FILTER_RANGE_START_MAX, value).apply()
    }

    fun setWorkFilterRangeEndMin(value: Int) {
        preferences.edit().putInt(WORK_FILTER_RANGE_END_MIN, value).apply()
    }

    fun setWorkFilterRangeEndMax(value: Int) {
        preferences.edit().putInt(WORK_FILTER_RANGE_END_MAX, value).apply()
    }

    /**
     * Each present key triggers its own apply() edit in the order below, so a cast that throws
     * midway leaves every earlier key stored and every later one untouched.
     */
    fun applyConfig(config: Map<String, Any>) {
        if (config.containsKey(VISIT_GROUP_DISTANCE_FILTER)) {
            // Values must be Int: a Long 50L or a Double throws ClassCastException, and a key
            // mapped to null throws as well.
            visitGroupDistanceFilter = config[VISIT_GROUP_DISTANCE_FILTER] as Int
        }
        if (config.containsKey(FILTER_START_TOTAL_VISITS_COUNT_THRESHOLD)) {
            filterStartTotalVisitsCountThreshold = config[FILTER_START_TOTAL_VISITS_COUNT_THRESHOLD] as Int
        }
        if (config.containsKey(FILTER_GROUP_VALID_VISITS_COUNT_THRESHOLD)) {
            filterGroupValidVisitsCountThreshold = config[FILTER_GROUP_VALID_VISITS_COUNT_THRESHOLD] as Int
        }
        // Example: a map holding only HOME_FILTER_RANGE_START_MIN set to 8 changes that bound and
        // leaves start max at its stored value, or 12 if unset.
        if (config.containsKey(HOME_FILTER_RANGE_START_MIN)) {
            homeFilterRangeStartMin = config[HOME_FILTER_RANGE_START_MIN] as Int
        }
        if (config.containsKey(HOME_FILTER_RANGE_START_MAX)) {
            homeFilterRangeStartMax = config[HOME_FILTER_RANGE_START_MAX] as Int
        }
        if (config.containsKey(HOME_FILTER_RANGE_END_MIN)) {
            homeFilterRangeEndMin = config[HOME_FILTER_RANGE_END_MIN] as Int
        }
        if (config.containsKey(HOME_FILTER_RANGE_END_MAX)) {
            homeFilterRangeEndMax = config[HOME_FILTER_RANGE_END_MAX] as Int
        }
        // The two work pairs apply independently; sending only END_2 set to 20 leaves pair 2's
        // start at its stored value, or 12 if unset.
        if (config.containsKey(WORK_FILTER_SIMPLE_RANGE_START_1)) {
            workFilterSimpleRangeStart1 = config[WORK_FILTER_SIMPLE_RANGE_START_1] as Int
        }
        if (config.containsKey(WORK_FILTER_SIMPLE_RANGE_END_1)) {
            workFilterSimpleRangeEnd1 = config[WORK_FILTER_SIMPLE_RANGE_END_1] as Int
        }
        if (config.containsKey(WORK_FILTER_SIMPLE_RANGE_START_2)) {
            workFilterSimpleRangeStart2 = config[WORK_FILTER_SIMPLE_RANGE_START_2] as Int
        }
        if (config.containsKey(WORK_FILTER_SIMPLE_RANGE_END_2)) {
            workFilterSimpleRangeEnd2 = config[WORK_FILTER_SIMPLE_RANGE_END_2] as Int
        }
        // These go through setters because the work range bounds have no property here; the
        // storage effect is the same single-key edit.
        if (config.containsKey(WORK_FILTER_RANGE_START_MIN)) {
            setWorkFilterRangeStartMin(config[WORK_FILTER_RANGE_START_MIN] as Int)
        }
        if (config.containsKey(WORK_FILTER_RANGE_START_MAX)) {
            setWorkFilterRangeStartMax(config[WORK_FILTER_RANGE_START_MAX] as Int)
        }
        if (config.containsKey(WORK_FILTER_RANGE_END_MIN)) {
            setWorkFilterRangeEndMin(config[WORK_FILTER_RANGE_END_MIN] as Int)
        }
        if (config.containsKey(WORK_FILTER_RANGE_END_MAX)) {
            setWorkFilterRangeEndMax(config[WORK_FILTER_RANGE_END_MAX] as Int)
        }
    }

    /**
     * Each key string equals its constant's name, so a config map must use these exact strings for
     * applyConfig to pick them up.
     */
    companion object {
        private const val VISIT_GROUP_DISTANCE_FILTER = "VISIT_GROUP_DISTANCE_FILTER"
        private const val FILTER_START_TOTAL_VISITS_COUNT_THRESHOLD = "FILTER_START_TOTAL_VISITS_COUNT_THRESHOLD"
        private const val FILTER_GROUP_VALID_VISITS_COUNT_THRESHOLD = "FILTER_GROUP_VALID_VISITS_COUNT_THRESHOLD"
        private const val HOME_FILTER_RANGE_START_MIN = "HOME_FILTER_RANGE_START_MIN"
        private const val HOME_FILTER_RANGE_START_MAX = "HOME_FILTER_RANGE_START_MAX"
        private const val HOME_FILTER_RANGE_END_MIN = "HOME_FILTER_RANGE_END_MIN"
        private const val HOME_FILTER_RANGE_END_MAX = "HOME_FILTER_RANGE_END_MAX"
        private const val WORK_FILTER_SIMPLE_RANGE_START_1 = "WORK_FILTER_SIMPLE_RANGE_START_1"
        private const val WORK_FILTER_SIMPLE_RANGE_END_1 = "WORK_FILTER_SIMPLE_RANGE_END_1"
        private const val WORK_FILTER_SIMPLE_RANGE_START_2 = "WORK_FILTER_SIMPLE_RANGE_START_2"
        private const val WORK_FILTER_SIMPLE_RANGE_END_2 = "WORK_FILTER_SIMPLE_RANGE_END_2"
        private const val WORK_FILTER_RANGE_START_MIN = "WORK_FILTER_RANGE_START_MIN"
        private const val WORK_FILTER_RANGE_START_MAX = "WORK_FILTER_RANGE_START_MAX"
        private const val WORK_FILTER_RANGE_END_MIN = "WORK_FILTER_RANGE_END_MIN"
        private const val WORK_FILTER_RANGE_END_MAX = "WORK_FILTER_RANGE_END_MAX"
    }
}
