package com.lorveria.device

import android.content.Context
import com.google.gson.annotations.SerializedName
import com.lorveria.helper.SharedPrefHelper
import org.json.JSONObject

/**
 * POJO written in Preferences representing the State of the SDK: last creation/ last name /
 * last values sent (except ids, that are put into a separate data class)
 */
class SPTDeviceState {

    /**
     * Time of the last device data POST attempt
     */
    @JvmField
    var lastPostDeviceAttemptTime: Long = 0

    /**
     * Date of last device data POST
     */
    @JvmField
    var lastPostDeviceDate: Long = 0

    /**
     * Is ad tracking enabled
     */
    @JvmField
    var isAdTrackingEnabled = false

    /**
     * Is SDK enabled
     */
    @JvmField
    var isSdkEnabled = true

    /**
     * Last values of individual parameters sent on the server
     */
    @JvmField
    var sentParamsValues = JSONObject()

    /**
     * Saves the last device post state in the shared preferences
     *
     * @param context The [Context] object used to access the shared preferences
     */
    fun save(context: Context) = SharedPrefHelper.storeObjectAsJson(context, PREF_KEY, this)

    /**
     * save and retrieved share PREF_KEY, so each save overwrites the single stored state.
     */
    companion object {
        @SerializedName("preferencesKey")
        private const val PREF_KEY = "SPTDeviceState"

        /**
         * Retrieve the LAST DEVICE DATA POST info
         * @param context Android Context
         * @return The last POST state, or null if none was saved
         */
        @JvmStatic
        fun retrieved(context: Context): SPTDeviceState? =
            SharedPrefHelper.getObject(context, PREF_KEY, SPTDeviceState::class.java)
    }
}
