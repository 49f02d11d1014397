/*
 * Defines the kinds of note a station can carry, each stored as a number. Each kind maps to a
 * title-cased label, a string resource and a drawable for either a report list or a map pin.
 */
package com.veltania.gasnow.entities

import com.veltania.adnow.entities.EnumValue
import com.veltania.gasnow.R

enum class NoteType: EnumValue<NoteType> {
    NOT_DEFINED,
    WARNING,
    TEXT,
    CLOSED_STATION,
    UNAVAILABILITY_OF_FUELS,
    REQUISITIONED_STATION,
    UNDER_CONSTRUCTION,
    BACK_TO_NORMAL,
    PRICE_ERROR;

    /**
     * The stored integer is the declaration position, so inserting or reordering constants changes
     * which kind each saved number means. For example, WARNING is 1 and PRICE_ERROR is 8.
     */
    override fun getValue(): Int = ordinal

    override fun getValues(): Array<NoteType> = values()

    companion object {
        // Any number with no matching constant, such as -1 or 9, falls back to NOT_DEFINED instead
        // of throwing.
        fun valueOf(value: Int): NoteType = values().firstOrNull { it.value == value } ?: NOT_DEFINED
    }

    fun toCode(): String {
        // UNAVAILABILITY_OF_FUELS becomes "Unavailability Of Fuels".
        return name.lowercase().split('_').map { it.replaceFirstChar { c -> c.uppercaseChar() } }.joinToString(" ")
    }

    fun toStringId(): Int {
        // NOT_DEFINED, WARNING and PRICE_ERROR have no string resource and get 0.
        return when (this) {
            CLOSED_STATION -> R.string.closed
            UNAVAILABILITY_OF_FUELS -> R.string.unavailability_of_fuels
            REQUISITIONED_STATION -> R.string.requisitioned
            UNDER_CONSTRUCTION -> R.string.under_construction
            BACK_TO_NORMAL -> R.string.back_to_normal
            TEXT -> R.string.other_remarks
            else -> 0
        }
    }

    fun toResourceId(isMapPin: Boolean = false): Int {
        // On a map, UNDER_CONSTRUCTION reuses its report drawable. BACK_TO_NORMAL, TEXT and the
        // unlisted kinds fall back to the undefined drawable.
        return if (isMapPin) {
            when (this) {
                CLOSED_STATION -> R.drawable.map_pin_closed_station
                UNAVAILABILITY_OF_FUELS -> R.drawable.map_pin_unavailability_of_fuels
                REQUISITIONED_STATION -> R.drawable.map_pin_requisitioned_station
                UNDER_CONSTRUCTION -> R.drawable.reports_under_construction
                else -> R.drawable.undefined
            }
        } else {
            when (this) {
                CLOSED_STATION -> R.drawable.reports_closed_station
                UNAVAILABILITY_OF_FUELS -> R.drawable.reports_unavailability_of_fuels
                REQUISITIONED_STATION -> R.drawable.reports_requisitioned_station
                UNDER_CONSTRUCTION -> R.drawable.reports_under_construction
                BACK_TO_NORMAL -> R.drawable.reports_back_to_normal
                TEXT -> R.drawable.reports_other_remarks
                else -> R.drawable.undefined
            }
        }
    }
}
