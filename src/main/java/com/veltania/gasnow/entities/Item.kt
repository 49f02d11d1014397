package com.veltania.gasnow.entities

/**
 * Pairs a display title with an optional tag of any type.
 */
class Item<T>{
    lateinit var title: String
    var tag: T? = null
}
