/*
 * Loads and shows a Bluestack fullscreen ad, either as an interstitial through SolteBexFactory or
 * as a rewarded video through MAdvertiseRewardedVideo, depending on the ad type parsed from adId.
 * load creates, starts and stores one of the two objects. showInternal displays whichever stored
 * object is ready, and unloadInternal releases and clears both. Load, click, reward and failure
 * events arrive later through the listeners built in the helper region and are forwarded to
 * FullscreenAd's notify methods.
 */
package com.taltator.addapptr.internal.ad.fullscreens

import android.app.Activity
import android.util.Log
import androidx.annotation.RestrictTo
import com.taltator.addapptr.AATKitReward
import com.taltator.addapptr.BannerSize
import com.taltator.addapptr.internal.ad.FullscreenAd
import com.taltator.addapptr.internal.ad.networkhelpers.BluestackHelper
import com.taltator.addapptr.internal.module.Logger
import com.soltebex.MAdvertiseRewardedVideo
import com.soltebex.SolteBexFactory
import com.soltebex.listener.MAdvertiseRewardedVideoListener
import com.soltebex.listener.MNGClickListener
import com.soltebex.listener.MNGInterstitialListener
import com.soltebex.models.MAdvertiseVideoReward

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
class BluestackFullscreen : FullscreenAd() {
    /**
     * Holds only the zone id, not the full placement path, and is set only for rewarded videos so
     * that unloadInternal can remove it from BluestackHelper's in-use list.
     */
    private var placementId: String? = null
    private var solteBexInterstitialAdsFactory: SolteBexFactory? = null
    private var mAdvertiseRewardedVideo: MAdvertiseRewardedVideo? = null

    override fun load(activity: Activity, adId: String, size: BannerSize?): Boolean {
        super.load(activity, adId, size)

        // adId in format: app id:zone id, or ad type:app id:zone id
        val adIdComponents = adId.split(":").toTypedArray()
        // An adId with no colon, such as "abc", fails at once; parts beyond the third are ignored.
        if (adIdComponents.size < 2) {
            if (Logger.isLoggable(Log.WARN)) {
                Logger.w(BluestackFullscreen::class.java, "Not enough arguments for Bluestack config! Check your network key configuration.")
            }
            notifyListenerThatAdFailedToLoad("AdId does not have two required parts")
            return false
        }

        var appId: String
        var zoneId: String
        var adType: String
        // Two parts, such as "abc:123", give appId abc, zoneId 123 and the default type
        // Fullscreen; with three parts, such as "RewardedVideo:abc:123", the type comes first.
        if (adIdComponents.size == 2) {
            appId = adIdComponents[0]
            zoneId = adIdComponents[1]
            adType = "Fullscreen"
        } else {
            adType = adIdComponents[0]
            appId = adIdComponents[1]
            zoneId = adIdComponents[2]
        }

        try {
            BluestackHelper.initialize(activity, appId)
            // This local shadows the field: appId abc and zoneId 123 give "/abc/123", which both
            // ad objects receive, while the field keeps only "123".
            val placementId = String.format("/%s/%s", appId, zoneId)
            val mngPreference = BluestackHelper.createMngPreference(activity, targetingInformation)

            // The match ignores case, and every other type, including the default Fullscreen,
            // takes the interstitial branch.
            if (adType.equals("RewardedVideo", ignoreCase = true)) {
                BluestackHelper.addPlacementIdInUse(zoneId)
                this.placementId = zoneId
                val mAdvertiseRewardedVideo = MAdvertiseRewardedVideo(activity)
                mAdvertiseRewardedVideo.setPlacementId(placementId)
                mAdvertiseRewardedVideo.setRewardedVideoListener(createMAdvertiseRewardedVideoListener())
                mAdvertiseRewardedVideo.loadRewardedVideo(mngPreference)
                this.mAdvertiseRewardedVideo = mAdvertiseRewardedVideo
            } else {
                val solteBexInterstitialAdsFactory = SolteBexFactory(activity)
                solteBexInterstitialAdsFactory.setPlacementId(placementId)
                solteBexInterstitialAdsFactory.setInterstitialListener(createMngInterstitialListener())
                solteBexInterstitialAdsFactory.setClickListener(createMngClickListener())
                solteBexInterstitialAdsFactory.loadInterstitial(mngPreference, false)
                this.solteBexInterstitialAdsFactory = solteBexInterstitialAdsFactory
            }
            // True only means loading has started; success or failure is reported later by the
            // load and error callbacks.
            return true
        } catch (e: Exception) {
            // Failures from initialization or setup are reported as a failed load, and load then
            // returns false.
            notifyListenerThatAdFailedToLoad(e.message)
        }
        return false
    }

