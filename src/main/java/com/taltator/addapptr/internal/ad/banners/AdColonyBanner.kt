/*
 * Loads an AdColony banner in several steps. It parses the ad id into an app id and a zone id and
 * configures the SDK with the app id. It maps the requested banner size to an AdColony size and
 * requests an ad view. The request's listener stores the filled view, so bannerView stays null
 * until then, and reports load, failure and click events. unloadInternal destroys the stored view.
 */
package com.taltator.addapptr.internal.ad.banners

import android.app.Activity
import android.view.View

import androidx.annotation.RestrictTo

import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonyAdSize
import com.adcolony.sdk.AdColonyAdView
import com.adcolony.sdk.AdColonyAdViewListener
import com.adcolony.sdk.AdColonyZone
import com.taltator.addapptr.BannerSize
import com.taltator.addapptr.internal.ad.BannerAd
import com.taltator.addapptr.internal.ad.networkhelpers.AdColonyHelper

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
internal class AdColonyBanner : BannerAd() {
    private var adColonyBannerView: AdColonyAdView? = null
    override val bannerView: View?
        get() = adColonyBannerView

    override fun load(activity: Activity, adId: String, size: BannerSize?): Boolean {
        super.load(activity, adId, size)
        val key: AdColonyHelper.ParsedKey
        // Parsing the key or configuring the SDK can throw; any exception becomes a load failure
        // with its message, and load returns false.
        try {
            key = AdColonyHelper.ParsedKey(adId)
            key.appId?.let {
                AdColonyHelper.configure(activity, it)
            }
        } catch (e: Exception) {
            notifyListenerThatAdFailedToLoad(e.message)
            return false
        }

        // 320x53 and 320x50 both map to BANNER; any other size, including null, fails the load
        // before any request is sent.
        val adColonySize: AdColonyAdSize = when (size) {
            BannerSize.Banner320x53, BannerSize.Banner320x50 -> AdColonyAdSize.BANNER
            BannerSize.Banner300x250 -> AdColonyAdSize.MEDIUM_RECTANGLE
            BannerSize.Banner768x90 -> AdColonyAdSize.LEADERBOARD
            else -> {
                notifyListenerThatAdFailedToLoad("unsupported size")
                return false
            }
        }

        // When the parsed key has no zone id, no request is sent, though load still returns true.
        key.zoneId?.let { zoneId ->
            AdColony.requestAdView(zoneId, createAdColonyAdViewListener(), adColonySize)
        }
        return true
    }

    override fun unloadInternal() {
        // Clearing the reference after destroy makes bannerView return null once unloaded.
        adColonyBannerView?.destroy()
        adColonyBannerView = null
    }

    private fun createAdColonyAdViewListener(): AdColonyAdViewListener {
        return object : AdColonyAdViewListener() {
            override fun onRequestFilled(adColonyAdView: AdColonyAdView) {
                adColonyBannerView = adColonyAdView
                notifyListenerThatAdWasLoaded()
            }

            override fun onRequestNotFilled(zone: AdColonyZone) {
                notifyListenerThatAdFailedToLoad("Request not filled")
            }

            override fun onClicked(ad: AdColonyAdView) {
                // The listener is told to pause for the ad before the click itself is reported.
                notifyListenerPauseForAd()
                notifyListenerThatAdWasClicked()
            }
        }
    }
}
