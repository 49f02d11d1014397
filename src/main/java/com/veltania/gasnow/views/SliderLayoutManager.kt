/*
 * A horizontal linear layout manager that gives a carousel effect. It shrinks each child according
 * to its distance from the centre, after every layout pass and every horizontal scroll step. It
 * snaps items to the centre with a LinearSnapHelper. When scrolling stops, it reports the layout
 * position of the child closest to the centre to the listener. The RecyclerView and the snap
 * helper are set only when the manager is attached to a window, so scrollTo and the idle handling
 * depend on that attachment having happened first.
 */
package com.veltania.gasnow.views

import android.content.Context
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView

import kotlin.math.abs
import kotlin.math.sqrt

class SliderLayoutManager(context: Context?) : LinearLayoutManager(context) {
    var callback: OnItemSelectedListener? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var snapHelper: LinearSnapHelper

    init {
        orientation = HORIZONTAL
    }

    // Shrinks each child the farther its centre is from the middle of the layout
    private fun updateChildScales() {
        if (width > 0) {
            val mid = width / 2f
            for (i in 0 until childCount) {
                val child = getChildAt(i) as View
                val childMid = (getDecoratedLeft(child) + getDecoratedRight(child)) / 2f
                val distanceFromCenter = abs(mid - childMid)
                // Example: for a width of 1000 and a child centred at 750, the distance is 250,
                // sqrt(0.25) = 0.5, and the scale is 1 − 0.33 = 0.67. A centred child keeps a
                // scale of 1.
                val scale = 1 - sqrt(distanceFromCenter / width) * 0.66f
                child.scaleX = scale
                child.scaleY = scale
            }
        }
    }

    override fun onAttachedToWindow(view: RecyclerView?) {
        super.onAttachedToWindow(view)
        // Kept for the idle-scroll scan, the centre calculation and smooth scrolling in scrollTo.
        recyclerView = view!!
        snapHelper = LinearSnapHelper()
        snapHelper.attachToRecyclerView(recyclerView)
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State) {
        super.onLayoutChildren(recycler, state)
        updateChildScales()
    }

    override fun onScrollStateChanged(state: Int) {
        super.onScrollStateChanged(state)
        if (state == RecyclerView.SCROLL_STATE_IDLE) {
            val recyclerViewCenterX = getCenterX()

            // Starting at the full width means position stays -1 when there are no children, and
            // the listener then receives -1.
            var minDistance = recyclerView.width
            var position = -1

            for (index in 0 until recyclerView.childCount) {
                val child = recyclerView.getChildAt(index)

                // Integer midpoint of the child's decorated bounds, which include item
                // decorations.
                val childCenterX = getDecoratedLeft(child) + (getDecoratedRight(child) - getDecoratedLeft(child)) / 2
                val newDistance = abs(childCenterX - recyclerViewCenterX)
                if (newDistance < minDistance) {
                    minDistance = newDistance
                    position = recyclerView.getChildLayoutPosition(child)
                }
            }

            callback?.onItemSelected(position)
        }
    }

    override fun scrollHorizontallyBy(dx: Int, recycler: RecyclerView.Recycler?, state: RecyclerView.State?): Int {
        // In vertical orientation no horizontal scrolling is consumed, so the method reports 0 px
        // scrolled.
        if (orientation == HORIZONTAL) {
            val scrolled = super.scrollHorizontallyBy(dx, recycler, state)
            updateChildScales()
            return scrolled
        }
        return 0
    }

    /**
     * Smoothly scrolls by the x and y offsets the snap helper computes, bringing the view to its
     * snapped centre position; nothing happens when the helper returns null.
     */
    fun scrollTo(view: View) {
        val snapDistance = snapHelper.calculateDistanceToFinalSnap(this, view)
        if (snapDistance != null) {
            recyclerView.smoothScrollBy(snapDistance[0], snapDistance[1])
        }
    }

    private fun getCenterX(): Int {
        var recyclerCenterX = (recyclerView.right - recyclerView.left) / 2
        recyclerCenterX += recyclerView.left
        return recyclerCenterX
    }

    /**
     * Declared as a fun interface so a Kotlin lambda can be assigned to callback.
     */
    fun interface OnItemSelectedListener {
        fun onItemSelected(layoutPosition: Int)
    }
}
