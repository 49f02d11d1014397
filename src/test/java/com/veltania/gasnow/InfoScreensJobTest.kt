/*
 * Covers the information screens reached from settings, each built from the intent its link
 * started. openSettings starts the map, taps its settings row with touch events and checks the
 * request code before building SettingsActivity. follow clicks a link and returns the intent it
 * started. The tests check three things: the served FAQ list and answer, with the result code
 * passed back through the list; the feedback field checks and the message reaching the server; and
 * the animated about image that opens credits, which finish on their own.
 */
package com.veltania.gasnow

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.veltania.core.widgets.EditWidget
import com.veltania.gasnow.activities.AboutActivity
import com.veltania.gasnow.activities.CreditsActivity
import com.veltania.gasnow.activities.FaqActivity
import com.veltania.gasnow.activities.FaqsActivity
import com.veltania.gasnow.activities.FeedbackActivity
import com.veltania.gasnow.activities.SettingsActivity
import com.veltania.gasnow.entities.Consts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** FAQs, feedback, about and credits: from the menu's settings screen, with the served configuration. */
@RunWith(RobolectricTestRunner::class)
class InfoScreensJobTest {

    /** The map started with a fix, its menu's settings row tapped: the settings screen it opens. */
    private fun openSettings(): SettingsActivity {
        val map = StandIn.startMap().get()
        val row = map.findViewById<View>(R.id.menu_settings_layout)
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        // The settings screen is started for a result, so the request code is checked on the
        // recorded start. Its intent then builds SettingsActivity.
        val started = shadowOf(map).nextStartedActivityForResult
        assertEquals(Consts.SETTINGS_REQUEST_CODE, started.requestCode)
        return Robolectric.buildActivity(SettingsActivity::class.java, started.intent).setup().get()
    }

    private fun follow(from: Activity, linkId: Int): Intent {
        from.findViewById<View>(linkId).performClick()
        // Returns the intent recorded for the click. Callers build the next screen from it, so any
        // extras the link set are kept.
        return shadowOf(from).nextStartedActivity
    }

    @Test
    fun faqsListTheServedQuestionsAndOpenOne() {
        val settings = openSettings()
        val faqsIntent = follow(settings, R.id.faqs_text)
        val faqs = Robolectric.buildActivity(FaqsActivity::class.java, faqsIntent).setup().get()
        val list = faqs.findViewById<RecyclerView>(R.id.faqs_recycler_view)
        // childCount counts only laid-out rows, so this reads every served question only while all
        // of them fit on screen.
        val questions = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.title_text).text.toString() }
        assertEquals(listOf("Where do the prices come from?", "How do I report a wrong price?", "How do price alerts work?"), questions)

        list.getChildAt(1).performClick()
        val faqIntent = shadowOf(faqs).nextStartedActivityForResult
        // Tapping the second row starts FaqActivity for a result with id 2 as an int extra. The
        // default 0 would show the extra was missing.
        assertEquals(2, faqIntent.intent.getIntExtra("id", 0))
        val faq = Robolectric.buildActivity(FaqActivity::class.java, faqIntent.intent).setup().get()
        assertEquals("How do I report a wrong price?", faq.findViewById<TextView>(R.id.question_text).text.toString())
        val answer = faq.findViewById<ViewGroup>(R.id.web_view_layout).getChildAt(0) as WebView
        // The answer is loaded as HTML into the WebView placed first in web_view_layout, so the
        // raw markup is compared.
        assertEquals("<p>Open the station, then <b>Edit</b> next to the fuel prices.</p>", shadowOf(answer).lastLoadDataWithBaseURL.data)
        faq.findViewById<View>(R.id.close_button).performClick()
        assertEquals(Consts.FAGS_RESULT_CODE, shadowOf(faq).resultCode)
        // Closing the answer closes the list too, with the same result for the settings.
        shadowOf(faqs).receiveResult(faqIntent.intent, Consts.FAGS_RESULT_CODE, null)
        assertTrue(faqs.isFinishing)
        assertEquals(Consts.FAGS_RESULT_CODE, shadowOf(faqs).resultCode)
    }

    @Test
    fun feedbackChecksTheFieldsThenReachesTheServer() {
        val settings = openSettings()
        val feedback = Robolectric.buildActivity(FeedbackActivity::class.java, follow(settings, R.id.feedback_text)).setup().get()
        val email = feedback.findViewById<EditWidget>(R.id.email_edit)
        val comment = feedback.findViewById<EditWidget>(R.id.comment_edit)
        val send = feedback.findViewById<Button>(R.id.send_button)
        // The server's feedback count before any send is the baseline. Both invalid attempts must
        // leave it unchanged.
        val before = StandIn.server.feedback().size

        // A bad address, then an empty comment: nothing is sent, the faulty field gets the focus.
        email.setText("driver@")
        comment.setText("The price at Esso Auber is wrong")
        send.performClick()
        // The address is checked first. With a malformed address the email field takes focus even
        // though the comment is filled.
        assertTrue(email.hasFocus())
        email.setText("driver@example.org")
        comment.setText("")
        send.performClick()
        assertTrue(comment.hasFocus())
        assertEquals(before, StandIn.server.feedback().size)

        comment.setText("The price at Esso Auber is wrong")
        send.performClick()
        // The wait covers both the server receiving the message and the confirmation dialog
        // showing.
        waitUntil { StandIn.server.feedback().size > before && ShadowDialog.getLatestDialog()?.isShowing == true }
        val sent = StandIn.server.feedback().last()
        // The server record keeps the address under "e" and the text under "m".
        assertEquals("driver@example.org", sent["e"])
        assertEquals("The price at Esso Auber is wrong", sent["m"])
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The confirmation's first button closes the form with FEEDBACK_RESULT_CODE.
        dialog.findViewById<Button>(R.id.first_button).performClick()
        assertEquals(Consts.FEEDBACK_RESULT_CODE, shadowOf(feedback).resultCode)
        assertTrue(feedback.isFinishing)
        // The address is remembered for the next feedback.
        val next = Robolectric.buildActivity(FeedbackActivity::class.java, Intent()).setup().get()
        assertEquals("driver@example.org", next.findViewById<EditWidget>(R.id.email_edit).text.toString())
    }

    @Test
    fun aboutAnimatesAndOpensTheCreditsWhichCloseThemselves() {
        val settings = openSettings()
        val about = Robolectric.buildActivity(AboutActivity::class.java, follow(settings, R.id.about_text)).setup().get()
        val image = about.findViewById<ImageButton>(R.id._03july)
        val animation = image.drawable as AnimationDrawable
        assertEquals(20, animation.numberOfFrames)
        assertTrue(animation.isRunning)

        image.performClick()
        val creditsIntent = shadowOf(about).nextStartedActivity
        assertEquals(CreditsActivity::class.java.name, creditsIntent.component!!.className)
        val credits = Robolectric.buildActivity(CreditsActivity::class.java, creditsIntent).setup().get()
        // The credits get window focus first. Eleven seconds of main-looper time must then be
        // enough for them to finish.
        credits.onWindowFocusChanged(true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        assertTrue(credits.isFinishing)

        about.findViewById<View>(R.id.close_button).performClick()
        assertEquals(Consts.ABOUT_RESULT_CODE, shadowOf(about).resultCode)
    }
}
