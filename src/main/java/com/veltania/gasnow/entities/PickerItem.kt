/*
 * Pairs an image resource id with a text resource id for one picker entry.
 */
package com.veltania.gasnow.entities

data class PickerItem(val imageId : Int,
                      val textId : Int)
