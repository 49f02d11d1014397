/*
 * Runs two starts of the app in one test. The first start answers the location notice and refuses
 * consent. It then waits for the collection flag to read "false" and for the small ads to be
 * cached as 320-pixel-wide images. The second start forces AdManager active, configures it again
 * and opens the map. It checks the kept consent configuration and the remove-ad dialog, then uses
 * the menu's remove-ad row to change consent with background location granted. Afterwards
 * AdManager must be inactive and the row gone.
 */
package com.veltania.gasnow

import android.Manifest
import android.app.Dialog
import android.graphics.BitmapFactory
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import com.raltatia.SdkContextProvider
import com.veltania.adnow.cache.AdCacheManager
import com.veltania.adnow.entities.AdFormat
import com.veltania.adnow.utilities.PreferenceHelper
import com.veltania.gasnow.activities.MapActivity
import com.veltania.gasnow.utilities.AdManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * The CMP through LorveRia and the ad files of the session at the first start; at the next start (the served
 * configuration's ad mode, no consent) the consent configuration kept, ads through the AdMob stand-ins and the
 * remove-ad choices, until consent and background location turn them off.
 */
@RunWith(RobolectricTestRunner::class)
class ConsentAdsJobTest {

    /**
     * Only the most recent dialog is looked at, and it counts only while showing. A dismissed
     * dialog gives null, so an older hidden window is never mistaken for the current one.
     */
    private fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** The background-location notice the map shows first; any answer goes on to the consent. */
    private fun answerLocationNotice() {
        // The notice must be the topmost dialog. The 300 ms idle gives the step queued after the
        // answer time to open the consent window.
        dialog()!!.findViewById<Button>(R.id.second_button).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    }

    private fun openMenu(map: MapActivity): View {
        (map.findViewById<View>(R.id.menu_button).parent as View).performClick()
        return map.findViewById<DrawerLayout>(R.id.drawer_layout).findViewById(R.id.menu_remove_ad_layout)
    }

    @Test
    fun consentIsConfiguredAndAdsGoOnlyWithConsentAndBackgroundLocation() {
        val application = RuntimeEnvironment.getApplication()
        val first = StandIn.startMap()
        answerLocationNotice()
        // The consent window opens on the first start; its refusal stops the Raltatia collection, ads wait for the next start.
        StandIn.consent(first.get(), accept = false)
        waitUntil { SdkContextProvider.getString(application, null, "com.default.dce") == "false" }
        assertEquals("false", SdkContextProvider.getString(application, null, "com.default.dce"))
        assertNull(dialog())
        // The analytics session's reply carried the small ads: their files came from Resource.ashx (320 x 50).
        waitUntil { !AdCacheManager.smallAds.isNullOrEmpty() }
        for (ad in AdCacheManager.smallAds!!) {
            // Every cached small ad must carry one of the two ids the session reply listed, and
            // its file must decode to an image 320 pixels wide.
            assertTrue(ad.id.toString() in listOf("ad000000-0000-4000-8000-000000000001", "ad000000-0000-4000-8000-000000000002"))
            assertEquals(320, BitmapFactory.decodeStream(AdCacheManager.getAdFile(ad, AdFormat.SMALL)).width)
        }
        first.pause().stop().destroy()

        // The next start of the process (ApplicationEx's configure with the stored configuration).
        AdManager::class.java.getDeclaredField("isActive").apply { isAccessible = true }.setBoolean(AdManager.getInstance(), true)
        AdManager.getInstance().configure(application)
        val map = StandIn.startMap().get()
        assertTrue(AdManager.getInstance().isActive())
        // The interstitial and the banner were asked of the AdMob stand-ins: no fill, no banner shown.
        assertEquals(0, map.findViewById<ViewGroup>(R.id.ad_layout).childCount)

        // The location notice, answered at the first start, is not shown again.
        // The consent step fetched the served consent configuration and kept it.
        waitUntil { PreferenceHelper.loadString("consentConfiguration") != null }
        val consentConfiguration = JSONObject(PreferenceHelper.loadString("consentConfiguration"))
        assertEquals("1", consentConfiguration.getString("version"))
        assertEquals(3, consentConfiguration.getJSONArray("vendors").length())
        // With consent refused, the remove-ad dialog reads "Refused" and keeps OK disabled, so "no
        // thanks" is the way out. That button clears shouldRequestRemoveAd.
        var removeAd = dialog()!!
        assertEquals("Refused", removeAd.findViewById<TextView>(R.id.consent_text).text.toString())
        assertFalse(removeAd.findViewById<Button>(R.id.ok_button).isEnabled)
        removeAd.findViewById<Button>(R.id.no_thanks_button).performClick()
        assertFalse(ApplicationSettings.shouldRequestRemoveAd)
        val removeAdRow = openMenu(map)
        assertEquals(View.VISIBLE, removeAdRow.visibility)

        // From the menu: change the consent. The user allows location all the time and accepts in the consent window.
        removeAdRow.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        removeAdRow.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        dialog()!!.findViewById<Button>(R.id.change_consent_button).performClick()
        // Background location is granted before consent is accepted. The reopened dialog can then
        // read "All the time" next to "Accepted".
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        StandIn.consent(map, accept = true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        removeAd = dialog()!!
        assertEquals("Accepted", removeAd.findViewById<TextView>(R.id.consent_text).text.toString())
        assertEquals("All the time", removeAd.findViewById<TextView>(R.id.authorization_text).text.toString())
        removeAd.findViewById<Button>(R.id.ok_button).performClick()
        // OK, with consent given and location allowed all the time, is what turns ads off.
        // AdManager goes inactive and the reopened menu has the remove-ad row gone.
        assertFalse(AdManager.getInstance().isActive())
        assertEquals(View.GONE, openMenu(map).visibility)
    }
}
