/*
 * Names the states a pin can be in, and reduces a set of them to the single state a marker widget
 * acts on.
 */
package com.veltania.core.entities

import java.util.EnumSet

enum class PushPinState {
    NOT_DEFINED,
    VISIBLE,
    CLUSTERED,
    EXCLUDED,
    LOCKED,
    MINIMIZED,
    FILTERED,
    UNKNOWN;

    companion object {
        /**
         * The one state a marker widget acts on. EXCLUDED wins over everything, a LOCKED pin is
         * not shown yet, a CLUSTERED pin is hidden in its cluster; MINIMIZED, FILTERED and UNKNOWN
         * only change the look and are not visual states.
         */
        @JvmStatic
        fun getVisualState(state: EnumSet<PushPinState>): PushPinState {
            // The checks run in this order, so {VISIBLE, LOCKED, CLUSTERED} gives LOCKED, and
            // {MINIMIZED} or an empty set gives NOT_DEFINED.
            return when {
                state.contains(EXCLUDED) -> EXCLUDED
                state.contains(LOCKED) -> LOCKED
                state.contains(CLUSTERED) -> CLUSTERED
                state.contains(VISIBLE) -> VISIBLE
                else -> NOT_DEFINED
            }
        }
    }
}
