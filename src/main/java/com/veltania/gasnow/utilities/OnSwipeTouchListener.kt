/*
 * Turns raw touch events into four swipe directions for subclasses. onTouch hands each event to a
 * GestureDetector whose listener claims every down event and classifies flings by their dominant
 * axis. A fling fires a hook only when both its distance and its velocity exceed 100. Subclasses
 * override the empty hooks and attach the listener to a view.
 */
package com.veltania.gasnow.utilities

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

open class OnSwipeTouchListener(context: Context) : View.OnTouchListener {
    
    private val gestureDetector: GestureDetector
    
    open fun onSwipeLeft() {}
    
    open fun onSwipeRight() {}

    open fun onSwipeTop() {}

    open fun onSwipeBottom() {}
    
    /**
     * Forwards the touch event to the gesture detector.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        return gestureDetector.onTouchEvent(event)
    }
    
    private inner class SwipeGestureListener : GestureDetector.SimpleOnGestureListener() {
    
        override fun onDown(e: MotionEvent): Boolean {
            // Returning true makes onTouch consume ACTION_DOWN, so the view keeps receiving the
            // rest of the gesture and onFling can fire.
            return true
        }
        
        /**
         * Detects a fling up, down, left or right and calls the matching swipe callback.
         */
        override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            var result = false
            
            try {
                val diffY = e2.y - e1.y
                val diffX = e2.x - e1.x
                
                // The larger displacement picks the axis, and a tie goes to the vertical branch.
                // For example, with diffX = -150 and diffY = 40 the fling is horizontal; since 150
                // > 100, a velocityX beyond 100 calls onSwipeLeft.
                if (abs(diffX) > abs(diffY)) {
                    // Both limits are strict, so a movement of exactly 100 does not count.
                    if (abs(diffX) > SWIPE_THRESHOLD && abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {
                            onSwipeRight()
                        } else {
                            onSwipeLeft()
                        }
                        result = true
                    }
                } else if (abs(diffY) > SWIPE_THRESHOLD && abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffY > 0) {
                        onSwipeBottom()
                    } else {
                        onSwipeTop()
                    }
                    result = true
                }
            } catch (exception: Exception) {
                // Any exception is printed and the fling is reported as unhandled.
                exception.printStackTrace()
            }
            
            return result
        }
        
    }

    /**
     * Assigned here after the inner listener class, which needs the outer instance for its swipe
     * hooks.
     */
    init { gestureDetector = GestureDetector(context, SwipeGestureListener()) }

    companion object {
        /**
         * The distance is in pixels and the velocity is in pixels per second, as GestureDetector
         * reports them.
         */
        private const val SWIPE_THRESHOLD = 100
        private const val SWIPE_VELOCITY_THRESHOLD = 100
    }

}
