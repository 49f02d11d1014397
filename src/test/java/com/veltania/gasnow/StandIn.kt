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
