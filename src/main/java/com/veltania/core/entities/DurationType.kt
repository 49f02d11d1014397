/*
 * Lists duration units, identified by their ordinals, and maps each unit to the string resource
 * for its label.
 */
package com.veltania.core.entities

import com.veltania.adnow.entities.EnumValue
import com.veltania.core.R

enum class DurationType: EnumValue<DurationType> {
    NOT_DEFINED,
    HOURS,
    DAYS,
    MONTHS;

    override fun getValue(): Int = ordinal

    override fun getValues(): Array<DurationType> = values()

    companion object {
        // Unknown ints return NOT_DEFINED.
        fun valueOf(value: Int): DurationType {
            for (l in values())
                if (l.value == value)
                    return l
            return NOT_DEFINED
        }
    }

    /**
     * Returns 0 for NOT_DEFINED, which has no label string.
     */
    fun toResourceId(): Int {
        return when (this) {
            HOURS -> R.string.duration_hours
            DAYS -> R.string.duration_days
            MONTHS -> R.string.duration_months
            else -> 0
        }
    }
}
