/*
 * Checks that the landscape and device-theme switches on the settings screen change the
 * orientation and night mode of activities created after them, including a map started again
 * later. The run uses the night qualifier with auto-rotate on, so only the stored settings decide
 * between full-sensor and portrait and between night and day. Both settings are put back to on at
 * the end, the values the test started from.
 */
package com.veltania.gasnow

import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.provider.Settings
import com.veltania.gasnow.activities.AboutActivity
import com.veltania.gasnow.activities.SettingsActivity
import com.veltania.gasnow.widgets.SwitchWidget
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The landscape and device-theme settings reach every activity started after them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "night")
class DisplaySettingsJobTest {

    private fun set(settings: SettingsActivity, id: Int, on: Boolean) {
        val switchWidget = settings.findViewById<SwitchWidget>(id)
        // Clicks only when the switch differs from the wanted state, because each click toggles
        // it. Calling set twice with the same value therefore changes it at most once.
        if (switchWidget.isChecked != on) switchWidget.performClick()
    }

    private fun nextActivity(): Activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()

    /**
     * Masks uiMode with UI_MODE_NIGHT_MASK, so other bits of the mode, such as the device type,
     * never affect the check.
     */
    private val Activity.isNight get() =
        (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

    @Test
    fun landscapeAndDeviceThemeApplyToTheNextActivities() {
        // The device: auto-rotate on, dark theme (qualifiers); the app's settings as stored: both on.
        Settings.System.putInt(RuntimeEnvironment.getApplication().contentResolver, Settings.System.ACCELEROMETER_ROTATION, 1)
        ApplicationSettings.isLandscapeModeOn = true
        ApplicationSettings.isDeviceThemeOn = true
        val map = StandIn.startMap()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, map.get().requestedOrientation)
        assertEquals(true, map.get().isNight)

        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        set(settings, R.id.landscape_mode_switch, false)
        set(settings, R.id.device_theme_switch, false)
        // AboutActivity serves only as a newly created activity that reads the changed settings.
        // The map created earlier is not checked until it is restarted.
        val next = nextActivity()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, next.requestedOrientation)
        assertEquals(false, next.isNight)

        // Kept: the next start of the app applies them too.
        map.pause().stop().destroy()
        val restarted = StandIn.startMap().get()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, restarted.requestedOrientation)
        assertEquals(false, restarted.isNight)
        ApplicationSettings.isLandscapeModeOn = true
        ApplicationSettings.isDeviceThemeOn = true
    }
}
