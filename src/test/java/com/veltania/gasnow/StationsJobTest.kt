/*
 * Drives MapActivity under Robolectric against StandIn.server. Most tests open a station by
 * sending touch events to its map marker, tapping through any cluster that holds it first. They
 * then check the SwipeFragment card's text, the intents its buttons start, favourites, the
 * ListFragment's tabs and fuel menu, a report result handed back, and a payments confirmation that
 * must reach the server and return on the next start. Expected values are read from
 * StandIn.server.station(id), not written into the test. ApplicationSettings is shared between
 * tests, so each test sets the fields it depends on before StandIn.startMap(). One test checks
 * ScrollViewEx alone on a bare Activity.
 */
package com.veltania.gasnow

import android.app.Activity
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.veltania.adnow.utilities.Helper
import com.veltania.core.entities.PushPinState
import com.veltania.gasnow.activities.MapActivity
import com.veltania.gasnow.entities.Consts
import com.veltania.gasnow.entities.FuelType
import com.veltania.gasnow.entities.GasStationNote
import com.veltania.gasnow.entities.NoteType
import com.veltania.gasnow.entities.StationPushPin
import com.veltania.gasnow.entities.Vehicle
import com.veltania.gasnow.fragments.ListFragment
import com.veltania.gasnow.fragments.SwipeFragment
import com.veltania.gasnow.views.GasStationRecyclerAdapter
import com.veltania.gasnow.views.ScrollViewEx
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Date
import java.util.UUID

/**
 * Station carousel and details, favourites, station list, confirm station data: from the
 * launcher's map (a tap on a station's marker) and its list button, against the stand-in's stations.
 */
@RunWith(RobolectricTestRunner::class)
class StationsJobTest {

