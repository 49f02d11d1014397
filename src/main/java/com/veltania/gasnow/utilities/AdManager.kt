/*
 * Shows ads through either the Google Mobile Ads SDK (the PRISMA, NEXT_MILLENNIUM and GOOGLE
 * modes, which differ only in ad unit IDs) or AATKit (the ADDAPPTR mode), behind a single shared
 * instance. The calls must come in order: update or configure decides isActive and picks adMode
 * and the IDs, initialize then builds the per-mode loaders and caches, and start, stop, loadView,
 * hide and the activity lifecycle methods act on them. Most entry points return at once when
 * isActive is false. currentAdType, interstitialShowing and listener are shared by the public
 * methods and the SDK callbacks, and listener.onComplete tells the caller that an interstitial
 * wait is over. BannerModel draws in-feed banners for list positions from adCache or bannerCache.
 */
package com.veltania.gasnow.utilities

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import android.view.View
import androidx.core.content.ContextCompat
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.taltator.addapptr.AATKit
import com.taltator.addapptr.AATKitConfiguration
import com.taltator.addapptr.AATKitReward
import com.taltator.addapptr.AATKitRuntimeConfiguration
import com.taltator.addapptr.BannerCache
import com.taltator.addapptr.BannerCacheConfiguration
import com.taltator.addapptr.BannerPlacementLayout
import com.taltator.addapptr.NonIABConsent
import com.taltator.addapptr.PlacementSize
import com.taltator.addapptr.SimpleConsent
import com.taltator.addapptr.ad.VASTAdData
import com.veltania.adnow.AnalyticsSettings
import com.veltania.core.entities.AdMode
import com.veltania.core.utilities.CoreHelper
import com.veltania.gasnow.ApplicationSettings

class AdManager : AATKit.Delegate {

    companion object {
        /**
         * Ad unit IDs for each mode; configure copies one set of three into interstitialId,
         * bannerId and inFeedId.
         */
        val prismaInterstitialId = "PRISMA_INTERSTITIAL_AD_UNIT_ID"
        val prismaBottomBannerId = "PRISMA_BOTTOM_BANNER_AD_UNIT_ID"
        val prismaInFeedBannerId = "PRISMA_IN_FEED_BANNER_AD_UNIT_ID"
        val nextMillenniumInterstitialId = "NEXT_MILLENNIUM_INTERSTITIAL_AD_UNIT_ID"
        val nextMillenniumBottomBannerId = "NEXT_MILLENNIUM_BOTTOM_BANNER_AD_UNIT_ID"
        val nextMillenniumInFeedBannerId = "NEXT_MILLENNIUM_IN_FEED_BANNER_AD_UNIT_ID"
        val googleInterstitialId = "GOOGLE_INTERSTITIAL_AD_UNIT_ID"
        val googleBottomBannerId = "GOOGLE_BOTTOM_BANNER_AD_UNIT_ID"
        val googleInFeedBannerId = "GOOGLE_IN_FEED_BANNER_AD_UNIT_ID"

        private val logTag = AdManager::class.java.simpleName

        // Callers use both instance and getInstance().
        @JvmStatic
        @get:JvmName("instanceValue")
        val instance = AdManager()

        /**
         * Returns the same object as instance, for callers that expect a getter method.
         */
        @JvmStatic
        fun getInstance() = instance
    }

    /**
     * id is a plain numeric tag; no code shown here reads it.
     */
    enum class AdType(val id: Int) {
        NOT_DEFINED(0),
        INTERSTITIAL(1),
        BOTTOM_BANNER(2),
        IN_FEED_BANNER(3),
    }

    /**
     * onComplete fires when an interstitial is dismissed, fails to load or show, has no ad, or is
     * stopped before it shows. In ADDAPPTR mode it also fires from aatkitResumeAfterAd for any
     * placement.
     */
    interface Listener {
        fun onComplete(adType: AdType)
    }

    /**
     * Pool of in-feed Google Mobile Ads banners for the three non-ADDAPPTR modes. It reads
     * instance.inFeedId, so it must be built after configure has set the IDs, as initialize does.
     * The init block calls fillCache five times, and because each call adds at most one view, the
     * pool starts with five loads in flight.
     */
    class AdCache {
        private val loadingAds: ArrayList<AdView> = ArrayList<AdView>()
        private val readyAds: ArrayList<AdView> = ArrayList<AdView>()

