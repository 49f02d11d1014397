package com.lorveria.locdialog

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import com.lorveria.toolbox.SPTLocDialog

/**
 * This class is responsible for displaying a location permission request dialog to the user.
 * It takes in a [LocDialog] object and a [SPTLocDialog.ResultCallback] instance to handle the user's response.
 */
class LocDialogView(
    config: LocDialog?,
    val listener: SPTLocDialog.ResultCallback?
) {
    /**
     * A null config falls back to the default config and its locale-based texts.
     */
    private val config: LocDialog = config ?: LocDialog()

    /**
     * This function creates and displays a dialog box requesting the user's location permission.
     *
     * @param activity the activity used to display the dialog
     */
    fun show(activity: Activity) {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(config.message)
        builder.setTitle(config.title)

        // With a null listener, the buttons only dismiss the dialog and no result is recorded.
        builder.setPositiveButton(config.okButText) { _: DialogInterface, _: Int -> listener?.onResult(true) }
        builder.setNegativeButton(config.nokButText) { _: DialogInterface, _: Int -> listener?.onResult(false) }
        builder.create()
        builder.show()
    }
}
