/*
 * Shows the About screen: a looping 20-frame animation that opens the credits screen when tapped,
 * a back button that just closes, and a close button that closes with Consts.ABOUT_RESULT_CODE so
 * the caller can tell the two apart. Every exit uses the same slide-right transition. The
 * analytics screen is set when the activity is created and again on each resume.
 */
package com.veltania.gasnow.activities

import android.content.Intent
import android.content.res.Configuration
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageButton

import androidx.appcompat.app.AppCompatActivity

import com.veltania.core.utilities.CoreHelper
import com.veltania.gasnow.R
import com.veltania.gasnow.entities.Consts
import com.veltania.gasnow.utilities.Analytics
import com.veltania.gasnow.utilities.getActivity

import java.util.Locale

class AboutActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate, which the lifecycle runs before onResume reads it.
     */
    private lateinit var _analytics: Analytics

    companion object {
    }

    private fun finishActivity(view: View) {
        finish()
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
    }

    /**
     * The result is set before finishing so the caller receives ABOUT_RESULT_CODE; the back paths
     * leave the result unset.
     */
    private fun finishWithResult(view: View) {
        setResult(Consts.ABOUT_RESULT_CODE)
        finishActivity(view)
    }

    private fun openCredits(view: View) {
        val intent = Intent(this, CreditsActivity::class.java)
        startActivity(intent)
    }

    /**
     * Mirrors finishActivity, so system back behaves like the back button and returns no result
     * code.
     */
    override fun onBackPressed() {
        finish()
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Full screen is on in landscape and off in portrait, updated on each orientation change
        // delivered here.
        CoreHelper.setFullScreen(getActivity(), newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.about_activity)
        _analytics = Analytics(this, Analytics.Screen.ABOUT)

        val backButton = findViewById<View>(R.id.back_button)
        backButton.setOnClickListener { view: View ->
            finishActivity(view)
        }
        val closeButton = findViewById<View>(R.id.close_button)
        closeButton.setOnClickListener { view: View ->
            finishWithResult(view)
        }

        val animationDrawable = AnimationDrawable()
        // The range 0..19 is inclusive, giving 20 frames; at 40 ms each, one loop lasts 800 ms.
        for (frameNumber in 0..19) {
            // Names are zero-padded to five digits, e.g. frame 7 becomes about_03_july_00007; the
            // English locale keeps the digits ASCII whatever the device language.
            val frameName = "about_03_july_%05d".format(Locale.ENGLISH, frameNumber)
            val drawable = CoreHelper.getDrawable(frameName)
            // All 20 named drawables must exist, otherwise the !! throws during onCreate.
            animationDrawable.addFrame(drawable!!, 40)
        }

        val animationImage = findViewById<ImageButton>(R.id._03july)
        animationImage.setImageDrawable(animationDrawable)
        // Not one-shot, so the frames keep looping while the screen is shown.
        animationDrawable.isOneShot = false
        animationDrawable.start()
        animationImage.setOnClickListener { view: View ->
            openCredits(view)
        }
    }

    override fun onResume() {
        super.onResume()
        _analytics.setScreen(Analytics.Screen.ABOUT)
    }
}
