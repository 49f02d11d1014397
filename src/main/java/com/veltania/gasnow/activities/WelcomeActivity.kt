/*
 * Shows a welcome screen with two choices: create opens WelcomeEditActivity for a result, and skip
 * logs an analytics event and closes. Any result from the edit screen other than a cancel is
 * copied onto this activity's own result before it finishes, so the caller receives the edit
 * outcome directly. The bottom button pair is rearranged with a ConstraintSet whenever the
 * orientation differs from the last one applied: stacked in portrait and side by side in
 * landscape.
 */
package com.veltania.gasnow.activities

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.veltania.core.utilities.CoreHelper
import com.veltania.gasnow.R
import com.veltania.gasnow.utilities.Analytics
import com.veltania.gasnow.utilities.getActivity

class WelcomeActivity : AppCompatActivity() {

    companion object {
        /**
         * Tags the launch of WelcomeEditActivity so onActivityResult can tell its result apart
         * from any other.
         */
        private const val EDIT_WELCOME_REQUEST_CODE = 100
    }

    private lateinit var bottomLayout: ConstraintLayout
    private lateinit var createButton: Button
    private lateinit var skipButton: Button
    private lateinit var analytics: Analytics

    /**
     * Orientation last laid out. Starting at -1 matches no Configuration orientation, so the first
     * applyOrientationLayout call always applies constraints.
     */
    private var orientation: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate and setContentView so the inflated views pick it
        // up.
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.welcome_activity)
        analytics = Analytics(this, Analytics.Screen.WELCOME)
        bottomLayout = findViewById(R.id.bottom_layout)
        createButton = findViewById(R.id.create_button)
        skipButton = findViewById(R.id.skip_button)

        skipButton.paintFlags = skipButton.paintFlags or Paint.UNDERLINE_TEXT_FLAG

        createButton.setOnClickListener { onCreateClicked(it) }
        skipButton.setOnClickListener { onSkipClicked(it) }

        applyOrientationLayout()
    }

    override fun onResume() {
        super.onResume()
        // Reported on every resume, so returning from the edit screen marks this screen as current
        // again.
        analytics.setScreen(Analytics.Screen.WELCOME)
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onCreateClicked(push: View) {
        startActivityForResult(Intent(this, WelcomeEditActivity::class.java), EDIT_WELCOME_REQUEST_CODE)
        // Must follow the start call so the slide animations apply to that transition.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onSkipClicked(push: View) {
        analytics.logEvent(Analytics.Event.SKIP_WELCOME)
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Any result except RESULT_CANCELED, including custom codes, is forwarded with its data to
        // this activity's caller. A cancel leaves the welcome screen open.
        when {
            (requestCode == EDIT_WELCOME_REQUEST_CODE && resultCode != RESULT_CANCELED) -> {
                setResult(resultCode, data)
                finish()
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Runs only when the system delivers the change to this instance instead of recreating it.
        // The orientation check turns changes other than orientation into no-ops.
        applyOrientationLayout()
    }

    /**
     * Closes without logging SKIP_WELCOME, unlike the skip button.
     */
    override fun onBackPressed() = finish()

    private fun applyOrientationLayout() {
        val newOrientation = resources.configuration.orientation
        if (newOrientation != orientation) {
            orientation = newOrientation

            val set = ConstraintSet()
            // Starts from the constraints already on bottomLayout, so only the connections set
            // below change.
            set.clone(bottomLayout)
            // Passes true only in landscape.
            CoreHelper.setFullScreen(getActivity(), orientation == Configuration.ORIENTATION_LANDSCAPE)

            // Portrait stacks skip under create at the bottom of the parent, with skip pinned to
            // the end and create to the start.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                set.connect(skipButton.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
                set.connect(skipButton.id, ConstraintSet.TOP, createButton.id, ConstraintSet.BOTTOM)
                set.connect(skipButton.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                set.connect(createButton.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
                set.connect(createButton.id, ConstraintSet.BOTTOM, skipButton.id, ConstraintSet.TOP, 0)
            } else {
                // Landscape puts skip left of create in a packed horizontal chain, aligned to
                // create's top and bottom, with create lifted off the bottom by the margin
                // dimension.
                set.connect(skipButton.id, ConstraintSet.END, createButton.id, ConstraintSet.START)
                set.connect(skipButton.id, ConstraintSet.TOP, createButton.id, ConstraintSet.TOP)
                set.connect(skipButton.id, ConstraintSet.BOTTOM, createButton.id, ConstraintSet.BOTTOM)
                set.setHorizontalChainStyle(skipButton.id, ConstraintSet.CHAIN_PACKED)

                set.connect(createButton.id, ConstraintSet.START, skipButton.id, ConstraintSet.END)
                set.connect(createButton.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, resources.getDimension(R.dimen.margin).toInt())
                set.setHorizontalChainStyle(createButton.id, ConstraintSet.CHAIN_PACKED)
            }
            set.applyTo(bottomLayout)
        }
    }
}
