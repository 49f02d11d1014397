/*
 * Two selection modes, single or multiple, with no properties or behavior.
 */
package com.veltania.gasnow.views

enum class BrandAdapterMode {
    SINGLE_SELECTION,
    MULTIPLE_SELECTION
}
