/*
 * Lists payment methods, each with a distinct power-of-two flag so a set of them fits in one Int
 * bitmask, and maps each to a code string, a card drawable and a display name.
 */
package com.veltania.gasnow.entities

import com.veltania.core.utilities.CoreHelper
import com.veltania.gasnow.R

/**
 * Each flag is its own bit, so CASH and CHECK together give 1 or 4 = 5, and testing a mask with
 * and-flag tells whether a method is present.
 */
enum class Payment(val flag: Int) {
    CASH(1),
    CREDIT_CARD(2),
    CHECK(4),
    DKV(8),
    SHELL(16),
    EASY_FUEL(32),
    TICKET_FLEET_PRO(64),
    TOTAL_FLEET(128),
    AUCHAN(256),
    CARREFOUR(512),
    INTERMARCHE(1024),
    LECLERC(2048);

    /**
     * Fixed text that does not depend on the device language, unlike toStringName.
     */
    fun toCode(): String = when (this) {
        CASH -> "Cash"
        CREDIT_CARD -> "Credit Card"
        CHECK -> "Check"
        DKV -> "DKV"
        SHELL -> "Shell"
        EASY_FUEL -> "Easyfuel"
        TICKET_FLEET_PRO -> "Ticket Fleet Pro"
        TOTAL_FLEET -> "Total Fleet"
        AUCHAN -> "Auchan"
        CARREFOUR -> "Carrefour"
        INTERMARCHE -> "Intermarché"
        LECLERC -> "E.Leclerc"
    }

    fun toResourceId(): Int = when (this) {
        CASH -> R.drawable.cards_cash
        CREDIT_CARD -> R.drawable.cards_card
        CHECK -> R.drawable.cards_payment_check
        DKV -> R.drawable.cards_dkv
        SHELL -> R.drawable.cards_shell
        EASY_FUEL -> R.drawable.cards_easyfuel
        // TICKET_FLEET_PRO is drawn with the edenred card image.
        TICKET_FLEET_PRO -> R.drawable.cards_edenred
        TOTAL_FLEET -> R.drawable.cards_total
        AUCHAN -> R.drawable.cards_auchan
        CARREFOUR -> R.drawable.cards_carrefour
        INTERMARCHE -> R.drawable.cards_intermarche
        LECLERC -> R.drawable.cards_leclerc
    }

    /**
     * Only CASH, CREDIT_CARD and CHECK read localized strings through CoreHelper; the brand names
     * are returned as fixed text.
     */
    fun toStringName(): String = when (this) {
        CASH -> CoreHelper.getString(R.string.cash)
        CREDIT_CARD -> CoreHelper.getString(R.string.credit_card)
        CHECK -> CoreHelper.getString(R.string.payment_check)
        DKV -> "DKV"
        SHELL -> "Shell"
        EASY_FUEL -> "Easyfuel"
        TICKET_FLEET_PRO -> "Ticket Fleet Pro"
        TOTAL_FLEET -> "Total Fleet"
        AUCHAN -> "Auchan"
        CARREFOUR -> "Carrefour"
        INTERMARCHE -> "Intermarché"
        LECLERC -> "E.Leclerc"
    }
}
