/*
 * Loads an AppLovin MAX native ad. The adId has the form "sdkKey:adUnitId". load creates an SDK
 * instance and a MaxNativeAdLoader, and the loader's listener stores the loaded MaxAd.
 * attachToLayout then renders that ad into the caller's layout, and unloadInternal destroys the ad
 * and the loader. isReady reports true once an ad is stored.
 */
package com.taltator.addapptr.internal.ad.nativeads

import android.app.Activity
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.annotation.RestrictTo
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.nativeAds.MaxNativeAdListener
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkSettings
import com.taltator.addapptr.BannerSize
import com.taltator.addapptr.internal.ad.NativeAd
import com.taltator.addapptr.internal.ad.banners.AppLovinMaxBanner
import com.taltator.addapptr.internal.module.Logger

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
class AppLovinMaxNativeAd : NativeAd() {

    private var nativeAdLoader: MaxNativeAdLoader? = null
    private var nativeAd: MaxAd? = null

    private var isExpired: Boolean = false

    override fun attachToLayout(layout: ViewGroup, mainImageView: View?, iconView: View?, ctaView: View?) {
        super.attachToLayout(layout, mainImageView, iconView, ctaView)
        // The layout must be a MaxNativeAdView or the cast throws. If no loader exists, nothing is
        // rendered.
        nativeAdLoader?.render(layout as MaxNativeAdView, nativeAd)
    }

    override fun load(activity: Activity, adId: String, size: BannerSize?): Boolean {
        super.load(activity, adId, size)
        // For example, "abc:123" gives sdkKey "abc" and adUnitId "123", and any parts after the
        // second are ignored. "abc" alone fails here and returns false.
        val parts = adId.split(":").toTypedArray()
        if (parts.size < 2) {
            if (Logger.isLoggable(Log.WARN)) {
                Logger.w(
                    AppLovinMaxBanner::class.java,
                    "Not enough arguments for AppLovinMax config! Check your network key configuration."
                )
            }
            notifyListenerThatAdFailedToLoad("AdId does not have two required parts")
            return false
        }

        val sdkKey = parts[0]
        val adUnitId = parts[1]
        val sdkSettings = AppLovinSdkSettings(activity)
        val sdk = AppLovinSdk.getInstance(sdkKey, sdkSettings, activity)
        sdk.mediationProvider = "max"

        val nativeAdLoader = MaxNativeAdLoader(adUnitId, sdk, activity)

        nativeAdLoader.setNativeAdListener(object: MaxNativeAdListener() {
            override fun onNativeAdClicked(ad: MaxAd?) {
                // The pause notification is sent before the click notification.
                notifyListenerPauseForAd()
                notifyListenerThatAdWasClicked()
            }

            override fun onNativeAdLoaded(nativeAdView: MaxNativeAdView?, ad: MaxAd?) {
                // An ad already held is destroyed through the loader before it is replaced, so
                // only one MaxAd is kept at a time.
                this@AppLovinMaxNativeAd.nativeAd?.let { nativeAdLoader.destroy(it) }
                // The ad is stored before listeners are notified, so isReady is already true when
                // they react.
                this@AppLovinMaxNativeAd.nativeAd = ad
                notifyListenerThatAdWasLoaded()
            }

            override fun onNativeAdLoadFailed(adUnitId: String?, error: MaxError?) {
                notifyListenerThatAdFailedToLoad(adUnitId)
            }
        })
        // Kept so attachToLayout and unloadInternal can reach the loader. Returning true means the
        // request started, not that an ad loaded.
        this.nativeAdLoader = nativeAdLoader
        nativeAdLoader.loadAd()

        return true
    }

    override fun unloadInternal() {
        super.unloadInternal()

        // The ad is destroyed through the loader before the loader itself is destroyed, so this
        // order matters.
        nativeAd?.let { nativeAdLoader?.destroy(it) }
        nativeAdLoader?.destroy()
        nativeAd = null
        nativeAdLoader = null
    }

    override fun getBrandingLogo(): View? {
        return null
    }

    override fun isReady(): Boolean {
        return nativeAd != null
    }

    override fun isExpired(): Boolean {
        return isExpired;
    }
}
