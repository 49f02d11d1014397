/*
 * Styles the text field that the framework NumberPicker adds to itself, using a typeface and font
 * size shared by every instance through the companion. addView is where the style is applied.
 * setFormatter keeps a copy of the formatter so changeValueByOne can rewrite the shown value
 * through it.
 */
package com.veltania.gasnow.widgets

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.NumberPicker

/**
 * A NumberPicker whose text takes the typeface and size set for all pickers (setTypeface,
 * setFontSize) before the picker is created: the framework picker copies its input text's style
 * into the wheel it draws.
 */
class NumberPickerWidget @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    NumberPicker(context, attrs) {

    /**
     * A copy of the formatter last passed to setFormatter. When it is null, the value is shown
     * with toString.
     */
    private var formatter: Formatter? = null

    /**
     * Every added child passes through here, but only EditText children are styled.
     */
    override fun addView(child: View, index: Int, params: ViewGroup.LayoutParams) {
        super.addView(child, index, params)
        if (child is EditText) {
            // A null shared typeface leaves the field's own typeface in place.
            typeface?.let { child.typeface = it }
            if (fontSize > 0f) child.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize)
        }
    }

    override fun setFormatter(formatter: Formatter?) {
        super.setFormatter(formatter)
        this.formatter = formatter
    }

    /**
     * Called by NumberPickerView through reflection after setValue: the framework picker shows
     * its first value unformatted until it is scrolled, so the current value is written again
     * through the formatter. The value itself does not change.
     */
    @Suppress("UNUSED_PARAMETER")
    private fun changeValueByOne(increment: Boolean) {
        // Rewrites every EditText child. For example, value 5 with no formatter shows "5".
        for (i in 0 until childCount) {
            (getChildAt(i) as? EditText)?.setText(formatter?.format(value) ?: value.toString())
        }
        // Requests a redraw so the wheel shows the rewritten text.
        invalidate()
    }

    companion object {
        /**
         * Shared by every NumberPickerWidget in the process.
         */
        private var typeface: Typeface? = null
        private var fontSize = 0f

        fun setTypeface(typeface: Typeface?) {
            this.typeface = typeface
        }

        /** The size in sp; 0 keeps the picker's own. */
        fun setFontSize(fontSize: Float) {
            this.fontSize = fontSize
        }
    }
}
