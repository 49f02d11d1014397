/*
 * Closes the push pin editor on MapActivity, restoring the map's controls and refreshing the map.
 */
package com.veltania.gasnow.activities

import android.view.View
import android.view.ViewGroup
import com.veltania.core.entities.PushPinAction
import com.veltania.core.entities.PushPinState
import com.veltania.gasnow.entities.StationPushPin

internal class PushPinDismissAction(
    private val pin: StationPushPin,
    private val activity: MapActivity,
    private val group: ViewGroup): () -> Unit {

    override fun invoke() {
        dismissPushPinEdit()
    }

    fun dismissPushPinEdit() {
        // A pin whose action state lacks CREATED is marked excluded, then removed both from the
        // pin list and through removePushPin.
        if (!pin.actionState.contains(PushPinAction.CREATED)) {
            // Mark the original pin as excluded
            pin.state = pin.state.also { it.add(PushPinState.EXCLUDED) }

            activity.mapViewModel.mapPushPins.remove(pin)
            activity.mapViewModel.removePushPin(pin)
        }

        activity.menuButton.visibility = View.VISIBLE
        activity.topLayout.visibility = View.VISIBLE
        activity.bottomLayout.visibility = View.VISIBLE
        group.visibility = View.GONE
        // Cleared before refreshMap, so the refresh runs with no pin in edit.
        activity.mapViewModel.editPushPin = null

        activity.mapViewModel.refreshMap()
    }
}