    /**
     * Makes a real tap on the map fragment's view: a DOWN then an UP at the screen point of
     * latLng, so the map handles it as a user's touch.
     */
    private fun tap(activity: MapActivity, latLng: LatLng) {
        val view = activity.supportFragmentManager.findFragmentById(R.id.map_fragment)!!.requireView()
        // A little above the marker's anchor: station pins stand on their location
        val point = activity.map.projection.toScreenLocation(latLng)
        // Both events share one down time and event time, so the pair reads as an instant tap with
        // no movement.
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, point.x.toFloat(), point.y - 5f, 0))
    }

    /** Taps the station's marker, zooming into its cluster first while it has one; the carousel opens on it. */
    private fun openStation(activity: MapActivity, id: String): SwipeFragment {
        val model = activity.mapViewModel
        // The pin lookup and the taps below run only once no pin is in the LOCKED state.
        waitUntil { model.mapPushPins.none { it.state.contains(PushPinState.LOCKED) } }
        // The id must name a pin the model holds; the !! fails the test if the search did not
        // return it.
        val pin = model.getPushPinById(UUID.fromString(id))!!
        // At most three cluster taps. Each tap must remove the tapped cluster from
        // mapClusterPushPins before the next round. If the pin is still clustered after three
        // rounds, the marker tap lands on a cluster and the checks at the end fail.
        repeat(3) {
            val cluster = model.mapClusterPushPins.firstOrNull { pin in it.pushPins }
            if (cluster != null) {
                tap(activity, LatLng(cluster.mapLocation.latitude, cluster.mapLocation.longitude))
                waitUntil { cluster !in model.mapClusterPushPins }
            }
        }
        // Taps the pin's own location; once it is no longer clustered, this should bring up the
        // SwipeFragment.
        tap(activity, LatLng(pin.location.latitude, pin.location.longitude))
        val swipe = activity.supportFragmentManager.findFragmentById(R.id.swipe_fragment) as SwipeFragment
        waitUntil { swipe.isVisible }
        // The card must show exactly the pin that was tapped, not a neighbour the tap happened to
        // hit.
        assertEquals(pin, swipe.pushPin)
        return swipe
    }

    /**
     * Keeps only the adapter's StationPushPin items; any other item types in the list are dropped.
     */
    private fun items(recyclerView: RecyclerView) =
        (recyclerView.adapter as GasStationRecyclerAdapter).getItems().filterIsInstance<StationPushPin>()

    @Test
    fun theCarouselShowsTheStationsDetailsCallsNavigatesAndLoadsHistories() {
        // Both switches start off, so the assert at the end shows that pressing the history and
        // chart buttons turned them on.
        ApplicationSettings.isHistoryOn = false
        ApplicationSettings.isChartOn = false
        val activity = StandIn.startMap().get()
        val id = "5a7e0000-0000-4000-8000-000000000003"
        val swipe = openStation(activity, id)
        val view = swipe.requireView()
        // What the stand-in holds now (other tests may have reported on this station)
        val kept = StandIn.server.station(id)
        // The number under "t" indexes NoteType.values(), and that type's string must be the
        // card's report text.
        val note = kept["n"] as Map<*, *>
        assertEquals("${kept["a"]}, ${kept["z"]} ${kept["c"]}", view.findViewById<TextView>(R.id.address_text).text.toString())
        assertEquals(activity.getString(NoteType.values()[(note["t"] as Number).toInt()].toStringId()),
            view.findViewById<TextView>(R.id.details_report_text).text.toString())
        (note["r"] as String?)?.let { assertTrue(view.findViewById<TextView>(R.id.details_report_message_text).text.contains(it)) }
        // The fuel and opening-hours rows must match the sizes of the stored "p" list and "oh"
        // map. Payments and services only need at least one row each.
        assertEquals((kept["p"] as List<*>).size, view.findViewById<RecyclerView>(R.id.fuels_recycler_view).adapter!!.itemCount)
        assertEquals((kept["oh"] as Map<*, *>).size, view.findViewById<RecyclerView>(R.id.opening_type_recycler_view).adapter!!.itemCount)
        assertTrue(view.findViewById<RecyclerView>(R.id.payments_recycler_view).adapter!!.itemCount > 0)
        assertTrue(view.findViewById<RecyclerView>(R.id.services_recycler_view).adapter!!.itemCount > 0)

        (view.findViewById<View>(R.id.phone_text).parent as View).performClick()
        // nextStartedActivity takes the latest intent Robolectric recorded, so each button's
        // intent is read once, in click order.
        val dial = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // The intent's data is URI-encoded; decoding it must give "tel:" plus the stored number
        // exactly.
        assertEquals("tel:" + kept["tel"], Uri.decode(dial.dataString))
        (view.findViewById<View>(R.id.navigate_button).parent as View).performClick()
        // Navigation starts a google.navigation URI carrying this station's fixed coordinates.
        assertEquals("google.navigation:q=48.862903,2.364387&mode=d", shadowOf(activity).nextStartedActivity.dataString)

        // The previews load what the stand-in recorded: its notes (three at least), the price history of the fuel
        view.findViewById<View>(R.id.history_button).performClick()
        // The load counter must be back to zero and the adapter must have rows, so the count below
        // is taken after loading ends.
        waitUntil { swipe.noteHistoryLoadCount == 0 && swipe.noteHistoryRecyclerView.adapter!!.itemCount > 0 }
        assertTrue(swipe.noteHistoryRecyclerView.adapter!!.itemCount >= 3)
        view.findViewById<View>(R.id.chart_button).performClick()
        // Same pattern for the chart: no load pending and data set on the chart before its entries
        // are counted.
        waitUntil { swipe.chartLoadCount == 0 && swipe.lineChart.data != null }
        assertTrue(swipe.lineChart.data.dataSets.sumOf { it.entryCount } > 0)
        assertTrue(ApplicationSettings.isHistoryOn && ApplicationSettings.isChartOn)
        // requests() lists "METHOD path" strings, so this shows both history endpoints were
        // actually called.
        assertTrue(StandIn.server.requests().containsAll(listOf("GET /GasNow/NoteHistory", "GET /GasNow/PriceHistory")))
    }

    /** The carousel's panel (a ScrollViewEx) settles on the end of each scroll: a second touch before that ends it once. */
    @Test
    fun aSecondTouchBeforeTheScrollSettlesEndsItOnce() {
        // A bare Activity hosts the ScrollViewEx; no map or server is involved in this test.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A 5000-pixel-tall child gives the view room to scroll to 400.
        val scrollView = ScrollViewEx(activity).apply { addView(View(activity).apply { minimumHeight = 5000 }) }
        activity.setContentView(scrollView)
        val ends = ArrayList<Pair<Int, Int>>()
        // Each onEndScroll call is recorded as a (direction, deltaY) pair.
        scrollView.onScrollListener = object : ScrollViewEx.OnScrollListener {
            override fun onEndScroll(direction: Int, deltaY: Int) { ends.add(direction to deltaY) }
            override fun onScroll(y: Int) {}
        }
        // Runs pending main-looper work before any touch is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val touch = { action: Int -> scrollView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10f, 10f, 0)) }
        // Two DOWN, scroll, UP gestures, to 300 then to 400. The second begins before the first
        // has been given any looper time to settle.
        for (y in listOf(300, 400)) {
            touch(MotionEvent.ACTION_DOWN)
            scrollView.scrollTo(0, y)
            touch(MotionEvent.ACTION_UP)
        }
        // 500 ms of looper time lets any pending settle run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // Exactly one end is reported, covering the whole 0 to 400 move.
        assertEquals(listOf(ScrollViewEx.DIRECTION_UP to 400), ends)
    }

    @Test
    fun aFavouriteIsListedAndCarriedByTheNextSearchFarFromIt() {
        // Favourites start empty and the radius at 20, so the later search from 23 km away leaves
        // this station outside it.
        ApplicationSettings.favorites = mutableListOf()
        ApplicationSettings.searchRadius = 20
        val activity = StandIn.startMap().get()
        val model = activity.mapViewModel
        val id = UUID.fromString("5a7e0000-0000-4000-8000-000000000008")
        val swipe = openStation(activity, id.toString())
        val favorite = swipe.requireView().findViewById<Button>(R.id.favorite_button)
        assertEquals("Add to favorites", favorite.text.toString())
        favorite.performClick()
        assertEquals("Remove from favorites", favorite.text.toString())
        // favoriteIds must hold just the UUID that was added.
        assertEquals(listOf(id), ApplicationSettings.favoriteIds)
        activity.onBackPressed()
        waitUntil { !swipe.isVisible }

        // The user pans 23 km away, past the 20 km searched, and taps the refresh button there
        activity.map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(49.0097, 2.5479), 12f))
        // The camera move must set isRefresh before the refresh button is searched for.
        waitUntil { model.isRefresh.value == true }
        // The refresh button is found by its content description matching R.string.refresh;
        // single() requires exactly one match inside map_layout.
        val refresh = ArrayList<View>()
        activity.findViewById<View>(R.id.map_layout)
            .findViewsWithText(refresh, activity.getString(R.string.refresh), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        // Counts the searches so far; the wait below needs the count to grow, which proves a new
        // search was sent.
        val searches = StandIn.server.requests().count { it == "GET /GasNow/" }
        refresh.single().performClick()
        waitUntil { model.isLoading.value == false && StandIn.server.requests().count { it == "GET /GasNow/" } > searches }
        // Out of the radius, the station came back only as the favourite the search sent
        val far = model.getPushPinById(id)!!
        val there = Location("").apply { latitude = 49.0097; longitude = 2.5479 }
        // Of all pins, only this one lies more than 20 000 m from the new centre, and it is also
        // the only favourite pin.
        assertEquals(listOf(far), model.pushPins.filter { it.location.distanceTo(there) > 20_000 })
        assertEquals(listOf(far), model.favoritePushPins)

        activity.findViewById<View>(R.id.list_button_layout).performClick()
        val list = activity.supportFragmentManager.findFragmentById(R.id.list_fragment) as ListFragment
        waitUntil { list.isVisible }
        list.requireView().findViewById<View>(R.id.favorite_button).performClick()
        // The favourites tab sets listIndex to 2; the other test shows cheapest is 0 and closest
        // is 1.
        assertEquals(2, ApplicationSettings.listIndex)
        assertEquals(listOf(far), items(list.favoriteRecyclerView))
        // Waits until the row is laid out before clicking it.
        waitUntil { list.favoriteRecyclerView.childCount == 1 }
        list.favoriteRecyclerView.getChildAt(0).performClick()
        waitUntil { swipe.isVisible }
        assertEquals(far, swipe.pushPin)
        // favorite is the button from the card's first opening. The same SwipeFragment shows
        // again, so removing the favourite here must clear both the settings and the model.
        favorite.performClick()
        assertEquals("Add to favorites", favorite.text.toString())
        assertTrue(ApplicationSettings.favorites.isEmpty() && model.favoritePushPins.isEmpty())
    }

    @Test
    fun theListSortsTheStationsForTheChosenFuel() {
        // A single vehicle on E10, so the cheapest tab lists E10 prices.
        val vehicle = Vehicle(FuelType.E10, 40u, null)
        ApplicationSettings.vehicles = listOf(vehicle)
        ApplicationSettings.vehicle = vehicle
        // listIndex 0 makes the list open on the cheapest tab, which the next assert checks.
        ApplicationSettings.listIndex = 0
        val activity = StandIn.startMap().get()
        val model = activity.mapViewModel
        activity.findViewById<View>(R.id.list_button_layout).performClick()
        val list = activity.supportFragmentManager.findFragmentById(R.id.list_fragment) as ListFragment
        waitUntil { list.isVisible }
        val view = list.requireView()
        assertTrue(view.findViewById<View>(R.id.cheapest_button).isSelected)
        val cheapest = items(list.cheapestRecyclerView)
        assertTrue(cheapest.isNotEmpty())
        assertTrue(cheapest.all { it.fuelPrice!!.fuelType == FuelType.E10 })
        // Prices must be non-decreasing from row to row; for example, 1.85 then 1.79 would fail.
        assertTrue(cheapest.zipWithNext().all { (a, b) -> a.fuelPrice!!.price <= b.fuelPrice!!.price })
        view.findViewById<View>(R.id.closest_button).performClick()
        assertEquals(1, ApplicationSettings.listIndex)
        assertEquals(View.VISIBLE, list.closestRecyclerView.visibility)
        assertTrue(items(list.closestRecyclerView).zipWithNext().all { (a, b) -> a.distance <= b.distance })

        // The list's fuel menu: E10, E5, U98 below the menu button; E5 re-sorts the stations already found
        val menu = view.findViewById<View>(R.id.context_button)
        menu.performClick()
        // Every child of the menu button's parent except the one at index 0 is taken as a fuel
        // button.
        val buttons = (menu.parent as ViewGroup).let { parent -> (1 until parent.childCount).map { parent.getChildAt(it) } }
        assertEquals(3, buttons.size)
        assertTrue(buttons.all { it.visibility == View.VISIBLE })
        // The search count must not change across the fuel switch: picking E5 re-sorts the
        // stations already loaded.
        val searches = StandIn.server.requests().count { it == "GET /GasNow/" }
        buttons[1].performClick()
        // The second fuel button replaces the only vehicle's fuel type with E5 in the settings.
        assertEquals(FuelType.E5, ApplicationSettings.vehicles.single().fuelType)
        assertEquals(searches, StandIn.server.requests().count { it == "GET /GasNow/" })
        view.findViewById<View>(R.id.cheapest_button).performClick()
        val byE5 = items(list.cheapestRecyclerView)
        assertTrue(byE5.all { it.fuelPrice!!.fuelType == FuelType.E5 })
        assertTrue(byE5.zipWithNext().all { (a, b) -> a.fuelPrice!!.price <= b.fuelPrice!!.price })

        // A row opens the carousel on its station
        waitUntil { list.cheapestRecyclerView.childCount > 0 }
        // Clicking the top E5 row must hide the list and open the card on that same station.
        list.cheapestRecyclerView.getChildAt(0).performClick()
        val swipe = activity.supportFragmentManager.findFragmentById(R.id.swipe_fragment) as SwipeFragment
        waitUntil { swipe.isVisible }
        assertFalse(list.isVisible)
        assertEquals(byE5.first(), swipe.pushPin)
    }

    @Test
    fun aNoteHandedBackToTheMapShowsOnTheCardStillOpenOnItsStation() {
        val activity = StandIn.startMap().get()
        val swipe = openStation(activity, "5a7e0000-0000-4000-8000-000000000003")
        (swipe.requireView().findViewById<View>(R.id.report_edit_button).parent as View).performClick()
        // The report screen must be started for a result with REPORT_REQUEST_CODE.
        val report = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Consts.REPORT_REQUEST_CODE, report.requestCode)
        val note = GasStationNote().apply { type = NoteType.TEXT; remark = "Queue at the pumps"; date = Date() }
        // Plays the report screen's answer: the note as JSON in the "note" extra, with
        // REPORT_RESULT_CODE.
        shadowOf(activity).receiveResult(report.intent, Consts.REPORT_RESULT_CODE, Intent().putExtra("note", Helper.getJsonString(note)))
        waitUntil { activity.mapViewModel.isLoading.value == false }
        // After loading, the card is still visible and its pin is still among the card's pins.
        assertTrue(swipe.isVisible && swipe.pushPin in swipe.pushPins!!)
        assertEquals("5a7e0000-0000-4000-8000-000000000003", swipe.pushPin!!.id.toString())
        assertTrue(swipe.requireView().findViewById<TextView>(R.id.details_report_message_text).text.contains("Queue at the pumps"))
    }

    @Test
    fun aConfirmationReachesTheStandInAndComesBackOnTheNextSearch() {
        // The controller is kept so this activity can be torn down before the second start.
        val start = StandIn.startMap()
        val activity = start.get()
        val id = "5a7e0000-0000-4000-8000-000000000001"
        val swipe = openStation(activity, id)
        val confirm = swipe.requireView().findViewById<View>(R.id.payments_confirm_button)
        // The confirmation count is read before the click, as the base for both the server check
        // and the restart check.
        val count = swipe.pushPin!!.valueLogs!!["p"]!!.confirmCount
        assertTrue(confirm.isEnabled)
        (confirm.parent as View).performClick()
        // The button becoming disabled marks the confirmation as done.
        waitUntil { !confirm.isEnabled }
        assertTrue(swipe.requireView().findViewById<TextView>(R.id.payments_log_text).text.endsWith("by me"))
        @Suppress("UNCHECKED_CAST")
        val kept = (StandIn.server.station(id)["vl"] as Map<String, Map<String, Any>>).getValue("p")
        // The server's stored "cc" must be exactly one more than before.
        assertEquals(count.toInt() + 1, (kept["cc"] as Number).toInt())

        // The next search (the app's next start) brings the confirmation back
        start.pause().stop().destroy()
        val next = StandIn.startMap().get()
        val log = next.mapViewModel.getPushPinById(UUID.fromString(id))!!.valueLogs!!["p"]!!
        // Both counts are unsigned, so the expected value is count + 1u.
        assertEquals(count + 1u, log.confirmCount)
        // The confirmation date must be under 60 000 ms old, meaning it is the one just made.
        assertTrue(System.currentTimeMillis() - log.confirmDate!!.time < 60_000)
        // ... still as the user's own: "by me", and no second confirmation within the hour
        val again = openStation(next, id).requireView()
        assertTrue(again.findViewById<TextView>(R.id.payments_log_text).text.endsWith("by me"))
        assertFalse(again.findViewById<View>(R.id.payments_confirm_button).isEnabled)
    }
}
