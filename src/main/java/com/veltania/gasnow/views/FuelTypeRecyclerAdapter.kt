/*
 * Binds a read-only list of fuel types into RecyclerView rows whose layout, text and click
 * behaviour depend on the adapter mode. The optional selection list is the caller's own mutable
 * list, and the click handlers change it in place, so its order decides the 1-based badge numbers
 * shown in the numbered modes. After each accepted change the optional callback runs, so the
 * caller can react to the new selection. getColumnCount sizes a grid from the screen width so that
 * the rows are filled evenly.
 */
package com.veltania.gasnow.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.veltania.core.utilities.CoreHelper
import com.veltania.gasnow.R
import com.veltania.gasnow.entities.FuelType
import kotlin.math.ceil
import kotlin.math.roundToInt

class FuelTypeRecyclerAdapter  (
        val context: Context
        , private val mode: FuelTypeAdapterMode
        , private val fuelTypes: List<FuelType>
        , private val selectedFuelTypes: MutableList<FuelType>? = null
        , private val callback:(()->Unit)? = null
) : RecyclerView.Adapter<FuelTypeRecyclerAdapter.ItemViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * fuelTypeImage is looked up eagerly into a non-null type, so every inflated layout must
     * contain fuel_type_image; the other views are found lazily and may be absent, which is why
     * binding reaches them through safe calls.
     */
    class ItemViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val fuelTypeImage: ImageView = v.findViewById(R.id.fuel_type_image)
        val fuelTypeText by lazy { itemView.findViewById<TextView>(R.id.fuel_type_text) }
        val selectedButton by lazy { itemView.findViewById<ImageButton>(R.id.selected_button) }
        val selectedTextButton by lazy { itemView.findViewById<Button>(R.id.selected_text_button) }
        val horizontalSeparator by lazy { itemView.findViewById<View>(R.id.horizontal_separator) }
    }

    /**
     * Toggles membership with no minimum count and updates only this holder's checkmark instead of
     * notifying the adapter, so other rows are not redrawn; the callback runs even when there is
     * no selection list.
     */
    private fun onSelectionButtonClick(adapter: FuelTypeRecyclerAdapter, fuelType: FuelType, holder: ItemViewHolder, view: View) {
        val selectedFuelTypes = adapter.selectedFuelTypes
        if(selectedFuelTypes != null) {
            if(selectedFuelTypes.contains(fuelType)){
                selectedFuelTypes.remove(fuelType)
                holder.selectedButton?.visibility = View.GONE
            }else{
                selectedFuelTypes.add(fuelType)
                holder.selectedButton?.visibility = View.VISIBLE
            }
        }
        adapter.callback?.invoke()
    }

    /**
     * Toggles membership but refuses to remove the last selected type; the callback fires only
     * when the list really changed.
     */
    private fun onSelectionTextClick(adapter: FuelTypeRecyclerAdapter, fuelType: FuelType, view: View) {
        val selectedFuelTypes = adapter.selectedFuelTypes
        if(selectedFuelTypes != null) {
            if(selectedFuelTypes.contains(fuelType)){
                // at least one fuel type stays selected
                if(selectedFuelTypes.size <= 1) {
                    return
                }
                selectedFuelTypes.remove(fuelType)
            }else{
                selectedFuelTypes.add(fuelType)
            }
            // A full refresh is needed because removing one entry shifts the badge numbers of the
            // others: removing A from [A, B, C] makes B show 1 and C show 2.
            adapter.notifyDataSetChanged()
            adapter.callback?.invoke()
        }
    }

    /**
     * Same rules as the text click, used by the SELECTION_LIST rows.
     */
    private fun onSelectionItemClick(adapter: FuelTypeRecyclerAdapter, fuelType: FuelType, view: View) {
        val selectedFuelTypes = adapter.selectedFuelTypes
        if(selectedFuelTypes != null) {
            if(selectedFuelTypes.contains(fuelType)){
                // at least one fuel type stays selected
                if(selectedFuelTypes.size <= 1) {
                    return
                }
                selectedFuelTypes.remove(fuelType)
            }else{
                selectedFuelTypes.add(fuelType)
            }
            adapter.notifyDataSetChanged()
            adapter.callback?.invoke()
        }
    }

    /**
     * Picks a per-row count that spreads items evenly over the fewest rows; an empty list returns
     * 1, which avoids dividing by a zero row count.
     */
    fun getColumnCount():Int{
        return if(itemCount > 0) {
            val resources = context.resources
            val size = when (mode) {
                FuelTypeAdapterMode.IMAGE_TEXT
                , FuelTypeAdapterMode.SELECTION_TEXT -> resources.getDimension(R.dimen.item).toInt()
                else -> resources.getDimension(R.dimen.small_item).toInt()
            }
            // Stays a Float, width minus both side margins over the item size: 1080 px, 16 px
            // margins and 200 px items give 5.24.
            val columnCount = (resources.displayMetrics.widthPixels - resources.getDimension(R.dimen.extra_large_margin) * 2) / size
            // Int divided by Float is float division: 7 items / 5.24 = 1.34, rounded up to 2 rows,
            // then 7 / 2 = 3.5 rounds to 4 columns.
            val rowCount = ceil((itemCount/columnCount).toFloat())
            (itemCount / rowCount).roundToInt()
        }else{
            1
        }
    }

    /**
     * Each mode inflates its own layout; the cast requires every layout root to be a ViewGroup, or
     * it throws ClassCastException.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view = when(mode){
            FuelTypeAdapterMode.IMAGE_TEXT -> inflater.inflate(R.layout.fuel_type_image_text_view, parent, false)
            FuelTypeAdapterMode.SELECTION_TEXT -> inflater.inflate(R.layout.fuel_type_selection_text_view, parent, false)
            FuelTypeAdapterMode.IMAGE -> inflater.inflate(R.layout.fuel_type_image_view, parent, false)
            FuelTypeAdapterMode.SELECTION -> inflater.inflate(R.layout.fuel_type_selection_view, parent, false)
            FuelTypeAdapterMode.SELECTION_LIST -> inflater.inflate(R.layout.fuel_type_selection_item_view, parent, false)
        }
        return ItemViewHolder(view as ViewGroup)
    }

    override fun getItemCount(): Int {
        return fuelTypes.size
    }

    /**
     * Click listeners are set again on every bind because holders are recycled and each lambda
     * captures this row's fuel type.
     */
    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val fuelType = fuelTypes[position]
        holder.fuelTypeImage.setImageResource(fuelType.toResourceId())

        when(mode){
            FuelTypeAdapterMode.IMAGE_TEXT
            , FuelTypeAdapterMode.SELECTION_TEXT -> holder.fuelTypeText?.setText(CoreHelper.getString(fuelType.toStringId()))
            FuelTypeAdapterMode.SELECTION_LIST -> {
                holder.fuelTypeText?.setText(CoreHelper.getString(fuelType.toStringId()))
                // Only the last row hides its separator: with 4 items, positions 0 to 2 show it
                // and position 3 does not.
                holder.horizontalSeparator?.visibility = when(position < fuelTypes.size-1){ true -> View.VISIBLE false -> View.GONE }
            }
            else -> {}
        }

        when(mode){
            FuelTypeAdapterMode.SELECTION -> {
                if(selectedFuelTypes != null) {
                    holder.selectedButton?.visibility = when(selectedFuelTypes.contains(fuelType)){true -> View.VISIBLE else -> View.GONE}
                }
                holder.itemView.setOnClickListener { view -> onSelectionButtonClick(this, fuelType, holder, view) }
            }
            FuelTypeAdapterMode.SELECTION_TEXT -> {
                if(selectedFuelTypes != null) {
                    val selectedIndex = selectedFuelTypes.indexOf(fuelType)
                    if(selectedIndex >= 0){
                        // Shows the 1-based position in selection order, so the second type
                        // selected shows "2".
                        holder.selectedTextButton?.text = (selectedIndex+1).toString()
                        holder.selectedTextButton?.visibility = View.VISIBLE
                    }else{
                        // INVISIBLE rather than GONE keeps the badge's space, so the row layout
                        // does not shift.
                        holder.selectedTextButton?.visibility = View.INVISIBLE
                    }
                }
                holder.itemView.setOnClickListener { view -> onSelectionTextClick(this, fuelType, view) }
            }
            FuelTypeAdapterMode.SELECTION_LIST -> {
                if(selectedFuelTypes != null) {
                    val selectedIndex = selectedFuelTypes.indexOf(fuelType)
                    if(selectedIndex >= 0){
                        holder.selectedTextButton?.text = (selectedIndex+1).toString()
                        // List rows keep the button visible and signal selection by swapping its
                        // background and clearing the number.
                        holder.selectedTextButton?.background = CoreHelper.getDrawable(R.drawable.circle_active_background)
                    }else{
                        holder.selectedTextButton?.text = ""
                        holder.selectedTextButton?.background = CoreHelper.getDrawable(R.drawable.oval_button)
                    }
                }
                holder.itemView.setOnClickListener { view -> onSelectionItemClick(this, fuelType, view) }
            }
            else -> {}
        }
    }
}
