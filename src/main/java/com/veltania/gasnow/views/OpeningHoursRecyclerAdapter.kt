/*
 * Shows a read-only list of one opening-hours type's day values, with each item giving its day
 * range and hour range as text. Items are sized to half the usable screen width so two fit side by
 * side in the parent's two-column grid.
 */
package com.veltania.gasnow.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.veltania.gasnow.R
import com.veltania.gasnow.entities.OpeningHours
import com.veltania.gasnow.entities.OpeningHoursType
import com.veltania.gasnow.utilities.Utilities

import java.text.SimpleDateFormat
import java.util.TimeZone

class OpeningHoursRecyclerAdapter(private val context: Context, openingHours: Map<String, OpeningHours>, openingHoursType: OpeningHoursType?): RecyclerView.Adapter<OpeningHoursRecyclerAdapter.ItemViewHolder>() {
    private val inflater = LayoutInflater.from(context)
    /**
     * Evaluated once at construction, and a null type gives an empty list, so nothing is shown.
     */
    private val dayValues = openingHoursType?.let { Utilities.getDayValues(openingHours, it) } ?: emptyList()

    // Screen width minus a horizontal margin on each side
    val width by lazy {
        val metrics = context.resources.displayMetrics
        // Density is truncated before use. For example, 1080 px wide at density 2.75 gives 1080 -
        // 2*14*2 = 1024, so each item is 512 px.
        metrics.widthPixels - metrics.density.toInt() * 14 * 2
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val v = inflater.inflate(R.layout.opening_hours_item_view, parent, false)
        v.layoutParams.width = width / 2
        return ItemViewHolder(v)
    }

    override fun getItemCount(): Int {
        return dayValues.size
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val dayValue = dayValues[position]
        holder.dayRangeText.text = Utilities.dayRangeText(dayValue)
        holder.hourRangeText.text = Utilities.hourRangeText(dayValue, utcHourFormat, localHourFormat)
        holder.verticalDivider.visibility = if ((position + 1) % itemCount == 0) View.GONE else View.VISIBLE
    }

    companion object {
        /**
         * Both formats are handed to Utilities.hourRangeText: one formats in UTC, and the other in
         * the device's default time zone.
         */
        private val utcHourFormat = SimpleDateFormat("HH:mm").apply { timeZone = TimeZone.getTimeZone("UTC") }
        private val localHourFormat = SimpleDateFormat("HH:mm")
    }

    class ItemViewHolder(v: View): RecyclerView.ViewHolder(v) {
        val dayRangeText: TextView = itemView.findViewById(R.id.day_range_text)
        val hourRangeText: TextView = itemView.findViewById(R.id.hour_range_text)
        val verticalDivider: View = itemView.findViewById(R.id.vertical_divider)
    }
}
