/*
 * Configures an MPAndroidChart LineChart once through initialize, then fills it through update,
 * which can run again whenever the history or the chosen fuel type changes. update merges the
 * recorded history with the station's current price, sorts the points by date and builds one
 * styled data set. Dates become hours on the x axis. The x-axis formatter turns them back into
 * dates, with a shorter pattern in the preview.
 */
package com.veltania.gasnow.utilities

import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.ValueFormatter
import com.veltania.core.utilities.CoreHelper
import com.veltania.gasnow.R
import com.veltania.gasnow.entities.FuelPrice
import com.veltania.gasnow.entities.FuelPriceHistory
import com.veltania.gasnow.entities.FuelType
import com.veltania.gasnow.views.ChartMarker
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Builds the price charts: the preview in the station panel and the full-screen ChartActivity.
 * A point's x is its date in hours since the epoch, its y the price, and its data the date in
 * epoch milliseconds (read by ChartMarker).
 */
object ChartHelper {

    /**
     * Milliseconds in one hour, used to convert x between epoch milliseconds and hours in both
     * directions.
     */
    private const val HOUR = 3_600_000L

    /**
     * Sets the fixed look of a chart and must be called before update. The marker is told whether
     * this chart is the preview.
     */
    fun initialize(chart: LineChart, isPreview: Boolean) {
        chart.description.isEnabled = false
        chart.legend.isEnabled = false
        chart.axisRight.isEnabled = false
        chart.xAxis.setDrawGridLines(false)
        chart.marker = ChartMarker(chart.context, R.layout.chart_marker_view, isPreview)
    }

    /**
     * Shows the history of one fuel type in date order. The station's current price of that fuel
     * ends the line when it is newer than every recorded one; with no point at all the chart is
     * cleared.
     */
    fun update(chart: LineChart, isPreview: Boolean, history: List<FuelPriceHistory>, fuelPrices: List<FuelPrice>, fuelType: FuelType) {
        // Keeps only the chosen fuel's history as (date, price) pairs. The list is mutable so the
        // current price can be appended.
        val points = history.filter { it.fuelType == fuelType }.map { it.date to it.price }.toMutableList()
        fuelPrices.firstOrNull { it.fuelType == fuelType }?.let { current ->
            val date = current.date
            // With no history for that fuel, all is true, so the current price alone makes a
            // one-point chart. A current price dated at or before any recorded date is dropped, as
            // is a zero or negative price.
            if (date != null && current.price > 0 && points.all { it.first.before(date) })
                points.add(date to current.price)
        }
        if (points.isEmpty()) {
            // Removes earlier data, so switching to a fuel with no prices leaves nothing stale on
            // screen.
            chart.clear()
            return
        }
        // The line needs the points in date order, and the order of the incoming history is not
        // relied on.
        points.sortBy { it.first }

        // Each point keeps its exact epoch milliseconds as its data. For example, a date 7,200,000
        // ms after the epoch gets x = 2.0.
        val entries = points.map { (date, price) -> Entry(date.time.toFloat() / HOUR, price.toFloat(), date.time) }
        val dataSet = LineDataSet(entries, null).apply {
            color = CoreHelper.getColor(R.color.active_color)
            circleColor = color
            lineWidth = 2f
            setDrawValues(false)
        }
        // The format is created on each update and captured by the formatter, so the pattern
        // follows the latest isPreview.
        val dateFormat = SimpleDateFormat(if (isPreview) "dd/MM" else "dd/MM/yy", Locale.getDefault())
        chart.xAxis.valueFormatter = object : ValueFormatter() {
            // Reverses the x mapping: x = 2.0 becomes 7,200,000 ms, which is then printed with the
            // pattern above.
            override fun getFormattedValue(value: Float): String = dateFormat.format(Date((value * HOUR).toLong()))
        }
        chart.axisLeft.valueFormatter = object : ValueFormatter() {
            // The left axis shows prices with three decimals.
            override fun getFormattedValue(value: Float): String = String.format(Locale.getDefault(), "%.3f", value)
        }
        chart.data = LineData(dataSet)
        // Resets any zoom or pan left from earlier data, so the new line is shown whole.
        chart.fitScreen()
    }
}
