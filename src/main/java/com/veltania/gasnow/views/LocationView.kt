/*
 * Shows the inflated location_view layout in a dialog that touches outside do not close, and
 * reports the choice as an index: 0 for the first button, 1 for the second button or for back.
 */
package com.veltania.gasnow.views

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.veltania.gasnow.R
import com.veltania.gasnow.utilities.getActivity

class LocationView constructor(private val context: Context) {
    private val view = LayoutInflater.from(context).inflate(R.layout.location_view, null)

    companion object {
        private val TAG = LocationView::class.java.simpleName

        private fun handleButtonClick(dialog: AlertDialog, locationView: LocationView, function: ((Int) -> Unit)?, i: Int, view: View) {
            // The view is detached after dismissal so the same instance can be passed to setView
            // again on a later show, which fails while the view still has a parent.
            dialog.dismiss()
            val parent = locationView.view.parent as ViewGroup
            parent.removeView(locationView.view)
            function?.invoke(i)
        }
    }

    fun show(callback: ((Int) -> Unit)? = null) {
        val builder = AlertDialog.Builder(context, R.style.DialogTheme)
        builder.setView(view)
        val dialog = builder.create()
        arrayOf(R.id.first_button, R.id.second_button).forEachIndexed { i, id ->
            view.findViewById<Button>(id).setOnClickListener { view -> handleButtonClick(dialog, this, callback, i, view) }
        }
        val activity = context.getActivity()
        // Nothing is shown for a finishing or destroyed activity, so the callback is not invoked.
        if (activity != null && (activity.isFinishing || activity.isDestroyed)) return
        dialog.setCanceledOnTouchOutside(false)
        // Closing with back is handled like "not now".
        dialog.setOnCancelListener { (view.parent as? ViewGroup)?.removeView(view); callback?.invoke(1) }
        dialog.show()
    }
}
