/*
 * Upper-cases only the first character, so "diesel" becomes "Diesel".
 */
package com.veltania.gasnow.activities

private class CapitalizeFirst private constructor(): (String) -> CharSequence {

    companion object {
        val instance = CapitalizeFirst()
    }

    override fun invoke(s: String): CharSequence {
        // Empty input is returned as is, since s[0] would throw.
        return if (s.isNotEmpty()) {
            "${s[0].uppercaseChar()}${s.substring(1)}"
        }
        else {
            s
        }
    }
}
