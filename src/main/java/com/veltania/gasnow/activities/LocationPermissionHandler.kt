/*
 * Reacts to a location permission result for MapActivity: a refusal shows the rate reminder, and a
 * grant does nothing.
 */
package com.veltania.gasnow.activities

private class LocationPermissionHandler(private val activity: MapActivity): (Boolean) -> Unit {

    override fun invoke(granted: Boolean) {
        onPermissionResult(granted)
    }

    private fun onPermissionResult(granted: Boolean) {
        if (!granted) {
            activity.showRateReminder()
        }
    }
}
