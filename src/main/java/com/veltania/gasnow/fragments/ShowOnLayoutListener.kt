/*
 * Waits for a layout pass that gives the view a nonzero size, then shows the fragment's bottom
 * layout, posts a scroll to the threshold, and reports the scroll for the pin if asked to.
 */
package com.veltania.gasnow.fragments

import android.view.View
import android.view.ViewTreeObserver

import com.veltania.gasnow.entities.StationPushPin

class ShowOnLayoutListener(private val view: View,
                           private val fragment: SwipeFragment,
                           private val notifyScroll: Boolean,
                           private val pin: StationPushPin
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        if (view.measuredWidth > 0 && view.measuredHeight > 0) {
            // Removed first so this runs only once.
            view.viewTreeObserver.removeOnGlobalLayoutListener(this)
            fragment.showBottomLayout()
            fragment.scrollView.post(ScrollThresholdRunnable(fragment))
            if (notifyScroll)
                fragment.onScroll(pin, true)
        }
    }
}
