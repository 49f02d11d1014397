/*
 * Accepts an edit only when the text it would produce parses as an Int between the two bounds;
 * returning null keeps the edit, and an empty string drops it.
 */
package com.veltania.core.utilities

import android.text.InputFilter
import android.text.Spanned

class MinMaxInputFilter(_minimum: Int, _maximum: Int) : InputFilter {

    private val minimum = _minimum
    private val maximum = _maximum

    override fun filter(
        source: CharSequence,
        start: Int,
        end: Int,
        dest: Spanned,
        dstart: Int,
        dend: Int
    ): CharSequence? {

        val text =
            if (dest.isNotEmpty())
                dest.toString().replaceRange(dstart, dend, source.subSequence(start, end)).toString()
            else
                source.toString()

        val value = text.toIntOrNull()
        return if (value != null && isInRange(minimum, maximum, value)) null else ""
    }

    /**
     * The bounds may come in either order: (10, 1) checks 1..10.
     */
    private fun isInRange(bound1: Int, bound2: Int, value: Int) =
        if (bound2 > bound1) value in bound1 .. bound2 else value in bound2 .. bound1
}
