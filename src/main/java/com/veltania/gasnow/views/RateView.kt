/*
 * Shows a rating prompt with a "rate now" button and a "later" text, and logs the choice through
 * the hosting MapActivity's analytics. The dialog is then closed and the choice reported to the
 * caller. The callback gets true for later, including a back-key cancel, and false for rate now.
 */
package com.veltania.gasnow.views

import android.app.AlertDialog
import android.content.Context
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.veltania.gasnow.R
import com.veltania.gasnow.activities.MapActivity
import com.veltania.gasnow.utilities.Analytics

class RateView(private val context: Context) {

    companion object {
        private val TAG = RateView::class.java.simpleName
    }

    /**
     * Inflated once per RateView and set as the content of the dialog that each show call builds.
     */
    private val dialogView = LayoutInflater.from(context).inflate(R.layout.rate_view, null)

    fun show(callback: (later: Boolean) -> Unit) {
        val dlgBuilder = AlertDialog.Builder(context)
        dlgBuilder.setView(dialogView)
        val dialog = dlgBuilder.create()

        // The listener goes on the text's parent, so a tap anywhere in that row counts as "later",
        // not only a tap on the text itself.
        dialogView.findViewById<TextView>(R.id.rate_later_text).apply {
            paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
            (parent as View).setOnClickListener { onRateLaterClicked(dialog, callback, it) }
        }
        dialogView.findViewById<Button>(R.id.rate_button).setOnClickListener { onRateNowClicked(dialog, callback, it) }
        // Outside taps don't close the dialog, so the callback runs only from one of the two
        // buttons. Closing with back is handled like "later".
        dialog.setCanceledOnTouchOutside(false)
        dialog.setOnCancelListener { onRateLaterClicked(dialog, callback, dialogView) }
        dialog.show()
    }

    /**
     * Casts the context to MapActivity, so a RateView must be created with that activity as its
     * context or the click throws.
     */
    private fun onRateLaterClicked(dialog: AlertDialog, callback: (later: Boolean) -> Unit, view: View) {
        (context as MapActivity).analytics.logEvent(Analytics.Event.RATE_LATER)
        dialog.dismiss()
        callback(true)
    }

    private fun onRateNowClicked(dialog: AlertDialog, callback: (later: Boolean) -> Unit, view: View) {
        (context as MapActivity).analytics.logEvent(Analytics.Event.RATE_NOW)
        dialog.dismiss()
        callback(false)
    }
}
