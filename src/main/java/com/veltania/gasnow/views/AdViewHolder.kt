/*
 * RecyclerView holder that finds the ad frame once, when the holder is constructed, and keeps it
 * for reuse.
 */
package com.veltania.gasnow.views

import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.veltania.gasnow.R

class AdViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
    val adFrameLayout: FrameLayout = itemView.findViewById(R.id.ad_layout)
}
