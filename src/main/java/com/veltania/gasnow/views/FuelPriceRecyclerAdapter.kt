/*
 * Shows fuel prices as equal-width cells and tracks which fuel type's chart is switched on. Cell
 * width comes from the screen width minus margins, divided by a column count chosen so rows come
 * out even. Tapping a cell toggles chartFuelType, rebinds every cell and invokes the optional
 * callback. update() applies the default chart type from settings again before refreshing.
 */
package com.veltania.gasnow.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.veltania.gasnow.ApplicationSettings
import com.veltania.gasnow.R
import com.veltania.gasnow.entities.FuelPrice
import com.veltania.gasnow.entities.FuelType
import com.veltania.gasnow.utilities.Utilities
import kotlin.math.ceil
import kotlin.math.roundToInt

class FuelPriceRecyclerAdapter(
    private val context: Context,
    val fuelPrices: List<FuelPrice>,
    val callback: (() -> Unit)? = null
) :
    RecyclerView.Adapter<FuelPriceRecyclerAdapter.ItemViewHolder>() {

    /**
     * NOT_DEFINED means no cell shows its chart icon.
     */
    var chartFuelType: FuelType = FuelType.NOT_DEFINED

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Usable width is the screen width minus large_margin on both sides, computed once.
     */
    private val widthLazy = lazy { context.resources.displayMetrics.widthPixels - context.resources.getDimension(R.dimen.large_margin).toInt() * 2 }
    /**
     * Computed once, on first access, so the item count at that moment fixes it. Example: a 1000
     * px width and 300 px items give 3 columns; 4 items need ceil(4/3)=2 rows, and round(4/2)=2
     * columns, giving 2+2 rather than 3+1.
     */
    private val columnCountLazy = lazy {
        if (itemCount > 0) {
            val itemWidth = context.resources.getDimension(R.dimen.medium_item).toInt()
            val columnCount = width / itemWidth
            val rowCount = ceil(itemCount.toFloat() / columnCount)
            (itemCount / rowCount).roundToInt()
        }
        else {
            1
        }
    }

    class ItemViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val fuelTypeImage: ImageView = v.findViewById(R.id.fuel_type_image)
        val chartImage: ImageView = v.findViewById(R.id.chart_image)
        val priceDateText: TextView = v.findViewById(R.id.price_date_text)
        val priceText: TextView = v.findViewById(R.id.price_text)
        val authorText: TextView = v.findViewById(R.id.author_text)
    }

    init {
        applyDefaultChartFuelType()
    }

    /**
     * Sets a default only while nothing is chosen: the vehicle's fuel type, if charts are enabled
     * and the list has a price for that type.
     */
    private fun applyDefaultChartFuelType() {
        if (chartFuelType == FuelType.NOT_DEFINED) {
            val etalonFuelType = ApplicationSettings.vehicle.fuelType
            if (ApplicationSettings.isChartOn && fuelPrices.any { it.fuelType == etalonFuelType }) {
                chartFuelType = etalonFuelType
            }
        }
    }

    fun update() {
        applyDefaultChartFuelType()
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val itemData: FuelPrice = fuelPrices[position]
        holder.fuelTypeImage.setImageResource(itemData.fuelType.toResourceId())
        holder.chartImage.visibility = if (itemData.fuelType == chartFuelType) View.VISIBLE else View.GONE
        holder.priceText.text = Utilities.priceText(itemData.price, "%.3f")
        holder.priceDateText.text = Utilities.longTimeText(R.string.time_ago, itemData.date)
        holder.authorText.text = Utilities.getAlias(itemData)
        holder.itemView.setOnClickListener {
            // Tapping the fuel type that is already charted clears the chart; tapping any other
            // type switches the chart to it.
            chartFuelType = if (itemData.fuelType == chartFuelType) FuelType.NOT_DEFINED else itemData.fuelType
            // Every cell is rebound, because the chart icon on the previously selected cell must
            // also be hidden.
            notifyDataSetChanged()
            callback?.invoke()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val itemView = inflater.inflate(R.layout.fuel_price_item_view, parent, false) as LinearLayout
        itemView.layoutParams.width = width / columnCount
        return ItemViewHolder(itemView)
    }

    private val width: Int
        get() = widthLazy.value

    val columnCount: Int
        get() = columnCountLazy.value

    override fun getItemCount(): Int {
        return fuelPrices.size
    }
}
