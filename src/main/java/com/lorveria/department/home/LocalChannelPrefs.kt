/*
 * Persists local channel state in shared preferences under fixed keys: the last refresh time, the
 * reference location stored as JSON, the channel list and the listener flag. LocalChannelManager
 * writes these after each refresh or lookup. LocalChannelUtils reads them to decide whether to
 * refresh or re-query. The reference location is also exposed as the home location of
 * CurrentVisitProvider.
 */
package com.lorveria.department.home

import android.content.Context
import com.lorveria.geodata.model.LocationFix
import com.lorveria.helper.SharedPrefHelper
import org.json.JSONArray

/**
 * A place to store the local channels preferences for the SPTProximitySDK.
 */

internal object LocalChannelPrefs: CurrentVisitProvider {

    private const val LAST_REFRESH_TIME = "SPT_TV_PREF_LAST_REFRESH_TIME"
    private const val REFERENCE_LOC = "SPT_TV_PREF_REFERENCE_LOC"
    private const val CHANNELS_LIST = "SPT_TV_PREF_CHANNELS_LIST"
    private const val LISTENER_SET = "SPT_TV_PREF_LISTENER_SET"

    fun setLastRefreshTime(context: Context, time: Long) {
        SharedPrefHelper.storeLong(context, LAST_REFRESH_TIME, time)
    }

    fun setReferenceLocation(context: Context, loc: LocationFix) {
        SharedPrefHelper.storeObjectAsJson(context, REFERENCE_LOC, loc)
    }

    /**
     * Returns the location last saved by setReferenceLocation, read back from JSON as a
     * LocationFix.
     */
    override fun getHomeLocation(context: Context): LocationFix? {
        return SharedPrefHelper.getObject(context, REFERENCE_LOC, LocationFix::class.java);
    }

    fun setChannelsList(context: Context, json: JSONArray) {
        SharedPrefHelper.storeValue(context, CHANNELS_LIST, json)
    }

    fun setListenerSet(context: Context, enable: Boolean) {
        SharedPrefHelper.storeBoolean(context, LISTENER_SET, enable)
    }

    fun getChannelsList(context: Context): JSONArray {
        return SharedPrefHelper.getJSONArray(context, CHANNELS_LIST)
    }

    fun getLastRefreshTime(context: Context): Long {
        return SharedPrefHelper.getLong(context, LAST_REFRESH_TIME)
    }

    fun isListenerSet(context: Context): Boolean {
        return SharedPrefHelper.getBoolean(context, LISTENER_SET)
    }

}
