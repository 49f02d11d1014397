/*
 * Enumerates fuel kinds and maps each one to a drawable id, a drawable resource name and a string
 * id for display. getValue reports the ordinal and getValues returns every constant in declaration
 * order, so inserting or reordering constants changes the number each one reports. NOT_DEFINED has
 * no branch of its own in any mapping and falls to the else branch, which returns the undefined
 * resources.
 */
package com.veltania.gasnow.entities

import com.veltania.adnow.entities.EnumValue
import com.veltania.gasnow.R

enum class FuelType: EnumValue<FuelType> {
        /**
         * First constant, so its ordinal is 0 and it is the value returned by getValue for an
         * unset fuel.
         */
        NOT_DEFINED,
        B7,
        E5,
        E85,
        LPG,
        E10,
        U98,
        B7_PLUS,
        B10,
        CNG,
        LNG,
        ELECTRIC,
        AD_BLUE,
        H2;

    override fun getValues(): Array<FuelType> {
        return values()
    }

    override fun getValue(): Int {
        // The ordinal is the position in the declaration, for example E85 gives 3 and H2 gives 13.
        return ordinal
    }

    fun toResourceId(): Int {
        return when (this) {
            B7 -> R.drawable.fuel_types_b7
            E5 -> R.drawable.fuel_types_e5
            E85 -> R.drawable.fuel_types_e85
            LPG -> R.drawable.fuel_types_lpg
            E10 -> R.drawable.fuel_types_e10
            U98 -> R.drawable.fuel_types_u98
            B7_PLUS -> R.drawable.fuel_types_b7_plus
            B10 -> R.drawable.fuel_types_b10
            CNG -> R.drawable.fuel_types_cng
            LNG -> R.drawable.fuel_types_lng
            ELECTRIC -> R.drawable.fuel_types_electric
            AD_BLUE -> R.drawable.fuel_types_ad_blue
            H2 -> R.drawable.fuel_types_h2
            else -> R.drawable.undefined
        }
    }
    /**
     * Each name is the same identifier that toResourceId uses for that constant's drawable, so the
     * two mappings must be changed together.
     */
    fun toResourceName(): String {
        return when (this) {
            B7 -> "fuel_types_b7"
            E5 -> "fuel_types_e5"
            E85 -> "fuel_types_e85"
            LPG -> "fuel_types_lpg"
            E10 -> "fuel_types_e10"
            U98 -> "fuel_types_u98"
            B7_PLUS -> "fuel_types_b7_plus"
            B10 -> "fuel_types_b10"
            CNG -> "fuel_types_cng"
            LNG -> "fuel_types_lng"
            ELECTRIC -> "fuel_types_electric"
            AD_BLUE -> "fuel_types_ad_blue"
            H2 -> "fuel_types_h2"
            else -> "undefined"
        }
    }
    /**
     * Returns the string resource used as the label for the constant, with undefined as the label
     * for NOT_DEFINED.
     */
    fun toStringId(): Int {
        return when (this) {
            B7 -> R.string.b7
            E5 -> R.string.e5
            E85 -> R.string.e85
            LPG -> R.string.lpg
            E10 -> R.string.e10
            U98 -> R.string.u98
            B7_PLUS -> R.string.b7_plus
            B10 -> R.string.b10
            CNG -> R.string.cng
            LNG -> R.string.lng
            ELECTRIC -> R.string.electric
            AD_BLUE -> R.string.ad_blue
            H2 -> R.string.h2
            else -> R.string.undefined
        }
    }
}