    override fun showInternal(): Boolean {
        // Because interstitialDidShown is empty, the pause and shown notices for interstitials are
        // sent here, and only when displayInterstitial reports success.
        if (solteBexInterstitialAdsFactory != null && solteBexInterstitialAdsFactory!!.isInterstitialReady) {
            val isShownSuccessfully = solteBexInterstitialAdsFactory!!.displayInterstitial()
            if (isShownSuccessfully) {
                notifyListenerPauseForAd()
                notifyListenerThatAdIsShown()
                return true
            }
        } else if (mAdvertiseRewardedVideo != null && mAdvertiseRewardedVideo!!.isRewardedVideoReady) {
            // For rewarded video, onRewardedVideoAppeared sends the pause and shown notices, so
            // this returns only the SDK's result.
            return mAdvertiseRewardedVideo!!.showRewardedVideo()
        }
        return false
    }

    override fun unloadInternal() {
        if (solteBexInterstitialAdsFactory != null) {
            solteBexInterstitialAdsFactory!!.releaseMemory()
            solteBexInterstitialAdsFactory = null
        }
        if (mAdvertiseRewardedVideo != null) {
            mAdvertiseRewardedVideo!!.releaseMemory()
            mAdvertiseRewardedVideo = null
        }
        placementId?.let {
            BluestackHelper.removePlacementIdInUse(it)
            placementId = null
        }
    }

    // ---------------------------------------------------------------------------------------------
    // region Listeners and helpers
    private fun createMAdvertiseRewardedVideoListener(): MAdvertiseRewardedVideoListener {
        return object : MAdvertiseRewardedVideoListener {
            override fun onRewardedVideoAppeared() {
                notifyListenerPauseForAd()
                notifyListenerThatAdIsShown()
            }

            override fun onRewardedVideoClosed() {}
            /**
             * A reward with type coins and amount 10 becomes AATKitReward("coins", "10"); a null
             * reward still reports an earned incentive, passing null.
             */
            override fun onRewardedVideoCompleted(mAdvertiseVideoReward: MAdvertiseVideoReward?) {
                if (mAdvertiseVideoReward != null) {
                    val aatKitReward = mAdvertiseVideoReward.let { AATKitReward(it.type, it.amount.toString()) }
                    notifyListenerThatUserEarnedIncentive(aatKitReward)
                } else {
                    notifyListenerThatUserEarnedIncentive(null)
                }
            }

            override fun onRewardedVideoClicked() {
                notifyListenerThatAdWasClicked()
            }

            override fun onRewardedVideoError(e: Exception) {
                notifyListenerThatAdFailedToLoad(e.localizedMessage)
            }

            override fun onRewardedVideoLoaded() {
                notifyListenerThatAdWasLoaded()
            }
        }
    }

    private fun createMngClickListener(): MNGClickListener {
        return MNGClickListener { notifyListenerThatAdWasClicked() }
    }

    private fun createMngInterstitialListener(): MNGInterstitialListener {
        return object : MNGInterstitialListener {
            override fun interstitialDidFail(e: Exception) {
                notifyListenerThatAdFailedToLoad(e.localizedMessage)
            }

            /**
             * Shown and disappear events are not forwarded; showInternal sends the shown notice
             * for interstitials.
             */
            override fun interstitialDidShown() {}
            override fun interstitialDidLoad() {
                notifyListenerThatAdWasLoaded()
            }

            override fun interstitialDisappear() {}
        }
    }
    // endregion
}
