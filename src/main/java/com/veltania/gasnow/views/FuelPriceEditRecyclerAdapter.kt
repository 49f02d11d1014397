/*
 * Shows an editable list of fuel prices, one row each, with the synced price and date read-only
 * beside an editable observed price. Every edit path (typing, the four step buttons, confirm)
 * writes accountPrice, accountCode and accountDate straight into the shared list entries,
 * refreshes the row's observed views and then calls listener.onChange, while delete removes the
 * entry from the list. Click and focus listeners are attached once per holder in
 * onCreateViewHolder and look up the current item through bindingAdapterPosition, so
 * onBindViewHolder only fills views. PriceInputFilter limits typed text to one integer digit and
 * up to three decimals.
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
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.veltania.gasnow.R
import com.veltania.gasnow.entities.FuelPrice
import com.veltania.gasnow.utilities.Utilities
import com.veltania.gasnow.utilities.endEditing
import java.util.Date

/**
 * The list is the caller's own MutableList, so removals and field changes made here are seen by
 * the caller.
 */
class FuelPriceEditRecyclerAdapter(context: Context, private val fuelPrices: MutableList<FuelPrice>,
                                   private val listener: Listener)
    : RecyclerView.Adapter<FuelPriceEditRecyclerAdapter.ItemViewHolder>() {

    /**
     * Called after each delete, confirm, typed edit or step change, but not during binding.
     */
    interface Listener {
        fun onChange()
    }

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private var recyclerView: RecyclerView? = null

    /**
     * Looks up each child view once per inflated row so binding and listeners reuse the
     * references.
     */
    class ItemViewHolder(v: View) : RecyclerView.ViewHolder(v) {

        val fuelTypeImage: ImageView = v.findViewById(R.id.fuel_type_image)
        val fuelTypeText: TextView = v.findViewById(R.id.fuel_type_text)

        val deleteButton: ImageButton = v.findViewById(R.id.delete_button)
        val confirmButton: ImageButton = v.findViewById(R.id.confirm_button)

        val fuelPriceDateText: TextView = v.findViewById(R.id.price_date_text)
        val fuelPriceText: TextView = v.findViewById(R.id.price_text)

        val observedDateText: TextView = v.findViewById(R.id.observed_date_text)
        val observedPriceEdit: EditText = v.findViewById(R.id.price_edit)

        val smallMinusButton: Button = v.findViewById(R.id.small_minus_button)
        val smallPlusButton: Button = v.findViewById(R.id.small_plus_button)
        val minusButton: Button = v.findViewById(R.id.minus_button)
        val plusButton: Button = v.findViewById(R.id.plus_button)
    }

    override fun getItemCount(): Int {
        return fuelPrices.count()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        // The layout root is cast to FrameLayout, so a different root type would throw
        // ClassCastException here.
        val v = inflater.inflate(R.layout.fuel_price_edit_view, parent, false) as FrameLayout
        val viewHolder = ItemViewHolder(v)

        viewHolder.deleteButton.setOnClickListener {
            // bindingAdapterPosition is NO_POSITION (-1) while a row is being removed or is
            // pending layout, and the range check drops clicks in that window.
            val position = viewHolder.bindingAdapterPosition
            if (position >= 0 && position < fuelPrices.count()) {
                fuelPrices.removeAt(position)
                notifyItemRemoved(position)
                listener.onChange()
            }
        }

        viewHolder.confirmButton.setOnClickListener {
            val position = viewHolder.bindingAdapterPosition
            if (position >= 0 && position < fuelPrices.count()) {
                val fuelPrice = fuelPrices[position]
                // A synced price with no observed price yet makes accountPrice take
                // fuelPrice.price, so confirming an untouched row still stores a value; 0.0001 is
                // the threshold for treating a price as unset.
                if (fuelPrice.syncPrice > 0.0001 && fuelPrice.accountPrice <= 0.0001) {
                    fuelPrice.accountPrice = fuelPrice.price
                }
                fuelPrice.accountCode = "°"
                fuelPrice.accountDate = Date()
                // Rebinding the row refreshes the observed date, text and confirm button state.
                notifyItemChanged(position)
                listener.onChange()
            }
        }

        // Done, or Enter without Shift, calls endEditing; Next is left to the IME. The value
        // itself is stored only by the focus-loss listener below, and returning false lets default
        // handling continue.
        viewHolder.observedPriceEdit.setOnEditorActionListener { v, actionId, event ->

            if (actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_ACTION_NEXT
                    || (event != null && (event.action == KeyEvent.ACTION_DOWN)
                            && (event.keyCode == KeyEvent.KEYCODE_ENTER))) {

                if (event == null || !event.isShiftPressed) {
                    if (actionId != EditorInfo.IME_ACTION_NEXT)
                        (v as EditText).endEditing()
                }
            }

            false
        }

        // The typed price is committed only when the field loses focus.
        viewHolder.observedPriceEdit.setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                val position = viewHolder.bindingAdapterPosition
                if (position >= 0 && position < fuelPrices.count()) {
                    val editText = v as EditText

                    // A comma is accepted as the separator, so "1,759" becomes 1.759; empty or
                    // unparsable text becomes 0.0, which clears the observed price.
                    val observedPrice = editText.text.toString().replace(',', '.').toDoubleOrNull()
                            ?: 0.0

                    val fuelPrice = fuelPrices[position]
                    // When the value is unchanged, the date is not restamped, so simply entering
                    // and leaving the field changes nothing.
                    if (observedPrice != fuelPrice.accountPrice) {
                        fuelPrice.accountPrice = observedPrice
                        fuelPrice.accountCode = "°"
                        fuelPrice.accountDate = Date()
                        // Refreshes the views directly rather than calling notifyItemChanged,
                        // which also reformats the text to three decimals.
                        updateObservedViews(fuelPrice, viewHolder.observedDateText,
                                viewHolder.observedPriceEdit, viewHolder.confirmButton)
                        listener.onChange()
                    }
                }
            }
        }

        // Selecting all on focus makes new typing replace the old price.
        viewHolder.observedPriceEdit.setSelectAllOnFocus(true)

        val buttons = listOf(viewHolder.smallMinusButton, viewHolder.minusButton,
                viewHolder.smallPlusButton, viewHolder.plusButton)

        for (button in buttons) {
            button.setOnClickListener {
                val position = viewHolder.bindingAdapterPosition
                if (position >= 0 && position < fuelPrices.count()) {

                    val fuelPrice = fuelPrices[position]
                    // The step starts from the observed price if set, otherwise from the synced
                    // one. Example: accountPrice 0 and syncPrice 1.799 with the plus button give
                    // 1.809.
                    val currentPrice = if (fuelPrice.accountPrice > 0.0001)
                        fuelPrice.accountPrice else fuelPrice.syncPrice

                    var newPrice = currentPrice
                    // The clicked button is matched by identity: the small buttons step by 0.001
                    // and the others by 0.01.
                    if (button == viewHolder.smallMinusButton)
                        newPrice -= 0.001
                    else if (button == viewHolder.minusButton)
                        newPrice -= 0.01
                    else if (button == viewHolder.smallPlusButton)
                        newPrice += 0.001
                    else if (button == viewHolder.plusButton)
                        newPrice += 0.01

                    fuelPrice.accountPrice = newPrice
                    fuelPrice.accountCode = "°"
                    fuelPrice.accountDate = Date()
                    updateObservedViews(fuelPrice, viewHolder.observedDateText,
                            viewHolder.observedPriceEdit, viewHolder.confirmButton)

                    // Reselecting after the text is rewritten keeps typing in replace mode.
                    viewHolder.observedPriceEdit.selectAll()

                    listener.onChange()
                }
            }
        }

        // Each holder gets its own filter bound to its own EditText, because the filter may clear
        // that field.
        viewHolder.observedPriceEdit.filters = arrayOf(PriceInputFilter(viewHolder.observedPriceEdit))

        return viewHolder
    }

    /**
     * Accepts or rejects each change by building the text that would result and checking it
     * against the d.ddd shape; returning null keeps the change and returning "" drops it.
     */
    class PriceInputFilter(private val editText: EditText) : InputFilter {

        private val maxIntegerDigits = 1
        private val maxDecimalDigits = 3
        private val decimalSeparator = '.'

        override fun filter(source: CharSequence, start: Int, end: Int,
                            dest: Spanned, dstart: Int, dend: Int): CharSequence? {

            // The candidate is dest with the range dstart..dend replaced by the inserted slice of
            // source, or source alone when the field is empty.
            val text = if (dest.isNotEmpty()) dest.toString().replaceRange(dstart, dend, source.subSequence(start, end)) else source
            Log.v("InputFilter", "Text: $text - Source: $source - Dest: $dest")

            // For a single-character result, "." becomes "0." and a digit from 0 to 4 gets the
            // separator appended ("1" gives "1."). Deleting back to one digit (blank source)
            // clears the field, and any other character, including digits 5 to 9, is rejected.
            if (text.isNotEmpty() && text.length == 1) {
                val char = text[0]
                if (char == decimalSeparator)
                    return "0$decimalSeparator"
                else if (char in '0'..'4') {
                    return if (source.isNotBlank()) "$char$decimalSeparator" else {
                        editText.text = null
                        ""
                    }
                }
                return ""
            } else {
                // The text is split on both separators, so more than one separator yields over two
                // parts and skips this block.
                val texts = text.split('.', ',')

                if (texts.isNotEmpty() && texts.size <= 2) {
                    val intText = texts[0]
                    if (intText.isNotEmpty() && intText.length <= maxIntegerDigits &&
                            intText.all { it.isDigit() }) {
                        if (texts.size > 1) {
                            val decText = texts[1]
                            if (decText.length <= maxDecimalDigits)
                                // For example, "1.759" is accepted and "1.7591" is rejected for
                                // having four decimals.
                                return if (decText.all { it.isDigit() }) null else ""
                            return ""
                        } else
                            return null
                    }
                    // A bad integer part in a non-empty field clears the whole field. For example,
                    // deleting the "1" of "1.759" leaves ".759", which empties the field.
                    if (dest.isNotEmpty())
                        editText.text = null
                    return ""
                }
            }
            // Only text with more than one separator gets here: insertions are rejected and
            // deletions are allowed.
            return if (source.isNotBlank()) "" else null
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    /**
     * Fills the row's views from the list entry; the listeners were already attached when the
     * holder was created.
     */
    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val fuelPrice = fuelPrices[position]

        holder.fuelTypeImage.setImageResource(fuelPrice.fuelType.toResourceId())
        holder.fuelTypeText.setText(fuelPrice.fuelType.toStringId())

        holder.fuelPriceDateText.text = Utilities.timeText(fuelPrice.syncDate)
        holder.fuelPriceText.text = Utilities.priceText(fuelPrice.syncPrice, "%.03f")

        updateObservedViews(fuelPrice, holder.observedDateText, holder.observedPriceEdit,
                holder.confirmButton)
    }

    /**
     * Used by binding, focus loss and the step buttons, so all three paths render the observed
     * price the same way.
     */
    private fun updateObservedViews(fuelPrice: FuelPrice, observedDateText: TextView,
                                    observedPriceEdit: EditText, confirmButton: ImageButton) {

        observedDateText.text = Utilities.timeText(fuelPrice.accountDate)
        // A price at or below 0.0001 leaves the field empty; any other price shows three decimals.
        observedPriceEdit.setText(if (fuelPrice.accountPrice > 0.0001)
            String.format("%.03f", fuelPrice.accountPrice) else null)

        // Utilities.canConfirm decides whether the button is enabled, and a disabled button is
        // drawn at half opacity.
        confirmButton.isEnabled = Utilities.canConfirm(fuelPrice)
        confirmButton.alpha = if (confirmButton.isEnabled) 1.0f else 0.5f
    }
}
