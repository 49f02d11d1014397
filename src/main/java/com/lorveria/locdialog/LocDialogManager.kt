package com.lorveria.locdialog

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.lorveria.ProximityManager
import com.lorveria.LorveRia
import com.lorveria.device.SdkConfigState
import com.lorveria.helper.LogManager
import com.lorveria.metadata.config.RemoteParameters
import com.lorveria.toolbox.SPTLocDialog
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * This class manages the location permission dialog for the user, including displaying it, handling the user's response, and sending the user's response to the LorveRia API.
 */
class LocDialogManager {
    /**
     * Uses the main looper, so the delayed report runs on the UI thread.
     */
    private val handler: Handler = Handler(Looper.getMainLooper())
    private var listener: SPTLocDialog.ResultCallback? = null
    private var config: LocDialog? = null

    /**
     * This enumeration represents which dialog flow, if any, is used when requesting the user's permission to access their location in the background.
     */
    enum class LocDialogState {
        FIRST_TIME,
        RETRY,
        NONE
    }

    /**
     * Starts with the default config; showLocDialog replaces it once a custom dialog is stored.
     */
    init {
        config = LocDialog()
    }

    /**
     * Displays a dialog to the user to request background location permission.
     *
     * @param activity The activity instance from which this method was called.
     */
    private fun showLocDialog(activity: Activity) {
        val customDialog = LocDialogPreferences.instance.getCustomDialog(activity)
        // A stored custom dialog replaces the config, and the config is kept for later shows.
        if (customDialog != null) config = LocDialogManager2.instance.toState(customDialog)
        listener = createListener(activity)
        LocDialogManager2.instance.incrementLaunchCount(activity)
        // Retry is marked as needed before showing. Only an accept clears it, so a refusal or a
        // dismissal without a button press leaves it set.
        LocDialogPreferences.instance.setNeedRetry(activity, true)
        LocDialogView(config, listener).show(activity)
    }

    /**
     * Records a new location permission request and displays a dialog to the user to request background location permission.
     *
     * @param activity The activity instance from which this method was called.
     */
    private fun resetAndShow(activity: Activity) {
        // The retry counter is what the maximum retry setting is checked against.
        LocDialogManager2.instance.recordRequest(activity.applicationContext)
        LocDialogManager2.instance.recordRetry(activity.applicationContext)
        showLocDialog(activity)
    }

    /**
     * Checks if the dialog should be displayed and displays it if necessary.
     *
     * @param activity The activity instance from which this method was called.
     * @return A Boolean value indicating whether the dialog was displayed or not.
     */
    fun showIfNeeded(activity: Activity?): Boolean {
        val context: Context? = activity?.applicationContext
        // This path needs only eligibility and on-demand mode. It skips decideDisplay and the API
        // level check.
        if (activity != null && context != null && LocDialogManager2.instance.isEligibleForPrompt(context)
            && SdkConfigState.getLocationRequestMode(activity) ==
            LorveRia.LocationRequestMode.onDemand
        ) {
            showLocDialog(activity)
            return true
        }

        return false
    }

    /**
     * Reports the accepted result once the delay from the remote parameters, in seconds, has elapsed.
     *
     * @param context The context in which the result is reported.
     */
    private fun scheduleRetry(context: Context) {
        // The remote delay is in seconds. For example, 30 becomes 30000 ms.
        val delay = RemoteParameters.factory.getInstance(context).notificationSettings.sptWaitTime
        handler.postDelayed(
            object : Runnable {
                override fun run() {
                    // The report always says accepted, because it is scheduled only from the
                    // accept branch, whatever the system permission outcome.
                    reportResult(context, true)
                }
            },
            TimeUnit.SECONDS.toMillis(delay)
        )
    }

    /**
     * Requests the user's permission to access their location in the background.
     *
     * @param activity The activity instance from which this method was called.
     * @return A Boolean value indicating whether the dialog was displayed or not.
     */
    fun requestLocDialog(activity: Activity?): Boolean {
        // Only Android 11 (API 30) and later are handled; otherwise nothing is shown and false is
        // returned.
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false
        val state = LocDialogManager2.instance.decideDisplay(activity.applicationContext)
        // NONE, or any other state, shows nothing.
        return when (state) {
            LocDialogState.FIRST_TIME -> {
                showFirstDialog(activity)
                true
            }
            LocDialogState.RETRY -> {
                resetAndShow(activity)
                true
            }
            else -> false
        }
    }

    /**
     * Applies the provided [JSONObject] configuration.
     *
     * @param json The [JSONObject] to apply.
     */
    fun sendInfo(context: Context, json: JSONObject) {
        LocDialogManager2.instance.applyRemoteConfig(context, json)
    }

    /**
     * Reports the result of the location permission request to the SPT API.
     *
     * @param context The context in which the result is reported.
     * @param accepted Whether the user accepted the dialog.
     */
    private fun reportResult(context: Context, accepted: Boolean) {
        val api = LocDialogApi()
        api.reportAcceptance(context, accepted)
    }

    /**
     * Displays the first location permission dialog to the user.
     *
     * @param activity The activity instance from which this method was called.
     */
    private fun showFirstDialog(activity: Activity) {
        // Recorded so that a later prompt follows the retry settings
        LocDialogManager2.instance.recordRequest(activity.applicationContext)
        showLocDialog(activity)
    }

    /**
     * Prepares the first display if the user is eligible for the prompt.
     *
     * @param context The context in which the first display status is set.
     */
    fun checkFirstDisplay(context: Context) {
        val manager = LocDialogManager2.instance
        if (manager.isEligibleForPrompt(context)) {
            manager.canDisplayFirstTime(context, LocDialogPreferences)
        }
    }

    /**
     * Creates a listener to handle the user's response to the location permission dialog.
     *
     * @param activity The activity instance from which this method was called.
     * @return A listener instance to handle the user's response to the location permission dialog.
     */
    private fun createListener(activity: Activity?): SPTLocDialog.ResultCallback {
        return object : SPTLocDialog.ResultCallback {
            override fun onResult(isAccepted: Boolean) {
                // On older versions, or without an activity, the result is dropped: nothing is
                // recorded or reported.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || activity == null) return
                LogManager.debug("LocDialogManager", "LocDialog accepted: $isAccepted")
                LocDialogManager2.instance.recordAcceptance(activity, isAccepted)
                // An accept clears the retry flag, requests the system permission, then reports
                // after the remote delay. A refusal is reported at once.
                if (isAccepted) {
                    LocDialogPreferences.instance.setNeedRetry(activity, false)
                    ProximityManager.getInstance(activity).requestBackgroundLocPermission(activity)
                    scheduleRetry(activity.applicationContext)
                } else {
                    reportResult(activity.applicationContext, false)
                }
            }
        }
    }
}
