/*
 * Marker drawn over a highlighted chart point, showing its price in euros with either a time
 * (preview charts) or a date. Each entry's data must hold its timestamp as a Long in epoch
 * milliseconds.
 */
package com.veltania.gasnow.views

import android.content.Context
import android.widget.TextView
import com.github.mikephil.charting.components.MarkerView
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.utils.MPPointF
import com.veltania.gasnow.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ChartMarker(
    context: Context?,
    layoutResource: Int,
    val isPreview: Boolean
) : MarkerView(context, layoutResource) {

    private val textView: TextView = findViewById(R.id.text_view)
    private val dateFormat = SimpleDateFormat(if (isPreview) "HH:mm" else "dd/MM/yy", Locale.getDefault())
    private var cachedOffset: MPPointF? = null

    override fun getOffset(): MPPointF {
        // Centers the marker horizontally on the point and places it above. The offset is computed
        // on the first call and reused after that, so it assumes the marker's size does not
        // change.
        return cachedOffset ?: MPPointF(-width / 2.0f, -height.toFloat()).also { cachedOffset = it }
    }

    override fun refreshContent(entry: Entry, highlight: Highlight?) {
        // Fails with a cast error if entry.data is not a Long.
        textView.text = String.format("%.03f €", entry.y) + " - " + dateFormat.format(Date(entry.data as Long))
        super.refreshContent(entry, highlight)
    }
}
