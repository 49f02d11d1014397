/*
 * Hides the fragment's message on an upward swipe, the only direction this class overrides.
 */
package com.veltania.gasnow.fragments

import android.content.Context

import com.veltania.gasnow.utilities.OnSwipeTouchListener

class SwipeTouchListener(private val fragment: SwipeFragment,
                         context: Context
) : OnSwipeTouchListener(context) {
    override fun onSwipeTop() {
        fragment.hideMessage()
    }
}
