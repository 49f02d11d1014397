/*
 * Reacts to the user's choice on a background-location prompt for MapActivity, either requesting
 * that permission or starting tracking directly.
 */
package com.veltania.gasnow.activities

import androidx.core.app.ActivityCompat
import com.veltania.gasnow.ApplicationSettings

internal class BackgroundPermissionHandler(private val activity: MapActivity): (Int) -> Unit {

    override fun invoke(choice: Int) {
        onBackgroundPermissionChoice(choice)
    }

    private fun onBackgroundPermissionChoice(choice: Int) {
        // Cleared first, so the prompt is not offered again whichever choice was made.
        ApplicationSettings.shouldRequestBackgroundLocation = false

        if (choice == 0) {
            ActivityCompat.requestPermissions(
                activity,
                arrayOf("android.permission.ACCESS_BACKGROUND_LOCATION"),
                1000
            )
        }
        else {
            activity.initTracking()
        }
    }
}
