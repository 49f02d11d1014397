/*
 * Custom event banner for Google Mobile Ads that fills requests through AATKit. requestBannerAd
 * must run first. It saves the mediation listener, initializes the shared adapter from the server
 * parameter, maps the AdSize to an AATKit size and creates a placement named from the config or
 * the size. It then registers a listener with the adapter and requests an ad whose completion
 * reports loaded or failed to Google. onPause and onResume pass the saved context to the adapter,
 * and onDestroy unregisters so the adapter can reset once no placement remains.
 */
package com.taltator.addapptr.internal.googleadapter

import android.content.Context
import android.os.Bundle
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.mediation.MediationAdRequest
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener
import com.taltator.addapptr.AATKit
import com.taltator.addapptr.AATKitReward
import com.taltator.addapptr.BannerConfiguration
import com.taltator.addapptr.BannerPlacement
import com.taltator.addapptr.BannerPlacementLayout
import com.taltator.addapptr.BannerRequest
import com.taltator.addapptr.BannerRequestCompletionListener
import com.taltator.addapptr.BannerRequestError
import com.taltator.addapptr.BannerSize

internal class AddapptrEventBanner : CustomEventBanner {
    /**
     * Stored by requestBannerAd; while it is null, onPause and onResume do nothing.
     */
    private var context: Context? = null
    private var serverParameter: String? = null
    private lateinit var placementName: String
    private var bannerPlacement: BannerPlacement? = null
    private var listener: CustomEventBannerListener? = null
    private var aatKitListener: AATKitListener? = null
    /**
     * Holds the single size for the current request; onDestroy clears it.
     */
    private var bannerSizes: MutableList<BannerSize> = mutableListOf()

    /**
     * Matching uses AdSize equality. Any size not listed, such as 250x250, falls back to
     * Banner320x53.
     */
    private fun getBannerSizes(size: AdSize): MutableList<BannerSize> {
        return if (size == AdSize.BANNER) {
            mutableListOf(BannerSize.Banner320x53)
        } else if (size == AdSize(320, 50)) {
            mutableListOf(BannerSize.Banner320x53)
        } else if (size == AdSize.LEADERBOARD) {
            mutableListOf(BannerSize.Banner768x90)
        } else if (size == AdSize.FULL_BANNER) {
            mutableListOf(BannerSize.Banner468x60)
        } else if (size == AdSize.MEDIUM_RECTANGLE) {
            mutableListOf(BannerSize.Banner300x250)
        } else if (size == AdSize.LARGE_BANNER) {
            mutableListOf(BannerSize.Banner320x100)
        } else {
            mutableListOf(BannerSize.Banner320x53)
        }
    }

    /**
     * Requires requestBannerAd to have run, since placementName is lateinit. The shared
     * initialization is reset only when no other placement is listening.
     */
    override fun onDestroy() {
        AATKitAdmobAdapter.removeAATKitListener(placementName)
        AATKitAdmobAdapter.destroy()

        aatKitListener = null
        bannerSizes.clear()
    }

    override fun onPause() {
        context?.let { context ->
            AATKitAdmobAdapter.pause(context)
        }
    }

    override fun onResume() {
        context?.let { context ->
            AATKitAdmobAdapter.resume(context)
        }
    }

    override fun requestBannerAd(context: Context,
                                 listener: CustomEventBannerListener,
                                 serverParameter: String?,
                                 size: AdSize,
                                 mediationAdRequest: MediationAdRequest,
                                 customEventExtras: Bundle?) {
        this.context = context
        this.serverParameter = serverParameter
        this.listener = listener

        // A null server parameter becomes "{}", which parses to an empty object, so the placement
        // name falls back to the size-based default.
        val configJson = AATKitAdmobAdapter.createConfigJson(serverParameter ?: EMPTY_JSON)
        // Does nothing if already initialized or if context is not an Activity; the placement is
        // still created below either way.
        AATKitAdmobAdapter.initializeIfNeeded(configJson, context)

        bannerSizes = getBannerSizes(size)
        // Must follow getBannerSizes because the default name uses its first entry, and the list
        // always holds exactly one size.
        placementName = AATKitAdmobAdapter.getPlacementName(configJson, bannerSizes.first())

        bannerPlacement = AATKit.createBannerPlacement(
            placementName,
            BannerConfiguration()
        )

        val aatKitListener: AATKitListener = createAATKitListener()
        // Registered under placementName, the same key that onDestroy removes.
        AATKitAdmobAdapter.addAATKitListener(placementName, aatKitListener)
        this.aatKitListener = aatKitListener

        // The request carries the same single size, and its outcome is reported through
        // onRequestCompleted.
        bannerPlacement?.requestAd(BannerRequest(null).apply {
            bannerSizes = this@AddapptrEventBanner.bannerSizes.toSet()
        }, onRequestCompleted())
    }

    private fun createAATKitListener(): AATKitListener {
        return object : AATKitListener {
            override fun haveAd(placementId: Int) {
                TODO("Not yet implemented")
            }

            override fun noAd(placementId: Int) {
                TODO("Not yet implemented")
            }

            override fun pauseForAd(placementId: Int) {
                // Leaving the app for an ad is reported to Google as a click followed by leaving
                // the application; resumeAfterAd reports the close.
                listener?.onAdClicked()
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

    private fun onRequestCompleted(): BannerRequestCompletionListener {
        // A non-null layout means success and is handed to Google as the banner view. Otherwise
        // the failure is reported with code 1 and the AATKit message. Nothing is reported if the
        // mediation listener is null.
        return BannerRequestCompletionListener { bannerPlacementLayout: BannerPlacementLayout?, bannerRequestError: BannerRequestError? ->
            listener?.let { listener ->
                bannerPlacementLayout?.let { bannerPlacementLayout ->
                    listener.onAdLoaded(bannerPlacementLayout)
                } ?: kotlin.run {
                    // Empty when no error object came with the failure.
                    val errorMsg = bannerRequestError?.message ?: ""
                    listener.onAdFailedToLoad(
                        AdError(
                            /* errorCode = */ 1,
                            /* message = */ "AATKit couldn't load ad. Error message: $errorMsg",
                            /* domain = */ "mediation-sdk.example"
                        )
                    )
                }
            }
        }
    }

    companion object {
        /**
         * Passed in place of a null server parameter so createConfigJson parses an empty object.
         */
        const val EMPTY_JSON = "{}"
    }
}
