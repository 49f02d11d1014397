/*
 * Checks the settings screen against what it stores, with no server involved. Each switch is
 * clicked once, and the ApplicationSettings value it controls must match the switch before the
 * click and follow it after. The search radius is stored straight from the text field. Finally the
 * FAQ screen is opened and its close result is fed back, which must also close the settings screen
 * with its own result code.
 */
package com.veltania.gasnow

import android.app.Application
import android.content.Intent
import android.provider.Settings
import android.widget.EditText
import com.veltania.gasnow.activities.FaqsActivity
import com.veltania.gasnow.activities.SettingsActivity
import com.veltania.gasnow.entities.Consts
import com.veltania.gasnow.widgets.SwitchWidget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The settings screen as the menu opens it (request 5000). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsScreenTest {

    @Before
    fun setUp() = StandIn.setUp()

    @Test
    fun switchesAndRadiusAreStoredAndAClosedFaqClosesTheSettings() {
        // Landscape mode applies only with the system's auto-rotate on.
        Settings.System.putInt(RuntimeEnvironment.getApplication().contentResolver, Settings.System.ACCELEROMETER_ROTATION, 1)
        // The empty intent has no extras; buildActivity supplies the component itself.
        val activity = Robolectric.buildActivity(SettingsActivity::class.java, Intent()).setup().get()

        // Each switch id is paired with a function rather than a value, so the setting is read
        // again after the click and not captured once.
        val settings = mapOf(
            R.id.sound_switch to { ApplicationSettings.isSoundOn },
            R.id.vibrate_switch to { ApplicationSettings.isVibrateOn },
            R.id.standby_switch to { ApplicationSettings.isStandbyOn },
            R.id.device_theme_switch to { ApplicationSettings.isDeviceThemeOn },
            R.id.landscape_mode_switch to { ApplicationSettings.isLandscapeModeOn },
            R.id.swipe_mode_closest_switch to { ApplicationSettings.isSwipeModeClosest },
            R.id.kilometer_unit_switch to { ApplicationSettings.isKilometerUnit })
        for ((id, setting) in settings) {
            val switchWidget = activity.findViewById<SwitchWidget>(id)
            // This holds whatever the stored default is, true or false, because the assertion
            // compares against the value read right now.
            assertEquals(setting(), switchWidget.isChecked)
            switchWidget.performClick()
            assertEquals(switchWidget.isChecked, setting())
        }
        // No looper idle happens between the text change and the check, so the radius must be
        // stored synchronously as the text changes.
        activity.findViewById<EditText>(R.id.search_radius_edit).setText("35")
        assertEquals(35, ApplicationSettings.searchRadius)

        activity.findViewById<android.view.View>(R.id.faqs_text).performClick()
        val faqs = shadowOf(activity).nextStartedActivityForResult
        assertEquals(FaqsActivity::class.java.name, faqs.intent.component!!.className)
        // The request code tells the settings screen which result it is getting back.
        assertEquals(Consts.FAGS_REQUEST_CODE, faqs.requestCode)

        // The FAQ screen closed with its close button (10001): the settings close with 5001.
        shadowOf(activity).receiveResult(faqs.intent, Consts.FAGS_RESULT_CODE, null)
        // receiveResult calls onActivityResult directly, so the screen is already finishing with
        // no idling needed.
        assertTrue(activity.isFinishing)
        assertEquals(Consts.SETTINGS_RESULT_CODE, shadowOf(activity).resultCode)
    }
}
