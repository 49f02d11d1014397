/*
 * Unlocks push pins one at a time on a background Timer, handling one pin every 50 ms from the
 * start and posting each unlock to the main thread. execute and each tick share one lock. A call
 * made during a run folds the pins not yet reached into the new list and restarts the timer. With
 * four pins, unlocks fall near 0, 50, 100 and 150 ms, and the fifth tick stops the timer and
 * clears the state.
 */
package com.veltania.core.utilities

import android.os.Handler
import android.os.Looper
import com.veltania.core.entities.PushPinBase
import com.veltania.core.entities.PushPinState
import java.util.Timer
import java.util.TimerTask

class PushPinAnimationTimer {

    companion object {

    }

    private var timer: Timer? = null

    private var pendingPins: List<PushPinBase>? = null
    private var pendingIndex: Int = 0

    @Synchronized
    fun execute(lockedPushPins: List<PushPinBase>) {

        val previousPins = pendingPins
        if (previousPins != null) {

            timer?.let {

                it.cancel()
                timer = null
            }

            // pendingIndex marks the next pin to handle, so subList holds only the pins the old
            // run had not reached.
            pendingPins = if (pendingIndex < previousPins.size) {

                val remainingPins = previousPins.subList(pendingIndex, previousPins.size)
                CoreHelper.union(remainingPins, lockedPushPins)

            } else
                lockedPushPins

        } else
            pendingPins = lockedPushPins

        pendingIndex = 0
        val ownTimer = Timer()
        timer = ownTimer
        timer?.scheduleAtFixedRate(object : TimerTask() {

            override fun run() = synchronized(this@PushPinAnimationTimer) {

                // A run of a timer that has since been replaced leaves the newer state alone.
                if (timer !== ownTimer) return
                val pins = pendingPins ?: return
                if (pendingIndex < pins.size) {

                    val pushPin = pins[pendingIndex++]
                    // Pins that are no longer LOCKED still use up a tick but post nothing.
                    if (pushPin.state.contains(PushPinState.LOCKED)) {

                        val mainHandler = Handler(Looper.getMainLooper())
                        mainHandler.post(UnlockTask(pushPin))
                    }

                } else {
                    timer?.let {
                        it.cancel()
                        timer = null
                    }
                    pendingIndex = 0
                    pendingPins = null
                }
            }
        }, 0, 50)
    }
}
