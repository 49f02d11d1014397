/*
 * Watches global layouts of the activity's first content child to tell when the soft keyboard
 * closes, and then clears the focused view. register attaches one listener to that child and
 * remembers it. It does nothing while a view is already held, and unregister detaches the listener
 * and forgets the view. Each layout compares the root view height with the window's visible frame.
 */
package com.veltania.gasnow.utilities

import android.app.Activity
import android.graphics.Rect
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver

class SoftKeyboardManager(private val activity: Activity) {
    private inner class GlobalLayoutListener : ViewTreeObserver.OnGlobalLayoutListener {
        private val dismissThresholdPx = 100
        /**
         * This is 148 dp (100 + 48). It is converted to pixels on every layout, so it follows the
         * current display density.
         */
        private val dismissThresholdDp = dismissThresholdPx + 48f
        private var keyboardOpen: Boolean = false
        private val visibleFrame = Rect()

        override fun onGlobalLayout() {
            val view = contentView ?: return
            val threshold = TypedValue
                    .applyDimension(TypedValue.COMPLEX_UNIT_DIP, dismissThresholdDp, view.resources.displayMetrics)
                    .toInt()
            view.getWindowVisibleDisplayFrame(visibleFrame)

            // the keyboard is shown when it hides at least the threshold height
            val visible = view.rootView.height - (visibleFrame.bottom - visibleFrame.top) >= threshold
            // Focus is cleared only on the open-to-closed transition. For example, a root height
            // of 2000 px and a visible frame of 1200 px leave 800 px hidden, which counts as open.
            if (keyboardOpen && !visible) {
                val focus = activity.currentFocus
                focus?.clearFocus()
            }

            keyboardOpen = visible
        }
    }

    private val globalLayoutListener = GlobalLayoutListener()
    private var contentView: View? = null

    /**
     * Registers the SoftKeyboardManager on the activity
     */
    fun register() {
        if (contentView != null) {
            return
        }
        val group = this.activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        val view = group.getChildAt(0) ?: return
        view.viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)

        contentView = view
    }

    /**
     * Unregisters the SoftKeyboardManager on the activity
     */
    fun unregister() {
        contentView?.let {
            it.viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)
            contentView = null
        }
    }


}
