/*
 * Drives the map's filter panel. After the first search finishes, the test opens FilterFragment,
 * checks that the three brand cells show distinct logos, and selects one brand, one payment and
 * one service before closing the panel. The choices must then be stored on the first saved
 * vehicle, as a brand id set and as payment and service bit flags. The map's filter button must
 * show a count of 3, and the new search must leave no station and open the no-station dialog.
 */
package com.veltania.gasnow

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.veltania.adnow.utilities.UserPreferenceHelper
import com.veltania.gasnow.activities.MapActivity
import com.veltania.gasnow.entities.Vehicle
import com.veltania.gasnow.fragments.FilterFragment
import com.veltania.gasnow.utilities.Utilities
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The map's filters (FilterFragment) on the current vehicle. */
@RunWith(RobolectricTestRunner::class)
class FilterScreenTest {

    @Test
    fun brandPaymentAndServiceFiltersAreStoredOnTheVehicle() {
        StandIn.setUp(withServer = true)
        StandIn.locate()
        val activity = Robolectric.buildActivity(MapActivity::class.java).setup().get()
        // With the first fix the map downloads the configuration, which lists the brands, and searches.
        waitUntil { ApplicationSettings.settingsItems.isNotEmpty() && activity.mapViewModel.isLoading.value == false }

        activity.findViewById<View>(R.id.filters_button_layout).performClick()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.filter_fragment) as FilterFragment
        waitUntil { fragment.isVisible }
        val view = fragment.requireView()
        fun cell(recyclerId: Int, index: Int) = view.findViewById<RecyclerView>(recyclerId).getChildAt(index)
        // Each served brand shows its own logo (button_<brand>).
        val logos = (0..2).map { shadowOf(cell(R.id.brand_recycler_view, it).findViewById<ImageView>(R.id.brand_image).drawable).createdFromResId }
        // A logo counts only if it was created from a resource other than the default button.
        // Three distinct ids mean each brand got its own image.
        assertEquals(3, logos.filter { it != 0 && it != R.drawable.button__default }.distinct().size)
        cell(R.id.brand_recycler_view, 1).findViewById<View>(R.id.brand_layout).performClick()
        cell(R.id.payment_recycler_view, 2).findViewById<View>(R.id.payment_layout).performClick()
        cell(R.id.service_recycler_view, 0).findViewById<View>(R.id.service_layout).performClick()
        // One tap in each of the three groups gives a counter of 3.
        assertEquals("3", view.findViewById<TextView>(R.id.counter_text).text.toString())

        view.findViewById<View>(R.id.back_button).performClick()
        waitUntil { !fragment.isVisible }
        assertFalse(fragment.isVisible)
        // The second brand by name, the third payment and the first service of the app's lists.
        val brandId = ApplicationSettings.settingsItems.sortedBy { it.name.lowercase() }[1].brandId
        val stored = UserPreferenceHelper.loadList("vehicles", Vehicle::class.java)!![0]
        assertEquals(setOf(brandId), stored.brandIds)
        // Payments and services are stored as unsigned bit masks. With one choice each, the mask
        // equals that item's flag converted with toUInt.
        assertEquals(Utilities.payments[2].flag.toUInt(), stored.payments)
        assertEquals(Utilities.services[0].flag.toUInt(), stored.services)
        assertEquals("3", activity.findViewById<TextView>(R.id.filters_counter_text).text.toString())
        // The stand-in's one Auchan station takes no cheques: no station is left, and the map says so at once.
        assertTrue(activity.mapViewModel.sortedPushPins.value!!.isEmpty())
        val message = ShadowDialog.getLatestDialog()
        assertTrue(message.isShowing)
        assertEquals(activity.getString(R.string.no_corresponding_gas_station_title),
            message.findViewById<TextView>(R.id.title_text).text.toString())
    }
}
