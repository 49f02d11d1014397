/*
 * Names the kinds of icon, from location sources to message severities, with NOT_DEFINED first.
 */
package com.veltania.core.entities

enum class IconType {
    NOT_DEFINED,
    GPS,
    NETWORK,
    INFORMATION,
    WARNING,
    ERROR,
    ALARM
}
