package com.veltania.gasnow

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.veltania.core.entities.CoreConsts
import com.veltania.core.entities.PushPinState
import com.veltania.core.utilities.CoreHelper
import com.veltania.gasnow.activities.MapActivity
import com.veltania.gasnow.entities.Consts
import com.veltania.gasnow.models.MapViewModel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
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

    /** Location allowed and a GPS fix at the stand-in's stations (Paris, Porte Saint-Denis). */
    fun locate(latitude: Double = 48.8674, longitude: Double = 2.3521) {
        val application = RuntimeEnvironment.getApplication()
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val locationManager = application.getSystemService(LocationManager::class.java)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).also {
            it.latitude = latitude
            it.longitude = longitude
            it.accuracy = 10f
            it.time = System.currentTimeMillis()
        })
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

    /**
     * J1/J2 as a user starts the app: location granted, a GPS fix at (latitude, longitude), the
     * launcher MapActivity set up (beforeSetup sees it first), the main looper idled until the first
     * station search is done and its pins are on the map (they appear one every 50 ms).
     */
    fun startMap(latitude: Double, longitude: Double, beforeSetup: (MapActivity) -> Unit = {}): MapActivity {
        val application = RuntimeEnvironment.getApplication()
        setUp(withServer = true)
        shadowOf(application).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val locationManager = application.getSystemService(LocationManager::class.java)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            accuracy = 10f
            time = System.currentTimeMillis()
        })
        val controller = Robolectric.buildActivity(MapActivity::class.java)
        val mapViewModel = ViewModelProvider(controller.get())[MapViewModel::class.java]
        beforeSetup(controller.get())
        controller.setup()
        idleUntil { mapViewModel.isLoading.value != true && mapViewModel.isInitialized.value != null &&
            mapViewModel.mapPushPins.none { it.state.contains(PushPinState.LOCKED) } }
        return controller.get()
    }

    /** Idles the main looper (background IO runs on real threads) until done() or 20 s have passed. */
    fun idleUntil(done: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + 20_000
        do {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        } while (!done() && System.currentTimeMillis() < deadline)
        return done()
    }

    /** The markers the map stand-in holds (its marker table is package-private). */
    @Suppress("UNCHECKED_CAST")
    fun markers(map: GoogleMap): List<Marker> =
        (GoogleMap::class.java.getDeclaredField("markers").apply { isAccessible = true }.get(map) as Map<Marker, *>).keys.toList()
}

/**
 * The app's start as MapActivityStartTest has it (location permissions granted, a GPS fix at the
 * stand-in's stations, the server in-process): MapActivity, set up, with the given intent.
 */
fun mapWithFix(intent: android.content.Intent? = null): org.robolectric.android.controller.ActivityController<com.veltania.gasnow.activities.MapActivity> {
    val application = RuntimeEnvironment.getApplication()
    StandIn.setUp(withServer = true)
    org.robolectric.Shadows.shadowOf(application).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
        android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    val locationManager = application.getSystemService(android.location.LocationManager::class.java)
    org.robolectric.Shadows.shadowOf(locationManager).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true)
    org.robolectric.Shadows.shadowOf(locationManager).simulateLocation(android.location.Location(android.location.LocationManager.GPS_PROVIDER).apply {
        latitude = 48.8674; longitude = 2.3521; accuracy = 10f; time = System.currentTimeMillis()
    })
    return org.robolectric.Robolectric.buildActivity(com.veltania.gasnow.activities.MapActivity::class.java, intent).setup()
}

/**
 * Runs the main looper with its clock going forward until the condition holds (20 s at most);
 * frames of the given screen are drawn meanwhile (Robolectric draws none, and smooth scrolls move
 * on draws).
 */
fun settle(screen: android.app.Activity? = null, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    val frame = android.graphics.Canvas(android.graphics.Bitmap.createBitmap(320, 480, android.graphics.Bitmap.Config.ARGB_8888))
    while (!condition() && System.currentTimeMillis() < end) {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
        screen?.window?.decorView?.draw(frame)
        Thread.sleep(10)
    }
}

/**
 * The launcher as a user starts it: location granted, a GPS fix at [latitude]/[longitude], the
 * stand-in server in-process; MapActivity is set up and the main looper idled until the fix's
 * settings initialization (configuration download) is done.
 */
fun startMapWithFix(latitude: Double = 48.8674, longitude: Double = 2.3521):
        org.robolectric.android.controller.ActivityController<com.veltania.gasnow.activities.MapActivity> {
    val application = RuntimeEnvironment.getApplication()
    StandIn.setUp(withServer = true)
    org.robolectric.Shadows.shadowOf(application).grantPermissions(
        android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)
    val locationManager = org.robolectric.Shadows.shadowOf(application.getSystemService(android.location.LocationManager::class.java))
    locationManager.setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true)
    locationManager.simulateLocation(android.location.Location(android.location.LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude
        this.longitude = longitude
        accuracy = 10f
        time = System.currentTimeMillis()
    })
    val controller = org.robolectric.Robolectric.buildActivity(com.veltania.gasnow.activities.MapActivity::class.java)
    val mapViewModel = androidx.lifecycle.ViewModelProvider(controller.get())[com.veltania.gasnow.models.MapViewModel::class.java]
    controller.setup()
    val deadline = System.currentTimeMillis() + 20_000
    do {
        Thread.sleep(20)
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
    } while ((mapViewModel.isLoading.value == true || mapViewModel.isInitialized.value == null) &&
        System.currentTimeMillis() < deadline)
    return controller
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
