/*
 * Bridges an AATKit fullscreen placement to the Google custom event interstitial interface.
 * requestInterstitialAd stores the context and listener, builds a JSON config from the server
 * parameter, initializes AATKit if needed, creates the placement, registers an AATKitListener and
 * only then reloads. The listener turns AATKit callbacks into CustomEventInterstitialListener
 * calls: haveAd becomes loaded, noAd a failure, pauseForAd opened plus left-application, and
 * resumeAfterAd closed. showInterstitial and onDestroy act on the placement id stored by the
 * request, so the request must run first, and onPause and onResume do nothing until a context is
 * stored.
 */
package com.taltator.addapptr.internal.googleadapter

import android.content.Context
import android.os.Bundle
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.MediationAdRequest
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener
import com.taltator.addapptr.AATKit
import com.taltator.addapptr.AATKitReward
import com.taltator.addapptr.PlacementSize

class AddapptrEventInterstitial : CustomEventInterstitial {

    companion object {
        const val EMPTY_JSON = "{}"
    }

    /**
     * Stays -1 until requestInterstitialAd stores the id returned by AATKit.createPlacement.
     */
    private var fullscreenPlacement = -1
    private var context: Context? = null
    private var listener: CustomEventInterstitialListener? = null
    private var aatKitListener: AATKitListener? = null
    private var serverParameter: String? = null

    override fun requestInterstitialAd(
        context: Context,
        listener: CustomEventInterstitialListener,
        serverParameter: String?,
        mediationAdRequest: MediationAdRequest,
        customEventExtras: Bundle?
    ) {
        this.context = context
        this.serverParameter = serverParameter
        this.listener = listener

        // A null server parameter falls back to an empty JSON object, so a config is still built.
        val jsonConfig = AATKitAdmobAdapter.createConfigJson(serverParameter ?: EMPTY_JSON)

        AATKitAdmobAdapter.initializeIfNeeded(jsonConfig, context)

        fullscreenPlacement = AATKit.createPlacement(
                AATKitAdmobAdapter.getPlacementName(jsonConfig, PlacementSize.Fullscreen),
                PlacementSize.Fullscreen
        )

        val aatKitListener = createAATKitListener()

        AATKitAdmobAdapter.addAATKitListener(fullscreenPlacement, aatKitListener)

        this.aatKitListener = aatKitListener
        // The reload comes after the listener is registered, so the resulting haveAd or noAd has a
        // receiver.
        AATKit.reloadPlacement(fullscreenPlacement)
    }

    override fun showInterstitial() {
        AATKit.showPlacement(fullscreenPlacement)
    }

    override fun onDestroy() {
        AATKitAdmobAdapter.removeAATKitListener(fullscreenPlacement)

        AATKitAdmobAdapter.destroy()
        aatKitListener = null
    }

    override fun onPause() {
        this.context?.let {
            AATKitAdmobAdapter.pause(it)
        }
    }

    override fun onResume() {
        this.context?.let {
            AATKitAdmobAdapter.resume(it)
        }
    }

    private fun createAATKitListener(): AATKitListener {
        return object : AATKitListener {
            override fun haveAd(placementId: Int) {
                listener?.onAdLoaded()
            }

            override fun noAd(placementId: Int) {
                listener?.onAdFailedToLoad(AdError(1, "AATKit couldn't load ad", "addapptr.com"))
            }

            override fun pauseForAd(placementId: Int) {
                // AATKit reports only a pause when the ad takes the screen, so this one event
                // sends both opened and left-application, in that order.
                listener?.onAdOpened()
                listener?.onAdLeftApplication()
            }

            override fun resumeAfterAd(placementId: Int) {
                listener?.onAdClosed()
            }

            override fun userEarnedIncentive(placementId: Int, aatKitReward: AATKitReward?) {
                TODO("Not yet implemented")
            }
        }
    }
}
