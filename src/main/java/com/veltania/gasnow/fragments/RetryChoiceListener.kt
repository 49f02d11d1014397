/*
 * Lets a dialog's choice callback retry the station save: choice 0 calls saveStation again with
 * the same layout, and any other choice is ignored.
 */
package com.veltania.gasnow.fragments

import android.view.ViewGroup

class RetryChoiceListener(private val fragment: StationFragment, private val group: ViewGroup) :
    (Int) -> Unit {
    fun onRetryChoice(choice: Int) {
        if (choice == 0) {
            fragment.saveStation(group)
        }
    }

    override fun invoke(choice: Int) = onRetryChoice(choice)
}
