/*
 * Shows an MRAID creative in full screen by wrapping it in an HTML page and passing that page to
 * MraidFullscreenActivity. onAdLoaded must run before showInternal, because it builds the HTML and
 * base URL that showInternal sends as intent extras. While the ad is on screen, a receiver
 * registered on the showing activity turns click broadcasts into listener notices and removes
 * itself on a click or a finish broadcast. unloadInternal also removes the receiver if it is still
 * registered.
 */
package com.taltator.addapptr.internal.ad.fullscreens

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.util.Log
import androidx.annotation.RestrictTo
import com.taltator.addapptr.internal.ad.FullscreenAd
import com.taltator.addapptr.internal.module.Logger

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
abstract class MraidFullscreen : FullscreenAd() {
    private var finalHtml: String? = null
    private var baseUrl: String? = null
    /**
     * Kept separately so that the receiver is unregistered from the same activity it was
     * registered on.
     */
    private var adShowingActivity: Activity? = null
    private var broadcastReceiver: BroadcastReceiver? = null

    override fun showInternal(): Boolean {
        broadcastReceiver = createBroadcastReceiver()
        val i = IntentFilter()
        i.addAction("MRAID_FULLSCREEN_AD_CLICKED")
        i.addAction("MRAID_FULLSCREEN_ACTIVITY_FINISH")
        adShowingActivity = activity.also {
            // From API 33 the receiver is registered as not exported, so only broadcasts from
            // inside the app reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.registerReceiver(broadcastReceiver, i, Context.RECEIVER_NOT_EXPORTED)
            } else {
                it.registerReceiver(broadcastReceiver, i)
            }
        }
        notifyListenerPauseForAd()
        notifyListenerThatAdIsShown()
        val intent = Intent(adShowingActivity, MraidFullscreenActivity::class.java)
        intent.putExtra("Intent_HTML", finalHtml)
        intent.putExtra("Intent_base_URL", baseUrl)
        adShowingActivity?.startActivity(intent)
        return true
    }

    override fun unloadInternal() {
        tryUnregisterReceiver()
        adShowingActivity = null
    }

    fun onAdLoaded(creative: String, baseUrl: String?) {
        // The creative is centred in a body with zero margin and padding, under a fixed,
        // non-scalable viewport.
        finalHtml = "<html><head><meta name='viewport' content='initial-scale=1.0 user-scalable=no'><style>body {margin:0; padding:0;}</style></head>" +
                "<body><center>" + creative + "</center></body></html>"
        this.baseUrl = baseUrl
        notifyListenerThatAdWasLoaded()
    }

    // ---------------------------------------------------------------------------------------------
    // region Broadcast Receiver
    private fun createBroadcastReceiver(): BroadcastReceiver {
        return object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // A click removes the receiver, so only the first click in each showing is
                // reported.
                if (broadcastReceiver != null && intent.action != null) {
                    if (intent.action == "MRAID_FULLSCREEN_AD_CLICKED") {
                        tryUnregisterReceiver()
                        notifyListenerThatAdWasClicked()
                    } else if (intent.action == "MRAID_FULLSCREEN_ACTIVITY_FINISH") {
                        tryUnregisterReceiver()
                    }
                }
            }
        }
    }

    private fun tryUnregisterReceiver() {
        if (adShowingActivity != null && broadcastReceiver != null) {
            try {
                adShowingActivity!!.unregisterReceiver(broadcastReceiver)
            } catch (e: IllegalArgumentException) {
                if (Logger.isLoggable(Log.WARN)) {
                    Logger.w(this, "Broadcast receiver already unregistered!")
                }
            }
        }
        // Cleared even when unregistering throws, so later onReceive calls fail the null check and
        // do nothing.
        broadcastReceiver = null
    }
    // endregion
}
