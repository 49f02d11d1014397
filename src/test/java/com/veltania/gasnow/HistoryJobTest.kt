/*
 * Opens a station's card in the map's carousel and follows its full-screen buttons. The chart test
 * makes sure the first fuel row, B7, is charted. It builds ChartActivity from the intent the card
 * started and compares the plotted points with the recorded history and the station's current
 * price on the server. The note test builds NoteHistoryActivity, reads rows by scrolling to them
 * and checks they run newest first. It also checks that the screen without a station id restarts
 * the map in a cleared task. openCard gives both tests the same map state.
 */
package com.veltania.gasnow

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.LineChart
import com.veltania.core.utilities.CoreHelper
import com.veltania.gasnow.activities.ChartActivity
import com.veltania.gasnow.activities.MapActivity
import com.veltania.gasnow.activities.NoteHistoryActivity
import com.veltania.gasnow.entities.FuelType
import com.veltania.gasnow.entities.NoteType
import com.veltania.gasnow.fragments.SwipeFragment
import com.veltania.gasnow.models.MapViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/**
 * From a station's card in the carousel (SwipeFragment), the full-screen price history
 * (ChartActivity) and note history (NoteHistoryActivity) show what the stand-in recorded.
 */
@RunWith(RobolectricTestRunner::class)
class HistoryJobTest {

    @Test
    fun theFullScreenChartShowsTheRecordedPricesOfTheChosenFuel() {
        val (map, swipe) = openCard("5a7e0000-0000-4000-8000-000000000001")
        val view = swipe.requireView()
        // The fuel rows follow the station's prices (B7, E10, E5, U98): the first charts B7 (a tap
        // unless the vehicle's fuel is charted already; a second tap would clear it).
        fun b7() = view.findViewById<RecyclerView>(R.id.fuels_recycler_view).getChildAt(0)
        // Which fuel the vehicle charts is not assumed, so visibility is checked before tapping.
        // The wait covers the image appearing only after the tap is handled.
        if (b7().findViewById<View>(R.id.chart_image).visibility != View.VISIBLE) b7().performClick()
        waitUntil { b7().findViewById<View>(R.id.chart_image).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, b7().findViewById<View>(R.id.chart_image).visibility)
        view.findViewById<View>(R.id.full_screen_button).performClick()
        // nextStartedActivity returns the intent the card started. The same intent builds
        // ChartActivity, so its chart_fuel_type extra decides which fuel is plotted.
        val intent = shadowOf(map).nextStartedActivity
        assertEquals(ChartActivity::class.java.name, intent.component!!.className)
        assertEquals(FuelType.B7, intent.getSerializableExtra("chart_fuel_type"))

        val chart = Robolectric.buildActivity(ChartActivity::class.java, intent).setup().get()
            .findViewById<LineChart>(R.id.line_chart)
        waitUntil { chart.data != null }
        val points = chart.data.dataSets.single().let { set -> (0 until set.entryCount).map { set.getEntryForIndex(it) } }
        // The data set's B7 history (30 days to 1 day old), then the station's current price.
        assertEquals(listOf(1.795, 1.795, 1.775, 1.775, 1.755, 1.755), points.take(6).map { Math.round(it.y * 1000) / 1000.0 })
        // The server's station record lists prices under "p", each with a fuel type "t", matched
        // by FuelType ordinal, and its own price "p". The last chart point must equal the B7 price
        // within 1e-6.
        val current = (StandIn.server.station(swipe.pushPin!!.id.toString())["p"] as List<*>)
            .map { it as Map<*, *> }.first { (it["t"] as Number).toInt() == FuelType.B7.ordinal }
        assertEquals((current["p"] as Number).toDouble(), points.last().y.toDouble(), 1e-6)
        // Each entry carries a Long as its data, and consecutive values must never decrease, so
        // the points are plotted in order.
        assertTrue(points.zipWithNext().all { (a, b) -> (a.data as Long) <= (b.data as Long) })
    }

    @Test
    fun theFullScreenNoteHistoryListsTheRecordedNotesNewestFirst() {
        val id = "5a7e0000-0000-4000-8000-000000000003"
        val (map, swipe) = openCard(id)
        swipe.requireView().findViewById<View>(R.id.history_full_screen_button).performClick()
        val intent = shadowOf(map).nextStartedActivity
        assertEquals(NoteHistoryActivity::class.java.name, intent.component!!.className)

        val list = Robolectric.buildActivity(NoteHistoryActivity::class.java, intent).setup().get()
            .findViewById<RecyclerView>(R.id.note_history_recycler_view)
        waitUntil { (list.adapter?.itemCount ?: 0) > 0 }
        // The rows as the user scrolls to them.
        fun row(index: Int, id: Int): String {
            // Rows off screen have no view holder, so each read scrolls first and waits until the
            // holder for that position is bound.
            list.scrollToPosition(index)
            waitUntil { list.findViewHolderForAdapterPosition(index) != null }
            return list.findViewHolderForAdapterPosition(index)!!.itemView.findViewById<TextView>(id).text.toString()
        }
        val rows = list.adapter!!.itemCount
        // The station's current note comes first (one the app reported, when another test did).
        val latest = NoteType.values()[((StandIn.server.station(id)["n"] as Map<*, *>)["t"] as Number).toInt()]
        assertEquals(CoreHelper.getString(latest.toStringId()), row(0, R.id.details_report_text))
        // Then the data set's notes, newest first: fuels out for 2 days, back to normal, diesel out.
        assertEquals(listOf(NoteType.UNAVAILABILITY_OF_FUELS, NoteType.BACK_TO_NORMAL, NoteType.UNAVAILABILITY_OF_FUELS)
            .map { CoreHelper.getString(it.toStringId()) }, (rows - 3 until rows).map { row(it, R.id.details_report_text) })
        assertTrue(row(rows - 3, R.id.details_report_message_text).endsWith("No more SP98 since yesterday"))
        assertEquals("Everything works again", row(rows - 2, R.id.details_report_message_text))
        assertEquals("3", row(rows - 1, R.id.report_count_text))

        // Without a station id the screen hands over to the map in a fresh task.
        val lost = Robolectric.buildActivity(NoteHistoryActivity::class.java,
            Intent(map, NoteHistoryActivity::class.java)).setup().get()
        val restart = shadowOf(lost).nextStartedActivity
        assertEquals(MapActivity::class.java.name, restart.component!!.className)
        // Only the CLEAR_TASK bit is checked; other flags on the restart intent may be set as
        // well.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
    }

    /** The map with a fix at the stations, then the station's card in the carousel. */
    private fun openCard(id: String): Pair<MapActivity, SwipeFragment> {
        StandIn.setUp(withServer = true)
        StandIn.locate()
        val map = Robolectric.buildActivity(MapActivity::class.java).setup().get()
        val model = ViewModelProvider(map)[MapViewModel::class.java]
        waitUntil { model.sortedPushPins.value?.isNotEmpty() == true && model.isLoading.value == false }
        // The id must be among the search results; a null from getPushPinById fails the test here,
        // before the card is shown.
        val pin = model.getPushPinById(UUID.fromString(id))!!
        val swipe = map.supportFragmentManager.findFragmentById(R.id.swipe_fragment) as SwipeFragment
        // What a tap on the station's own marker does (MapActivity.onMarkerClick).
        swipe.show(pin)
        waitUntil { swipe.isVisible }
        assertEquals(pin.id, swipe.pushPin!!.id)
        return map to swipe
    }
}
