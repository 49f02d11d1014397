/*
 * Gives callers the location-dialog part of the SDK on top of ProximityKitFacade and LorveRia. The
 * configuration is saved through LocDialogPreferences. Both request paths first read the shared
 * ProximityKitFacade.locationDialog and check the context with isInvalidContext. The dialog itself
 * is driven through canRetry. On Android Q the request path asks for permissions directly through
 * LorveRia.
 */
package com.lorveria.toolbox.impl

import android.app.Activity
import android.content.Context
import android.os.Build
import android.util.Log
import androidx.annotation.RequiresApi
import com.lorveria.ProximityKitFacade
import com.lorveria.LorveRia
import com.lorveria.helper.LogManager
import com.lorveria.locdialog.LocDialogPreferences
import com.lorveria.toolbox.SPTLocDialog
import com.lorveria.toolbox.contracts.ILocDialog

class LocDialogImpl : ILocDialog {

    companion object {
        private const val TAG = "ProximityKit"
    }

    private fun warnNotInitialized() =
        Log.w(TAG, "Please init the SDK first")

    @RequiresApi(Build.VERSION_CODES.R)
    override fun requestBackgroundLocPermissionUsingDialog(activity: Activity): Boolean {
        // With no location dialog on the facade this returns false right away, before the context
        // check, so no warning is logged.
        val locDialog = ProximityKitFacade.locationDialog ?: return false

        if (ProximityKitFacade.isInvalidContext(activity)) {
            warnNotInitialized()
            return false
        }

        // No more background alertDialog, direct native pop up is asked to the user
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            // Only Android Q (API 29) takes this path, and the result of LorveRia's permission
            // request becomes this method's return value.
            return requestLocationPermissions(activity)
        }

        // Check object state before trying locDialog display
        return if (!locDialog.canRetry(activity)) {
            // The return value only mirrors canRetry: false when it refuses, true when it accepts.
            Log.d(TAG, "Conditions not met to display locDialog now")
            false
        } else {
            true
        }
    }

    override fun displayLocDialog(activity: Activity) {
        // An invalid context only logs a warning and does not return, so the facade dialog is
        // still read below.
        if (ProximityKitFacade.isInvalidContext(activity.applicationContext)) {
            warnNotInitialized()
        }

        // We check if conditions are OK for the AlertDialog to show
        LogManager.verbose(TAG, "Requesting background alertDialog display")
        val locDialog = ProximityKitFacade.locationDialog

        if (locDialog != null) {
            // The Boolean returned by canRetry is ignored here.
            locDialog.canRetry(activity)
        } else {
            LogManager.debug(TAG, "Module not init")
        }
    }

    /**
     * Stores the [SPTLocDialog] configuration.
     */
    override fun setLocDialogConfig(context: Context, config: SPTLocDialog) {
        LogManager.verbose(TAG, "Calling method setLocDialogConfig")

        // Saves the config with the application context instead of the context passed in.
        LocDialogPreferences.setCustomDialog(context.applicationContext, config)
    }

    /**
     * Delegates to [LorveRia.requestLocationPermissions].
     */
    private fun requestLocationPermissions(activity: Activity): Boolean =
        LorveRia.requestLocationPermissions(activity)
}
