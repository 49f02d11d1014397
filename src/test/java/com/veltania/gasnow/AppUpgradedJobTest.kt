/*
 * Checks that a package-replaced broadcast applies whatever consent is stored at that moment.
 * After an accepted consent, the broadcast leaves one SET_CONSENT job with CONSENT_GIVEN true.
 * After a refusal made from the settings screen, a second broadcast ends with the collection flag
 * reading "false". The order matters: accept, broadcast, refuse in settings, broadcast again.
 */
package com.veltania.gasnow

import android.app.job.JobScheduler
import android.content.Intent
import android.os.Looper
import android.view.View
import com.raltatia.SdkContextProvider
import com.veltania.gasnow.activities.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** After an update of the app, the manifest's AppUpgradedReceiver follows the consent the CMP stored. */
@RunWith(RobolectricTestRunner::class)
class AppUpgradedJobTest {

    @Test
    fun anUpgradeStartsCollectionWithTheStoredConsentAndStopsItWithout() {
        val application = RuntimeEnvironment.getApplication()
        // The SDK's collection flag, as the Raltatia SDK keeps it.
        val collection = { SdkContextProvider.getString(application, null, "com.default.dce") }

        // A first start with location allowed all the time: the consent window opens, the user accepts.
        StandIn.consent(StandIn.startMap(background = true).get(), accept = true)
        application.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        // Idling the main looper lets the broadcast's receiver run before the scheduler is
        // queried. single() then fails when no job, or more than one, is pending.
        shadowOf(Looper.getMainLooper()).idle()
        // The consent task of the start handed to the job scheduler.
        val job = application.getSystemService(JobScheduler::class.java).allPendingJobs.single()
        assertEquals("SET_CONSENT", job.transientExtras.getString("EXECUTION_TYPE"))
        assertTrue(job.transientExtras.getBoolean("CONSENT_GIVEN"))

        // Settings -> Privacy opens the window again: the user refuses.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.privacy_text).performClick()
        StandIn.consent(settings, accept = false)
        application.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        // No idle follows this second broadcast, so waitUntil polls for the flag. The assertion
        // after it reports the actual value if the flag never changed.
        waitUntil { collection() == "false" }
        assertEquals("false", collection())
    }
}
