/*
 * Lists the pin actions, and enumSet rebuilds a set of them from an int bit mask.
 */
package com.veltania.core.entities

import java.util.EnumSet

/**
 * What the user did to a pin. A set of them is written to JSON as a bit mask, one bit (1 shl
 * ordinal) per action.
 */
enum class PushPinAction {
    CREATED;

    companion object {
        /**
         * Reads back the bit mask written by Helper.putEnumSet; bits without an action are ignored.
         */
        @JvmStatic
        fun enumSet(bits: Int): EnumSet<PushPinAction> {
            val set = EnumSet.noneOf(PushPinAction::class.java)
            for (action in values())
                // For example, bits 1 gives {CREATED}, bits 2 gives an empty set because no action
                // has ordinal 1, and bits 3 gives {CREATED}.
                if (bits and (1 shl action.ordinal) != 0)
                    set.add(action)
            return set
        }
    }
}
