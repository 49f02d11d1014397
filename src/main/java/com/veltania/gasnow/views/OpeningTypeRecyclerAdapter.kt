/*
 * Shows opening-hours types as selectable cells, highlighting one at a time and reporting the
 * chosen index through a callback. The item count is padded to at least two cells, so a single
 * type is followed by an empty, textless cell. A click updates selectedPosition, re-binds the old
 * and new cells, then calls the callback. Binding reads selectedPosition to choose colors, icon
 * and dividers. The cell layout is picked from the device orientation when each holder is created.
 */
package com.veltania.gasnow.views

import android.content.Context
import android.content.res.Configuration
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.veltania.core.utilities.CoreHelper
import com.veltania.gasnow.R
import com.veltania.gasnow.entities.OpeningHoursType

/**
 * closedTypes is read at the same index as openingHoursTypes, so it needs at least as many
 * entries; callback receives an index into openingHoursTypes.
 */
class OpeningTypeRecyclerAdapter(
    private val context: Context,
    private val openingHoursTypes: List<OpeningHoursType>,
    private val closedTypes: List<Boolean>,
    private val callback: (Int) -> Unit)
    : RecyclerView.Adapter<OpeningTypeRecyclerAdapter.ItemViewHolder>() {

    private val inflater = LayoutInflater.from(context)
    /**
     * Index of the highlighted type; it starts at 0, so the first type is selected before any
     * click.
     */
    private var selectedPosition = 0

    class ItemViewHolder(v: View) : RecyclerView.ViewHolder(v) {

        val background: View = v.findViewById(R.id.background)
        val closedImage: ImageView = v.findViewById(R.id.closed_image)
        val typeImage: ImageView = v.findViewById(R.id.type_image)
        val typeText: TextView = v.findViewById(R.id.type_text)
        val horizontalDivider: View = v.findViewById(R.id.horizontal_divider)
        val verticalDivider: View = v.findViewById(R.id.vertical_divider)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OpeningTypeRecyclerAdapter.ItemViewHolder {

        fun handleItemClick(holder: ItemViewHolder, v: View) {

            // Clicks on padding cells (position at or past the list size) and on the cell already
            // selected are ignored, so the callback fires only when the selection really changes.
            val current = holder.bindingAdapterPosition
            if(current >= openingHoursTypes.size) return
            if(current == selectedPosition) return

            val previous = selectedPosition
            selectedPosition = current

            // Both the old and the new cell are re-bound, so the previous one loses its highlight
            // and the new one gains it.
            notifyItemChanged(previous)
            notifyItemChanged(selectedPosition)

            callback(selectedPosition)
        }

        fun getViewId(orientation: Int) = when(orientation) {

            // Portrait and landscape use different cell layouts; the choice is made per holder
            // when it is created.
            Configuration.ORIENTATION_PORTRAIT -> R.layout.opening_type_portrait_view
            Configuration.ORIENTATION_LANDSCAPE -> R.layout.opening_type_landscape_view
            else -> 0
        }

        val orientation = context.resources.configuration.orientation
        val id = getViewId(orientation)

        val view = inflater.inflate(id, parent, false)
        val holder = ItemViewHolder(view)

        holder.itemView.setOnClickListener { v -> handleItemClick(holder, v) }
        return holder
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        fun setDisplay(holder: ItemViewHolder, position: Int) {

            // Bind the text data and its color to the view.
            val openingType = openingHoursTypes[position]
            val typeText = openingType.toStringId()
            holder.typeText.setText(typeText)

            // The selected cell uses the active color for its text and an active variant of its
            // icon.
            val textColor = if(position == selectedPosition) { R.color.active_color } else { R.color.text_color }
            holder.typeText.setTextColor(CoreHelper.getColor(textColor))

            // Bind the image data and its color to the view.
            val isActive = position == selectedPosition
            val typeImage = openingType.toResourceId(isActive)
            holder.typeImage.setImageResource(typeImage)

            // Bind the close type to the view.
            holder.closedImage.visibility = if(closedTypes[position]) { View.VISIBLE }
            else { View.GONE }

            // Bind the background color to the view.
            val background = if(position == selectedPosition) { R.color.background_color }
            else { R.color.tertiary_background_color }
            holder.background.setBackgroundColor(CoreHelper.getColor(background))

            // Display the text.
            val textView = holder.typeText.parent as View
            // The text container is made visible again because a recycled holder may have been
            // hidden by setTransparent.
            textView.visibility = View.VISIBLE

            // Bind the horizontal divider to the view.
            holder.horizontalDivider.visibility = if(position == selectedPosition) { View.GONE }
            else { View.VISIBLE }
        }

        // Renders a padding cell; such positions are never selected, since clicks on them are
        // ignored, so the divider below always shows.
        fun setTransparent(holder: ItemViewHolder, position: Int) {
            // Hide the text.
            val textView = holder.typeText.parent as View
            textView.visibility = View.GONE

            // Bind the background color to the view.
            holder.background.setBackgroundColor(CoreHelper.getColor(R.color.tertiary_background_color))

            // Bind the horizontal divider to the view.
            val visibility = if(position == selectedPosition) { View.GONE }
            else { View.VISIBLE }
            holder.horizontalDivider.visibility = visibility
        }

        if (position < openingHoursTypes.size) {
            // Set if the position has a type.
            setDisplay(holder, position)   
        } else {
            // Set if the position is empty.
            setTransparent(holder, position)   
        }

        // Bind the vertical divider to the view.
        val visibility = if(position < itemCount - 1) { View.VISIBLE }
        else { View.GONE }
        // The last cell drops its vertical divider: with three cells, positions 0 and 1 show it
        // and position 2 hides it.
        holder.verticalDivider.visibility = visibility
    }

    override fun getItemCount(): Int {
        // Check if there is any type; otherwise return 0.
        return if(openingHoursTypes.isNotEmpty()) {
            // With one type the count becomes maxOf(1, 2) = 2, so position 1 is bound by
            // setTransparent; with three types it stays 3, and with none it is 0.
            val count = 2
            maxOf(openingHoursTypes.size, count)
        } else {
            0
        }
        
    }
}
