package com.veltania.gasnow

import com.veltania.core.entities.CoreConsts
import com.veltania.core.utilities.CoreHelper
import com.veltania.gasnow.entities.Consts
import org.robolectric.RuntimeEnvironment
import standin.StandInServer
import com.veltania.adnow.entities.Consts as AdConsts

/**
 * Test set-up shared by the screen tests: the app's context, and the stand-in server (stubs/server)
 * started once in-process with every URL field of the app pointed at it.
 */
object StandIn {

    val server: StandInServer by lazy {
        StandInServer.trust()
        StandInServer.start(0).also { point(StandInServer.urls(it.port())) }
    }

    /** The context the app's helpers read; then the server, when the job goes to it. */
    fun setUp(withServer: Boolean = false) {
        CoreHelper.setContext(RuntimeEnvironment.getApplication())
        if (withServer) server
    }

    private fun point(urls: Map<String, String>) {
        Consts.GAS_NOW_API_URL = urls.getValue("GAS_NOW_API_URL")
        Consts.GAS_NOW_API_URLS = arrayOf(Consts.GAS_NOW_API_URL)
        Consts.RESOURCE_API_URL = urls.getValue("RESOURCE_API_URL")
        Consts.RESOURCE_API_URLS = arrayOf(Consts.RESOURCE_API_URL)
        AdConsts.AD_SERVICE_URL = urls.getValue("AD_SERVICE_URL")
        AdConsts.AD_SERVICE_URLS = arrayOf(AdConsts.AD_SERVICE_URL)
        AdConsts.AD_RESOURCE_URL = urls.getValue("AD_RESOURCE_URL")
        AdConsts.AD_RESOURCE_URLS = arrayOf(AdConsts.AD_RESOURCE_URL)
        AdConsts.AD_RESOURCE_API_URL = urls.getValue("AD_RESOURCE_API_URL")
        AdConsts.AD_RESOURCE_API_URLS = arrayOf(AdConsts.AD_RESOURCE_API_URL)
        CoreConsts.CORE_API_URL = urls.getValue("CORE_API_URL")
        CoreConsts.CORE_API_URLS = arrayOf(CoreConsts.CORE_API_URL)
    }
}

/**
 * The launcher as MapActivityStartTest starts it (the manifest's application, location permission,
 * a GPS fix at the given place, the stand-in in-process), returned once its first search is shown.
 */
fun startMapWithFix(latitude: Double = 48.8674, longitude: Double = 2.3521): com.veltania.gasnow.activities.MapActivity {
    val application = RuntimeEnvironment.getApplication()
    StandIn.setUp(withServer = true)
    org.robolectric.Shadows.shadowOf(application).grantPermissions(
        android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)
    val locationManager = application.getSystemService(android.location.LocationManager::class.java)
    val shadowLocationManager = org.robolectric.Shadows.shadowOf(locationManager)
    shadowLocationManager.setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true)
    shadowLocationManager.simulateLocation(android.location.Location(android.location.LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude
        this.longitude = longitude
        accuracy = 10f
        time = System.currentTimeMillis()
    })
    val activity = org.robolectric.Robolectric.buildActivity(com.veltania.gasnow.activities.MapActivity::class.java).setup().get()
    val model = activity.mapViewModel
    waitUntil { model.isInitialized.value != null && model.isLoading.value == false && model.sortedPushPins.value != null }
    return activity
}
