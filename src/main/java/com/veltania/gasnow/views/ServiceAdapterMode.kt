/*
 * Lists three adapter modes as plain constants with no data of their own.
 */
package com.veltania.gasnow.views

enum class ServiceAdapterMode {
    IMAGE, SELECTION, EDIT_SELECTION
}
