/*
 * Implements Google's mediation Adapter and MediationRewardedAd for an AATKit rewarded video
 * placement. loadRewardedAd registers activity lifecycle callbacks once and reads the "parameter"
 * server parameter. Only if that parameter is a String does it initialize AATKit, create the
 * placement, register an AATKitListener and reload. The load callback is kept until haveAd calls
 * onSuccess, and the MediationRewardedAdCallback that call returns receives the opened, video,
 * reward and closed events. Activity events return through AddapptrActivityLifecycleCallbacks into
 * onPause, onResume and onDestroy. onDestroy removes the placement's listener, destroys the
 * adapter and unregisters the callbacks, so a later load can register them again.
 */
package com.taltator.addapptr.internal.googleadapter

import android.app.Activity
import android.app.Application
import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.Adapter
import com.google.android.gms.ads.mediation.InitializationCompleteCallback
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationConfiguration
import com.google.android.gms.ads.mediation.MediationRewardedAd
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration
import com.google.android.gms.ads.mediation.VersionInfo
import com.taltator.addapptr.AATKit
import com.taltator.addapptr.AATKitReward
import com.taltator.addapptr.PlacementSize

class AddapptrEventRewarded : Adapter(), MediationRewardedAd {

    companion object {
        const val PARAMETER = "parameter"
    }

    private var rewardedVideoPlacement = -1
    private var serverParameter: String? = null
    private var loadCallback:
        MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>? = null
    private var listener: MediationRewardedAdCallback? = null

    private var aatKitListener: AATKitListener? = null

    /**
     * Prevents activityCallbacks from being registered twice, and is reset in onDestroy when the
     * activity has an application.
     */
    private var callbacksRegistered: Boolean = false
    private val activityCallbacks = AddapptrActivityLifecycleCallbacks(this)

    /**
     * Splits a dotted version string, so "3.12.4" gives VersionInfo(3, 12, 4). Any parts after the
     * third are ignored, and fewer than three parts or a non-numeric part throws.
     */
    private fun createVersionInfo(versionString: String): VersionInfo {
        val splits = versionString.split('.')
        val major: Int = splits[0].toInt()
        val minor: Int = splits[1].toInt()
        val micro: Int = splits[2].toInt()

        return VersionInfo(major, minor, micro)
    }

    override fun getSDKVersionInfo(): VersionInfo {
        return createVersionInfo(AATKitAdmobAdapter.getSdkVersion())
    }

    override fun getVersionInfo(): VersionInfo {
        return createVersionInfo(AATKitAdmobAdapter.getVersion())
    }

    override fun initialize(
        context: Context,
        initializationCompleteCallback: InitializationCompleteCallback,
        mediationConfigurations: MutableList<MediationConfiguration>
    ) {
        // Reports success at once, because AATKit is set up lazily in loadRewardedAd through
        // initializeIfNeeded.
        initializationCompleteCallback.onInitializationSucceeded()
    }

    private fun registerActivityLifecycleCallbacks(context: Context) {
        val application = context.applicationContext
        // Only an Application context can take the callbacks. Otherwise the flag stays false and
        // the next load tries again.
        if (!callbacksRegistered && application is Application) {
            application.registerActivityLifecycleCallbacks(activityCallbacks)
            callbacksRegistered = true
        }
    }

    override fun loadRewardedAd(
        adConfiguration: MediationRewardedAdConfiguration,
        adLoadCallback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>
    ) {
        registerActivityLifecycleCallbacks(adConfiguration.context)

        val serverParameter = adConfiguration.serverParameters[PARAMETER]
        // A missing or non-String parameter ends the load here without calling adLoadCallback at
        // all.
        if (serverParameter is String) {
            this.serverParameter = serverParameter
            loadCallback = adLoadCallback

            val jsonConfig = AATKitAdmobAdapter.createConfigJson(serverParameter)

            AATKitAdmobAdapter.initializeIfNeeded(jsonConfig, adConfiguration.context)

            // Rewarded video uses its own factory rather than createPlacement with a size.
            rewardedVideoPlacement = AATKit.createRewardedVideoPlacement(
                AATKitAdmobAdapter.getPlacementName(
                    jsonConfig,
                    PlacementSize.RewardedVideo
                )
            )

            val aatKitListener = createAATKitListener()

            AATKitAdmobAdapter.addAATKitListener(rewardedVideoPlacement, aatKitListener)

            this.aatKitListener = aatKitListener
            AATKit.reloadPlacement(rewardedVideoPlacement)
        }
    }

    override fun showAd(context: Context) {
        // showPlacement returns false when AATKit cannot show the ad. The failure goes to the
        // callback returned by onSuccess, which is still null if no ad has loaded.
        if (!AATKit.showPlacement(rewardedVideoPlacement)) {
            listener?.onAdFailedToShow(AdError(1, "AATKit couldn't show ad", "addapptr.com"))
        }
    }

    fun onPause(activity: Activity) {
        AATKitAdmobAdapter.pause(activity)
    }

    fun onResume(activity: Activity) {
        AATKitAdmobAdapter.resume(activity)
    }

    fun onDestroy(activity: Activity) {
        // If no load ran, this passes the initial placement id of -1.
        AATKitAdmobAdapter.removeAATKitListener(rewardedVideoPlacement)

        AATKitAdmobAdapter.destroy()
        aatKitListener = null

        // callbacksRegistered is reset only when the activity has an application to unregister
        // from.
        activity.application?.let {
            it.unregisterActivityLifecycleCallbacks(activityCallbacks)
            callbacksRegistered = false
        }
    }

    private fun createAATKitListener(): AATKitListener {
        return object : AATKitListener {

            override fun haveAd(placementId: Int) {
                // The callback returned by onSuccess is kept as listener; until then, display and
                // reward events have no receiver.
                this@AddapptrEventRewarded.listener = loadCallback?.onSuccess(this@AddapptrEventRewarded)
            }

            override fun noAd(placementId: Int) {
                loadCallback?.onFailure(AdError(
                        1,
                        "AATKit couldn't load ad",
                        "addapptr.com"
                ))
            }

            override fun pauseForAd(placementId: Int) {
                listener?.onAdOpened()
                // AATKit's pause marks the ad taking over the screen, so it also serves as the
                // video start.
                listener?.onVideoStart()
            }

            override fun resumeAfterAd(placementId: Int) {
                // Completion is sent on every resume, just before closed.
                listener?.onVideoComplete()
                listener?.onAdClosed()
            }

            override fun userEarnedIncentive(placementId: Int, aatKitReward: AATKitReward?) {
                // A null reward gives an item with an empty type and amount 0; otherwise
                // AddapptrRewardItem parses the value string.
                val rewardItem = if (aatKitReward != null) {
                    AddapptrRewardItem(aatKitReward.name, aatKitReward.value)
                }
                else {
                    AddapptrRewardItem()
                }
                listener?.onUserEarnedReward(rewardItem)
            }
        }
    }
}
