/*
 * Checks the first start of the map and the background-location notice. The first test records the
 * loading values from the start. It then checks the location, the served configuration and the
 * analytics sessions, and that every station found is shown as a marker, alone or inside a
 * cluster. The other two tests answer the notice with "allow all the time" or with back. Each
 * expects shouldRequestBackgroundLocation cleared and the permissions-updated flag set, and the
 * first also expects no notice on the next start.
 */
package com.veltania.gasnow

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.lifecycle.ViewModelProvider
import com.veltania.adnow.utilities.PreferenceHelper
import com.veltania.core.entities.ClusterPushPin
import com.veltania.core.entities.PushPinState
import com.veltania.gasnow.entities.StationPushPin
import com.veltania.gasnow.models.MapViewModel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The start: the manifest's application, then MapActivity with a GPS fix at the stand-in's
 * stations (server in-process): the fix reaches MapViewModel, which initializes the settings
 * (configuration fetched, analytics sessions sent) and searches the stations shown on the map.
 */
@RunWith(RobolectricTestRunner::class)
class MapActivityStartTest {

    @Test
    fun firstFixInitializesSettingsAndShowsTheStations() {
        assertTrue(RuntimeEnvironment.getApplication() is ApplicationEx)
        val loading = ArrayList<Boolean>()
        // The observer is added through startMap's callback, so loading values are collected from
        // the start. The list must read false, true, false: one search.
        val activity = StandIn.startMap { activity ->
            ViewModelProvider(activity)[MapViewModel::class.java].isLoading.observeForever { loading.add(it) }
        }.get()
        val mapViewModel = ViewModelProvider(activity)[MapViewModel::class.java]

        assertEquals(48.8674, mapViewModel.currentLocation!!.latitude, 1e-9)
        assertEquals(listOf(false, true, false), loading)
        assertNotNull(mapViewModel.isInitialized.value)
        // The configuration the stand-in serves (stations.json): its applications and brands
        val configuration = ApplicationSettings.configuration
        assertEquals(1, configuration.applicationInfo.version)
        assertEquals(2, configuration.applicationInfo.applications.size)
        assertEquals(13, configuration.settingsInfo.settingsItems.size)
        // Analytics sessions: started by the purchase manager, sent once the location is known
        assertTrue(waitUntil { StandIn.server.sessions().isNotEmpty() })

        // The default search radius (20 km) holds every station of the stand-in's data set
        assertEquals(20, mapViewModel.pushPins.size)
        assertEquals(mapViewModel.pushPins.toSet(), mapViewModel.mapPushPins.toSet())
        val sorted = mapViewModel.sortedPushPins.value!!
        // Every sorted pin must carry the FILTERED state, so with the default filters none of the
        // 20 is left out.
        assertTrue(sorted.all { it.state.contains(PushPinState.FILTERED) })
        // Closest first: the default swipe mode
        assertTrue(sorted.zipWithNext().all { (a, b) -> a.distance <= b.distance })
        assertNotNull(mapViewModel.regionBounds.value)
        assertFalse(mapViewModel.isRefresh.value!!)
        // Each station has a visible marker on the map, alone or in a cluster's
        val shown = StandIn.markers(activity.map).filter { it.isVisible }.flatMap {
            when (val tag = it.tag) {
                is StationPushPin -> listOf(tag)
                is ClusterPushPin -> tag.pushPins
                else -> emptyList()
            }
        }
        assertEquals(sorted.toSet(), shown.toSet())
    }

    @Test
    fun allowAllTheTimeAsksForBackgroundLocationAndTheNoticeComesNoMore() {
        val start = StandIn.startMap()
        val activity = start.get()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.compass_button).visibility)
        // A notice answered gives its view back, so only unanswered ones are found
        fun notices() = ShadowDialog.getShownDialogs().map { it.findViewById<Button>(R.id.first_button) }
            .filter { it?.text == activity.getString(R.string.allow_all_the_time) }
        // single() requires exactly one unanswered notice. Clicking it sends request code 1000 for
        // background location alone.
        notices().single()!!.performClick()
        assertFalse(ApplicationSettings.shouldRequestBackgroundLocation)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(1000, request.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), request.requestedPermissions)
        // The answer reaches tracking (the consent step's one-time permission update)
        assertNull(PreferenceHelper.loadBoolean("is_permissions_updated"))
        // Even a denied answer sets is_permissions_updated, so any answer counts as the update.
        activity.onRequestPermissionsResult(1000, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(true, PreferenceHelper.loadBoolean("is_permissions_updated"))

        start.pause().stop().destroy()
        StandIn.startMap()
        // The shown-dialogs list still holds the first start's answered notice. An empty result
        // means the new start opened no notice of its own.
        assertTrue(notices().isEmpty())
    }

    @Test
    fun backOnTheBackgroundLocationNoticeGoesOnAsNotNow() {
        ApplicationSettings.shouldRequestBackgroundLocation = true
        StandIn.startMap()
        val notice = ShadowDialog.getShownDialogs().single { it.findViewById<Button>(R.id.second_button) != null }
        assertNull(PreferenceHelper.loadBoolean("is_permissions_updated"))
        // cancel is what back does to a dialog. After idling it must act like "not now": the
        // request flag cleared and the permission update recorded.
        notice.cancel()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(ApplicationSettings.shouldRequestBackgroundLocation)
        assertEquals(true, PreferenceHelper.loadBoolean("is_permissions_updated"))
        // The flag is set back to true, the value this test started from.
        ApplicationSettings.shouldRequestBackgroundLocation = true
    }
}
