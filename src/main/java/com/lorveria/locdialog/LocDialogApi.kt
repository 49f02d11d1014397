package com.lorveria.locdialog

import android.content.Context
import com.lorveria.ProximityManager
import com.lorveria.device.DeviceDataUtils
import com.lorveria.helper.DateFormatHelper
import com.lorveria.helper.LogManager
import com.lorveria.metadata.ApiError
import com.lorveria.network.callback.RequestCallback
import com.lorveria.permissions.LocationPermsHelper
import org.json.JSONObject

/**
 * This class is responsible for managing the API requests related to the LocDialog feature.
 */
class LocDialogApi {
    /**
     * Reports the acceptance status of the location permission prompt to the LorveRia API.
     *
     * @param context The context in which this method is called.
     * @param isAccepted The acceptance status of the location permission prompt.
     */
    fun reportAcceptance(context: Context, isAccepted: Boolean) {
        val obj = JSONObject()
        val sdf = DateFormatHelper.timestampFormat
        // Both stored times are formatted with the shared timestamp format before sending.
        obj.put("lastSystemLocationRequestDate", sdf.format(LocDialogPreferences.instance.getLastRequestTime(context)))
        // The prepopup type is always reported as Background.
        obj.put("lastPrepopupType", "Background")
        obj.put("lastPrepopupDisplayDate", sdf.format(LocDialogPreferences.instance.getLastDisplayTime(context)))
        obj.put("nbTimesPrepopupDisplayed", LocDialogPreferences.instance.getTimesDisplayed(context))
        obj.put("acceptedPrepopup", isAccepted)
        obj.put("nbLaunchesSinceLastLocationRequest", LocDialogPreferences.instance.getLaunchesSinceLastRequest(context))
        val sptId: String? = DeviceDataUtils.getSptId(context)
        // A missing SPT ID is passed on as an empty string, not null.
        sendDialogInfo(context, sptId ?: "", obj)
    }

    /**
     * Sends dialog information to the SPT API through the ApiManager; the response is handled by a [RequestCallback].
     *
     * @param context The context in which the API request is being made.
     * @param sptId The SPT ID of the device.
     * @param obj The JSONObject to send to the SPT API.
     */
    private fun sendDialogInfo(context: Context, sptId: String, obj: JSONObject) {
        // On success, this callback triggers the follow-up location-status request.
        val callback: RequestCallback = createCallback(context, sptId)
        ProximityManager.getInstance(context).apiManager.postWithCallback(context, obj, callback)
    }

    /**
     * Processes the response received from the SPT API by sending the current location status for the returned id.
     *
     * @param context The context for which the response is being processed.
     * @param response The response received from the SPT API.
     * @param sptId The SPT ID of the device.
     */
    private fun processResponse(context: Context, response: JSONObject, sptId: String?) {
        if (response.equals("")) return
        // The follow-up request is sent only when the response carries an id. Without one, the
        // exchange ends here.
        if (response.has("id")) {
            val id = response.getString("id")
            sendLocationStatus(context, sptId, id)
        }
    }

    /**
     * The follow-up sends the current location status, addressed by the id from the previous
     * response.
     */
    private fun sendLocationStatus(context: Context, sptId: String?, id: String?) {
        val params = JSONObject()
        params.put("locationStatus", LocationPermsHelper.getLocationStatus(context))
        sendToApi(context, sptId, params, id)
    }

    /**
     * This method sends the given JSON object to the SPT API through the ApiManager.
     *
     * @param context The context in which the API call is being made.
     * @param sptId The SPT ID of the device.
     * @param obj The JSON object to be sent to the API.
     * @param id The id returned by the previous request.
     */
    private fun sendToApi(context: Context, sptId: String?, obj: JSONObject?, id: String?) {
        // The status update response is only logged; it never triggers another status update.
        val callback = object : RequestCallback {
            override fun onCancelled() { LogManager.debug("LocDialogApi", "onNoInternet") }
            override fun onSuccess(response: Any?) { LogManager.debug("LocDialogApi", "onSuccess") }
            override fun onError(error: ApiError?) { LogManager.debug("LocDialogApi", "onFailure") }
        }
        ProximityManager.getInstance(context).apiManager.postToEndpoint(context, obj, id, callback)
    }

    /**
     * Creates a [RequestCallback] instance to process API responses related to the given [context] and [sptId].
     *
     * @param context The context in which the callback is created.
     * @param sptId The SPT ID of the device.
     * @return A [RequestCallback] instance that logs the API responses and handles successful ones.
     */
    private fun createCallback(context: Context, sptId: String?): RequestCallback {
        // No-internet and error outcomes are only logged; nothing is retried.
        return object : RequestCallback {
            /**
             * Called when there is no internet connection.
             */
            override fun onCancelled() {
                LogManager.debug("LocDialogApi", "onNoInternet")
            }

            /**
             * Called when the API request is successful.
             *
             * @param response the response object returned by the API
             */
            override fun onSuccess(response: Any?) {
                LogManager.debug("LocDialogApi", "onSuccess")
                // Null responses and anything other than a JSONObject are ignored.
                if (response is JSONObject) processResponse(context, response, sptId)
            }

            /**
             * Called when the API request fails.
             *
             * @param error the error object returned by the API
             */
            override fun onError(error: ApiError?) {
                LogManager.debug("LocDialogApi", "onFailure")
            }
        }
    }
}
