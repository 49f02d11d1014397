/*
 * Shows scrolling credits. When the window focus changes, the credits layout slides from just
 * below the visible scroll area until it is fully above it, over ten seconds, and the activity
 * closes itself when the animation ends. The back button and system back close it early with the
 * same slide-right transition used elsewhere.
 */
package com.veltania.gasnow.activities

import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.TranslateAnimation
import android.widget.LinearLayout
import android.widget.ScrollView

import androidx.appcompat.app.AppCompatActivity

import com.veltania.core.utilities.CoreHelper
import com.veltania.gasnow.R
import com.veltania.gasnow.utilities.Analytics
import com.veltania.gasnow.utilities.getActivity

class CreditsActivity : AppCompatActivity() {

    private lateinit var _analytics: Analytics

    private fun closeCredits(view: View) {
        finish()
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
    }

    override fun onBackPressed() {
        finish()
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Full screen is on in landscape and off in portrait, following each orientation change.
        CoreHelper.setFullScreen(getActivity(), newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.credits_activity)
        _analytics = Analytics(this, Analytics.Screen.CREDITS)

        val backButton = findViewById<View>(R.id.back_button)
        backButton.setOnClickListener { view: View ->
            closeCredits(view)
        }
    }

    override fun onResume() {
        super.onResume()
        _analytics.setScreen(Analytics.Screen.CREDITS)
    }

    /**
     * Views have measured heights by the time the window has focus, unlike in onCreate. This runs
     * on every focus change, gained or lost, and each call restarts the scroll from the bottom.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        val creditsScroll = findViewById<ScrollView>(R.id.credits_scroll)
        val creditsLayout = findViewById<LinearLayout>(R.id.credits_layout)

        // Example: with a 1000 px scroll view and a 3000 px layout, the Y offset goes from +1000,
        // just below the visible area, to -3000, fully above it.
        val translateAnimation = TranslateAnimation(
            0f,
            0f,
            creditsScroll.height.toFloat(),
            -creditsLayout.height.toFloat()
        )
        translateAnimation.interpolator = LinearInterpolator()
        // The duration is a fixed 10000 ms, so longer credits scroll faster.
        translateAnimation.duration = 10000
        // fillAfter keeps the layout at its final off-screen position instead of snapping back
        // while the activity finishes.
        translateAnimation.fillAfter = true
        creditsLayout.startAnimation(translateAnimation)
        translateAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationRepeat(animation: Animation) {}
            // Reaching the end closes the screen with the same transition as the back button.
            override fun onAnimationEnd(animation: Animation) {
                finish()
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
            }
        })
    }
}
