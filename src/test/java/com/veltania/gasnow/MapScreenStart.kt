/*
 * Starts MapActivity under Robolectric and prints a text report of what the map screen holds: the
 * configuration and sessions StandIn.server received, the view model's sorted station pins, every
 * shown view's text or id, and the map's markers with their positions and tags. Runner decides the
 * graphics mode in its static initialization. The same system property is read at the end to
 * choose between drawing the decor view into a PNG and printing that there is no screenshot. The
 * report starts only after waitUntil has seen at least one session, so the configuration it prints
 * comes after the app has reached the server.
 */
package com.veltania.gasnow

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.veltania.core.entities.ClusterPushPin
import com.veltania.gasnow.entities.StationPushPin
import com.veltania.gasnow.models.MapViewModel
import java.io.File
import java.util.Locale
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The start (README "Start"), not a test: surefire's default includes (*Test) leave it out of
 * `mvn clean test`; `mvn -B -q clean test -Dtest=MapScreenStart` runs it. The app under Robolectric,
 * its host, against the stand-in server (stubs/server) in-process: ApplicationEx from the manifest,
 * the launcher MapActivity with a GPS fix at the stand-in's stations. It prints what the map screen
 * shows and writes target/map-screen.png where Robolectric's native graphics run.
 */
@RunWith(MapScreenStart.Runner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi") // a phone's screen
class MapScreenStart {

    /** Native graphics (for the PNG) where Robolectric ships its native runtime. */
    class Runner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
        /**
         * Kotlin puts companion init code in Runner's static initializer, so the property is set
         * before any Runner is constructed and before the test body runs.
         */
        companion object {
            init {
                val os = System.getProperty("os.name").lowercase(Locale.ROOT)
                val x64 = System.getProperty("os.arch") in setOf("amd64", "x86_64")
                // && binds tighter than ||, so macOS qualifies on any architecture, while Linux
                // and Windows qualify only on amd64 or x86_64; Linux on aarch64, for example,
                // keeps the default graphics mode.
                if (os.startsWith("mac") || x64 && (os.startsWith("linux") || os.startsWith("windows")))
                    System.setProperty("robolectric.graphicsMode", "NATIVE")
            }
        }
    }

    @Test
    fun start() {
        val activity = StandIn.startMap().get()
        // A received session is the only readiness signal used; without it the settings and pins
        // below could be printed before the app has any.
        waitUntil { StandIn.server.sessions().isNotEmpty() }
        // settingsInfo may be null, hence the safe calls; a missing value prints as "null" rather
        // than failing.
        val settings = ApplicationSettings.configuration.settingsInfo
        println("\n== Map screen at 48.8674, 2.3521; stand-in server on port ${StandIn.server.port()}")
        println("configuration: settings version ${settings?.version}, ${settings?.settingsItems?.size} brands; " +
            "sessions received by the server: ${StandIn.server.sessions().size}")

        // ViewModelProvider with the activity as owner returns the activity's existing
        // MapViewModel, so these are the pins the screen shows; orEmpty turns a null list into no
        // rows.
        val stations = ViewModelProvider(activity)[MapViewModel::class.java].sortedPushPins.value.orEmpty()
        println("-- stations found: ${stations.size}, closest first")
        for (pin in stations) println("  ${describe(pin)}")

        println("-- texts of the visible views")
        val others = ArrayList<String>()
        // Depth-first walk: a view that is not shown returns before recursing, so its whole
        // subtree is skipped. A TextView prints its non-blank text, or else its hint marked
        // "(hint)". A non-group view without text but with an id goes to others.
        fun walk(view: View) {
            if (!view.isShown) return
            // getResourceEntryName throws for an id with no resource entry; runCatching turns that
            // into null, and the class name is printed instead.
            val id = if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
            val text = (view as? TextView)?.let { it.text?.toString()?.takeIf(String::isNotBlank) ?: it.hint?.let { h -> "(hint) $h" } }
            if (text != null) println("  ${id ?: view.javaClass.simpleName}: ${text.replace('\n', ' ')}")
            else if (id != null && view !is ViewGroup) others.add(id)
            // Children are visited even when their parent printed text.
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(activity.window.decorView)
        println("-- other visible views: ${others.joinToString(", ")}")

        val markers = StandIn.markers(activity.map)
        println("-- markers on the map: ${markers.size} (${markers.count { it.isVisible }} visible)")
        for (marker in markers) {
            // Locale.ROOT keeps a dot as the decimal separator whatever the default locale:
            // 48.8674 prints as 48.86740.
            val at = String.format(Locale.ROOT, "%.5f,%.5f", marker.position.latitude, marker.position.longitude)
            // The tag decides the label; anything that is neither pin type, null included, is
            // shown as the position marker.
            val what = when (val pin = marker.tag) {
                is StationPushPin -> describe(pin)
                is ClusterPushPin -> "cluster of ${pin.pushPins.size}"
                else -> "position"
            }
            println("  $at${if (marker.isVisible) "" else " (hidden)"}  $what")
        }

        // Only Runner sets this property, so on other platforms no bitmap is made.
        if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val file = File("target/map-screen.png")
            // PNG is lossless and ignores the quality argument; use closes the stream even if
            // compress throws.
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("-- screenshot (${root.width}x${root.height}): ${file.absolutePath}")
        } else println("-- no screenshot: Robolectric has no native graphics on this platform")
    }

    /**
     * fuelPrice null gives "no price"; a price prints with three decimals, so 1.8 becomes "1.800".
     */
    private fun describe(pin: StationPushPin) = "${pin.name} (${pin.brand}), ${pin.address}, ${pin.distance} m, " +
        (pin.fuelPrice?.let { String.format(Locale.ROOT, "%s %.3f", it.fuelType, it.price) } ?: "no price")
}
