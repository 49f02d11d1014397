/*
 * Builds a dialog around one inflated layout that holds three number pickers and two text
 * dividers, and lets a Listener decide how many of them are shown and what they display. The
 * caller first passes a Listener to setPickerListener, then may preset values with setValue, then
 * calls show. While the dialog is open, each change on a picker is passed back to the Listener
 * with that picker's index. The OK button runs the show callback, where getValue reads the chosen
 * values.
 */
package com.veltania.gasnow.views

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.NumberPicker
import android.widget.TextView
import com.veltania.gasnow.R
import com.veltania.gasnow.widgets.NumberPickerWidget
import java.lang.reflect.InvocationTargetException

// The NumberPickerView shows a dialog that contains 1-3 NumberPickers.

class NumberPickerView(private val context: Context) {
    companion object {
        private val TAG = NumberPickerView::class.java.simpleName
    }

    private val view: View
    private val pickers: Array<NumberPickerWidget>
    /**
     * One flag per picker, indexed like pickers; setValue sets it the first time it runs for that
     * picker and never clears it.
     */
    private val pickerBusy: BooleanArray
    private val dividers: Array<TextView>

    /**
     * The picker and divider counts it returns are clamped to the three pickers and two dividers
     * that the layout provides.
     */
    abstract class Listener {
        abstract fun getFormatter(pickerIndex: Int): NumberPicker.Formatter
        abstract fun getDividerText(pickerIndex: Int): String?
        open fun getItemCount(pickerIndex: Int): Int { return 1 }
        open fun getNumberPickerCount(): Int { return 1 }
        open fun getTextDividerCount(): Int { return 0 }
        open fun onValueChanged(view: NumberPickerView, pickerIndex: Int, value: Int) {}
    }

    init {
        view = LayoutInflater.from(context).inflate(R.layout.number_picker_view, null)
        val picker1 = view.findViewById<NumberPickerWidget>(R.id.number_picker1)
        val picker2 = view.findViewById<NumberPickerWidget>(R.id.number_picker2)
        val picker3 = view.findViewById<NumberPickerWidget>(R.id.number_picker3)
        pickers = arrayOf<NumberPickerWidget>(picker1, picker2, picker3)
        pickerBusy = BooleanArray(3)
        val divider1 = view.findViewById<TextView>(R.id.divider_text1)
        val divider2 = view.findViewById<TextView>(R.id.divider_text2)
        dividers = arrayOf<TextView>(divider1, divider2)
    }

    /**
     * An index outside 0..2 returns -1 instead of throwing.
     */
    fun getValue(pickerIndex: Int): Int {
        return when (pickerIndex) {
            in 0 until pickers.count() -> {
                pickers[pickerIndex].value
            }
            else -> -1
        }
    }

    /**
     * The index comes from the tag that setPickerListener stored on the picker; oldVal is not
     * passed on.
     */
    private fun onPickerValueChanged(listener: Listener, view: NumberPickerView, picker: NumberPicker, oldVal: Int, newVal: Int) {
        listener.onValueChanged(view, picker.tag as Int, newVal)
    }

    fun setPickerListener(listener: Listener) {
        // A count of 5 still configures only 3 pickers; 0 or less configures none.
        val numberPickers = minOf(listener.getNumberPickerCount(), pickers.count())
        for (i in 0 until numberPickers) {
            val picker = pickers[i]
            picker.tag = i
            picker.visibility = View.VISIBLE
            picker.setFormatter(listener.getFormatter(i))
            picker.minValue = 0
            // The range is zero-based, so an item count of 4 allows values 0 to 3 and the
            // Formatter turns each index into its label.
            picker.maxValue = listener.getItemCount(i) - 1
            // The closure captures this listener, so calling setPickerListener again replaces the
            // handler on every picker it configures.
            picker.setOnValueChangedListener {p, oldVal, newVal -> onPickerValueChanged(listener, this, p, oldVal, newVal) }
        }
        val textDividers = minOf(listener.getTextDividerCount(), dividers.count())
        for (i in 0 until textDividers) {
            val divider = dividers[i]
            divider.visibility = View.VISIBLE
            divider.text = listener.getDividerText(i)
        }
    }

    /**
     * An index outside 0..2 does nothing.
     */
    fun setValue(pickerIndex: Int, value: Int) {
        when (pickerIndex) {
            in 0 until pickers.count() -> {
                val picker = pickers[pickerIndex]
                picker.setValue(value)
                // Because the flag is never reset, the reflective call below runs at most once per
                // picker, on the first setValue for it.
                if (!pickerBusy[pickerIndex]) {
                    pickerBusy[pickerIndex] = true
                    try {
                        // getDeclaredMethod looks only at methods declared in NumberPickerWidget
                        // itself. Any of the four exceptions caught below is printed and then
                        // ignored, and the value set above stays in place.
                        val changeValueByOne = NumberPickerWidget::class.java.getDeclaredMethod("changeValueByOne", Boolean::class.javaPrimitiveType)
                        changeValueByOne.isAccessible = true
                        changeValueByOne.invoke(picker, true)
                    } catch (nse: NoSuchMethodException) {
                        nse.printStackTrace()
                    } catch (iae: IllegalArgumentException) {
                        iae.printStackTrace()
                    } catch (ae: IllegalAccessException) {
                        ae.printStackTrace()
                    } catch (ite: InvocationTargetException) {
                        ite.printStackTrace()
                    }
                }
            }
        }
    }

    private fun onCloseClicked(dialog: AlertDialog, view: View) {
        dialog.dismiss()
    }

    /**
     * The dialog is dismissed before the callback runs. The callback can still read values with
     * getValue because the pickers keep them after dismissal.
     */
    private fun onOkClicked(dialog: AlertDialog, callback: () -> Unit, view: View) {
        dialog.dismiss()
        callback()
    }

    /**
     * Each call creates a new AlertDialog around the same view and attaches new button handlers.
     */
    fun show(callback: () -> Unit) {
        val builder = AlertDialog.Builder(context, R.style.NumberPickerDialogTheme)
        builder.setView(view)
        val dialog = builder.create()

        val closeButton = view.findViewById<ImageButton>(R.id.close_button)
        val okButton = view.findViewById<Button>(R.id.ok_button)
        closeButton.setOnClickListener{v -> onCloseClicked(dialog, v)}
        okButton.setOnClickListener {v -> onOkClicked(dialog, callback, v) }

        // A touch outside the dialog does not close it, so it closes only through the close or OK
        // button or other standard dialog cancel paths.
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }
}
