/*
 * Pairs a mutable int type with optional text; the class has no behavior of its own.
 */
package com.veltania.core.entities

class Item (var type: Int, var text: String?) {
}
