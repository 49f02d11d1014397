/*
 * Lists four opening-hours categories, each with a one-letter key, and maps each to a popup
 * drawable for its on or off state and to a label string.
 */
package com.veltania.gasnow.entities

import com.veltania.gasnow.R

enum class OpeningHoursType(val key : String) {
    CASH_REGISTER("c"),
    PAYMENT_TERMINAL("p"),
    E85("e"),
    LPG("l");

    companion object {
        /**
         * Throws NoSuchElementException when no constant has the given key.
         */
        fun valueOfKey(key: String) = values().first { it.key == key }
    }

    /**
     * isOn chooses between the on and off drawable for the same category.
     */
    fun toResourceId(isOn: Boolean): Int {
        return if (isOn) {
            when (this) {
                CASH_REGISTER -> R.drawable.popup_cash_register_on
                PAYMENT_TERMINAL -> R.drawable.popup_payment_terminal_on
                E85 -> R.drawable.popup_e85_on
                LPG -> R.drawable.popup_lpg_on
            }
        } else {
            when (this) {
                CASH_REGISTER -> R.drawable.popup_cash_register_off
                PAYMENT_TERMINAL -> R.drawable.popup_payment_terminal_off
                E85 -> R.drawable.popup_e85_off
                LPG -> R.drawable.popup_lpg_off
            }
        }
    }

    fun toStringId(): Int {
        return when (this) {
            CASH_REGISTER -> R.string.cash_register
            PAYMENT_TERMINAL -> R.string.payment_terminal
            E85 -> R.string.short_e85
            LPG -> R.string.short_lpg
        }
    }
}
