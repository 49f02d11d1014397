/*
 * Int callback that adds its string to the stored acknowledgements once the value reaches 10.
 */
package com.veltania.gasnow.fragments

import com.veltania.gasnow.ApplicationSettings

internal class AcknowledgementUpdater(private val acknowledgement: String)
    : Function1<Int, Unit> {
    override fun invoke(valueX: Int) {
        if (valueX >= 10) {
            ApplicationSettings.acknowledgements =
                ApplicationSettings.acknowledgements.toMutableSet().also {
                    it.add(acknowledgement) }
        }
    }
}
