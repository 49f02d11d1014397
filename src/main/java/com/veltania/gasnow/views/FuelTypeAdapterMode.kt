/*
 * Lists the display and selection modes for fuel type adapters.
 */
package com.veltania.gasnow.views

enum class FuelTypeAdapterMode {
    IMAGE,
    IMAGE_TEXT,
    SELECTION,
    SELECTION_TEXT,
    SELECTION_LIST
}
