package com.veltania.gasnow

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.webkit.WebView
import androidx.lifecycle.ViewModelProvider
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.lorveria.cmp.view.CmpWebViewActivity
import com.lorveria.network.ApiPaths
import com.veltania.core.entities.CoreConsts
import com.veltania.core.entities.PushPinState
import com.veltania.core.utilities.CoreHelper
import com.veltania.gasnow.activities.MapActivity
import com.veltania.gasnow.entities.Consts
import com.veltania.gasnow.models.MapViewModel
import org.json.JSONArray
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import standin.StandInServer
import java.time.Duration
import com.veltania.adnow.entities.Consts as AdConsts

/**
 * Test set-up shared by the screen tests: the app's context, and the stand-in server (stubs/server)
 * started once in-process with every URL field of the app pointed at it.
 */
object StandIn {

    /**
     * The lazy delegate runs the block only on the first read and synchronizes it. Every later
     * setUp(withServer = true) therefore reuses one server and one set of URLs.
     */
    val server: StandInServer by lazy {
        StandInServer.trust()
        // Port 0 lets the system pick a free port; the URLs are built from the port actually bound
        // and applied before the server is returned.
        StandInServer.start(0).also { point(StandInServer.urls(it.port())) }
    }

    /**
     * The context the app's helpers read; then the server, when the test goes to it, over Wi-Fi (the network state
     * permission granted as Android grants normal permissions at install).
     */
    fun setUp(withServer: Boolean = false) {
        val application = RuntimeEnvironment.getApplication()
        CoreHelper.setContext(application)
        // Without the server, only the context is installed; no permission or network state is
        // faked.
        if (!withServer) return
        // Reading the property is what starts the server on first use.
        server
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        // The active network is a connected Wi-Fi network, so app code that checks connectivity
        // before a request finds the device online.
        shadowOf(application.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
    }

    /** Location allowed (in the background too, when asked) and a GPS fix at the given place. */
    fun locate(latitude: Double = 48.8674, longitude: Double = 2.3521, background: Boolean = false) {
        val application = RuntimeEnvironment.getApplication()
        // Fine and coarse location are always granted; background location is granted only when
        // the caller asks for it.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        if (background) shadowOf(application).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        val locationManager = application.getSystemService(LocationManager::class.java)
        // The GPS provider is enabled before the fix is simulated. The fix carries the current
        // time and a 10 m accuracy.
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
        ApiPaths.apiBaseUrl = urls.getValue("LORVERIA_API_URL")
        // The devices URL is built by appending "devices/", so it is well formed only if
        // apiBaseUrl ends with a slash.
        ApiPaths.devicesBaseUrl = ApiPaths.apiBaseUrl + "devices/"
    }

    /**
     * The app's start as a user makes it: the stand-in in-process, location granted, a GPS fix at
     * (latitude, longitude), the launcher MapActivity set up with the intent (beforeSetup sees it
     * first); returned once the first station search is done and its pins are on the map (they
     * appear one every 50 ms).
     */
    fun startMap(latitude: Double = 48.8674, longitude: Double = 2.3521, intent: Intent? = null,
                 background: Boolean = false, beforeSetup: (MapActivity) -> Unit = {}): ActivityController<MapActivity> {
        // The server and network come first and the location second, so the map finds both when it
        // starts.
        setUp(withServer = true)
        locate(latitude, longitude, background)
        val controller = Robolectric.buildActivity(MapActivity::class.java, intent)
        // The view model comes from the not-yet-created activity's own store, so the test watches
        // the same instance the activity will use.
        val mapViewModel = ViewModelProvider(controller.get())[MapViewModel::class.java]
        // The hook runs before onCreate, letting a test adjust the activity or its intent before
        // setup.
        beforeSetup(controller.get())
        controller.setup()
        // The start is complete when loading is not true, isInitialized has been set to either
        // value, and no pin still carries LOCKED.
        waitUntil { mapViewModel.isLoading.value != true && mapViewModel.isInitialized.value != null &&
            mapViewModel.mapPushPins.none { it.state.contains(PushPinState.LOCKED) } }
        return controller
    }

    /**
     * The consent window the app started from the given screen (CmpWebViewActivity showing the stand-in's page):
     * its Accept or Refuse, calling the page's mobileInterface with the button's arguments as the page's script
     * does (Robolectric's WebView runs no script).
     */
    fun consent(from: Activity, accept: Boolean) {
        // The variable is assigned inside the wait condition once the matching intent turns up.
        lateinit var started: Intent
        // Drains every recorded start of the given screen until the queue returns null and keeps
        // the first consent window. Starts before it are consumed and no longer visible to later
        // checks.
        waitUntil { generateSequence { shadowOf(from).nextStartedActivity }
            .firstOrNull { it.component?.className == CmpWebViewActivity::class.java.name }?.also { started = it } != null }
        // The consent window is built from the exact intent the app started.
        val window = Robolectric.buildActivity(CmpWebViewActivity::class.java, started).setup().get()
        val page = shadowOf(window.findViewById<WebView>(com.lorveria.R.id.cmp_webview))
        val call = if (accept) "onAccept" else "onRefuse"
        // Pulls the button's argument list out of the loaded page. For a line like
        // mobileInterface.onAccept("x","y","z")' the group is "x","y","z", and wrapping it in
        // brackets turns it into a JSON array of three strings. The greedy group runs to the last
        // ")'" on that line.
        val args = JSONArray("[" + Regex("mobileInterface\\.$call\\((.*)\\)'").find(page.lastLoadDataWithBaseURL.data)!!.groupValues[1] + "]")
        val mobileInterface = page.getJavascriptInterface("mobileInterface")
        // The interface method is found by name with three String parameters and made accessible
        // so reflection can call it.
        mobileInterface.javaClass.getMethod(call, String::class.java, String::class.java, String::class.java)
            .apply { isAccessible = true }.invoke(mobileInterface, args.getString(0), args.getString(1), args.getString(2))
        // Runs the work the callback posted to the main thread before returning.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The markers the map stand-in holds (its marker table is package-private). */
    @Suppress("UNCHECKED_CAST")
    fun markers(map: GoogleMap): List<Marker> =
        (GoogleMap::class.java.getDeclaredField("markers").apply { isAccessible = true }.get(map) as Map<Marker, *>).keys.toList()
}

/** Idles the main looper (background IO runs on real threads) until the condition holds or 20 s have passed. */
fun waitUntil(condition: () -> Boolean): Boolean {
    // The 20 s limit is wall-clock time, not looper time.
    val end = System.currentTimeMillis() + 20_000
    while (!condition() && System.currentTimeMillis() < end) {
        // Each pass runs every main-looper task that is due, then sleeps 20 ms so background
        // threads can progress.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    // The condition is checked once more after the loop; the result is false only if the limit was
    // reached with the condition still unmet.
    return condition()
}

/**
 * Runs the main looper with its clock going forward until the condition holds (20 s at most);
 * frames of the given screen are drawn meanwhile (Robolectric draws none, and smooth scrolls move
 * on draws).
 */
fun settle(screen: Activity? = null, condition: () -> Boolean) {
    // Unlike waitUntil, each pass moves the looper clock forward 20 ms, so delayed tasks such as
    // the 50 ms pin spacing come due.
    val end = System.currentTimeMillis() + 20_000
    // Frames are drawn into an off-screen 320×480 bitmap; only the draw calls matter, not the
    // pixels.
    val frame = Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888))
    while (!condition() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        // With no screen given, nothing is drawn and only the clock advances.
        screen?.window?.decorView?.draw(frame)
        Thread.sleep(10)
    }
}
