/*
 * Loads a Bluestack banner through SolteBexFactory. The ad id is split into an app id and a slot
 * id, the SDK is initialized with the app id, and a factory is built for the combined placement
 * id. The factory gets banner and click listeners before a size-specific load is started with
 * preferences built from the targeting information. The banner listener stores the delivered view
 * and reports load or failure, and the click listener reports clicks. unloadInternal releases the
 * factory and clears the view.
 */
package com.taltator.addapptr.internal.ad.banners

import android.app.Activity
import android.util.Log
import android.view.View

import androidx.annotation.RestrictTo

import com.taltator.addapptr.BannerSize
import com.taltator.addapptr.internal.ad.BannerAd
import com.taltator.addapptr.internal.ad.networkhelpers.BluestackHelper
import com.taltator.addapptr.internal.module.Logger
import com.soltebex.SolteBexFactory
import com.soltebex.listener.MNGBannerListener
import com.soltebex.listener.MNGClickListener
import com.soltebex.util.MNGAdSize
import com.soltebex.util.MNGFrame
import com.soltebex.util.MNGPreference

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
internal class BluestackBanner : BannerAd() {
    private var bluestackBannerAdsFactory: SolteBexFactory? = null
    override var bannerView: View? = null
        private set

    override fun load(activity: Activity, adId: String, size: BannerSize?): Boolean {
        super.load(activity, adId, size)
        try {
            // The ad id is expected as "appId:slotId"
            val splittedString = adId.split(":")
            // Only the first two parts are used and extra parts are ignored; for "123:456:x" the
            // app id is "123" and the slot id is "456". Fewer than two parts fails the load.
            if (splittedString.size >= 2) {
                val appId = splittedString[0]
                val slotId = splittedString[1]
                BluestackHelper.initialize(activity, appId)
                // For app id "123" and slot id "456" this yields "/123/456".
                val placementId = String.format("/%s/%s", appId, slotId)
                val bluestackBannerAdsFactory = SolteBexFactory(activity)
                bluestackBannerAdsFactory.setPlacementId(placementId)
                bluestackBannerAdsFactory.setBannerListener(createMngBannerListener())
                bluestackBannerAdsFactory.setClickListener(createMngClickListener())
                // The factory is stored before loading starts, so unloadInternal can release it
                // even when the size turns out to be unsupported.
                this.bluestackBannerAdsFactory = bluestackBannerAdsFactory

                // The same preferences, derived from the targeting information, go with whichever
                // banner size is loaded.
                val options: MNGPreference = BluestackHelper.createMngPreference(activity, targetingInformation)
                // Five size groups are supported, with 320x53 and 320x50 sharing MNG_BANNER; any
                // other size, including null, fails the load and returns false.
                when (size) {
                    BannerSize.Banner320x53, BannerSize.Banner320x50 -> bluestackBannerAdsFactory.loadBanner(MNGAdSize.MNG_BANNER, options)
                    BannerSize.Banner300x250 -> bluestackBannerAdsFactory.loadBanner(MNGAdSize.MNG_MEDIUM_RECTANGLE, options)
                    BannerSize.Banner320x100 -> bluestackBannerAdsFactory.loadBanner(MNGAdSize.MNG_LARGE_BANNER, options)
                    BannerSize.Banner468x60 -> bluestackBannerAdsFactory.loadBanner(MNGAdSize.MNG_FULL_BANNER, options)
                    BannerSize.Banner768x90 -> bluestackBannerAdsFactory.loadBanner(MNGAdSize.MNG_LEADERBOARD, options)
                    else -> {
                        notifyListenerThatAdFailedToLoad("unsupported size")
                        return false
                    }
                }
            } else {
                // The warning is logged only when WARN is loggable, but the failure is reported
                // either way.
                if (Logger.isLoggable(Log.WARN)) {
                    Logger.w(BluestackBanner::class.java, "Not enough arguments for Bluestack config! Check your network key configuration.")
                }
                notifyListenerThatAdFailedToLoad("AdId does not have two required parts")
                return false
            }
        } catch (e: Exception) {
            notifyListenerThatAdFailedToLoad(e.message)
            return false
        }
        return true
    }

    override fun unloadInternal() {
        // Releases the factory's memory, then drops both references so a later load starts fresh.
        bluestackBannerAdsFactory?.releaseMemory()
        bluestackBannerAdsFactory = null
        bannerView = null
    }

    private fun createMngBannerListener(): MNGBannerListener {
        return object : MNGBannerListener {
            override fun bannerDidLoad(adView: View, h: Int) {
                // The view is stored before notifying, so a listener reading bannerView sees it;
                // the height argument is not used.
                bannerView = adView
                notifyListenerThatAdWasLoaded()
            }

            override fun bannerDidFail(e: Exception) {
                notifyListenerThatAdFailedToLoad(e.localizedMessage)
            }

            /**
             * Resize events are ignored.
             */
            override fun bannerResize(mngFrame: MNGFrame) {}
        }
    }

    private fun createMngClickListener(): MNGClickListener {
        // Each click first asks the listener to pause for the ad, then reports the click.
        return MNGClickListener {
            notifyListenerPauseForAd()
            notifyListenerThatAdWasClicked()
        }
    }
}
