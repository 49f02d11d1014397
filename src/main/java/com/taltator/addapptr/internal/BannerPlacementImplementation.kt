/*
 * Serves banner ad requests for one placement by handing each request to a pooled BannerAdProvider
 * loader and returning the loaded ad, wrapped in a BannerPlacementLayout, through the request's
 * completion listener. A request goes from requestAd through requestAdInternal to a free loader;
 * when none is free it waits in a FIFO queue that is drained as loaders finish or the activity
 * resumes. When the placement has no configs yet, the request gets a ten-second failure timeout
 * instead, and configsFinishedDownloading retries such requests. Loaders are created only while a
 * resumed activity is held. The loader map, the queue and the timeout list are shared by these
 * paths.
 */
package com.taltator.addapptr.internal

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import com.taltator.addapptr.AdType
import com.taltator.addapptr.BannerConfiguration
import com.taltator.addapptr.BannerPlacement
import com.taltator.addapptr.BannerPlacementLayout
import com.taltator.addapptr.BannerRequest
import com.taltator.addapptr.BannerRequestCompletionListener
import com.taltator.addapptr.BannerRequestError
import com.taltator.addapptr.BannerSize
import com.taltator.addapptr.PlacementSize
import com.taltator.addapptr.internal.ad.Ad
import com.taltator.addapptr.internal.ad.BannerAd
import com.taltator.addapptr.internal.config.AbstractAdConfig
import com.taltator.addapptr.internal.module.Logger
import com.taltator.addapptr.internal.module.ServerLogger
import com.taltator.addapptr.internal.module.SynchronizedWeakList
import java.lang.ref.WeakReference
import java.util.LinkedList
import java.util.Queue
import kotlin.math.min

/**
 * Also listens for destroyed banner layouts so delivered ads can be dropped from the weak list.
 */