        /**
         * Adds at most one new view, and only while loading plus ready views number fewer than
         * five. When a view loads, it moves from loadingAds to readyAds. When it fails, it is only
         * dropped, so the next consume refills the freed slot.
         */
        private fun fillCache() {
            if (loadingAds.size + readyAds.size < 5) {
                val ad = AdView(CoreHelper.context)
                ad.adUnitId = instance.inFeedId
                ad.adSize = AdSize.getInlineAdaptiveBannerAdSize(320, 250)
                val adRequest = AdRequest.Builder().build()
                ad.loadAd(adRequest)
                ad.adListener = object : AdListener() {
                    override fun onAdLoaded() {
                        loadingAds.remove(ad)
                        readyAds.add(ad)
                    }

                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        loadingAds.remove(ad)
                    }
                }
                loadingAds.add(ad)
            }
        }

        /**
         * Hands out the oldest ready view, or null when none has loaded yet, then refills one
         * slot. For example, with 3 ready and 2 loading, consume returns one view and leaves 4,
         * and fillCache starts a fifth load. The caller owns the returned view, and the pool no
         * longer tracks it.
         */
        fun consume(): AdView? {
            val view = if (readyAds.isNotEmpty()) readyAds.removeFirst() else null
            fillCache()
            return view
        }

