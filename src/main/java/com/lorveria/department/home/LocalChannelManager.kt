/*
 * Works out which local channel IDs apply to the device's current area. It hands them to a
 * registered callback and, when the listener flag is set, to an in-process broadcast. A location
 * enters through requestChannels or updateLocation and must pass the remote proximity switch. The
 * stored channel list may then be refreshed before the location is geocoded into a region code.
 * That code picks the matching entry from the stored list, and the location is then saved as the
 * reference point for later significance checks.
 */
package com.lorveria.department.home

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.lorveria.SPTLocalChannels
import com.lorveria.geodata.model.LocationFix
import com.lorveria.helper.LogManager
import com.lorveria.ipaddress.ConnectionInfo
import com.lorveria.metadata.ApiError
import com.lorveria.metadata.config.RemoteParameters
import com.lorveria.network.ApiManager
import com.lorveria.network.callback.NetworkListener
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

internal class LocalChannelManager {

    /**
     * This is a single slot shared by every request. A later requestChannels call replaces it, and
     * results from updateLocation go to whichever callback was last set, or nowhere if none was.
     */
    private var callback: SPTLocalChannels.Callback? = null

    fun requestChannels(context: Context, callback: SPTLocalChannels.Callback, api: ApiManager) {
        this.callback = callback
        // If ConnectionInfo yields no location, nothing further runs and the callback is never
        // invoked.
        ConnectionInfo.getLocation(context)?.let { loc ->
            processNewLocation(context, loc, api)
        }
    }

    /**
     * This is the background path. It is skipped when the move from the saved reference location
     * is too small, or when enableListener has never set the listener flag.
     */
    internal fun updateLocation(context: Context, loc: LocationFix, api: ApiManager) {
        if (!LocalChannelUtils.isLocationChangeSignificant(context, loc))
            return

        if (LocalChannelPrefs.isListenerSet(context))
            processNewLocation(context, loc, api)
    }

    private fun deliverChannels(context: Context, deptCode: String, channels: JSONArray) {
        val channelIds = LocalChannelUtils.getChannelsForDepartment(deptCode, channels)

        // Callback
        callback?.onChannelsDetermined(channelIds)

        // Broadcast
        broadcastChannels(context, channelIds)
    }

    /**
     * Only the broadcast is gated by the listener flag, because deliverChannels has already
     * invoked the callback either way. LocalBroadcastManager delivers the intent within this app's
     * process only.
     */
    private fun broadcastChannels(context: Context, channelIds: ArrayList<String>) {
        if (!LocalChannelPrefs.isListenerSet(context))
            return

        LogManager.debug(TAG,"Sending a Broadcast with ${channelIds.size} channels")

        Intent().apply {
            putExtra(SPTLocalChannels.EXTRA_CHANNELS_LIST_KEY, channelIds)
            action = SPTLocalChannels.BROADCAST_ACTION_KEY
        }.also {
            LocalBroadcastManager.getInstance(context).sendBroadcast(it)
        }
    }

    private fun processNewLocation(context: Context, loc: LocationFix, api: ApiManager) {
        // When the remote proximity switch is off, the request ends silently without any callback.
        if (!RemoteParameters.factory[context].proximitySettings.isEnabled())
            return
        LogManager.debug(TAG,"Starting to process the new location")

        // The list is refreshed when it is older than the configured age, so that the later
        // geocoding step reads the updated list.
        if (LocalChannelUtils.isRefreshDue(context))
            refreshChannelList(context, loc, api)
        else
            fetchChannelsForLocation(context, loc, api)
    }

    private fun refreshChannelList(context: Context, loc: LocationFix, api: ApiManager) {
        LogManager.debug(TAG,"Refreshing the Channels list")
        api.flushInBackground(context, object : NetworkListener {
            override fun onData(context: Context, jsonResponse: JSONObject?) {
                // A null response falls through with no callback and no location lookup.
                if (jsonResponse != null) {
                    // Storing must come before the fetch because processGeocodedLocation reads the
                    // channel list back from preferences.
                    storeChannelsResponse(context, jsonResponse)

                    // Now that the Channel list is refreshed, continue the processing.
                    fetchChannelsForLocation(context, loc, api)
                }
            }

            // Both failure and completion report null to the callback, so callers receive null
            // whenever no channel list is produced here.
            override fun onFailure(context: Context, sptError: ApiError?) {
                LogManager.debug(TAG,"The Channel List couldn't be refreshed: code 02")
                callback?.onChannelsDetermined(null)
            }

            override fun onComplete(context: Context) {
                LogManager.debug(TAG,"The Channel List couldn't be refreshed: code 01")
                callback?.onChannelsDetermined(null)
            }
        })
    }

    private fun fetchChannelsForLocation(context: Context, loc: LocationFix, api: ApiManager) {
        // Sends the raw coordinates and expects a reply that getRegionCode can read a country and
        // region from.
        api.flushLocationInBackground(
            context,
            loc.latitude, loc.longitude,
            object : NetworkListener {
                override fun onData(context: Context, jsonResponse: JSONObject) {
                    processGeocodedLocation(context, LocalChannelUtils.getRegionCode(jsonResponse), loc)
                }

                override fun onFailure(context: Context, sptError: ApiError) {
                    LogManager.debug(TAG,"The Channel List couldn't be refreshed: code 04")
                    callback?.onChannelsDetermined(null)
                }

                override fun onComplete(context: Context) {
                    LogManager.debug(TAG,"The Channel List couldn't be refreshed: code 03")
                    callback?.onChannelsDetermined(null)
                }
            })
    }

    private fun processGeocodedLocation(context: Context, regionCode: String, loc: LocationFix) {
        LogManager.debug(TAG,"Processing the geocoded Location")
        // Channels come from the stored list, not from the geocoding reply itself.
        deliverChannels(context, regionCode, LocalChannelPrefs.getChannelsList(context))
        // The location is saved after delivery. It becomes the home location that
        // isLocationChangeSignificant measures later moves against.
        LocalChannelPrefs.setReferenceLocation(context, loc)
    }

    private fun storeChannelsResponse(context: Context, jsonResponse: JSONObject) {
        // Without a data array neither the list nor the timestamp changes, so the refresh stays
        // due for the next location.
        if (jsonResponse.has("data")) {
            LogManager.debug(TAG,"Refreshing the Channels list")
            LocalChannelPrefs.setChannelsList(context, jsonResponse.getJSONArray("data"))
            LocalChannelPrefs.setLastRefreshTime(context, Date().time)
        }
    }

    companion object {

        private const val TAG = "LocalChannelManager"

        /**
         * Persists the flag that lets updateLocation run and lets results be broadcast. Nothing in
         * this class clears it.
         */
        @JvmStatic
        internal fun enableListener(context: Context) {
            LocalChannelPrefs.setListenerSet(context, true)
        }
    }
}
