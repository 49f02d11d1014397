/*
 * Robolectric tests of two PushPin enums. The first checks which single state
 * PushPinState.getVisualState picks from a set of states. The second checks that a PushPinAction
 * set, written by Helper.putEnumSet as an int under "as", comes back through
 * PushPinAction.enumSet. A mask of 33 (bits 0 and 5) decodes to CREATED alone, so bit 0 is
 * CREATED.
 */
package com.veltania.core

import android.app.Application
import com.veltania.adnow.utilities.Helper
import com.veltania.core.entities.PushPinAction
import com.veltania.core.entities.PushPinState
import com.veltania.core.entities.PushPinState.CLUSTERED
import com.veltania.core.entities.PushPinState.EXCLUDED
import com.veltania.core.entities.PushPinState.FILTERED
import com.veltania.core.entities.PushPinState.LOCKED
import com.veltania.core.entities.PushPinState.MINIMIZED
import com.veltania.core.entities.PushPinState.NOT_DEFINED
import com.veltania.core.entities.PushPinState.UNKNOWN
import com.veltania.core.entities.PushPinState.VISIBLE
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.EnumSet

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PushPinTest {

    @Test
    fun visualStateFollowsPrecedence() {
        // Precedence read from the cases: EXCLUDED over LOCKED over CLUSTERED over VISIBLE.
        // MINIMIZED, FILTERED and UNKNOWN never win, and a set holding none of the four gives
        // NOT_DEFINED, even when it is not empty.
        val cases = mapOf(
            EnumSet.of(VISIBLE, EXCLUDED, LOCKED, CLUSTERED) to EXCLUDED,
            EnumSet.of(VISIBLE, LOCKED, CLUSTERED) to LOCKED,
            EnumSet.of(VISIBLE, CLUSTERED, MINIMIZED) to CLUSTERED,
            EnumSet.of(VISIBLE, MINIMIZED, FILTERED, UNKNOWN) to VISIBLE,
            EnumSet.of(MINIMIZED, FILTERED) to NOT_DEFINED,
            EnumSet.noneOf(PushPinState::class.java) to NOT_DEFINED
        )
        for ((state, expected) in cases)
            // The set's text is the failure message, so a broken case names itself.
            assertEquals(state.toString(), expected, PushPinState.getVisualState(state))
    }

    @Test
    fun actionSetRoundTripsThroughItsBitMask() {
        val json = JSONObject()
        Helper.putEnumSet(json, "as", EnumSet.of(PushPinAction.CREATED))
        // getInt must succeed, so the set is written as a number, not as an array.
        assertEquals(EnumSet.of(PushPinAction.CREATED), PushPinAction.enumSet(json.getInt("as")))

        Helper.putEnumSet(json, "as", EnumSet.noneOf(PushPinAction::class.java))
        // The empty set also gives an int, and that int decodes back to no actions.
        assertEquals(EnumSet.noneOf(PushPinAction::class.java), PushPinAction.enumSet(json.getInt("as")))
        // Bits of no known action are ignored.
        assertEquals(EnumSet.of(PushPinAction.CREATED), PushPinAction.enumSet(1 or (1 shl 5)))
    }
}
