/*
 * Lists the applications in ApplicationSettings.applications and opens the one the user taps. Each
 * tap logs an APP analytics event with the app id, passes that id to Helper.launchApp and then
 * applies a slide-left transition. The back button, system back and close button all finish with
 * the same slide-right animation. Only the close button sets Consts.OTHER_APPS_RESULT_CODE, which
 * lets the calling activity tell closing apart from stepping back.
 */
package com.veltania.gasnow.activities

import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.veltania.adnow.utilities.Helper
import com.veltania.core.utilities.CoreHelper
import com.veltania.gasnow.ApplicationSettings
import com.veltania.gasnow.R
import com.veltania.gasnow.entities.Consts
import com.veltania.gasnow.utilities.Analytics
import com.veltania.gasnow.utilities.getActivity
import com.veltania.gasnow.views.ApplicationRecyclerAdapter

class OtherAppsActivity : AppCompatActivity() {

    private lateinit var _analytics: Analytics

    private fun onBackButtonClicked(view: View?) {
        finish()
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
    }

    private fun onCloseButtonClicked(view: View?) {
        // The result is set before finish so it is delivered to the caller; the back paths leave
        // the default result in place.
        this.setResult(Consts.OTHER_APPS_RESULT_CODE)
        finish()
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
    }

    override fun onBackPressed() {
        finish()
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        CoreHelper.setFullScreen(this.getActivity(), newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.other_apps_activity)

        this._analytics = Analytics(this, Analytics.Screen.OTHER_APPS)

        this.findViewById<View>(R.id.back_button).setOnClickListener { this.onBackButtonClicked(it) }
        this.findViewById<View>(R.id.close_button).setOnClickListener { this.onCloseButtonClicked(it) }

        val recyclerView = this.findViewById<RecyclerView>(R.id.other_apps_recycler_view)
        // Vertical and not reversed, so rows appear in the order ApplicationSettings.applications
        // holds them.
        recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerView.adapter = ApplicationRecyclerAdapter(this, ApplicationSettings.applications) { application ->
            this._analytics.logEvent(Analytics.Event.APP, application.appId)

            Helper.launchApp(this, application.appId)

            // Called after launchApp, so it overrides whatever transition that call leaves
            // pending.
            this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
        }
    }

    override fun onResume() {
        super.onResume()

        this._analytics.screen = Analytics.Screen.OTHER_APPS
    }
}
