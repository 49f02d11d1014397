/*
 * Tests price alerts end to end under Robolectric. The menu opens PriceAlertActivity, whose saved
 * thresholds and radius end up in ApplicationSettings, and a token refresh goes through
 * FirebaseMessagingServiceEx. The enqueued "AlertWork" unique work is run by hand through worker,
 * and the query it sends is read back from StandIn.server.alerts. That alert is then fed back as a
 * push message, and the notification's intent is checked to open MapActivity at the station.
 * worker builds the ListenableWorker from the WorkInfo with WorkManager's own configuration, so
 * the worker runs the way WorkManager would create it. Other tests cover turning the alert on once
 * background location is granted, running the check without the location permission, and two
 * successive notifications each carrying its own station id.
 */
package com.veltania.gasnow

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import androidx.startup.InitializationProvider
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.WorkForegroundUpdater
import androidx.work.impl.utils.WorkProgressUpdater
import com.google.firebase.messaging.RemoteMessage
import com.veltania.gasnow.activities.MapActivity
import com.veltania.gasnow.activities.PriceAlertActivity
import com.veltania.gasnow.entities.Brand
import com.veltania.gasnow.entities.Consts
import com.veltania.gasnow.entities.FuelType
import com.veltania.gasnow.fragments.SwipeFragment
import com.veltania.gasnow.utilities.FirebaseMessagingServiceEx
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.UUID
import java.util.concurrent.TimeUnit

/** Alert settings saved to the stand-in, the periodic check's query, the push message's notification. */
@RunWith(RobolectricTestRunner::class)
class PriceAlertJobTest {