class BannerPlacementImplementation(name: String, context: Context, configuration: BannerConfiguration?) :
    Placement(name, PlacementSize.MultiSizeBanner, false, false), BannerPlacement, BannerPlacementLayout.BannerDestroyListener {

    /**
     * Ads delivered in layouts, held weakly; they are paused and resumed with the activity, named
     * by getLoadedAdNames and removed in onBannerDestroy.
     */
    internal val loadedBannersWeakList = SynchronizedWeakList<Ad>()

    /**
     * Timeouts for requests made while configs were empty; an entry leaves the list when it fires,
     * is cancelled, or is resent after configs arrive.
     */
    private val emptyConfigAdFailRunnables: MutableList<NoConfigTimeoutRunnable> = ArrayList()
    /**
     * Loader pool; it grows up to configuration.numberOfWorkers and nothing in this class removes
     * a loader.
     */
    private val adLoaders: MutableList<BannerAdProvider> = ArrayList()
    /**
     * Maps each in-flight request to the loader serving it; cancel looks a request up here first.
     */
    private val currentAdRequests: MutableMap<BannerRequest, BannerAdProvider> =
        HashMap()
    /**
     * Requests that found no free loader, served first in, first out.
     */
    private val pendingRequests: Queue<BannerRequest> = LinkedList()
    /**
     * Falls back to a default BannerConfiguration when none is given.
     */
    private val configuration: BannerConfiguration = configuration?.let { BannerConfiguration(it) } ?: BannerConfiguration()
    private val applicationContext = context
    /**
     * Bound to the constructing thread's looper, or the main looper when that thread has none;
     * queued retries and timeouts run on it.
     */
    private val handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
    /**
     * Held weakly so a paused activity is not retained; onPause clears it, which blocks creation
     * of new loaders until onResume.
     */
    private var activityReference: WeakReference<Activity?>? = null

    /**
     * Returns the first loader that is not loading; otherwise creates one, resumed with the
     * current activity, if the pool is below numberOfWorkers. With numberOfWorkers 2 and two busy
     * loaders, or with no activity, it returns null and the caller queues the request.
     */
    private fun getAdLoader(): BannerAdProvider? {
        var loader = adLoaders.firstOrNull { !it.isLoading }
        if (loader == null && adLoaders.size < configuration.numberOfWorkers) {
            val activity = activityReference?.get()
            if (activity != null) {
                loader = BannerAdProvider(size, stats, realName)
                loader.onResume(activity)
                adLoaders.add(loader)
            } else if (Logger.isLoggable(Log.ERROR)) {
                Logger.e(this, "Cannot prepare ad loader- activity is null!")
            }
        }

        return loader
    }

    /**
     * Detaching the listener and request lets the loader be reused, and removing the map entry
     * frees it for cancel. The next queued request is posted instead of started directly, so it
     * begins on a later handler turn, after the current callback returns.
     */
    @Synchronized
    private fun onAdLoadFinished(request: BannerRequest, loader: BannerAdProvider) {
        loader.listener = null
        loader.request = null
        currentAdRequests.remove(request)

        pendingRequests.poll()?.let { queuedRequest ->
            handler.post {
                requestAdInternal(queuedRequest)
            }
        }
    }

    private fun postOnNoConfigFailTimeoutAction(request: BannerRequest) {
        val runnable = NoConfigTimeoutRunnable(request)
        emptyConfigAdFailRunnables.add(runnable)
        // The request fails after 10000 ms unless cancel or configsFinishedDownloading removes the
        // runnable first.
        handler.postDelayed(runnable, 10000L)
    }

    /**
     * Builds the layout for a loaded ad, or returns null when its config has no banner size. It
     * assumes any ad with a banner size is a BannerAd. A custom size on the ad wins and may be in
     * pixels. Otherwise the config size is used, except that a 320x53 ad gives a 320x50 layout
     * when the request lists 320x50.
     */
    internal fun prepareNewBannerPlacementLayout(ad: Ad, request: BannerRequest): BannerPlacementLayout? =
        if (ad.config.bannerSize != null) {
            val bannerAd = ad as BannerAd

            var dpWidth = 0
            var dpHeight = 0
            var sizeSetInPixels = false
            bannerAd.customSize?.let { size ->
                dpWidth = size.width
                dpHeight = size.height
                sizeSetInPixels = size.areDimensionsInPixels()
            } ?: run {
                var dimensionsSet = false
                // A 320x53 ad is shown as 320x50 when the request accepts 320x50
                if (ad.config.bannerSize == BannerSize.Banner320x53) {
                    request.bannerSizes?.let {
                        if (it.contains(BannerSize.Banner320x50)) {
                            dpWidth = BannerSize.Banner320x50.width
                            dpHeight = BannerSize.Banner320x50.height
                            dimensionsSet = true
                        }
                    }
                }

                // Reached with no custom size and either no 320x53 substitution or no match in the
                // request's sizes.
                if (!dimensionsSet) {
                    dpWidth = ad.config.bannerSize!!.width
                    dpHeight = ad.config.bannerSize!!.height
                }
            }

            // The layout centres the ad both ways and presents it at once.
            BannerPlacementLayout(
                dpWidth, dpHeight, Gravity.CENTER_HORIZONTAL or
                        Gravity.CENTER_VERTICAL, applicationContext, sizeSetInPixels
            ).apply {
                presentAd(bannerAd)
            }
        } else {
            if (Logger.isLoggable(Log.ERROR)) {
                Logger.e(this, "Error, banner ad does not have information about size.")
            }
            null
        }

    @Synchronized
    private fun requestAdInternal(request: BannerRequest) {
        if (configs.isNotEmpty()) {
            if (Logger.isLoggable(Log.INFO)) {
                Logger.i(
                    this,
                    "Loading ad for placement $realName (reporting name:$reportingName) " +
                            "with request: $request"
                )
            }

            if (ServerLogger.shouldLog(ServerLogger.Event.LOGLOAD)) {
                ServerLogger.log("LoadAd called for placement:$reportingName, size:$size")
            }

            // Get free loader from pool and load the ad
            getAdLoader()?.let { loader ->
                loader.listener = createLoadListener(request, loader, request.completionListener)

                // Mark loader as "in use" for the time of the request
                currentAdRequests[request] = loader

                // Store current request in the loader, so that loader can read its parameters such
                // ie.: isCancelled
                loader.request = request

                // Actually load the ad
                loader.load(super.configs, null)
            } ?: run {
                // No free loader available, add request to pending queue
                pendingRequests.add(request)
            }
        } else {
            if (ServerLogger.shouldLog(ServerLogger.Event.LOGLOAD)) {
                ServerLogger.log("LoadAd called for placement without rules available:" + reportingName + ", size:" + size)
            }
            // The request fails after the timeout unless configs arrive first.
            postOnNoConfigFailTimeoutAction(request)
        }
    }

    @Synchronized
    override fun cancel(request: BannerRequest) {
        if (Logger.isLoggable(Log.INFO)) {
            Logger.i(this, "Canceling request: $request for placement $realName (reporting name:$reportingName)")
        }

        if (!request.isCancelled) {
            request.isCancelled = true

            currentAdRequests[request]?.let { loader ->
                loader.cancel()
                onAdLoadFinished(request, loader)
            } ?: run {
                if (pendingRequests.contains(request)) {
                    pendingRequests.remove(request)
                } else {
                    val cancelRequestRunnable = emptyConfigAdFailRunnables.firstOrNull { it.request == request }
                    cancelRequestRunnable?.let { runnable ->
                        handler.removeCallbacks(runnable)
                        emptyConfigAdFailRunnables.remove(runnable)
                    }
                }
            }
        }

        request.completionListener?.onRequestCompleted(
            null,
            BannerRequestError("Request has been cancelled")
        )
    }

    //In case if previous loading did not start lets try again
    override fun configsFinishedDownloading() {
        // Requests are collected first and resent only after the list is cleared, because
        // requestAdInternal can add new timeouts to the same list while configs are still empty.
        super.configsFinishedDownloading()
        val requestsToBeResent: MutableList<BannerRequest> = ArrayList()
        for (runnable in emptyConfigAdFailRunnables) {
            handler.removeCallbacks(runnable)
            requestsToBeResent.add(runnable.request)
        }
        emptyConfigAdFailRunnables.clear()
        for (request in requestsToBeResent) {
            requestAdInternal(request)
        }
    }

    /**
     * Reports ad space only when manual counting is configured; otherwise it logs an error and
     * does nothing.
     */
    override fun countAdSpace() {
        if (Logger.isLoggable(Log.INFO)) {
            Logger.i(this, "CountAdSpace method called for placement $realName (reporting name:$reportingName)")
        }
        if (configuration.isManualAdSpaceCounting) {
            super.reportAdSpace()
        } else {
            if (Logger.isLoggable(Log.ERROR)) {
                Logger.e(this, "Automatic adspace counting is enabled, manual counting is not permitted.")
            }
        }
    }

    /**
     * Joins the networks of live delivered banners with ", ", for example two banners give "A, B".
     * An empty list falls back to the superclass result, and any exception gives "Error accessing
     * list".
     */
    override fun getLoadedAdNames(): String =
        loadedBannersWeakList.elements.takeIf { it.isNotEmpty() }
            ?.let { loadedBanners ->
                try {
                    val networksList = StringBuilder()
                    for (loadedBanner in loadedBanners) {
                        if (networksList.isNotEmpty()) {
                            networksList.append(", ")
                        }
                        networksList.append(loadedBanner.config.network.toString())
                    }

                    networksList.toString()
                } catch (e: Exception) {
                    if (Logger.isLoggable(Log.ERROR)) {
                        Logger.e(this, "Exception when reading list of loaded ad names: ${e.message}")
                    }
                    "Error accessing list"
                }
            } ?: super.getLoadedAdNames()

    /**
     * Pauses every loader and delivered banner, then drops the activity so getAdLoader cannot
     * create loaders while paused.
     */
    override fun onPause() {
        super.onPause()

        adLoaders.forEach { loader -> loader.onPause() }

        loadedBannersWeakList.elements.forEach { banner ->
            banner.pause()
        }

        activityReference?.clear()
    }

    /**
     * Resumes loaders and banners with the new activity and stores it. Queued requests are then
     * started, one per free worker slot. With numberOfWorkers 3, one loader and five queued
     * requests, two requests are dequeued.
     */
    @Synchronized
    override fun onResume(activity: Activity) {
        super.onResume(activity)
        adLoaders.forEach { loader -> loader.onResume(activity) }

        loadedBannersWeakList.elements.forEach { banner ->
            banner.resume(activity)
        }

        activityReference = WeakReference(activity)

        if (pendingRequests.isNotEmpty() && adLoaders.size < configuration.numberOfWorkers) {
            val newLoadRequestsCount = min(
                pendingRequests.size,
                configuration.numberOfWorkers - adLoaders.size
            )

            for (i in 0 until newLoadRequestsCount) {
                // The poll can only fail if the queue shrank after the count was taken.
                pendingRequests.poll()?.let { pendingRequest ->
                    requestAdInternal(pendingRequest)
                } ?: run {
                    if (Logger.isLoggable(Log.ERROR)) {
                        Logger.e(this, "Failed to request ad reload on resume, pending requests queue is already empty.")
                    }
                }
            }
        }
    }

    /**
     * This placement type does not reload; it logs and returns false.
     */
    override fun reload(force: Boolean): Boolean {

        if (Logger.isLoggable(Log.ERROR)) {
            Logger.e(this, "Cannot call \"reloadPlacement\" on this type of placement. Use BannerPlacement.requestAd method instead.")
        }
        return false
    }

    /**
     * Checks run in this order: null request, null listener, paused activity, cancelled, already
     * used. Only the paused case calls the listener, and it also marks the request used, so that
     * request object cannot be sent again. Cancelled or used requests are dropped without a
     * callback.
     */
    override fun requestAd(request: BannerRequest?, listener: BannerRequestCompletionListener?) {
        if (Logger.isLoggable(Log.INFO)) {
            Logger.i(
                this,
                "Requested ad for placement $realName (reporting name:$reportingName) " +
                        "with request: $request and listener: $listener"
            )
        }

        if (request == null) {
            if (Logger.isLoggable(Log.ERROR)) {
                Logger.e(this, "Ad request ignored, request cannot be null.")
            }
            return
        }

        if (listener == null) {
            if (Logger.isLoggable(Log.ERROR)) {
                Logger.e(this, "Ad request ignored, completion listener cannot be null.")
            }
            return
        }

        if (!isActivityResumed) {
            if (Logger.isLoggable(Log.ERROR)) {
                Logger.e(
                    this,
                    "Cannot reload placement: $realName (reporting name:$reportingName) " +
                            "with ad request: $request, activity is paused!"
                )
            }

            listener.onRequestCompleted(null, BannerRequestError("Activity is paused!"))
            request.wasUtilized = true
            return
        }

        if (request.isCancelled) {
            if (Logger.isLoggable(Log.ERROR)) {
                Logger.e(this, "Ad request ignored, this banner request was cancelled.")
            }
            return
        }

        if (request.wasUtilized) {
            if (Logger.isLoggable(Log.ERROR)) {
                Logger.e(this, "Ad request ignored, this banner request has already been utilized.")
            }
            return
        }

        // Reserve this banner request to prevent it from being reused
        request.wasUtilized = true

        // Store completion listener that will be informed when loading is finished, failed or
        // request is cancelled
        request.completionListener = listener

        // Automatic adSpace counting
        if (!configuration.isManualAdSpaceCounting) {
            // With automatic counting, each accepted request counts one ad space.
            super.reportAdSpace()
        }

        // Load ad
        requestAdInternal(request)
    }

    /**
     * Builds the delegate for one request on one loader. Only onAdLoaded and onFailedToLoadAd act;
     * each frees the loader through onAdLoadFinished.
     */
    private fun createLoadListener(
        request: BannerRequest,
        loader: BannerAdProvider,
        listener: BannerRequestCompletionListener?
    ): AdLoader.Delegate =
        object : AdLoader.Delegate {
            override fun onAdNotRequested(
                config: AbstractAdConfig
            ) { }

            override fun onAdWillStartLoading(ad: Ad) { }

            override fun onAdRequested(config: AbstractAdConfig) { }

            override fun onAdResponse(config: AbstractAdConfig) { }

            // A request cancelled during loading has its ad unloaded and gets no callback, since
            // cancel already reported to the listener.
            override fun onAdLoaded(ad: Ad) {
                // Check if request has been cancelled before placement layout was created
                if (request.isCancelled) {
                    if (Logger.isLoggable(Log.INFO)) {
                        Logger.i(this@BannerPlacementImplementation, "Loaded ad for cancelled request: $request")
                    }

                    // Unload the ad
                    ad.unload()

                    // Free up used loader
                    onAdLoadFinished(request, loader)

                    // Let's not invoke the completion listener, since this banner request has been
                    // cancelled  and the user no longer expects the completion the be invoked.
                } else {
                    // Request has not been cancelled, continue loading ad
                    if (Logger.isLoggable(Log.INFO)) {
                        Logger.i(
                            this@BannerPlacementImplementation, "Loaded ad for placement " +
                                    "$realName (reporting name:$reportingName) " +
                                    "and request: $request"
                        )
                    }

                    // handleAdLoad runs before the layout is built, and the loader is freed before
                    // the listener sees the result.
                    handleAdLoad(ad)
                    prepareNewBannerPlacementLayout(ad, request)?.let { bannerPlacementLayout ->
                        bannerPlacementLayout.setDestroyListener(this@BannerPlacementImplementation)
                        loadedBannersWeakList.add(ad)

                        // Free up used loader
                        onAdLoadFinished(request, loader)

                        listener?.onRequestCompleted(bannerPlacementLayout, null)
                    } ?: run {
                        ad.unload()

                        // Free up used loader
                        onAdLoadFinished(request, loader)

                        if (Logger.isLoggable(Log.ERROR)) {
                            Logger.e(
                                this@BannerPlacementImplementation, "Ad for placement " +
                                        "$realName (reporting name:$reportingName) " +
                                        "and request: $request was loaded, " +
                                        "but failed to prepare placement layout."
                            )
                        }
                        listener?.onRequestCompleted(null, BannerRequestError("Failed to prepare placement layout"))
                    }
                }
            }

            // Frees the loader first, then reports the reason unless the request was cancelled,
            // because cancel already reported that case.
            override fun onFailedToLoadAd(reason: String?) {
                onAdLoadFinished(request, loader)

                if (Logger.isLoggable(Log.INFO)) {
                    Logger.i(
                        this@BannerPlacementImplementation,
                        "Failed to load ad for placement $realName (reporting name:$reportingName) " +
                                "and request: $request"
                    )
                }

                if (listener != null && !request.isCancelled) {
                    listener.onRequestCompleted(null, BannerRequestError(reason))
                }
            }
        }

    override fun getAdType() = AdType.BANNER

    /**
     * Called by a destroyed layout so its ad is no longer paused, resumed or listed.
     */
    override fun onBannerDestroy(ad: Ad) {
        loadedBannersWeakList.remove(ad)
    }

    /**
     * Fires when configs stayed empty for the whole timeout; it removes itself from the list, then
     * fails the request with a config-empty error.
     */
    private inner class NoConfigTimeoutRunnable(val request: BannerRequest) :
        Runnable {

        override fun run() {
            emptyConfigAdFailRunnables.remove(this)
            request.completionListener?.onRequestCompleted(
                null,
                BannerRequestError(
                    "Config for placement: $realName (reporting name:$reportingName) is empty"
                )
            )
        }
    }
}
