/*
 * Shows the list of FAQs from ApplicationSettings and opens FaqActivity for a tapped entry,
 * expecting a result back. Back and close both finish with a slide-right transition, but close
 * also sets FAGS_RESULT_CODE so the caller can tell the two apart. Any non-cancelled result from
 * the child is forwarded to this screen's own caller, and this screen finishes as well.
 */
package com.veltania.gasnow.activities

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.veltania.core.utilities.CoreHelper
import com.veltania.gasnow.ApplicationSettings
import com.veltania.gasnow.R
import com.veltania.gasnow.entities.Consts
import com.veltania.gasnow.utilities.Analytics
import com.veltania.gasnow.utilities.getActivity
import com.veltania.gasnow.views.FaqRecyclerAdapter

class FaqsActivity: AppCompatActivity() {

    private lateinit var analytics: Analytics

    private fun onBackClicked(view: View) {
        finish()
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
    }

    private fun onCloseClicked(view: View) {
        // The distinct result code lets the launching screen treat close differently from back,
        // which finishes without setting a result and so reports RESULT_CANCELED.
        setResult(Consts.FAGS_RESULT_CODE)
        finish()
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
    }

    @Deprecated(
        "Deprecated in Java",
        ReplaceWith("super.onActivityResult(requestCode, resultCode, data)")
    )
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only results for the FAQ request are handled; RESULT_CANCELED, such as a plain back from
        // the child, keeps this list open.
        if (requestCode == Consts.FAGS_REQUEST_CODE && resultCode != RESULT_CANCELED) {
            setResult(resultCode, data)
            finish()
        }
    }

    @Deprecated("This method has been deprecated in favor of using the\n      {@link OnBackPressedDispatcher} via {@link #getOnBackPressedDispatcher()}.\n      The OnBackPressedDispatcher controls how back button events are dispatched\n      to one or more {@link OnBackPressedCallback} objects.")
    override fun onBackPressed() {
        finish()
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Landscape switches to full screen and any other orientation leaves it.
        newConfig.orientation.let {
            CoreHelper.setFullScreen(this.getActivity(), it == Configuration.ORIENTATION_LANDSCAPE)
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        // Tied to the FAQS screen; used by the item click handler and by onResume.
        this.analytics = Analytics(this, Analytics.Screen.FAQS)

        super.onCreate(savedInstanceState)

        setContentView(R.layout.faqs_activity)

        findViewById<View>(R.id.back_button).setOnClickListener(this::onBackClicked)
        findViewById<View>(R.id.close_button).setOnClickListener(this::onCloseClicked)

        val recyclerView = findViewById<RecyclerView>(R.id.faqs_recycler_view)
        recyclerView.layoutManager= LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        // Each tap logs the FAQ id, then passes that id to FaqActivity under the "id" extra.
        recyclerView.adapter= FaqRecyclerAdapter(this, ApplicationSettings.faqs) { faq ->
            analytics.logEvent(Analytics.Event.FAQ, faq.idNumber.toString())

            val intent = Intent(this, FaqActivity::class.java)
            intent.putExtra("id", faq.idNumber)
            startActivityForResult(intent, Consts.FAGS_REQUEST_CODE)
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
        }
    }

    override fun onResume() {
        super.onResume()
        // Set again on every resume, so returning from a FAQ reports this screen once more.
        analytics.setScreen(Analytics.Screen.FAQS)
    }
}
