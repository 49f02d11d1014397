package com.veltania.gasnow

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import com.veltania.core.entities.CoreConsts
import com.veltania.gasnow.activities.MapActivity
import com.veltania.gasnow.entities.Consts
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
 * J1/J2 start: the manifest's application, then MapActivity with a GPS fix. The servers point at a
 * closed local port, so the search is started and fails without any network.
 */
@RunWith(RobolectricTestRunner::class)
class MapActivityStartTest {

    @Test
    fun firstFixInitializesSettingsAndStartsTheSearch() {
        val closed = "https://127.0.0.1:9/"
        Consts.GAS_NOW_API_URL = "$closed%1\$s?p=%2\$s"
        Consts.GAS_NOW_API_URLS = arrayOf(Consts.GAS_NOW_API_URL)
        com.veltania.adnow.entities.Consts.AD_SERVICE_URLS = arrayOf("$closed?p=%s")
        CoreConsts.CORE_API_URLS = arrayOf("$closed%1\$s?p=%2\$s")

        val application = RuntimeEnvironment.getApplication()
        assertTrue(application is ApplicationEx)
        shadowOf(application as Application).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val locationManager = application.getSystemService(LocationManager::class.java)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 48.8674
            longitude = 2.3521
            accuracy = 10f
            time = System.currentTimeMillis()
        }
        shadowOf(locationManager).simulateLocation(fix)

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

        // The fix reached the view model through the map, the search ran and ended (failed offline)
        assertEquals(48.8674, mapViewModel.currentLocation!!.latitude, 1e-9)
        assertEquals(listOf(false, true, false), loading)
        assertFalse(mapViewModel.isRefresh.value!!)
        assertTrue(mapViewModel.pushPins.isEmpty())
        // ApplicationSettings.initialize called back (its configuration download failed offline)
        assertNotNull(mapViewModel.isInitialized.value)
    }
}
