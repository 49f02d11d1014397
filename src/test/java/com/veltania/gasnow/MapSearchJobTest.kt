/*
 * Drives the launcher's top-bar search under Robolectric against StandIn.server and checks both
 * the views and MapViewModel. choose is the shared step. It records how many requests the server
 * already had, types, and waits for a new autocomplete request and a matching first suggestion. It
 * then opens the popup, clicks row 0 and waits for loading to end. The first test checks that a
 * chosen place causes exactly one more GET /GasNow/, reorders pins by distance from the place, is
 * stored in CoreSettings.places, leaves unmatched text flagged on focus loss, and keeps a single
 * position marker. The second builds a two-waypoint itinerary, changes the options that write
 * ApplicationSettings, then checks the itinerary request, the order and detours of the results,
 * and stopping.
 */
package com.veltania.gasnow

import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.veltania.core.CoreSettings
import com.veltania.core.entities.AutoCompletePlace
import com.veltania.core.widgets.AutoCompleteWidget
import com.veltania.gasnow.activities.MapActivity
import com.veltania.gasnow.utilities.Utilities
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Search a place and itinerary, from the launcher's top bar (TopLayout): suggestions come from
 * the stand-in's Core/Autocomplete, a chosen place moves the station search, two places search along
 * the itinerary with the options kept in ApplicationSettings.
 */
@RunWith(RobolectricTestRunner::class)
class MapSearchJobTest {

    /** Types into the field and taps the stand-in's suggestion once it is listed. */
    private fun choose(activity: MapActivity, field: AutoCompleteWidget, typed: String, suggestion: String) {
        // Counting the requests first lets drop(asked) look only at requests made after this call,
        // so an autocomplete request for earlier text cannot satisfy the wait.
        val asked = StandIn.server.requests().size
        field.requestFocus()
        field.setText(typed)
        // Both parts are needed: the request shows that a fresh query went out, and the first
        // item's text shows that its results reached the adapter.
        waitUntil { "POST /Core/Autocomplete/" in StandIn.server.requests().drop(asked) &&
            (field.adapter.getItem(0) as AutoCompletePlace?)?.text == suggestion }
        // Robolectric's windows report themselves GONE, so the filter's own showDropDown is skipped.
        if (!field.isPopupShowing) field.showDropDown()
        // latestPopupWindow is the dropdown just opened; its content is the suggestion list.
        val list = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ListView
        // Clicking position 0 picks the first suggestion, the one matched in the wait above.
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        // Picking a place starts a search, so returning only once isLoading is false lets callers
        // assert on its results.
        waitUntil { activity.mapViewModel.isLoading.value == false }
    }

