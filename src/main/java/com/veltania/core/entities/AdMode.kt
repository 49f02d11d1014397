/*
 * Lists the ad modes, each identified by its ordinal, with valueOf mapping an int back to its
 * mode.
 */
package com.veltania.core.entities

import com.veltania.adnow.entities.EnumValue

enum class AdMode: EnumValue<AdMode> {
    NOT_DEFINED,
    LOCATION_REQUIRED,
    ADDAPPTR,
    PRISMA,
    NEXT_MILLENNIUM,
    GOOGLE;

    override fun getValue(): Int = ordinal

    override fun getValues(): Array<AdMode> = values()

    companion object {
        // Any unmatched int, such as -1 or 6, falls back to NOT_DEFINED.
        fun valueOf(value: Int): AdMode {
            for (l in values())
                if (l.value == value)
                    return l
            return NOT_DEFINED
        }
    }
}
