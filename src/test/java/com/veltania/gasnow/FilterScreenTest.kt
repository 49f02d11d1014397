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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J8: the map's filters (FilterFragment) on the current vehicle. */
@RunWith(RobolectricTestRunner::class)
class FilterScreenTest {

    @Test
    fun brandPaymentAndServiceFiltersAreStoredOnTheVehicle() {
        StandIn.setUp(withServer = true)
        StandIn.locate()
        val activity = Robolectric.buildActivity(MapActivity::class.java).setup().get()
        // With the first fix the map downloads the configuration, which lists the brands.
        waitUntil { ApplicationSettings.settingsItems.isNotEmpty() }

        activity.findViewById<View>(R.id.filters_button_layout).performClick()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.filter_fragment) as FilterFragment
        waitUntil { fragment.isVisible }
        val view = fragment.requireView()
        fun cell(recyclerId: Int, index: Int) = view.findViewById<RecyclerView>(recyclerId).getChildAt(index)
        // Each served brand shows its own logo (button_<brand>).
        val logos = (0..2).map { shadowOf(cell(R.id.brand_recycler_view, it).findViewById<ImageView>(R.id.brand_image).drawable).createdFromResId }
        assertEquals(3, logos.filter { it != 0 && it != R.drawable.button__default }.distinct().size)
        cell(R.id.brand_recycler_view, 0).findViewById<View>(R.id.brand_layout).performClick()
        cell(R.id.payment_recycler_view, 0).findViewById<View>(R.id.payment_layout).performClick()
        cell(R.id.service_recycler_view, 0).findViewById<View>(R.id.service_layout).performClick()
        assertEquals("3", view.findViewById<TextView>(R.id.counter_text).text.toString())

        view.findViewById<View>(R.id.back_button).performClick()
        waitUntil { !fragment.isVisible }
        assertFalse(fragment.isVisible)
        // The first brand by name, the first payment and service of the app's lists.
        val brandId = ApplicationSettings.settingsItems.minByOrNull { it.name.lowercase() }!!.brandId
        val stored = UserPreferenceHelper.loadList("vehicles", Vehicle::class.java)!![0]
        assertEquals(setOf(brandId), stored.brandIds)
        assertEquals(Utilities.payments[0].flag.toUInt(), stored.payments)
        assertEquals(Utilities.services[0].flag.toUInt(), stored.services)
        assertEquals("3", activity.findViewById<TextView>(R.id.filters_counter_text).text.toString())
    }
}
