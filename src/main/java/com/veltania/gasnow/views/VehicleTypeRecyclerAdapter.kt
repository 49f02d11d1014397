/*
 * Lists the vehicle types as a single-choice list, highlighting the selected one and reporting
 * each tap through a callback. The selection starts at the index of the given type and changes
 * only on taps. The adapter keeps the RecyclerView it is attached to, so a tap repaints the old
 * and new rows' holders directly instead of notifying a change.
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
import com.veltania.gasnow.entities.VehicleType

class VehicleTypeRecyclerAdapter(context: Context, private val vehicleTypes: Array<VehicleType>, private val selectedType: VehicleType, private val _callback: (t: VehicleType)->Unit)
      :RecyclerView.Adapter<VehicleTypeRecyclerAdapter.ItemViewHolder>(){

    /**
     * Set while the adapter is attached and null otherwise; selectType uses it to find the old
     * row's holder.
     */
    private var recyclerView: RecyclerView? = null

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * This is -1 when selectedType isn't in the array, so no row starts highlighted and selectType
     * skips the deselect step.
     */
    private var selectedIndex = vehicleTypes.indexOf(selectedType)


    override fun getItemCount() = vehicleTypes.size

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }


    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
    }


    override fun onBindViewHolder(viewHolder: ItemViewHolder, position: Int) {

        val type = vehicleTypes[position]

        if(selectedIndex == position)
            viewHolder.selectedButton.background = CoreHelper.getDrawable(R.drawable.circle_active_button)
        else
            viewHolder.selectedButton.background = CoreHelper.getDrawable(R.drawable.oval_button)

        viewHolder.iconImage.setImageResource(type.toResourceId())
        viewHolder.nameText.setText(type.toStringId())
        // Only the last row hides its separator.
        viewHolder.horizontalSeparator.visibility = if(position < vehicleTypes.size - 1) View.VISIBLE else View.GONE
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {

        val view = inflater.inflate(R.layout.vehicle_type_view, parent, false)

        val holder = ItemViewHolder(view)

        holder.itemView.setOnClickListener { selectType(this, holder, it) }

        return holder
    }


    private fun selectType(adapter: VehicleTypeRecyclerAdapter, holder: ItemViewHolder, view: View) {

        // Deselect old
        if (adapter.selectedIndex >= 0) {

            // This is null when the old row is off screen. That row gets the unselected drawable
            // when it is next bound, because selectedIndex has changed by then.
            val oldHolder = adapter.recyclerView?.findViewHolderForAdapterPosition(adapter.selectedIndex) as ItemViewHolder?

            if (oldHolder != null)
                oldHolder.selectedButton.background = CoreHelper.getDrawable(R.drawable.oval_button)
        }

        // Select new
        adapter.selectedIndex = holder.bindingAdapterPosition
        // The tapped holder is painted directly. The callback then fires on every tap, even when
        // the type was already selected.
        holder.selectedButton.background = CoreHelper.getDrawable(R.drawable.circle_active_button)

        // Event
        adapter._callback(adapter.vehicleTypes[adapter.selectedIndex])
    }


    class ItemViewHolder(initView: View): RecyclerView.ViewHolder(initView){

        val selectedButton: ImageButton = initView.findViewById<ImageButton>(R.id.selected_button)
        val iconImage: ImageView = initView.findViewById<ImageView>(R.id.icon_image)
        val nameText: TextView = initView.findViewById<TextView>(R.id.name_text)
        val horizontalSeparator: View = initView.findViewById<View>(R.id.horizontal_separator)

    }

}
