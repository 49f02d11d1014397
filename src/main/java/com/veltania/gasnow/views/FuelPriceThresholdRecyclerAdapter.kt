/*
 * Edits notification price thresholds, one row per fuel type, changing the supplied list in place
 * and reporting each change through Listener.onChange. Rows can be deleted, but the delete button
 * is disabled and dimmed while only one row remains. A threshold is stored when its field loses
 * focus: a comma is read as a dot, unparsable or blank text becomes 0.0, and the value is then
 * shown again with three decimals. PriceInputFilter limits typing to one integer digit and at most
 * three fraction digits.
 */
package com.veltania.gasnow.views

import android.content.Context
import android.text.InputFilter
import android.text.Spanned
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.veltania.gasnow.R
import com.veltania.gasnow.entities.NotificationFuelPrice
import com.veltania.gasnow.utilities.endEditing

class FuelPriceThresholdRecyclerAdapter(
    context: Context,
    private val fuelPrices: MutableList<NotificationFuelPrice>,
    private val listener: Listener)
    : RecyclerView.Adapter<FuelPriceThresholdRecyclerAdapter.ItemViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private var recyclerView: RecyclerView? = null

    interface Listener {
        fun onChange()
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    class ItemViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val fuelTypeImage: ImageView = v.findViewById(R.id.fuel_type_image)
        val deleteButton: ImageButton = v.findViewById(R.id.delete_button)
        val priceEdit: EditText = v.findViewById(R.id.price_edit)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val itemData: NotificationFuelPrice = fuelPrices[position]
        holder.fuelTypeImage.setImageResource(itemData.fuelType.toResourceId())
        // A lone row cannot be deleted, so at least one threshold always stays in the list.
        if (fuelPrices.size > 1)
        {
            holder.deleteButton.isEnabled = true
            holder.deleteButton.alpha = 1.0f
        } else
        {
            holder.deleteButton.isEnabled = false
            holder.deleteButton.alpha = 0.5f
        }
        showPriceThreshold(itemData, holder.priceEdit)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val itemView = inflater.inflate(R.layout.fuel_price_threshold_view, parent, false) as FrameLayout
        val holder = ItemViewHolder(itemView)
        holder.deleteButton.setOnClickListener {
            // The position is read at click time because earlier removals shift rows; the range
            // check also rejects the -1 reported for an unbound holder.
            val position = holder.bindingAdapterPosition
            if (position in fuelPrices.indices) {
                fuelPrices.removeAt(position)
                notifyItemRemoved(position)
                // Row 0 is rebound so its delete button state is updated. Example: with two rows,
                // deleting row 1 rebinds row 0, which then disables its button.
                notifyItemChanged(0)
                listener.onChange()
            }
        }
        // Done, Next or Enter end editing unless the action is Next or Shift is held. Returning
        // false lets the default handling, such as moving focus on Next, still run.
        holder.priceEdit.setOnEditorActionListener { textView, actionId, keyEvent ->
            if (actionId == EditorInfo.IME_ACTION_DONE ||
                actionId == EditorInfo.IME_ACTION_NEXT ||
                (keyEvent?.action == KeyEvent.ACTION_DOWN &&
                        keyEvent.keyCode == KeyEvent.KEYCODE_ENTER))
            {
                if (keyEvent == null || !keyEvent.isShiftPressed) {
                    if (actionId != EditorInfo.IME_ACTION_NEXT) {
                        (textView as EditText).endEditing()
                    }
                }
            }
            false
        }
        holder.priceEdit.setOnFocusChangeListener { view, isFocused ->
            if (!isFocused) {
                val position = holder.bindingAdapterPosition
                if (position in fuelPrices.indices) {
                    // Example: "1,5" becomes 1.5, while blank text becomes 0.0.
                    val enteredValue = (view as EditText).text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0
                    val itemData: NotificationFuelPrice = fuelPrices[position]
                    if (enteredValue != itemData.priceThreshold) {
                        itemData.priceThreshold = enteredValue
                        // The stored value is written back in canonical form, for example 1.5
                        // becomes "1.500".
                        showPriceThreshold(itemData, holder.priceEdit)
                        listener.onChange()
                    }
                }
            }
        }
        holder.priceEdit.setSelectAllOnFocus(true)
        holder.priceEdit.filters = arrayOf(PriceInputFilter(holder.priceEdit))
        return holder
    }

    /**
     * A threshold at or below 0.0001, zero included, is shown as an empty field.
     */
    private fun showPriceThreshold(fuelPrice: NotificationFuelPrice, priceEdit: EditText) {
        priceEdit.setText(
            if (fuelPrice.priceThreshold > 0.0001)
                String.format("%.03f", fuelPrice.priceThreshold)
            else
                null
        )
    }

    override fun getItemCount(): Int {
        return fuelPrices.size
    }

    class PriceInputFilter(private val editText: EditText) : InputFilter {
        private val maxIntegerDigits = 1
        private val maxFractionDigits = 3
        private val decimalSeparator = '.'

        override fun filter(
            source: CharSequence,
            start: Int,
            end: Int,
            dest: Spanned,
            dstart: Int,
            dend: Int
        ): CharSequence? {
            // Builds the text the field would hold by splicing the new input into the replaced
            // range of the current text.
            val text: CharSequence =
                if (dest.isNotEmpty())
                    dest.toString().replaceRange(dstart, dend, source.subSequence(start, end))
                else
                    source

            Log.v("InputFilter", "Text: $text - Source: $source - Dest: $dest")

            // For a single character, a separator becomes "0.", and a typed 0, 1 or 2 gets the
            // separator appended, so "1" becomes "1.". If that character is left by a deletion,
            // the field is cleared; any other single character is rejected.
            if (text.length == 1) {
                val c = text[0]
                return if (c == decimalSeparator) {
                    "0$decimalSeparator"
                } else if (c == '0' || c == '1' || c == '2') {
                    if (source.isNotBlank()) "$c$decimalSeparator"
                    else {
                        editText.setText(null)
                        ""
                    }
                } else {
                    ""
                }
            }
            else {
                // Both '.' and ',' count as separators. More than one separator is rejected while
                // typing, but a deletion producing it is allowed.
                val parts = text.split(decimalSeparator, ',')
                if (parts.isEmpty() || parts.size > 2) {
                    return if (source.isNotBlank()) "" else null
                }
                // The integer part must be exactly one digit. Otherwise the input is rejected, and
                // a field that had content is cleared.
                if (parts[0].isEmpty() || parts[0].length > maxIntegerDigits || !parts[0].all { it.isDigit() })
                {
                    if (dest.isNotEmpty())
                        editText.setText(null)
                    return ""
                }
                if (parts.size > 1) {
                    // The fraction part may hold at most three characters, all of them digits.
                    if (parts[1].length > maxFractionDigits) {
                        return ""
                    }
                    if (parts[1].any { !it.isDigit() }) {
                        return ""
                    }
                }
            }
            // Returning null accepts the edit unchanged.
            return null
        }
    }

}
