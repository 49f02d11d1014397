/*
 * Chooses whether SpinnerAdapter fills each row's text view or its image view.
 */
package com.veltania.gasnow.views

enum class SpinnerAdapterMode {
    TEXT,
    IMAGE
}