    @Test
    fun aChosenPlaceMovesTheSearchAndTextNotChosenIsFlagged() {
        val activity = StandIn.startMap().get()
        val model = activity.mapViewModel
        (activity.findViewById<View>(R.id.search_button).parent as View).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.position_layout).visibility)
        val field = activity.findViewById<AutoCompleteWidget>(R.id.position_auto_complete)

        // Baseline count of station searches, so the check below proves that choosing the place
        // made exactly one more.
        val searches = StandIn.server.requests().count { it == "GET /GasNow/" }
        choose(activity, field, "gare du nord", "Gare du Nord, Paris")
        assertEquals("Gare du Nord, Paris", field.text.toString())
        val place = model.positionLocation.value!!
        // The 1e-6 tolerance requires the latitude to match to the sixth decimal.
        assertEquals(48.880930, place.latitude, 1e-6)
        assertEquals(searches + 1, StandIn.server.requests().count { it == "GET /GasNow/" })
        // The carousel order starts at the station closest to the chosen place, not to the device
        val nearest = model.pushPins.minByOrNull { it.location.distanceTo(place) }
        assertEquals(nearest, model.sortedPushPins.value!!.first())
        // The pin's own distance must lie within 30 m of Location.distanceTo from the chosen
        // place. For example, a pin 400 m from the place must report between 370 and 430 m, which
        // shows distances are measured from the place and not from the device.
        assertEquals(nearest!!.location.distanceTo(place).toDouble(), nearest.distance.toDouble(), 30.0)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.itinerary_button).visibility)
        // The place just chosen comes first in CoreSettings.places.
        assertEquals("Gare du Nord, Paris", CoreSettings.places().first().text)

        // A text the stand-in knows no place for gives no suggestion; left as typed, it is flagged
        field.requestFocus()
        field.setText("zzqq")
        // The adapter empties once the filter has returned no match for "zzqq".
        waitUntil { field.adapter.count == 0 }
        // Moving focus to close_button makes the field lose focus, which is when the unmatched
        // text is checked; the earlier place stays the search position.
        activity.findViewById<View>(R.id.close_button).requestFocus()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.error_image).visibility)
        assertEquals(place, model.positionLocation.value)

        // Another place moves the one position marker; closing the search takes it away
        fun positionMarkers() = StandIn.markers(activity.map).filter { it.tag == null }
        choose(activity, field, "bastille", "Place de la Bastille, Paris")
        // Still exactly one after a second choice: the marker moves rather than a second one being
        // added.
        assertEquals(1, positionMarkers().size)
        activity.findViewById<View>(R.id.close_button).performClick()
        assertEquals(0, positionMarkers().size)
    }

    @Test
    fun twoPlacesSearchAlongTheItineraryWithTheOptions() {
        // With avoidHighways false the switch starts checked, and one click makes avoidHighways
        // true, so the switch shows the inverse of this setting.
        ApplicationSettings.avoidHighways = false
        // Starting from 1500 makes the 3000 written later a visible change.
        ApplicationSettings.itineraryRadius = 1500
        val activity = StandIn.startMap().get()
        val model = activity.mapViewModel
        (activity.findViewById<View>(R.id.search_button).parent as View).performClick()
        choose(activity, activity.findViewById(R.id.position_auto_complete), "gare du nord", "Gare du Nord, Paris")
        (activity.findViewById<View>(R.id.itinerary_button).parent as View).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.itinerary_layout).visibility)

        // Two waypoints: the current position, and a destination to fill
        val waypoints = activity.findViewById<RecyclerView>(R.id.itinerary_recycler_view)
        // Waits until both waypoint rows are laid out, since the rows are read by child index.
        waitUntil { waypoints.childCount == 2 }
        val start = activity.findViewById<View>(R.id.start_stop_button)
        // Start stays disabled until the destination row is filled by choose.
        assertFalse(start.isEnabled)
        assertEquals("Current position",
            waypoints.getChildAt(0).findViewById<TextView>(R.id.place_auto_complete).text.toString())
        choose(activity, waypoints.getChildAt(1).findViewById(R.id.place_auto_complete), "bastille", "Place de la Bastille, Paris")
        assertTrue(start.isEnabled)

        // Options: allow no highways, a 3 km corridor
        (activity.findViewById<View>(R.id.options_button).parent as View).performClick()
        val options = activity.supportFragmentManager.findFragmentById(R.id.options_fragment)!!
        waitUntil { options.isVisible }
        val highways = options.requireView().findViewById<CompoundButton>(R.id.avoid_highways_switch)
        assertTrue(highways.isChecked)
        highways.performClick()
        assertTrue(ApplicationSettings.avoidHighways)
        val radius = options.requireView().findViewById<EditText>(R.id.itinerary_radius_edit)
        // Focus moves into the field, the text is set, and focus then moves to the switch; only
        // after focus leaves is the setting expected to read 3000.
        radius.requestFocus()
        radius.setText("3000")
        highways.requestFocus()
        assertEquals(3000, ApplicationSettings.itineraryRadius)
        // Back closes the options, and the wait makes sure they are hidden before the itinerary is
        // started.
        activity.onBackPressed()
        waitUntil { !options.isVisible }

        // Baseline so that drop(asked) looks only at requests made by the start tap.
        val asked = StandIn.server.requests().size
        (start.parent as View).performClick()
        waitUntil { model.isLoading.value == false }
        assertTrue("POST /GasNow/Itinerary/" in StandIn.server.requests().drop(asked))
        assertEquals("Place de la Bastille, Paris", activity.findViewById<TextView>(R.id.itinerary_text).text.toString())
        // Two locations: the current position and the destination.
        assertEquals(2, model.itineraryLocations.value!!.size)
        // Stations along the way, in the order met, within the 3 km corridor (the detour is twice the offset)
        val along = model.sortedPushPins.value!!
        assertTrue(along.isNotEmpty())
        // The distance along the route never decreases from one pin to the next, which is the
        // order the stations are met.
        assertTrue(along.zipWithNext().all { (a, b) -> a.distance <= b.distance })
        // With a 3000 m corridor the detour is at most 6000 m. At least one detour above 3000 m
        // could not occur under the earlier 1500 m radius, whose bound is 3000 m, so this proves
        // the new radius was sent.
        assertTrue(along.all { it.extraDistance <= 6000 } && along.any { it.extraDistance > 3000 })

        // Stopping the itinerary goes back to the search around the chosen place
        (start.parent as View).performClick()
        waitUntil { model.isLoading.value == false }
        assertNull(model.itineraryLocations.value)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.itinerary_layout).visibility)
        // ... whose bar comes back, not the search button
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.position_layout).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.search_button).visibility)
    }

    /** An itinerary row's time: 1 h 30 min stays 1 h 30, not rounded up to 2 h 30. */
    @Test
    fun anItineraryTimeCountsWholeHours() = assertEquals("1 h 30", Utilities.durationText(5400).toString())
}