    @Test
    fun aSavedThresholdIsCheckedAndItsAlertOpensTheStation() {
        keepOneCar()
        val map = StandIn.startMap(background = true).get()
        // The manifest's startup provider initializes WorkManager: a device creates it at the start,
        // Robolectric only on first use.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.veltania.gasnow.androidx-startup")
        tapMenu(map, R.id.menu_price_alert_layout)
        // The menu tap starts the alert screen for a result; its intent and request code are taken
        // from the map's shadow.
        val started = shadowOf(map).nextStartedActivityForResult
        assertEquals(Consts.PRICE_ALERT_REQUEST_CODE, started.requestCode)

        // The vehicle's fuels are offered (B7, B7+): a B7 threshold and a 10 km radius, saved.
        val alerts = Robolectric.buildActivity(PriceAlertActivity::class.java, started.intent).setup().get()
        val rows = alerts.findViewById<RecyclerView>(R.id.fuel_price_threshold_recycler_view)
        // One threshold row for each of the vehicle's two fuels.
        assertEquals(2, rows.childCount)
        // Each field is focused, filled and then unfocused, the same sequence a user makes, before
        // saving.
        rows.getChildAt(0).findViewById<EditText>(R.id.price_edit).apply { requestFocus(); setText("1.9"); clearFocus() }
        alerts.findViewById<EditText>(R.id.alert_radius_edit).apply { requestFocus(); setText("10"); clearFocus() }
        (alerts.findViewById<View>(R.id.save_button).parent as View).performClick()
        // Saving finishes the activity, so the wait for isFinishing is the point after which the
        // result and settings can be read.
        settle { alerts.isFinishing }
        assertEquals(Consts.PRICE_ALERT_RESULT_CODE, shadowOf(alerts).resultCode)
        assertEquals(10, ApplicationSettings.alertRadius)
        // The threshold is stored on the B7 entry of the notification values.
        assertEquals(1.9, ApplicationSettings.notification.values.first { it.fuelType == FuelType.B7 }.priceThreshold, 1e-9)

        // A token refresh saves the id and new token only: the server keeps the thresholds.
        Robolectric.buildService(FirebaseMessagingServiceEx::class.java).create().get().onNewToken("refreshed-token")
        settle { ApplicationSettings.notification.token == "refreshed-token" }

        // The periodic check, as WorkManager runs the work it was given: its query reaches the stand-in,
        // which finds the cheapest B7 at or under 1.9 within 10 km.
        val context = RuntimeEnvironment.getApplication()
        // single() requires exactly one work under the unique name once the map has started.
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("AlertWork").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        // Baseline so the wait below sees an alert query sent by this run.
        val sent = StandIn.server.alerts().size
        // The returned future is not awaited; the wait on the server's alert list is the
        // completion signal.
        worker(context, work).startWork()
        settle { StandIn.server.alerts().size > sent }
        val message = StandIn.server.alerts().last()
        // The fuel type travels as the string of its numeric value.
        assertEquals(FuelType.B7.value.toString(), message["fuel_type"])

        // That alert as a push message: the notification opens the map at its station.
        Robolectric.buildService(FirebaseMessagingServiceEx::class.java).create().get().onMessageReceived(RemoteMessage(message))
        // single() also checks that exactly one notification was posted.
        val notification = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // savedIntent is the Intent wrapped by the notification's PendingIntent.
        val opened = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MapActivity::class.java.name, opened.component!!.className)
        assertEquals(message["id"], opened.getStringExtra("gas_station_id"))
        val station = StandIn.startMap(intent = opened, background = true).get()
        val swipe = station.supportFragmentManager.findFragmentById(R.id.swipe_fragment) as SwipeFragment
        // The swipe fragment's pin is set once the station from the intent has loaded.
        settle { swipe.pushPin != null }
        assertEquals(message["id"], swipe.pushPin!!.id.toString())
    }

    @Test
    fun anAlertTurnedOnOnceBackgroundLocationIsGrantedIsSaved() {
        keepOneCar()
        ApplicationSettings.shouldRequestBackgroundLocation = true
        val map = StandIn.startMap().get()
        tapMenu(map, R.id.menu_price_alert_layout)
        val alerts = Robolectric.buildActivity(PriceAlertActivity::class.java, shadowOf(map).nextStartedActivityForResult.intent).setup().get()
        // Without background location the alert shows off; turning it on asks for the permission, which is granted.
        val off = alerts.findViewById<CompoundButton>(R.id.activation_switch)
        assertTrue(off.isChecked)
        off.performClick()
        // The dialog's first button goes on to ask for the permission.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.first_button).performClick()
        // Robolectric does not answer permission requests on its own: the grant is set on the
        // shadow, and the result callback is called directly with a granted result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        alerts.onRequestPermissionsResult(1000, arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        settle { !ApplicationSettings.notification.isDisabled }
        assertFalse(ApplicationSettings.notification.isDisabled)
    }

    /** Without the location permission the periodic check has nothing to ask, and its run ends. */
    @Test
    fun theCheckEndsWithoutTheLocationPermission() {
        StandIn.setUp()
        // Sets up WorkManager the way the manifest's startup provider does, because no activity is
        // started in this test.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.veltania.gasnow.androidx-startup")
        val context = RuntimeEnvironment.getApplication()
        com.veltania.gasnow.utilities.NotificationManager.getInstance().start(context)
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("AlertWork").get().single()
        // The 5-second timeout makes a run that never ends fail with a TimeoutException rather
        // than hang; success is expected even without the permission.
        assertEquals(ListenableWorker.Result.success(), worker(context, work).startWork().get(5, TimeUnit.SECONDS))
    }

    /** Two alerts in a row: each notification opens its own station, not the first one's. */
    @Test
    fun eachAlertOpensItsOwnStation() {
        StandIn.setUp()
        val context = RuntimeEnvironment.getApplication()
        val service = Robolectric.buildService(FirebaseMessagingServiceEx::class.java).create().get()
        // Two random ids let each notification be matched to its own message.
        for (id in listOf(UUID.randomUUID().toString(), UUID.randomUUID().toString())) {
            Thread.sleep(5)
            service.onMessageReceived(RemoteMessage(mapOf("type" to "PriceAlert", "id" to id, "name" to "Station",
                "brand" to Brand.TOTAL.value.toString(), "fuel_type" to FuelType.B7.value.toString(), "fuel_price" to "1.800")))
            // last() is the notification just posted for this message.
            val notification = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.last()
            assertEquals(id, shadowOf(notification.contentIntent).savedIntent.getStringExtra("gas_station_id"))
        }
    }

    /** The worker made as WorkManager makes it: its factory, the class and id of the enqueued work. */
    private fun worker(context: Context, work: WorkInfo): ListenableWorker {
        // WorkManagerImpl exposes the database, processor and executors that the parameters need
        // and the public WorkManager hides.
        val workManager = WorkManagerImpl.getInstance(context)
        val configuration = workManager.configuration
        // WorkManager adds the worker's class name to a request's tags, so the tag ending in
        // AlertWorker names the class to create.
        val className = work.tags.single { it.endsWith("AlertWorker") }
        // Empty input data, with a run attempt count of 0 and a generation of 0, as for a first
        // run.
        val parameters = WorkerParameters(work.id, Data.EMPTY, work.tags, WorkerParameters.RuntimeExtras(), 0, 0,
            configuration.executor, workManager.workTaskExecutor, configuration.workerFactory,
            WorkProgressUpdater(workManager.workDatabase, workManager.workTaskExecutor),
            WorkForegroundUpdater(workManager.workDatabase, workManager.processor, workManager.workTaskExecutor))
        // Uses the configured factory and falls back to creating the class by name; the !! fails
        // the test if neither gives a worker.
        return configuration.workerFactory.createWorkerWithDefaultFallback(context, className, parameters)!!
    }
}
