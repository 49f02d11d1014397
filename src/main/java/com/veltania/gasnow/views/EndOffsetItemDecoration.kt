/*
 * RecyclerView asks this decoration how much space to reserve around each child, and it answers
 * with a bottom gap only for the last item.
 */
package com.veltania.gasnow.views

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Adds offsetPx below the last item, so the end of a list can scroll clear of what overlaps it.
 */
class EndOffsetItemDecoration(private val offsetPx: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)

        // state.itemCount is the current item count, so the gap moves with the last item as the
        // list grows or shrinks.
        if (parent.getChildAdapterPosition(view) == state.itemCount - 1) {
            outRect.bottom = offsetPx
        }
    }
}
