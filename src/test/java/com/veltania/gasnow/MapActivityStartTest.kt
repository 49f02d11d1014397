package com.veltania.gasnow

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import com.veltania.core.entities.PushPinState
import com.veltania.gasnow.activities.MapActivity
import com.veltania.gasnow.models.MapViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * J1/J2 start: the manifest's application, then MapActivity with a GPS fix at the stand-in's
 * stations (server in-process): the fix reaches MapViewModel, which initializes the settings and
 * searches the stations around it.
 */
@RunWith(RobolectricTestRunner::class)
class MapActivityStartTest {

    @Test
    fun firstFixInitializesSettingsAndSearchesTheStations() {
        val application = RuntimeEnvironment.getApplication()
        assertTrue(application is ApplicationEx)
        StandIn.setUp(withServer = true)
        shadowOf(application as Application).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val locationManager = application.getSystemService(LocationManager::class.java)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 48.8674
            longitude = 2.3521
            accuracy = 10f
            time = System.currentTimeMillis()
        })

        val controller = Robolectric.buildActivity(MapActivity::class.java)
        val mapViewModel = ViewModelProvider(controller.get())[MapViewModel::class.java]
        val loading = ArrayList<Boolean>()
        mapViewModel.isLoading.observeForever { loading.add(it) }

        controller.setup()
        val deadline = System.currentTimeMillis() + 20_000
        do {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        } while ((mapViewModel.isLoading.value == true || mapViewModel.isInitialized.value == null) &&
            System.currentTimeMillis() < deadline)

        assertEquals(48.8674, mapViewModel.currentLocation!!.latitude, 1e-9)
        assertEquals(listOf(false, true, false), loading)
        assertNotNull(mapViewModel.isInitialized.value)
        // The default search radius (20 km) holds every station of the stand-in's data set
        assertEquals(20, mapViewModel.pushPins.size)
        assertEquals(mapViewModel.pushPins.toSet(), mapViewModel.mapPushPins.toSet())
        val sorted = mapViewModel.sortedPushPins.value!!
        assertTrue(sorted.all { it.state.contains(PushPinState.FILTERED) })
        // Closest first: the default swipe mode
        assertTrue(sorted.zipWithNext().all { (a, b) -> a.distance <= b.distance })
        assertNotNull(mapViewModel.regionBounds.value)
        assertFalse(mapViewModel.isRefresh.value!!)
    }
}