        init {
            for (index in 1..5) {
                fillCache()
            }
        }
    }

    /**
     * State of one in-feed ad slot at a list position. callback(position, pending) reports each
     * change, where pending true means no ad was ready and the slot is still waiting. Nothing
     * happens while adMode is NOT_DEFINED.
     */
    class BannerModel(private val position: Int, private val callback: (position: Int, pending: Boolean) -> Unit) {
        var isPending = false
        var shouldReload = false
        var view: View? = null

        /**
         * Acts only when the slot is empty or marked for reload by updateView(false). Otherwise a
         * filled slot keeps its view, and the callback does not fire.
         */
        fun loadView() {
            when (instance.adMode) {
                AdMode.PRISMA,
                AdMode.NEXT_MILLENNIUM,
                AdMode.GOOGLE,
                    -> {
                    // First fill: a null from the cache leaves the slot empty and pending, so the
                    // caller can call loadView again later.
                    if (view == null) {
                        view = instance.adCache.consume()
                        Log.v(logTag, "${instance.adMode} - BannerModel.loadView: $position - $view")
                        if (view != null) {
                            shouldReload = false
                            isPending = false
                        } else {
                            isPending = true
                        }
                        callback(position, isPending)
                    } else if (shouldReload) {
                        val view = instance.adCache.consume()
                        Log.v(logTag, "${instance.adMode} - BannerModel.loadView: $position - $view")
                        if (view != null) {
                            this.view = view
                            shouldReload = false
                            isPending = false
                        } else {
                            isPending = true
                        }
                        callback(position, isPending)
                    }
                }
                // Same two-step logic as above, but the views come from AATKit's BannerCache
                // instead of AdCache.
                AdMode.ADDAPPTR -> {
                    if (view == null) {
                        view = instance.bannerCache.consume(true)
                        Log.v(logTag, "${instance.adMode} - BannerModel.loadView: $position - $view")
                        if (view != null) {
                            shouldReload = false
                            isPending = false
                        } else {
                            isPending = true
                        }
                        callback(position, isPending)
                    } else if (shouldReload) {
                        val view = instance.bannerCache.consume(true)
                        Log.v(logTag, "${instance.adMode} - BannerModel.loadView: $position - $view")
                        if (view != null) {
                            this.view = view
                            shouldReload = false
                            isPending = false
                        } else {
                            isPending = true
                        }
                        callback(position, isPending)
                    }
                }

                else -> {}
            }
        }

        /**
         * With remove true, drops the current view and notifies only if there was one. With remove
         * false, marks the slot for replacement on the next loadView. In both cases isPending is
         * cleared.
         */
        fun updateView(remove: Boolean) {
            when (instance.adMode) {
                AdMode.PRISMA,
                AdMode.NEXT_MILLENNIUM,
                AdMode.GOOGLE
                -> {
                    isPending = false
                    if (remove) {
                        shouldReload = false
                        if (view != null) {
                            Log.v(logTag, "${instance.adMode} - BannerModel.updateView: $position - remove: $remove")
                            view = null
                            callback(position, isPending)
                        }
                    } else {
                        shouldReload = true
                    }
                }
                AdMode.ADDAPPTR -> {
                    isPending = false
                    if (remove) {
                        shouldReload = false
                        view?.let {
                            Log.v(logTag, "${instance.adMode} - BannerModel.updateView: $position - remove: $remove")
                            (it as BannerPlacementLayout).destroy()
                            view = null
                            callback(position, isPending)
                        }
                    } else {
                        shouldReload = true
                    }
                }

                else -> {}
            }
        }
    }

    /**
     * Set only by initialize in the Google modes; reading it first throws
     * UninitializedPropertyAccessException.
     */
    lateinit var adCache: AdCache
    /**
     * Set only by initialize in ADDAPPTR mode, with the same rule as adCache.
     */
    lateinit var bannerCache: BannerCache
    /**
     * True while a full-screen ad is on screen, so that stop does not report completion in the
     * middle of an ad.
     */
    private var interstitialShowing = false
    private var listener: Listener? = null
    /**
     * Stays NOT_DEFINED until configure runs; every mode switch ignores NOT_DEFINED.
     */
    private var adMode: AdMode = AdMode.NOT_DEFINED
    /**
     * The ad type last passed to start. While it is INTERSTITIAL, start ignores new requests, and
     * only stop or the AATKit no-ad paths clear it.
     */
    private var currentAdType = AdType.NOT_DEFINED
    private var interstitialId = prismaInterstitialId
    private var bannerId = prismaBottomBannerId
    /**
     * Starts as the bottom-banner ID until configure sets the in-feed ID for the chosen mode.
     */
    private var inFeedId = prismaBottomBannerId
    /**
     * Starts true. update recomputes it only while it is true, so once it turns false it stays
     * false for the life of the process.
     */
    @get:JvmName("isActiveValue")
    var isActive = true
        private set

    // Function form of isActive, which MapActivity calls.
    fun isActive() = isActive
    /**
     * Stay -1 until initialize creates the AATKit placements.
     */
    private var interstitialPlacement: Int = -1
    private var bannerPlacement: Int = -1

    /**
     * Example: a non-premium user who has given consent but, on Android 10 or later, has not
     * granted background location keeps ads only when the configured mode is ADDAPPTR or PRISMA. A
     * premium user always gets false.
     */
    fun update() {
        val context = CoreHelper.context
        if (isActive) {
            // Ads stay on for non-premium users lacking consent or background location access
            isActive = if (!AnalyticsSettings.isPremiumVersion && (!PrivacyManager.instance.hasConsent(context) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED))) {
                ApplicationSettings.configuration.applicationInfo?.adMode == AdMode.ADDAPPTR || ApplicationSettings.configuration.applicationInfo?.adMode == AdMode.PRISMA
            } else {
                false
            }
            Log.v(logTag, "initialize - isActive: $isActive")
        }
    }

    /**
     * Must run before initialize: it sets adMode, and with it the branch every other method takes.
     * In ADDAPPTR mode it also starts AATKit, with this object as delegate.
     */
    fun configure(application: Application) {
        update()
        if (!isActive) {
            return
        }

        // Falls back to ADDAPPTR when the configuration has no application info or no mode.
        adMode = ApplicationSettings.configuration.applicationInfo?.adMode ?: AdMode.ADDAPPTR
        Log.v(logTag, "$adMode - initialize")
        when (adMode) {
            AdMode.PRISMA -> {
                interstitialId = prismaInterstitialId
                bannerId = prismaBottomBannerId
                inFeedId = prismaInFeedBannerId
            }
            AdMode.NEXT_MILLENNIUM -> {
                interstitialId = nextMillenniumInterstitialId
                bannerId = nextMillenniumBottomBannerId
                inFeedId = nextMillenniumInFeedBannerId
            }
            AdMode.GOOGLE -> {
                interstitialId = googleInterstitialId
                bannerId = googleBottomBannerId
                inFeedId = googleInFeedBannerId
            }
            AdMode.ADDAPPTR -> {
                val configuration = AATKitConfiguration(application)
                configuration.delegate = this
                configuration.isConsentRequired = true
                configuration.isUseGeoLocation = true
                configuration.isUseDebugShake = false
                // Consent is required but passed as UNKNOWN here; reconfigure sends the same
                // runtime settings again.
                configuration.consent = SimpleConsent(NonIABConsent.UNKNOWN)
                AATKit.init(configuration)
            }
            else -> {}
        }
    }

    /**
     * Acts only on the ADDAPPTR bottom banner and hands its placement view to the caller so it can
     * be taken off screen; every other case does nothing.
     */
    fun hide(adType: AdType, callback: (view: View) -> Unit) {
        if (!isActive) {
            return
        }

        when (adMode) {
            AdMode.ADDAPPTR -> {
                when (adType) {
                    AdType.BOTTOM_BANNER -> {
                        callback(AATKit.getPlacementView(bannerPlacement))
                    }
                    else -> {}
                }
            }
            else -> {}
        }
    }

    /**
     * Keeps the listener for later onComplete calls, then prepares the mode's ads. In the Google
     * modes, an interstitial is requested at once and shown as soon as it loads.
     */
    fun initialize(activity: Activity, listener: Listener?) {
        if (!isActive) {
            return
        }

        this.listener = listener
        when (adMode) {
            AdMode.PRISMA,
            AdMode.NEXT_MILLENNIUM,
            AdMode.GOOGLE ,
            -> {
                MobileAds.initialize(activity) { status ->
                    for (item in status.adapterStatusMap) {
                        Log.v(
                            logTag,
                            "$adMode - status: ${item.key} -> ${item.value.description} - ${item.value.initializationState}"
                        )
                    }
                }
                val adRequest = AdRequest.Builder().build()
                // A failed load completes the interstitial wait straight away, so the caller does
                // not hang waiting for an ad.
                InterstitialAd.load(activity, interstitialId, adRequest, object : InterstitialAdLoadCallback() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        Log.d(logTag, "$adMode - initialize(): ${adError.code} - ${adError.message}")
                        this@AdManager.listener?.onComplete(AdType.INTERSTITIAL)
                    }

                    override fun onAdLoaded(ad: InterstitialAd) {
                        Log.d(logTag, "initialize(): Ad loaded")
                        // Showing marks interstitialShowing; a dismissal or a failure to show
                        // clears it and completes the wait.
                        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                            override fun onAdDismissedFullScreenContent() {
                                Log.d(logTag, "$adMode - initialize(): Ad dismissed")
                                interstitialShowing = false
                                this@AdManager.listener?.onComplete(AdType.INTERSTITIAL)
                            }

                            override fun onAdFailedToShowFullScreenContent(e: AdError) {
                                Log.d(logTag, "$adMode - initialize(): Ad failed to show")
                                interstitialShowing = false
                                this@AdManager.listener?.onComplete(AdType.INTERSTITIAL)
                            }

                            override fun onAdShowedFullScreenContent() {
                                Log.d(logTag, "$adMode - initialize(): Ad showed")
                                interstitialShowing = true
                            }
                        }
                        ad.show(activity)
                    }
                })
                // Built last, after interstitialId and inFeedId are known, because AdCache starts
                // loading on construction.
                adCache = AdCache()
            }
            AdMode.ADDAPPTR -> {
                val interstitialPlacementSize = PlacementSize.Fullscreen
                val bannerPlacementSize = PlacementSize.Banner320x53

                // Placement names and sizes belong to the AATKit account setup; the returned
                // integer IDs are what aatkitHaveAd and the other callbacks compare against.
                interstitialPlacement = AATKit.createPlacement("AndroidGasNowFullscreen", interstitialPlacementSize)

                bannerPlacement = AATKit.createPlacement("AndroidGasNowSmallBanner", bannerPlacementSize)
                // Keeps five in-feed banners cached for BannerModel, and caches one more ad at
                // start.
                val configuration = BannerCacheConfiguration("AndroidGasNowMREC", 5)
                configuration.isShouldCacheAdditionalAdAtStart = true
                bannerCache = BannerCache(configuration)
            }
            else -> {}
        }
    }

    /**
     * In the Google modes, each call builds a new standard-size banner and calls back only once it
     * has loaded, so a failed load yields no callback. In ADDAPPTR mode, the existing placement
     * view is handed over if AATKit returns one.
     */
    fun loadView(adType: AdType, callback: (view: View) -> Unit) {
        if (!isActive) {
            return
        }

        when (adMode) {
            AdMode.PRISMA,
            AdMode.NEXT_MILLENNIUM,
            AdMode.GOOGLE,
            -> {
                when (adType) {
                    AdType.BOTTOM_BANNER -> {
                        val ad = AdView(CoreHelper.context)
                        ad.adSize = AdSize.BANNER
                        ad.adUnitId = bannerId
                        val adRequest = AdRequest.Builder().build()
                        ad.loadAd(adRequest)
                        ad.adListener = object : AdListener() {
                            override fun onAdLoaded() {
                                callback(ad)
                            }
                        }
                    }
                    else -> {}
                }
            }
            AdMode.ADDAPPTR -> {
                when (adType) {
                    AdType.BOTTOM_BANNER -> {
                        AATKit.getPlacementView(bannerPlacement)?.let {
                            callback(it)
                        }
                    }
                    else -> {}
                }
            }
            else -> {}
        }
    }

    /**
     * Forwards resume to AATKit. If an interstitial was started, it reloads that placement; the
     * result then comes back through aatkitHaveAd or aatkitNoAd.
     */
    fun onActivityResume(activity: Activity) {
        if (!isActive) {
            return
        }

        when (adMode) {
            AdMode.ADDAPPTR -> {
                AATKit.onActivityResume(activity)
                if (currentAdType == AdType.INTERSTITIAL) {
                    AATKit.reloadPlacement(interstitialPlacement, true)
                }
            }
            else -> {}
        }
    }

    /**
     * Forwards pause to AATKit, which matters only in ADDAPPTR mode.
     */
    fun onActivityPause(activity: Activity) {
        if (!isActive) {
            return
        }

        when (adMode) {
            AdMode.ADDAPPTR -> {
                AATKit.onActivityPause(activity)
            }
            else -> {}
        }
    }

    /**
     * Sends the consent settings to AATKit again at runtime, for use after the user's consent
     * state changes.
     */
    fun reconfigure() {
        if (!isActive) {
            return
        }

        when (adMode) {
            AdMode.ADDAPPTR -> {
                val configuration = AATKitRuntimeConfiguration()
                configuration.isConsentRequired = true
                configuration.consent = SimpleConsent(NonIABConsent.UNKNOWN)
                AATKit.reconfigure(configuration)
            }
            else -> {}
        }
    }

    /**
     * A pending interstitial blocks any new start. Any other running type is stopped first, so
     * starting BOTTOM_BANNER twice stops and restarts auto-reload. In the Google modes, starting
     * only logs; the ads themselves come from initialize and loadView.
     */
    fun start(adType: AdType) {
        if (!isActive) {
            return
        }

        when (currentAdType) {
            AdType.NOT_DEFINED -> {}
            // Returns before currentAdType is touched, so the interstitial wait is not disturbed.
            AdType.INTERSTITIAL -> return
            else -> {
                stop(currentAdType)
            }
        }

        when (adMode) {
            AdMode.PRISMA,
            AdMode.NEXT_MILLENNIUM,
            AdMode.GOOGLE,
            -> {
                when (adType) {
                    AdType.INTERSTITIAL -> Log.v(logTag, "$adMode - start: INTERSTITIAL - $interstitialId")
                    AdType.BOTTOM_BANNER -> Log.v(logTag, "$adMode - start: BOTTOM_BANNER")
                    else -> {}
                }
            }
            AdMode.ADDAPPTR -> {
                when (adType) {
                    AdType.BOTTOM_BANNER -> {
                        Log.v(logTag, "$adMode - start: BOTTOM_BANNER")
                        AATKit.startPlacementAutoReload(bannerPlacement)
                    }
                    else -> {}
                }
            }
            else -> {}
        }

        currentAdType = adType
    }

    /**
     * For INTERSTITIAL, completes the wait only if that interstitial is current and not on screen;
     * an ad that is showing completes later through its own callbacks. For BOTTOM_BANNER, it acts
     * only when no interstitial is current.
     */
    fun stop(adType: AdType) {
        if (!isActive) {
            return
        }

        when (adMode) {
            AdMode.PRISMA,
            AdMode.NEXT_MILLENNIUM,
            AdMode.GOOGLE,
            -> {
                when (adType) {
                    AdType.INTERSTITIAL -> {
                        if (!interstitialShowing && currentAdType == AdType.INTERSTITIAL) {
                            Log.v(logTag, "$adMode - stop: INTERSTITIAL")
                            listener?.onComplete(adType)
                        }
                    }
                    AdType.BOTTOM_BANNER -> {
                        if (currentAdType != AdType.INTERSTITIAL) {
                            Log.v(logTag, "$adMode - stop: BOTTOM_BANNER")
                        }
                    }
                    else -> {}
                }
            }
            AdMode.ADDAPPTR -> {
                when (adType) {
                    AdType.INTERSTITIAL -> {
                        if (!interstitialShowing && currentAdType == AdType.INTERSTITIAL) {
                            Log.v(logTag, "$adMode - stop: INTERSTITIAL")
                            listener?.onComplete(adType)
                        }
                    }
                    AdType.BOTTOM_BANNER -> {
                        if (currentAdType != AdType.INTERSTITIAL) {
                            Log.v(logTag, "$adMode - stop: BOTTOM_BANNER")
                            AATKit.stopPlacementAutoReload(bannerPlacement)
                        }
                    }
                    else -> {}
                }
            }
            else -> {}
        }

        // Cleared in every mode and for every adType once isActive holds, even when the branch
        // above did nothing.
        currentAdType = AdType.NOT_DEFINED
    }

    /**
     * Not used here; banner views are fetched with AATKit.getPlacementView and from bannerCache
     * instead.
     */
    override fun aatkitHaveAdForPlacementWithBannerView(placementId: Int, bannerView: BannerPlacementLayout) {

    }

    /**
     * Maps the placement ID back to an ad type. Only interstitials react here, by showing at once,
     * and banner ads need no action because auto-reload displays them.
     */
    override fun aatkitHaveAd(placementId: Int) {
        val adType = when (placementId) {
            interstitialPlacement -> AdType.INTERSTITIAL
            bannerPlacement -> AdType.BOTTOM_BANNER
            else -> AdType.NOT_DEFINED
        }
        if (adType == AdType.INTERSTITIAL) {
            // Set before showPlacement so that a stop call during the show does not complete
            // early.
            interstitialShowing = true
            if (!AATKit.showPlacement(interstitialPlacement)) {
                // If AATKit refuses to show the ad and the interstitial is still current, the wait
                // ends here, as if no ad had arrived.
                if (currentAdType == AdType.INTERSTITIAL) {
                    interstitialShowing = false
                    currentAdType = AdType.NOT_DEFINED
                    listener?.onComplete(adType)
                }
            }
        }
    }

    /**
     * With no interstitial ad available, ends the wait at once, but only if the interstitial is
     * still current.
     */
    override fun aatkitNoAd(placementId: Int) {
        val adType = when (placementId) {
            interstitialPlacement -> AdType.INTERSTITIAL
            bannerPlacement -> AdType.BOTTOM_BANNER
            else -> AdType.NOT_DEFINED
        }
        if (adType == AdType.INTERSTITIAL) {
            if (currentAdType == AdType.INTERSTITIAL) {
                currentAdType = AdType.NOT_DEFINED
                listener?.onComplete(adType)
            }
        }
    }

    override fun aatkitShowingEmpty(placementId: Int) {
    }

    override fun aatkitPauseForAd(placementId: Int) {
    }

    /**
     * Called when an ad gives control back. An interstitial clears interstitialShowing, while
     * currentAdType stays unchanged until stop. onComplete gets the mapped type, which can be
     * BOTTOM_BANNER or NOT_DEFINED for other placements.
     */
    override fun aatkitResumeAfterAd(placementId: Int) {
        val adType = when (placementId) {
            interstitialPlacement -> {
                interstitialShowing = false
                AdType.INTERSTITIAL
            }
            bannerPlacement -> AdType.BOTTOM_BANNER
            else -> AdType.NOT_DEFINED
        }
        listener?.onComplete(adType)
    }

    override fun aatkitObtainedAdRules(fromTheServer: Boolean) {
        // ignored
    }

    override fun aatkitHaveVASTAd(placementId: Int, data: VASTAdData) {
        // ignored
    }

    override fun aatkitUserEarnedIncentive(placementId: Int, reward: AATKitReward?) {
        // ignored
    }

    override fun aatkitUnknownBundleId() {
    }
}
