/*
 * Forwards each of its four calls to the one LocDialogManager it creates and owns, passing
 * arguments through and returning that manager's Boolean answers unchanged.
 */
package com.lorveria.locdialog

import android.app.Activity
import android.content.Context
import org.json.JSONObject

class LocDialogFacade {
    private val controller: LocDialogManager = LocDialogManager()

    fun updateConfig(context: Context, json: JSONObject) {
        controller.sendInfo(context, json)
    }

    fun canDisplay(activity: Activity): Boolean {
        return controller.requestLocDialog(activity)
    }

    fun onLaunch(context: Context) {
        controller.checkFirstDisplay(context)
    }

    fun canRetry(activity: Activity): Boolean {
        return controller.showIfNeeded(activity)
    }
}
