/*
 * Value categories keyed by one letter; valueOfKey throws on unknown keys.
 */
package com.veltania.gasnow.entities

enum class ValueType(internal val key: String) {
  REPORT("r"),
  PAYMENT("p"),
  SERVICE("s"),
  INFORMATION("i");

  companion object {
    fun valueOfKey(key: String) = values().first { it.key == key }
  }
}
