package com.veltania.gasnow

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import androidx.recyclerview.widget.RecyclerView
import com.veltania.adnow.utilities.Helper
import com.veltania.gasnow.activities.MapActivity
import com.veltania.gasnow.activities.StationActivity
import com.veltania.gasnow.entities.Consts
import com.veltania.gasnow.entities.Payment
import com.veltania.gasnow.entities.StationPushPin
import com.veltania.gasnow.entities.ValueLog
import com.veltania.gasnow.entities.ValueType
import com.veltania.gasnow.fragments.StationFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.UUID

/** Edit a station's payments from its card (StationActivity menu_index 5, request 300). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StationScreenTest {

    /**
     * Saving goes to the server, so each test starts it and marks the device online.
     */
    @Before
    fun setUp() = StandIn.setUp(withServer = true)

    @Test
    fun anAddedPaymentIsSavedAndReturnedAs301() {
        // The same id identifies the station in the intent and in the later read from the server.
        val id = "5a7e0000-0000-4000-8000-000000000004"
        // The extras SwipeFragment passes for the payments edit button.
        val intent = Intent(RuntimeEnvironment.getApplication(), StationActivity::class.java)
            .putExtra("menu_index", 5).putExtra("id", UUID.fromString(id))
            .putExtra("address", "1 Rue Test").putExtra("postcode", "75011").putExtra("city", "Paris")
            .putExtra("country_code", "FR").putExtra("phone", "0102030405").putExtra("fuel_prices", "[]")
            .putExtra("payment", Payment.CASH.flag.toLong()).putExtra("service", 0L)
        val activity = Robolectric.buildActivity(StationActivity::class.java, intent).setup().get()
        val saveButton = activity.findViewById<ImageButton>(R.id.save_button)
        // Save stays hidden until something has changed.
        assertEquals(View.GONE, saveButton.visibility)

        // Utilities.payments lists CASH, then CREDIT_CARD: the second cell adds the card.
        activity.findViewById<RecyclerView>(R.id.payment_recycler_view).getChildAt(1)
            .findViewById<View>(R.id.payment_layout).performClick()
        // Adding a payment counts as a change and shows Save.
        assertEquals(View.VISIBLE, saveButton.visibility)
        (saveButton.parent as View).performClick()
        // Saving waits on the server round trip, so the test idles the main looper until the
        // screen finishes.
        waitUntil { activity.isFinishing }

        val result = shadowOf(activity)
        assertEquals(Consts.STATION_EDIT_RESULT_CODE, result.resultCode)
        // The expected value is the station's CASH flag with CREDIT_CARD added.
        val payment = (Payment.CASH.flag or Payment.CREDIT_CARD.flag).toLong()
        assertEquals(payment, result.resultIntent.getLongExtra("payment", 0))
        // Extras the edit did not touch are handed back unchanged.
        assertEquals("1 Rue Test", result.resultIntent.getStringExtra("address"))
        // The value logs come back as a JSON map keyed by value type; the payment log written by
        // this save has the account code "°".
        val logs = Helper.getHashMap(result.resultIntent.getStringExtra("value_logs"), ValueLog::class.java)
        assertEquals("°", logs[ValueType.PAYMENT.key]!!.accountCode)
        // The stand-in keeps the new payments.
        assertEquals(payment, (StandIn.server.station(id)["sp"] as Number).toLong())
    }
}

/**
 * Add a station, from the menu (StationActivity menu_index 0) to the map, where StationFragment
 * submits it and its photo, and back to StationActivity with "close".
 */
@RunWith(RobolectricTestRunner::class)
class NewStationScreenTest {

