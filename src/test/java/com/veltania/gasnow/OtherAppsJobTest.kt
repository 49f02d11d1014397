/*
 * Starts the map, waits until both app images are in FileCacheManager, and then opens the
 * other-apps screen from the menu row. OtherAppsActivity is built from the intent that the map
 * started for a result. The test checks the listed names, that each icon is a 96-pixel-wide bitmap
 * whose centre pixel differs from the other's, that tapping an app not installed opens its store
 * page, and that closing returns OTHER_APPS_RESULT_CODE.
 */
package com.veltania.gasnow

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.veltania.adnow.cache.FileCacheManager
import com.veltania.gasnow.activities.OtherAppsActivity
import com.veltania.gasnow.entities.Consts
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The menu's other apps, listed from the served configuration with the images Resource.ashx gave. */
@RunWith(RobolectricTestRunner::class)
class OtherAppsJobTest {

    @Test
    fun theServedAppsShowWithTheirImagesAndATapOpensTheStorePage() {
        val map = StandIn.startMap().get()
        // The images are fetched after the configuration, into the file cache.
        waitUntil { FileCacheManager.containsFile("app_parking.png") && FileCacheManager.containsFile("app_charging.png") }

        val row = map.findViewById<View>(R.id.menu_apps_layout)
        // A down and then an up event at the same point make a whole tap reach the row's touch
        // handling.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        val started = shadowOf(map).nextStartedActivityForResult
        assertEquals(Consts.OTHER_APPS_REQUEST_CODE, started.requestCode)
        // The map only recorded the start, so the activity is built here from that intent.
        val apps = Robolectric.buildActivity(OtherAppsActivity::class.java, started.intent).setup().get()

        val list = apps.findViewById<RecyclerView>(R.id.other_apps_recycler_view)
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        assertEquals(listOf("Veltania Parking", "Veltania Charging"), rows.map { it.findViewById<TextView>(R.id.name_text).text.toString() })
        val images = rows.map { (it.findViewById<ImageView>(R.id.icon_image).drawable as BitmapDrawable).bitmap }
        assertEquals(listOf(96, 96), images.map { it.width })
        // Each app's own image (Resource.ashx colours it by the application type asked for).
        assertEquals(2, images.map { it.getPixel(48, 48) }.distinct().size)

        // Not installed here: the store page of the app.
        rows[1].performClick()
        val link = shadowOf(apps).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals(Uri.parse("market://details?id=com.veltania.charging"), link.data)

        apps.findViewById<View>(R.id.close_button).performClick()
        // Closing the screen sets the result code that the map receives.
        assertEquals(Consts.OTHER_APPS_RESULT_CODE, shadowOf(apps).resultCode)
    }
}
