/*
 * Selects the layout, sizing and click behavior of PaymentRecyclerAdapter.
 */
package com.veltania.gasnow.views

enum class PaymentAdapterMode {
    IMAGE_TEXT,
    SELECTION,
    EDIT_SELECTION,
}
