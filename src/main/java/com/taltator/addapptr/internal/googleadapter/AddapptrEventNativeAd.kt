/*
 * Serves AATKit native ads through the Google custom event native interface. requestNativeAd
 * builds a config from the server parameter, using empty JSON if it is null. It then initializes
 * AATKit if needed, creates a native placement, stores the listener and registers an
 * AATKitListener before reloading. On haveAd the listener fetches the native ad data for that
 * placement and passes an AddapptrNativeAdMapper to the Google listener, and noAd reports a load
 * failure. The lifecycle overrides and the display-related AATKit callbacks have empty bodies, so
 * pausing, resuming and destroying leave the placement and its listener untouched.
 */
package com.taltator.addapptr.internal.googleadapter

import android.content.Context
import android.content.res.Resources
import android.os.Bundle
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.NativeMediationAdRequest
import com.google.android.gms.ads.mediation.customevent.CustomEventNative
import com.google.android.gms.ads.mediation.customevent.CustomEventNativeListener
import com.taltator.addapptr.AATKit
import com.taltator.addapptr.AATKitReward
import com.taltator.addapptr.PlacementSize

class AddapptrEventNativeAd : CustomEventNative {

    companion object {
        const val EMPTY_JSON = "{}"
    }

    /**
     * Read on every AATKit callback, so a later requestNativeAd on the same instance also
     * redirects callbacks for placements created earlier.
     */
    internal var listener: CustomEventNativeListener? = null

    private var aatKitListener: AATKitListener? = null

    override fun onDestroy() {
    }

    override fun onPause() {
    }

    override fun onResume() {
    }

    override fun requestNativeAd(
        context: Context,
        listener: CustomEventNativeListener,
        serverParameter: String?,
        nativeMediationAdRequest: NativeMediationAdRequest,
        customEventExtras: Bundle?
    ) {
        val jsonConfig = AATKitAdmobAdapter.createConfigJson(serverParameter ?: EMPTY_JSON)

        AATKitAdmobAdapter.initializeIfNeeded(jsonConfig, context)

        val nativePlacement = AATKit.createPlacement(
            AATKitAdmobAdapter.getPlacementName(jsonConfig, PlacementSize.Native),
            PlacementSize.Native
        )

        this.listener = listener

        // Resources are captured so the mapper can build AddapptrNativeImage objects for icon and
        // image.
        val aatKitListener = createAATKitListener(context.resources)

        AATKitAdmobAdapter.addAATKitListener(nativePlacement, aatKitListener)

        this.aatKitListener = aatKitListener
        // Reloaded once the listener is registered, so that its haveAd or noAd has a receiver
        AATKit.reloadPlacement(nativePlacement)
    }

    private fun createAATKitListener(resources: Resources): AATKitListener {
        return object : AATKitListener {
            override fun haveAd(placementId: Int) {
                val nativeAdData = AATKit.getNativeAd(placementId)
                // If AATKit reports an ad but returns no data, neither onAdLoaded nor
                // onAdFailedToLoad is called.
                if (nativeAdData != null) {
                    listener?.onAdLoaded(
                        AddapptrNativeAdMapper(
                            placementId,
                            nativeAdData,
                            resources
                        )
                    )
                }
            }

            override fun noAd(placementId: Int) {
                listener?.onAdFailedToLoad(AdError(1, "AATKit couldn't load ad", "addapptr.com"))
            }

            override fun pauseForAd(placementId: Int) {
            }

            override fun resumeAfterAd(placementId: Int) {
            }

            override fun userEarnedIncentive(placementId: Int, aatKitReward: AATKitReward?) {
            }
        }
    }
}
