/*
 * Maps AATKit NativeAdData onto Google's UnifiedNativeAdMapper. The constructor copies title,
 * description, call-to-action, rating and advertiser, falling back to empty strings or 0.0. It
 * sets the icon and main image only when AATKit returns a URL for them. trackViews hands the
 * container and selected asset views to AATKit to attach the ad, and untrackView detaches it
 * again.
 */
package com.taltator.addapptr.internal.googleadapter

import android.content.res.Resources
import android.view.View
import android.view.ViewGroup
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper
import com.taltator.addapptr.AATKit
import com.taltator.addapptr.ad.NativeAdData

class AddapptrNativeAdMapper(private val placement: Int, nativeAdData: NativeAdData, resources: Resources) : UnifiedNativeAdMapper() {

    private val nativeAdData = nativeAdData

    init {
        setHeadline(AATKit.getNativeAdTitle(nativeAdData) ?: "")
        setBody(AATKit.getNativeAdDescription(nativeAdData) ?: "")
        setCallToAction(AATKit.getNativeAdCallToAction(nativeAdData) ?: "")
        setStarRating(AATKit.getNativeAdRating(nativeAdData)?.value ?: 0.0)
        setAdvertiser(AATKit.getNativeAdAdvertiser(nativeAdData) ?: "")

        // When there is no URL, the icon and images are left unset rather than given an empty
        // image.
        AATKit.getNativeAdIconUrl(nativeAdData)?.let {
            setIcon(AddapptrNativeImage(it, resources))
        }
        AATKit.getNativeAdImageUrl(nativeAdData)?.let {
            setImages(listOf(AddapptrNativeImage(it, resources)))
        }
    }

    override fun trackViews(
        containerView: View,
        clickableAssetViews: MutableMap<String, View>,
        nonClickableAssetViews: MutableMap<String, View>
    ) {
        super.trackViews(containerView, clickableAssetViews, nonClickableAssetViews)
        // asset views are looked up by their AdMob asset ids
        val mediaView = clickableAssetViews["3008"]
        // Each of these views is null if the app did not register that asset, and nulls are passed
        // straight to AATKit.
        val callToActionView = clickableAssetViews["3003"]
        val descriptionView = clickableAssetViews["3002"]

        // AATKit attaches only to a ViewGroup container. For any other view nothing is reported or
        // attached, although the superclass tracking has already run.
        if (containerView is ViewGroup) {

            // Ad space is reported just before attaching, once per trackViews call.
            AATKit.reportAdSpaceForPlacement(placement)
            AATKit.attachNativeAdToLayout(
                nativeAdData,
                containerView,
                mediaView,
                callToActionView,
                descriptionView
            )
        }
    }

    override fun untrackView(containerView: View) {
        super.untrackView(containerView)
        AATKit.detachNativeAdFromLayout(nativeAdData)
    }
}
