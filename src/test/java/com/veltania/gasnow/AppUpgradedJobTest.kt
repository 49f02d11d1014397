package com.veltania.gasnow

import android.app.job.JobScheduler
import android.content.Intent
import android.os.Looper
import com.lorveria.consents.ConsentsManager
import com.raltatia.SdkContextProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J27: after an update of the app, the manifest's AppUpgradedReceiver follows the consent the CMP stored. */
@RunWith(RobolectricTestRunner::class)
class AppUpgradedJobTest {

    @Test
    fun anUpgradeStartsCollectionWithTheStoredConsentAndStopsItWithout() {
        // The application's start queued its consent download: the stand-in's certificate is trusted before it runs.
        StandIn.setUp(withServer = true)
        val application = RuntimeEnvironment.getApplication()
        // The SDK's collection flag, as the Raltatia SDK keeps it.
        val collection = { SdkContextProvider.getString(application, null, "com.default.dce") }

        ConsentsManager.setSdkConsent(application, true)
        application.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        shadowOf(Looper.getMainLooper()).idle()
        // The consent task of the start handed to the job scheduler.
        val job = application.getSystemService(JobScheduler::class.java).allPendingJobs.single()
        assertEquals("SET_CONSENT", job.transientExtras.getString("EXECUTION_TYPE"))
        assertTrue(job.transientExtras.getBoolean("CONSENT_GIVEN"))

        ConsentsManager.setSdkConsent(application, false)
        application.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        waitUntil { collection() == "false" }
        assertEquals("false", collection())
    }
}
