package com.lorveria.toolbox.contracts

import android.app.Activity
import android.content.Context
import com.lorveria.toolbox.SPTLocDialog

/**
 * Contract for showing the location permission dialog and setting its text and layout before
 * display.
 */
internal interface ILocDialog {
    /**
     * Get to the Permission Dialog
    */
    fun displayLocDialog( activity:Activity )

    /**
     * Customize dialogs' text and layout
     */
    fun setLocDialogConfig( context:Context, config: SPTLocDialog )


    /**
     * Check if the background location dialog should be required from the current API
     */
    fun requestBackgroundLocPermissionUsingDialog( activity:Activity ): Boolean
}
