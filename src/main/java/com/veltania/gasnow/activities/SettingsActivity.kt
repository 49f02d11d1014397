/*
 * Each switch is bound to an ApplicationSettings property through a Kotlin property reference, so
 * one loop shows the stored state and writes back every toggle. Two switches also take effect at
 * once: the theme switch changes the night mode, and the landscape switch changes this screen's
 * orientation. The radius field stores only text that parses as a number. The sub-screens are
 * opened for a result so their close button can chain into closeWithResult.
 */
package com.veltania.gasnow.activities

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.text.InputFilter
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.widget.doAfterTextChanged
import com.veltania.core.utilities.CoreHelper
import com.veltania.core.utilities.MinMaxInputFilter
import com.veltania.gasnow.ApplicationSettings
import com.veltania.gasnow.R
import com.veltania.gasnow.entities.Consts
import com.veltania.gasnow.utilities.Analytics
import com.veltania.gasnow.utilities.PrivacyManager
import com.veltania.gasnow.utilities.getActivity
import com.veltania.gasnow.widgets.SwitchWidget
import kotlin.reflect.KMutableProperty0

/**
 * Application settings. Every change is stored at once; the map applies standby, orientation,
 * units and radius when this screen returns (request 5000). Close returns 5001, as does a FAQ,
 * feedback or about screen closed with its own close button.
 */
class SettingsActivity : AppCompatActivity() {

    private lateinit var analytics: Analytics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_activity)
        analytics = Analytics(this, Analytics.Screen.SETTINGS)

        findViewById<View>(R.id.back_button).setOnClickListener { onBackPressed() }
        findViewById<View>(R.id.close_button).setOnClickListener { closeWithResult() }

        // KMutableProperty0 lets the loop both read and write the bound setting, with no separate
        // getter and setter for each switch.
        val switches = listOf<Pair<Int, KMutableProperty0<Boolean>>>(
            R.id.sound_switch to ApplicationSettings::isSoundOn,
            R.id.vibrate_switch to ApplicationSettings::isVibrateOn,
            R.id.standby_switch to ApplicationSettings::isStandbyOn,
            R.id.device_theme_switch to ApplicationSettings::isDeviceThemeOn,
            R.id.landscape_mode_switch to ApplicationSettings::isLandscapeModeOn,
            R.id.swipe_mode_closest_switch to ApplicationSettings::isSwipeModeClosest,
            R.id.kilometer_unit_switch to ApplicationSettings::isKilometerUnit)
        for ((id, setting) in switches) {
            val switchWidget = findViewById<SwitchWidget>(id)
            // Set before the listener is attached, so showing the stored state neither writes it
            // back nor triggers the side effects below.
            switchWidget.isChecked = setting.get()
            switchWidget.setOnCheckedChangeListener { _, isChecked ->
                setting.set(isChecked)
                when (id) {
                    // MODE_NIGHT_NO forces the light theme when the device theme is off;
                    // setDefaultNightMode recreates running activities to apply the change.
                    R.id.device_theme_switch -> AppCompatDelegate.setDefaultNightMode(
                        if (isChecked) AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM else AppCompatDelegate.MODE_NIGHT_NO)
                    // FULL_SENSOR allows every rotation, and portrait is locked otherwise.
                    R.id.landscape_mode_switch -> requestedOrientation =
                        if (isChecked) ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
            }
        }

        // The radius is sent to the server in one byte, so it is kept to 1..100 km.
        val searchRadiusEdit = findViewById<EditText>(R.id.search_radius_edit)
        searchRadiusEdit.filters = arrayOf<InputFilter>(MinMaxInputFilter(1, 100))
        // Written before doAfterTextChanged is attached, so the stored value is not saved again.
        searchRadiusEdit.setText(ApplicationSettings.searchRadius.toString())
        // Only text that parses is stored, so clearing the field keeps the last number. Deleting
        // "25" one digit at a time stores 2, then leaves 2 when the field becomes empty.
        searchRadiusEdit.doAfterTextChanged { text ->
            text.toString().toIntOrNull()?.let { ApplicationSettings.searchRadius = it }
        }

        findViewById<View>(R.id.privacy_text).setOnClickListener { PrivacyManager.getInstance().show(this) }
        // Each sub-screen is opened for a result so onActivityResult can close this screen too.
        findViewById<View>(R.id.faqs_text).setOnClickListener { open(FaqsActivity::class.java, Consts.FAGS_REQUEST_CODE) }
        findViewById<View>(R.id.feedback_text).setOnClickListener { open(FeedbackActivity::class.java, Consts.FEEDBACK_REQUEST_CODE) }
        findViewById<View>(R.id.about_text).setOnClickListener { open(AboutActivity::class.java, Consts.ABOUT_REQUEST_CODE) }
    }

    private fun open(activityClass: Class<*>, requestCode: Int) {
        startActivityForResult(Intent(this, activityClass), requestCode)
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
    }

    private fun closeWithResult() {
        setResult(Consts.SETTINGS_RESULT_CODE)
        finish()
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A sub-screen closed with its close button closes the settings too.
        when (requestCode) {
            // A sub-screen that finishes without setResult reports RESULT_CANCELED, and the
            // settings stay open.
            Consts.FAGS_REQUEST_CODE, Consts.FEEDBACK_REQUEST_CODE, Consts.ABOUT_REQUEST_CODE ->
                if (resultCode != RESULT_CANCELED) closeWithResult()
        }
    }

    override fun onBackPressed() {
        // No result is set, so the caller receives RESULT_CANCELED rather than
        // SETTINGS_RESULT_CODE.
        finish()
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Landscape hides the status bar and portrait shows it, as on the other screens.
        CoreHelper.setFullScreen(getActivity(), newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
    }

    override fun onResume() {
        super.onResume()
        analytics.setScreen(Analytics.Screen.SETTINGS)
    }
}
