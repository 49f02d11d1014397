// Stand-ins for Raltatia SDK types that the first commit lacks: what a data usage query asks for (interface,
// direction, unit); its callers name no value.
package com.raltatia.sdk.data.signal.usage

enum class DataInterface

enum class DataDirection

enum class DataUnit
