/*
 * Shows a list of vehicles, each row with an icon, a name, a strip of fuel-type images, the tank
 * size and the consumption, plus select, edit and delete buttons. The adapter edits the caller's
 * list in place: delete removes entries from it, and the public selectedIndex tracks the
 * highlighted row. Click handlers are set once per holder and read the holder's current position
 * at click time, so they stay correct after rows shift. Changes reach the caller through Listener.
 */
package com.veltania.gasnow.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.veltania.core.utilities.CoreHelper
import com.veltania.gasnow.R
import com.veltania.gasnow.entities.Vehicle
import com.veltania.gasnow.utilities.Utilities

import kotlin.math.max

class VehicleRecyclerAdapter(context: Context, private val vehicles: MutableList<Vehicle>, var selectedIndex: Int, private val listener: Listener):RecyclerView.Adapter<VehicleRecyclerAdapter.ItemViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)


    interface Listener{

        // Called after the selection moves or after a vehicle is deleted.
        fun onChange()
        // Receives the row's adapter position when that row's edit button is tapped.
        fun onEditClick(index: Int)

    }


    override fun getItemCount() = vehicles.size


    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {

        val vehicle = vehicles[position]

        holder.selectedButton.background = CoreHelper.getDrawable(if (position == selectedIndex) R.drawable.circle_active_button else R.drawable.oval_button)
        holder.iconImage.setImageResource(vehicle.type.toResourceId())
        holder.nameText.setText(vehicle.name)
        holder.fuelTypeInfiniteScroll.imageIds = vehicle.fuelTypes.map{it.toResourceId()}.toTypedArray()
        holder.tankText.setText(Utilities.litersText(vehicle.tankLiters))
        holder.consumptionText.setText(Utilities.consumptionText(vehicle.consumption))

        // A lone vehicle can't be deleted, so its delete button is disabled and dimmed to half
        // opacity.
        if(vehicles.size > 1){
            holder.deleteButton.isEnabled = true
            holder.deleteButton.alpha = 1f
        }
        else{
            holder.deleteButton.isEnabled = false
            holder.deleteButton.alpha = 0.5f
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {

        // The layout's root view must be a FrameLayout, or this cast throws.
        val holder = ItemViewHolder(inflater.inflate(R.layout.vehicle_item_view, parent, false) as FrameLayout)

        holder.deleteButton.setOnClickListener { deleteItem(holder, this, it) }
        holder.editButton.setOnClickListener { editItem(this, holder, it) }
        holder.itemView.setOnClickListener { selectItem(this, holder, it) }

        return holder
    }


    private fun deleteItem(holder: ItemViewHolder, adapter: VehicleRecyclerAdapter, view: View) {

        // The position is read at click time because earlier deletions shift rows. It is -1
        // (NO_POSITION) while the holder is unbound, and the range check below skips that case.
        val index = holder.bindingAdapterPosition

        if(index >= 0 && index < adapter.vehicles.size){

            adapter.vehicles.removeAt(index)
            adapter.notifyItemRemoved(index)

            // Keeps the selection on the same vehicle, or on its neighbour if the selected one was
            // removed. With selected 2, deleting 1 or 2 gives 1, and deleting 3 leaves 2. With two
            // vehicles, selected 0, deleting 1 gives max(0, -1) = 0, and row 0 is rebound so its
            // delete button turns disabled.
            if(index <= adapter.selectedIndex || adapter.vehicles.size <= 1){
                adapter.selectedIndex = max(0, adapter.selectedIndex - 1)
                adapter.notifyItemChanged(adapter.selectedIndex)
            }

            adapter.listener.onChange()

        }
    }


    private fun selectItem(adapter: VehicleRecyclerAdapter, holder: ItemViewHolder, view: View) {

        val oldSelectedIndex = adapter.selectedIndex

        adapter.selectedIndex = holder.bindingAdapterPosition

        if(adapter.selectedIndex != oldSelectedIndex) {

            // Rebinds both rows so onBindViewHolder swaps their selection drawables.
            adapter.notifyItemChanged(oldSelectedIndex)
            adapter.notifyItemChanged(adapter.selectedIndex)

            adapter.listener.onChange()
        }
    }


    private fun editItem(adapter: VehicleRecyclerAdapter, holder: ItemViewHolder, view: View) {

        adapter.listener.onEditClick(holder.bindingAdapterPosition)
    }



    /**
     * Looks up the child views once per holder, so binding doesn't search the view tree.
     */
    class ItemViewHolder(initView: View): RecyclerView.ViewHolder(initView){

        val iconImage: ImageView = initView.findViewById<ImageView>(R.id.icon_image)
        val nameText: TextView = initView.findViewById<TextView>(R.id.name_text)
        val fuelTypeInfiniteScroll: InfiniteScrollView = initView.findViewById<InfiniteScrollView>(R.id.fuel_type_infinite_scroll)
        val tankText: TextView = initView.findViewById<TextView>(R.id.tank_text)
        val consumptionText: TextView = initView.findViewById<TextView>(R.id.consumption_text)
        val selectedButton: ImageButton = initView.findViewById<ImageButton>(R.id.selected_button)
        val deleteButton: ImageButton = initView.findViewById<ImageButton>(R.id.delete_button)
        val editButton: ImageButton = initView.findViewById<ImageButton>(R.id.edit_button)
    }

}
