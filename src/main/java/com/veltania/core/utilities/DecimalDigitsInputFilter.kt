package com.veltania.core.utilities

import android.text.InputFilter
import android.text.Spanned
import android.util.Log

class DecimalDigitsInputFilter(
    private val digitsBeforeZero: Int,
    private val digitsAfterZero: Int
) : InputFilter {

    override fun filter(
        source: CharSequence,
        start: Int,
        end: Int,
        dest: Spanned,
        dstart: Int,
        dend: Int
    ): CharSequence? {

        // Text that will result after this input is applied
        val text: CharSequence =
            if (dest.isNotEmpty())
                dest.toString().replaceRange(dstart, dend, source.subSequence(start, end)).toString()
            else
                source

        Log.v("InputFilter", "Text: $text - Source: $source - Dest: $dest")

        // Both '.' and ',' act as the separator, so "1.2,3" splits into three parts and is
        // refused.
        val digits = text.split('.', ',')
        if (digits.isEmpty() || digits.size > 2) return ""

        // Digits before the point
        val before = digits[0]
        // An empty integer part is rejected, so the field cannot be fully cleared or start with a
        // separator.
        if (before.isEmpty() || before.length > digitsBeforeZero) return ""
        if (!before.all { it.isDigit() }) return ""

        // Digits after the point
        if (digits.size > 1) {
            val after = digits[1]
            // A trailing separator such as "12." passes with an empty fraction.
            if (after.length > digitsAfterZero) return ""
            if (!after.all { it.isDigit() } ) return ""
        }

        // Everything is fine. Return null and keep the input as is
        return null
    }
}
