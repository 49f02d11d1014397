/*
 * Detects the end of a touch-driven scroll and reports its direction and distance. On touch down
 * it records the start offset. On up or cancel it compares offsets, and while the content is still
 * moving it re-checks every 100 ms until two checks see the same scrollY, then calls onEndScroll.
 * onScroll is forwarded on every offset change.
 */
package com.veltania.gasnow.views

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ScrollView

class ScrollViewEx: ScrollView {

    companion object {
        /**
         * Named by the sign of the change: UP for a growing scrollY and DOWN for a shrinking one.
         */
        const val DIRECTION_UP = 1
        const val DIRECTION_DOWN = 2
    }

    interface OnScrollListener {
        fun onEndScroll(direction: Int, deltaY: Int)
        fun onScroll(y: Int)
    }

    public var onScrollListener: OnScrollListener? = null

    private var touchActive = false
    /**
     * scrollY at touch down; the reported distance is measured from here.
     */
    public var clickScrollY = 0
    /**
     * scrollY seen at the last check; if it equals the current value, scrolling has stopped.
     */
    private var pendingScrollY = 0
    public var lastDirection = 0
    // One pending check at a time: a new touch's check replaces the previous one
    private val scrollCheck = Runnable { runScrollCheck(this) }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        when (ev?.action) {
            MotionEvent.ACTION_DOWN -> {
                // touchActive stops a later down event from resetting the start before the scroll
                // ends. Both this handler and onTouchEvent record the start, so it is caught
                // whichever one receives the down.
                if (!touchActive) {
                    touchActive = true
                    clickScrollY = scrollY
                    pendingScrollY = scrollY
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                handleScrollEnd()
            }
        }

        return super.onInterceptTouchEvent(ev)
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        onScrollListener?.onScroll(t)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {

        when(event?.action) {
            MotionEvent.ACTION_DOWN -> {
                if (!touchActive) {
                    touchActive = true
                    clickScrollY = scrollY
                    pendingScrollY = scrollY
                    return true
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                performClick()
            }
        }

        return super.onTouchEvent(event)
    }

    override fun performClick(): Boolean {
        super.performClick()
        // Up or cancel in onTouchEvent reaches the end check through here.
        handleScrollEnd()
        return true
    }

    private fun handleScrollEnd() {
        if (pendingScrollY == scrollY) {
            // Example: down at 200 and stopped at 350 gives DIRECTION_UP with 150; stopped at 120
            // gives DIRECTION_DOWN with -80; no change reports nothing but still resets.
            val scrollYDiff = scrollY - clickScrollY
            if (scrollYDiff > 0) {
                lastDirection = DIRECTION_UP
                onScrollListener?.onEndScroll(DIRECTION_UP, scrollYDiff)
            } else if (scrollYDiff < 0) {
                lastDirection = DIRECTION_DOWN
                onScrollListener?.onEndScroll(DIRECTION_DOWN, scrollYDiff)
            }

            touchActive = false
            clickScrollY = 0
            pendingScrollY = 0
            removeCallbacks(scrollCheck)

        } else {
            // Still moving: remember the current offset and check again in 100 ms, replacing any
            // earlier pending check.
            pendingScrollY = scrollY
            removeCallbacks(scrollCheck)
            postDelayed(scrollCheck, 100)
        }
    }

    private fun runScrollCheck(scrollView: ScrollViewEx) {
        scrollView.handleScrollEnd()
    }
}
