/*
 * Binds each slot of the shared places list to a row whose text field writes back into that slot,
 * so the list itself holds the state the caller reads. Listeners are set once per holder in
 * onCreateViewHolder and look up the row's current position when an event fires. onBindViewHolder
 * only writes the text. Every change to a slot is followed by updateValid.
 */
package com.veltania.gasnow.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.veltania.core.entities.AutoCompletePlace
import com.veltania.core.views.AutoCompleteAdapter
import com.veltania.core.widgets.AutoCompleteWidget
import com.veltania.gasnow.R
import com.veltania.gasnow.utilities.endEditing

/**
 * The itinerary's waypoints in TopLayout: one row with an AutoCompleteWidget per entry of places,
 * which is edited in place. Picking a suggestion fills the row's entry; emptying the text or
 * leaving other text than the picked place's empties it (null). onValid is told whether at least
 * two entries are filled. recyclerView is the list the rows are shown in.
 */
class PlaceRecyclerAdapter(
    private val context: Context,
    recyclerView: RecyclerView,
    private val autoCompleteAdapter: AutoCompleteAdapter,
    private val places: ArrayList<AutoCompletePlace?>,
    private val onValid: (Boolean) -> Unit
) : RecyclerView.Adapter<PlaceRecyclerAdapter.ViewHolder>() {

    /**
     * Holds the row's AutoCompleteWidget, which is looked up once per inflated row.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val autoComplete: AutoCompleteWidget = itemView.findViewById(R.id.place_auto_complete)
    }

    /**
     * For example, [A, null, B] counts 2 and reports true, while [A, null] reports false.
     */
    private fun updateValid() = onValid(places.count { it != null } >= 2)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder = ViewHolder(LayoutInflater.from(context).inflate(R.layout.place_item_view, parent, false))
        val autoComplete = holder.autoComplete

        // All rows share one suggestion adapter.
        autoComplete.setAdapter(autoCompleteAdapter)
        autoComplete.setOnItemClickListener { adapterView, _, position, _ ->
            val index = holder.bindingAdapterPosition
            if (index != RecyclerView.NO_POSITION) {
                places[index] = adapterView.getItemAtPosition(position) as AutoCompletePlace
                // Shows the beginning of a long place name.
                autoComplete.setSelection(0)
                autoComplete.endEditing()
                updateValid()
            }
        }
        autoComplete.setOnFocusChangeListener { _, hasFocus ->
            val index = holder.bindingAdapterPosition
            // Runs only on focus loss and only when a place was picked. Unchanged text keeps the
            // place and edited text clears it. Text typed without a pick leaves the slot null.
            if (!hasFocus && index != RecyclerView.NO_POSITION && places[index] != null &&
                    autoComplete.textString != places[index]?.text) {
                places[index] = null
                updateValid()
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // No filtering, so binding opens no suggestion list.
        holder.autoComplete.setText(places[position]?.text, false)
    }

    /**
     * Null slots count too, so every slot, filled or empty, has a row.
     */
    override fun getItemCount() = places.size
}
