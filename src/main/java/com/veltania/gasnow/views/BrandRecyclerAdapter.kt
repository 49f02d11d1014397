/*
 * Shows a grid of brand cells, each with an image, a name and a tick, in either single or multiple
 * selection mode. onCreateViewHolder sizes every cell from the screen width and columnCount, and
 * onBindViewHolder fills the cell and wires its click to the handler for the current mode. Single
 * mode keeps one selectedPosition and redraws the old cell when the selection moves. Multiple mode
 * toggles IDs in the caller's selectedIds set and logs each change through the host context's
 * analytics. Both handlers then pass the clicked brand to callback.
 */
package com.veltania.gasnow.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.veltania.core.utilities.CoreHelper
import com.veltania.gasnow.R
import com.veltania.gasnow.entities.Brand
import com.veltania.gasnow.entities.SettingsItem
import com.veltania.gasnow.utilities.ActivityAnalytics
import com.veltania.gasnow.utilities.Analytics
import kotlin.math.ceil
import kotlin.math.roundToInt

class BrandRecyclerAdapter(
    private val context: Context,
    private val mode: BrandAdapterMode,
    private val settingsItems: List<SettingsItem>,
    private val selectedIds: MutableSet<String>,
    val callback: ((brand: Brand?) -> Unit)
) : RecyclerView.Adapter<BrandRecyclerAdapter.ItemViewHolder>() {

    private val inflater = LayoutInflater.from(context)

    /**
     * -1 means no cell is selected yet; only handleSingleSelection changes it.
     */
    private var selectedPosition = -1

    private val width by lazy {
        context.resources.displayMetrics.widthPixels
    }

    // Spreads the items evenly over the rows needed to show them all on screen
    val columnCount by lazy {
        // Computed once on first read, so later changes to the item count are not reflected.
        // Example: a 1080 px screen with 200 px items gives 5 per row; 7 items need ceil(7/5) = 2
        // rows, and 7/2 = 3.5 rounds to 4 columns.
        if (itemCount > 0) {
            val itemWidth = context.resources.getDimension(R.dimen.item).toInt()
            val columnsPerRow = width / itemWidth
            val rowCount = ceil(itemCount / columnsPerRow.toFloat())
            (itemCount / rowCount).roundToInt()
        } else {
            // One column keeps width / columnCount defined when the list is empty.
            1
        }
    }

    init {
        if (mode == BrandAdapterMode.MULTIPLE_SELECTION) {
            // In multiple mode the caller receives Brand._DEFAULT once during construction, before
            // any click.
            callback(Brand._DEFAULT)
        }
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val settingsItem = settingsItems[position]
        holder.brandImage.setImageResource(
            CoreHelper.getDrawableIdentifier("button_${settingsItem.brand.toResourceName()}"))
        holder.brandText.text = settingsItem.name
        when (mode) {
            BrandAdapterMode.SINGLE_SELECTION -> {
                holder.brandLayout.setOnClickListener {
                    handleSingleSelection(position, this, holder, settingsItem, it)
                }
                // Binding sets the tick from the stored selection, so a recycled view does not
                // keep a stale tick.
                holder.selectedButton.visibility = if (position == selectedPosition) View.VISIBLE else View.GONE
            }

            BrandAdapterMode.MULTIPLE_SELECTION -> {
                val brandId = settingsItem.brandId
                holder.brandLayout.setOnClickListener {
                    handleMultipleSelection(this, brandId, holder, settingsItem, it)
                }
                holder.selectedButton.visibility = if (selectedIds.contains(brandId)) View.VISIBLE else View.GONE
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view = inflater.inflate(R.layout.brand_item_view, parent, false)
        val root = view as LinearLayout
        val rootLayoutParams = root.layoutParams
        // Each cell gets an equal share of the screen width, e.g. 1080 px over 4 columns gives 270
        // px. Inflating with the parent and without attaching is what gives the root non-null
        // layout params here.
        rootLayoutParams.width = width / columnCount
        return ItemViewHolder(root)
    }

    private fun handleSingleSelection(
        position: Int,
        adapter: BrandRecyclerAdapter,
        holder: BrandRecyclerAdapter.ItemViewHolder,
        settingsItem: SettingsItem,
        v: View
    ) {
        // Clicking the cell that is already selected changes nothing on screen, but callback still
        // runs.
        if (position != selectedPosition) {
            val prevPosition = selectedPosition
            selectedPosition = position
            if (prevPosition != -1) {
                // Rebinding the old cell hides its tick, while the new cell is updated directly
                // through its holder.
                adapter.notifyItemChanged(prevPosition)
            }
            holder.selectedButton.visibility = View.VISIBLE
        }
        callback(settingsItem.brand)
    }

    private fun handleMultipleSelection(
        adapter: BrandRecyclerAdapter,
        brandId: String,
        holder: BrandRecyclerAdapter.ItemViewHolder,
        settingsItem: SettingsItem,
        v: View
    ) {
        // selectedIds is the caller's own set, so each add or remove here is visible to the caller
        // before callback runs.
        if (selectedIds.contains(brandId)) {
            getActivityAnalytics().analytics.logEvent(Analytics.Event.REMOVE_FILTER_BRAND, brandId)
            adapter.selectedIds.remove(brandId)
            holder.selectedButton.visibility = View.GONE
        } else {
            getActivityAnalytics().analytics.logEvent(Analytics.Event.ADD_FILTER_BRAND, brandId)
            adapter.selectedIds.add(brandId)
            holder.selectedButton.visibility = View.VISIBLE
        }
        callback(settingsItem.brand)
    }

    /**
     * The adapter's context must implement ActivityAnalytics, or this cast throws on the first
     * multiple-selection click.
     */
    private fun getActivityAnalytics() = (context as ActivityAnalytics)

    override fun getItemCount() = settingsItems.size

    class ItemViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val brandLayout: LinearLayout = v.findViewById(R.id.brand_layout)
        val brandImage: ImageView = v.findViewById(R.id.brand_image)
        val brandText: TextView = v.findViewById(R.id.brand_text)
        val selectedButton: ImageButton = v.findViewById(R.id.selected_button)
    }
}
