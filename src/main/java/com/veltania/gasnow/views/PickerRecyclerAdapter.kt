/*
 * Shows a list of PickerItem rows, each with an icon, a label and a selection marker, and keeps
 * track of one selected row. A click reads the row's position from the view tag set in
 * onBindViewHolder and stores it. It then redraws all rows so only that row shows the active
 * background, and passes the position to the callback.
 */
package com.veltania.gasnow.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.veltania.core.utilities.CoreHelper
import com.veltania.gasnow.R
import com.veltania.gasnow.entities.PickerItem

class PickerRecyclerAdapter(context: Context, private val _pickerItems: List<PickerItem>, private val _callback: (Int) -> Unit)
    : RecyclerView.Adapter<PickerRecyclerAdapter.ItemViewHolder>() {

    private val inflater = LayoutInflater.from(context)
    /**
     * -1 means nothing is selected, so no row matches it until the first click.
     */
    private var selectedPosition = -1

    class ItemViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val selectedButton: ImageButton = v.findViewById(R.id.selected_button)
        val iconImage: ImageView = v.findViewById(R.id.icon_image)
        val nameText: TextView = v.findViewById(R.id.name_text)
        val divider: View = v.findViewById(R.id.divider)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view = inflater.inflate(R.layout.picker_item_view, parent, false)
        val holder = ItemViewHolder(view)
        // The listener is set once per holder and reads the position at click time, because a
        // recycled holder is rebound to other positions.
        holder.itemView.setOnClickListener { onItemClicked(holder, it) }
        return holder
    }

    override fun onBindViewHolder(viewHolder: ItemViewHolder, position: Int) {
        val item = _pickerItems[position]
        viewHolder.selectedButton.background =
                CoreHelper.getDrawable(if (position == selectedPosition) R.drawable.circle_active_background else R.drawable.oval_button)
        viewHolder.iconImage.setImageResource(item.imageId)
        viewHolder.nameText.setText(item.textId)
        // Hides the divider under the last row only; with three items, rows 0 and 1 show it and
        // row 2 does not.
        viewHolder.divider.visibility = if (position < _pickerItems.size - 1) View.VISIBLE else View.GONE
        viewHolder.itemView.tag = position
    }

    override fun getItemCount(): Int = _pickerItems.size

    private fun onItemClicked(holder: ItemViewHolder, v: View) {
        selectedPosition = holder.itemView.tag as Int
        // Every row is rebound, so the previously selected row also loses its active background.
        notifyDataSetChanged()
        _callback(selectedPosition)
    }
}