    @Test
    fun aNewStationIsPlacedOnTheMapAndSubmittedWithItsPhoto() {
        // Set up inside the test, since this flow also needs a location and the map.
        StandIn.setUp(withServer = true)
        StandIn.locate()
        // The controller is kept so later intents can be delivered to the running map.
        val map = Robolectric.buildActivity(MapActivity::class.java).setup()
        // The map's start must have filled the settings items before the new-station screen is
        // built.
        waitUntil { ApplicationSettings.settingsItems.isNotEmpty() }

        // Menu index 0 opens the screen for a new station, with no id or station extras.
        val intent = Intent(RuntimeEnvironment.getApplication(), StationActivity::class.java).putExtra("menu_index", 0)
        val station = Robolectric.buildActivity(StationActivity::class.java, intent).setup()
        val activity = station.get()
        activity.findViewById<EditText>(R.id.name_edit).setText("Station Nouvelle")
        activity.findViewById<EditText>(R.id.address_edit).setText("2 Rue Neuve")
        // One press of the first fuel row's plus button sets its price to 0.01, which the placed
        // pin must carry.
        activity.findViewById<RecyclerView>(R.id.fuel_price_recycler_view).getChildAt(0)
            .findViewById<View>(R.id.plus_button).performClick()

        // The camera writes the photo to the file shared through the FileProvider.
        activity.findViewById<View>(R.id.photo_layout).performClick()
        // The camera intent is only recorded and never run, so the test writes the photo itself.
        val capture = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        val uri = capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // An 8×8 JPEG is written at the file named by the output URI's last segment, inside the
        // app's files directory.
        File(activity.filesDir, uri.lastPathSegment!!).outputStream().use {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // With an output URI given, a camera reports success with no data, so RESULT_OK and null
        // match that.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null)

        (activity.findViewById<ImageButton>(R.id.save_button).parent as View).performClick()
        // Saving a new station does not finish the screen; it starts the map with the pin as JSON.
        val placed = shadowOf(activity).nextStartedActivity
        assertEquals(MapActivity::class.java.name, placed.component!!.className)
        val pushPin = Helper.getObject(placed.getStringExtra("push_pin"), StationPushPin::class.java)
        assertEquals("Station Nouvelle", pushPin.name)
        // The price is compared within 1e-9, since it is a double.
        assertEquals(0.01, pushPin.fuelPrices.single().accountPrice, 1e-9)

        // Delivering the intent to the running map makes it show StationFragment for the pin.
        map.newIntent(placed)
        waitUntil { map.get().supportFragmentManager.findFragmentById(R.id.fragment_layout) != null }
        val fragment = map.get().supportFragmentManager.findFragmentById(R.id.fragment_layout) as StationFragment
        fragment.requireView().findViewById<View>(R.id.submit_button).performClick()
        // The first button of the confirm dialog goes ahead with the submission.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.first_button).performClick()
        // Peeking leaves the close intent queued so it can be taken and delivered next.
        waitUntil { shadowOf(map.get()).peekNextStartedActivity()?.getBooleanExtra("close", false) == true }

        // Delivering the map's close intent to the station screen makes it finish.
        station.newIntent(shadowOf(map.get()).nextStartedActivity)
        assertTrue(activity.isFinishing)
        val saved = StandIn.server.station(pushPin.id.toString())
        assertEquals("Station Nouvelle", saved["sn"])
        // The server's request log shows that the photo was uploaded too.
        assertTrue(StandIn.server.requests().contains("POST /GasNow/Station/Photo"))

        // Another station placed, then quit: its pin leaves the map, the saved one stays
        val model = map.get().mapViewModel
        val other = "5a7e0000-0000-4000-8000-0000000000ff"
        // The pin JSON is copied with its id replaced, so the map treats this as a different
        // station.
        map.newIntent(Intent(placed).putExtra("push_pin", placed.getStringExtra("push_pin")!!.replace(pushPin.id.toString(), other)))
        waitUntil { map.get().supportFragmentManager.findFragmentById(R.id.fragment_layout) != null }
        val quitting = map.get().supportFragmentManager.findFragmentById(R.id.fragment_layout) as StationFragment
        assertEquals(other, quitting.pushPin.id.toString())
        quitting.requireView().findViewById<View>(R.id.quit_button).performClick()
        // Confirming the quit removes this pin at once, with no looper idling before the checks.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.first_button).performClick()
        // The quit pin is gone from both the view model and the map's markers, while the submitted
        // one stays.
        assertNull(model.getPushPinById(UUID.fromString(other)))
        assertTrue(StandIn.markers(map.get().map).none { (it.tag as? StationPushPin)?.id.toString() == other })
        assertTrue(model.getPushPinById(pushPin.id) in model.mapPushPins)
    }
}
