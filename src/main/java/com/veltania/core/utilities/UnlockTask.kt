/*
 * Removes LOCKED from a pin's state and assigns the set back through the state property; the timer
 * runs it on the main thread.
 */
package com.veltania.core.utilities

import com.veltania.core.entities.PushPinBase
import com.veltania.core.entities.PushPinState

internal class UnlockTask(private val base: PushPinBase) : Runnable {

    override fun run() {

        val state = base.state
        state.remove(PushPinState.LOCKED)
        base.state = state
    }
}
