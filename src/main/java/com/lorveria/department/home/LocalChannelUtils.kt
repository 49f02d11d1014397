/*
 * Decision and parsing helpers for the local channel flow. They decide whether the stored list is
 * stale and whether a new location is far enough from the reference one. They also read the region
 * code from a geocoding reply and find the channel IDs for that code. Defaults come from
 * LocalChannelPrefs and the remote proximity settings, while the extra parameters let callers pass
 * their own values.
 */
package com.lorveria.department.home

import android.content.Context
import com.lorveria.geodata.model.LocationFix
import com.lorveria.helper.LogManager
import com.lorveria.metadata.config.RemoteParameters
import com.lorveria.metadata.session.SessionTimer
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

internal object LocalChannelUtils {
    /**
     * Only replies with country FR yield a code, taken from adminLvl2.code. Any other country, or
     * a missing field, gives an empty string.
     */
    fun getRegionCode(json: JSONObject): String {
        val countryCode = getCountryCode(json)
        if ("FR" == countryCode && json.has("adminLvl2")) {
            val adminLvl2 = json.getJSONObject("adminLvl2")
            if (adminLvl2.has("code")) {
                return adminLvl2.getString("code")
            }
        }
        return ""
    }

    private fun getCountryCode(jsonResponse: JSONObject): String {
        return if (jsonResponse.has("countryIso")) {
            jsonResponse.getString("countryIso")
        } else ""
    }

    fun isRefreshDue(context: Context,
                     lastRefreshTime: Long = LocalChannelPrefs.getLastRefreshTime(context),
                     params: SessionTimer = RemoteParameters.factory[context].proximitySettings): Boolean {

        // timestampMillis is read as a count of days, so a value of 7 gives 604,800,000 ms.
        // Because of abs, a stored time lying in the future also counts as due once it is that far
        // away.
        val thresholdTime = TimeUnit.DAYS.toMillis(params.timestampMillis)
        val now = Date().time

        return abs(lastRefreshTime - now) > thresholdTime
    }

    fun isLocationChangeSignificant(context: Context, newLoc: LocationFix,
                                    params: SessionTimer = RemoteParameters.factory[context].proximitySettings,
                                    store: CurrentVisitProvider = LocalChannelPrefs): Boolean {
        // The threshold is durationSeconds times 1000, so 5 gives 5000, which is compared directly
        // with the result of distanceTo. With no saved home location, the change always counts as
        // significant.
        val thresholdDistance = params.durationSeconds * 1000
        return store.getHomeLocation(context)?.let { lastLoc ->
            lastLoc.distanceTo(newLoc).let { distance ->
                LogManager.logIfInternalEnabled("LocalChannelsUtils", "Change significant enough? ${distance > thresholdDistance}", LogManager.Level.DEBUG)
                distance > thresholdDistance
            }
        }?: true
    }

    fun getChannelsForDepartment(departmentCode: String, channels: JSONArray): ArrayList<String> {
        // The first entry whose department_code matches wins. A non-object entry or a missing key
        // throws instead of being skipped, and no match gives an empty list.
        for (i in 0 until channels.length()) {
            val channel = channels[i] as JSONObject
            val code = channel.getString("department_code")

            if (code == departmentCode) {
                channel.getJSONArray("local_chan_id").let {
                    return parseStringArray(it)
                }
            }
        }

        return ArrayList()
    }

    private fun parseStringArray(jsonArray: JSONArray): ArrayList<String> {
        val map = ArrayList<String>()

        for (i in 0 until jsonArray.length()) {
            // An element that is not a string throws a ClassCastException.
            val value = jsonArray[i] as String
            map.add(value)
        }

        return map
    }
}
