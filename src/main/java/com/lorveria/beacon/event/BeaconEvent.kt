package com.lorveria.beacon.event

import com.lorveria.geodata.model.LocationFix
import com.lorveria.helper.AppInfoHelper
import com.lorveria.helper.DateFormatHelper
import com.lorveria.helper.LogManager
import java.util.Date
import kotlin.math.roundToLong
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A beacon event.
 *
 * @property macAddress The Bluetooth MAC address.
 * @property uuid The UUID of the beacon.
 * @property major The Major ID of the beacon.
 * @property minor The Minor ID of the beacon.
 * @property txPower TX power (intensity).
 * @property enterDate The event start date.
 * @property exitDate The event end date.
 * @property bestRssi The best RSSI. A closer beacon returns a lesser (absolute) RSSI (=Received Signal Strength Indicator).
 * @property bestRssiDate The date of best RSSI.
 * @property lastLocation The last recorded user location during beacon event.
 * @property consentMedia The user's consent for media thematics.
 * @property consentData The user's consent for data thematics.
 * @property detectedEvents An array of detected events.
 *
 */
data class BeaconEvent(
        var macAddress: String = "",
        var uuid: String = "",
        var major: Int = 0,
        var minor: Int = 0,
        var txPower: Int = 0,
        var enterDate: Long = 0, // ms
        var exitDate: Long = 0, // ms
        var bestRssi: Int = 0,
        var bestRssiDate: Long = 0, // ms
        var lastLocation: LocationFix? = null,
        var consentMedia: Boolean? = null,
        var consentData: Boolean? = null,
        var detectedEvents: ArrayList<DetectedEvent> = ArrayList()
) {
    /*
     * Inner class
     */

    data class DetectedEvent(
            var distance: Double = 0.0, // m
            var localDate: Long = 0, // ms
            val rssi: Int = 0
    ) {


        /**
         * Converts detected event in JSON.
         *
         * @return JSONObject
         */
        fun asJson(): JSONObject? {
            try {
                return JSONObject().apply {
                    put("localDate", DateFormatHelper.timestampWithZoneFormat.format(Date(localDate)))
                    put("rssi", rssi)
                }
            } catch (e: JSONException) {
                LogManager.logIfInternalEnabled("DetectedEvent", "asJson: $e", LogManager.Level.ERROR)
            }
            return null
        }
    }

    /*
     * Public properties
     */
    val latestDistance: Double
        get() = detectedEvents[detectedEvents.size - 1].distance

    /*
     * Public
     */

    /**
     * Converts event in JSON.
     *
     * @param gaid  The GAID.
     * @return JSONObject
     */
    fun asJson(gaid: String): JSONObject? {
        // The same formatter is used for every date, so the hashed id and the exported fields
        // share the same text. A zero timestamp is formatted as the epoch.
        val dateFormat = DateFormatHelper.timestampWithZoneFormat
        val enterDateText = dateFormat.format(Date(enterDate))
        val exitDateText = dateFormat.format(Date(exitDate))
        val bestRssiDateText = dateFormat.format(Date(bestRssiDate))
        // The id depends only on the GAID, major, minor and the formatted enter and exit dates, so
        // identical inputs always give the same id. UUID and MAC address are not part of it.
        val eventId: String = AppInfoHelper.hash("$gaid;$major;$minor;$enterDateText;$exitDateText")
        // On a JSONException the caller receives null instead of a partial object.
        try {
            return JSONObject().apply {
                put("eventId", eventId)
                put("macAddress", macAddress)
                put("uuid", uuid)
                put("major", major)
                put("minor", minor)
                put("txPower", txPower)
                put("enterDate", enterDateText)
                put("exitDate", exitDateText)
                put("bestRssi", bestRssi)
                put("bestRssiDate", bestRssiDateText)
                put("lastLocation", toLocationJson(lastLocation))
                // org.json removes a key when it is put with a null value, so an unknown consent
                // or a missing location leaves that field out of the JSON entirely.
                put("consentMedia", consentMedia)
                put("consentData", consentData)
                put("events", eventsAsJson(detectedEvents))
            }
        } catch (e: JSONException) {
            LogManager.logIfInternalEnabled(TAG, "asJson: $e", LogManager.Level.ERROR)
        }
        return null
    }

    /*
     * Private
     */
    private fun eventsAsJson(eventsList: ArrayList<DetectedEvent>): JSONArray {
        val jsonArray = JSONArray()
        for (i in eventsList) {
            // Entries are appended in list order. The distance of each detected event is not
            // serialized.
            jsonArray.put(i.asJson())
        }
        return jsonArray
    }

    private fun toLocationJson(locationFix: LocationFix?): JSONObject? {
        if (locationFix == null) {
            return null
        }
        val localDate: String = DateFormatHelper.timestampWithZoneFormat.format(locationFix.time)
        try {
            return JSONObject().apply {
                put("localDate", localDate)
                put("latitude", locationFix.latitude)
                put("longitude", locationFix.longitude)
                // Accuracy is rounded to the nearest whole number, with halves rounding up, so
                // 12.5 becomes 13.
                put("accuracy", locationFix.accuracy.roundToLong())
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return null
    }

    /*
     * Internal public
     */
    fun matches(event: BeaconEvent): Boolean {
        // Two events match on UUID, major and minor only. MAC address, dates and RSSI are ignored.
        if (uuid != event.uuid) {
            return false
        }

        if (major != event.major) {
            return false
        }

        return minor == event.minor
    }

    /*
     * Companion
     */
    companion object {
        private const val TAG = "BeaconEvent"
    }

}
