/*
 * Shows an MRAID HTML creative full screen, with a close button over its top-right corner. The
 * HTML and base URL arrive as intent extras. onCreate reads them, onStart builds the view once,
 * and the creative's listener reacts to load, close and browser events. Every way out goes through
 * finishActivity: the close button, back press, the creative's close, or onResume after a browser
 * click. finishActivity destroys the view and broadcasts ActivityFinish, so code outside the
 * activity learns it has closed.
 */
package com.taltator.addapptr.internal.ad.fullscreens

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.RestrictTo
import com.taltator.addapptr.internal.module.Logger
import com.taltator.addapptr.internal.module.Utils
import com.taltator.addapptr.mraid.MRAIDView
import com.taltator.addapptr.mraid.MRAIDViewListener
import com.taltator.addapptr.mraid.internal.MRAIDNativeFeatureManager

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
class MraidFullscreenActivity : Activity() {

    private var htmlString: String? = null
    private var baseUrl: String? = null

    private var mraidView: MRAIDView? = null

    /**
     * Detaches the MRAID view from its container before destroying it, then clears the field. The
     * ActivityFinish broadcast goes out before finish().
     */
    private fun finishActivity() {
        mraidView?.let {
            val parent = it.parent as ViewGroup
            parent.removeView(mraidView)
            it.destroy()
        }
        mraidView = null
        sendBroadcast(Intent().apply { action = ActivityFinish })
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestWindowFeature(Window.FEATURE_NO_TITLE)

        val intent = intent
        // The extras are read only here. If they are missing, both fields stay null and are handed
        // to MRAIDView unchanged.
        htmlString = intent.getStringExtra(INTENT_HTML)
        baseUrl = intent.getStringExtra(INTENT_BASE_URL)
    }

    /**
     * onOpenBrowser sets this flag, so the next onResume, when the user comes back to the
     * activity, closes the ad.
     */
    private var shouldCloseAfterClick = false
    override fun onResume() {
        super.onResume()
        if (shouldCloseAfterClick) {
            finishActivity()
        }
    }

    @SuppressLint("SetJavaScriptEnabled", "RtlHardcoded")
    override fun onStart() {
        super.onStart()
        // onStart runs on every return to the foreground, and this guard keeps the existing view
        // so the creative is not rebuilt and reloaded.
        if (mraidView != null) return

        val container = FrameLayout(this)

        // Inline video is the only native feature offered to the creative.
        val featureList = ArrayList<MRAIDNativeFeatureManager.Feature>()
        featureList.add(MRAIDNativeFeatureManager.Feature.INLINE_VIDEO)
        mraidView = MRAIDView(this, baseUrl, htmlString, featureList, createListener(), true)

        val closeBtn = ImageView(this)
        closeBtn.setImageDrawable(CloseDrawable())
        closeBtn.setOnClickListener { finishActivity() }

        // The ad is added before the close button, and FrameLayout draws later children on top, so
        // the button stays visible above the creative.
        container.addView(mraidView, FrameLayout.LayoutParams(-1, -1))

        // A square of CLOSE_BUTTON_SIZE dp on each side, anchored to the top-right corner.
        val containerToClose = FrameLayout.LayoutParams(
            Utils.convertDpToPixel(this, CLOSE_BUTTON_SIZE),
            Utils.convertDpToPixel(this, CLOSE_BUTTON_SIZE),
            Gravity.RIGHT or Gravity.TOP
        )

        container.addView(closeBtn, containerToClose)

        setContentView(container, FrameLayout.LayoutParams(-1, -1))
    }

    private fun createListener() = object : MRAIDViewListener {
        override fun onFailedToLoad(reason: String) {
            if (Logger.isLoggable(Log.VERBOSE)) {
                Logger.v(this@MraidFullscreenActivity, "MRAID view failed to load: $reason")
            }
        }

        override fun onLoaded() {
            if (Logger.isLoggable(Log.VERBOSE)) {
                Logger.v(this@MraidFullscreenActivity, "MRAID view loaded")
            }
        }

        override fun onExpand() { }

        override fun onClose() {
            finishActivity()
        }

        // Returning false turns down every resize request from the creative.
        override fun onResize(width: Int, height: Int, offsetX: Int, offsetY: Int): Boolean {
            return false
        }

        override fun onOpenBrowser() {
            // Reports the click, then marks the activity to close once the user returns.
            sendBroadcast(Intent().apply { action = AdClicked })
            shouldCloseAfterClick = true
        }
    }

    override fun onBackPressed() {
        finishActivity()
    }

    companion object {
        const val INTENT_HTML = "Intent_HTML"
        const val INTENT_BASE_URL = "Intent_base_URL"

        /**
         * Action strings for the broadcasts sent by finishActivity and onOpenBrowser.
         */
        const val ActivityFinish = "MRAID_FULLSCREEN_ACTIVITY_FINISH"
        const val AdClicked = "MRAID_FULLSCREEN_AD_CLICKED"

        private const val CLOSE_BUTTON_SIZE = 44
    }
}
