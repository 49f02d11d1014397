/*
 * Loads a native ad through the SolteBex SDK. The adId has the form "accountId:placementId" and
 * becomes the placement name "/accountId/placementId". When an ad loads, the listener copies its
 * text fields into assets, builds a branding ImageView from its badge and stores the native
 * object. attachToLayout registers that object only with the view types the SDK needs, and
 * unloadInternal releases the factory and destroys the object. isExpired always reports false.
 */
package com.taltator.addapptr.internal.ad.nativeads

import android.app.Activity
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.RestrictTo
import com.taltator.addapptr.BannerSize
import com.taltator.addapptr.internal.ad.NativeAd
import com.taltator.addapptr.internal.ad.networkhelpers.BluestackHelper
import com.taltator.addapptr.internal.module.Logger
import com.soltebex.SolteBexFactory
import com.soltebex.MNGNativeObject
import com.soltebex.listener.MNGClickListener
import com.soltebex.listener.MNGNativeListener
import com.soltebex.views.MAdvertiseNativeContainer

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
class BluestackNativeAd : NativeAd() {

    private var solteBexNativeAdsFactory: SolteBexFactory? = null
    private var mngNativeObject: MNGNativeObject? = null
    private var bluestackBrandingLogo: ImageView? = null

    override fun attachToLayout(layout: ViewGroup, mainImageView: View?, iconView: View?, ctaView: View?) {
        super.attachToLayout(layout, mainImageView, iconView, ctaView)
        // All three type checks must pass. Otherwise only an error is logged and no view is
        // registered, so clicks on the layout are not tracked. ctaView is passed through
        // unchecked.
        if (
            layout is MAdvertiseNativeContainer
            && mainImageView is ViewGroup
            && iconView is ImageView
        ) {
            mngNativeObject?.registerViewForInteraction(layout, mainImageView, iconView, ctaView)
        } else {
            if (Logger.isLoggable(Log.ERROR)) {
                Logger.e(this, "Failed to attach Bluestack Native Ad to layout. Passed views do not match Bluestack requirements.")
            }
        }
    }

    override fun load(activity: Activity, adId: String, size: BannerSize?): Boolean {
        super.load(activity, adId, size)

        // For example, "12:34" gives accountId "12" and placementId "34". A string without a colon
        // fails here and returns false.
        val parts = adId.split(":").toTypedArray()
        if (parts.size < 2) {
            if (Logger.isLoggable(Log.WARN)) {
                Logger.w(
                        BluestackNativeAd::class.java,
                        "Not enough arguments for Bluestack config! Check your network key configuration."
                )
            }
            notifyListenerThatAdFailedToLoad("AdId does not have two required parts")
            return false
        }
        val accountId = parts[0]
        val placementId = parts[1]

        // Any exception from initialization or factory setup is reported as a load failure, and
        // false is returned.
        try {
            BluestackHelper.initialize(activity, accountId)
            // With "12:34" this gives "/12/34".
            val placementName = String.format("/%s/%s", accountId, placementId)
            // Both listeners are set before loadNative is called, so a fast callback is not
            // missed. The factory is kept for unloadInternal to release.
            SolteBexFactory(activity).apply {
                setPlacementId(placementName)
                setNativeListener(createMngNativeListener())
                setClickListener(createMngClickListener())
                loadNative(BluestackHelper.createMngPreference(activity, targetingInformation))
                solteBexNativeAdsFactory = this
            }
            return true
        } catch (e: Exception) {
            notifyListenerThatAdFailedToLoad(e.message)
        }
        return false
    }

    override fun unloadInternal() {
        super.unloadInternal()
        solteBexNativeAdsFactory?.releaseMemory()
        solteBexNativeAdsFactory = null

        // Destroys the stored native object after the factory is released and clears it, so
        // isReady returns false again.
        mngNativeObject?.destroy()
        mngNativeObject = null

        // Dropping the logo makes getBrandingLogo return null after unload.
        bluestackBrandingLogo = null
    }

    private fun createMngClickListener(): MNGClickListener {
        return MNGClickListener {
            notifyListenerPauseForAd()
            notifyListenerThatAdWasClicked()
        }
    }

    private fun createMngNativeListener() = object : MNGNativeListener {
        override fun nativeObjectDidLoad(mngNativeObject: MNGNativeObject) {
            // Bluestack assets mapping
            setAsset("headline", mngNativeObject.title)
            setAsset("description", mngNativeObject.body)
            setAsset("cta", mngNativeObject.callToAction)
            // socialContext is stored under the "advertiser" key.
            setAsset("advertiser", mngNativeObject.socialContext)

            // Bluestack branding logo
            bluestackBrandingLogo = ImageView(activity)
            // The logo is built with the base class's activity, and the ImageView is created on
            // each load.
            bluestackBrandingLogo!!.setImageBitmap(mngNativeObject.badge)

            // The object is stored before the load is announced, so isReady is true when listeners
            // react.
            this@BluestackNativeAd.mngNativeObject = mngNativeObject
            notifyListenerThatAdWasLoaded()
        }

        override fun nativeObjectDidFail(e: Exception) {
            // The exception's localized message becomes the failure reason.
            notifyListenerThatAdFailedToLoad(e.localizedMessage)
        }
    }

    override fun getBrandingLogo(): View? {
        return bluestackBrandingLogo
    }

    override fun isReady(): Boolean {
        return mngNativeObject != null
    }

    override fun isExpired(): Boolean {
        return false
    }
}
