/*
 * Starts MapActivity several times under Robolectric and reads the latest showing dialog after
 * each start to see which of the served message, rate reminder or update notice appears.
 * ShadowDialog.reset before each start keeps shownDialog from returning a dialog left over from an
 * earlier start. The installed versionName is changed through the package manager's shadow, and
 * ApplicationSettings.updateState is read straight after to see the new state. A separate test
 * checks that MessageManager.mergeMessages keeps both a stored and a served message when the log
 * records none as shown.
 */
package com.veltania.gasnow

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.veltania.adnow.utilities.PreferenceHelper
import com.veltania.core.entities.ApplicationUpdateState
import com.veltania.core.entities.Message
import com.veltania.core.entities.Rate
import com.veltania.core.utilities.MessageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** At each start of the map, the served message (once), the app-update notice and the rate reminder. */
@RunWith(RobolectricTestRunner::class)
class MessagesJobTest {

    /**
     * Null when no dialog was created or the latest one is no longer showing.
     */
    private fun shownDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    private fun setInstalledVersion(version: String) {
        val application = RuntimeEnvironment.getApplication()
        // Edits the PackageInfo that the package manager returns for the app, so later reads of
        // versionName see the new value.
        shadowOf(application.packageManager).getInternalMutablePackageInfo(application.packageName).versionName = version
    }

    @Test
    fun theMessageShowsOnceThenTheRateReminderAndAnOlderVersionIsToldToUpdate() {
        val titles = ArrayList<String?>()
        // Each start records the title_text of its dialog, or null when there is none.
        for (start in 1..8) {
            ShadowDialog.reset()
            val map = StandIn.startMap()
            val dialog = shownDialog()
            titles.add(dialog?.findViewById<TextView>(R.id.title_text)?.text?.toString())
            // The served message waits for its use count (3), then goes with its OK button.
            if (start == 3) dialog!!.findViewById<Button>(R.id.first_button).performClick()
            // Seven uses counted, the eighth start asks for a rating: later.
            if (start == 8) {
                (dialog!!.findViewById<View>(R.id.rate_later_text).parent as View).performClick()
                assertNotNull(Rate.fromJson(PreferenceHelper.loadString("rate")).reminderDate)
            }
            // Each activity is paused, stopped and destroyed before the next start builds a new
            // one.
            map.pause().stop().destroy()
        }
        // At the eighth start a dialog is showing (dialog!! succeeded) but has no title_text view,
        // so null is recorded there too; only the third start shows "Welcome".
        assertEquals(listOf(null, null, "Welcome", null, null, null, null, null), titles)

        // The served versions: 4.0.0 the least, 4.4.36 the latest (this build is 4.4.36, code 1900).
        assertEquals(ApplicationUpdateState.NOT_DEFINED, ApplicationSettings.updateState)
        setInstalledVersion("3.9.0")
        // 3.9.0 is below the least served version, so an update is required.
        assertEquals(ApplicationUpdateState.REQUIRED, ApplicationSettings.updateState)
        setInstalledVersion("4.4.30")
        // 4.4.30 lies between the least and the latest served versions, so an update is only
        // available.
        assertEquals(ApplicationUpdateState.AVAILABLE, ApplicationSettings.updateState)
        ShadowDialog.reset()
        val map = StandIn.startMap().get()
        val update = shownDialog()!!
        assertEquals(map.getString(R.string.app_update_confirmation), update.findViewById<TextView>(R.id.description_text).text.toString())
        update.findViewById<Button>(R.id.first_button).performClick()
        // The intent that the notice's first button started, recorded by the activity's shadow.
        val store = shadowOf(map).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals(Uri.parse("market://details?id=com.veltania.gasnow"), store.data)
    }

    @Test
    fun aRefetchedConfigurationKeepsTheMessagesNotShownYet() {
        StandIn.setUp()
        // The message log of a start where no message was shown yet (uses counted, no ids).
        PreferenceHelper.saveString("messageLog", "{\"total_use_count\": 1, \"use_count\": 1}")
        val stored = Message()
        val served = Message()
        // The merged list is the stored message followed by the served one: neither is dropped,
        // because the log holds no shown ids.
        assertEquals(listOf(stored, served), MessageManager.mergeMessages(listOf(stored), listOf(served)))
    }

    @Test
    fun backOnTheServedMessageGoesOnToTheUpdateNotice() {
        // Set before any start so the update notice is due once the message is gone.
        setInstalledVersion("4.4.30")
        for (start in 1..3) {
            ShadowDialog.reset()
            val map = StandIn.startMap()
            if (start == 3) {
                val message = shownDialog()!!
                assertEquals("Welcome", message.findViewById<TextView>(R.id.title_text).text.toString())
                // Back dismisses the message. Idling the main looper then runs the work it posted,
                // so the update notice is showing before the check.
                message.onBackPressed()
                shadowOf(Looper.getMainLooper()).idle()
                assertEquals(map.get().getString(R.string.app_update_confirmation),
                    shownDialog()!!.findViewById<TextView>(R.id.description_text).text.toString())
            }
            map.pause().stop().destroy()
        }
    }
}
