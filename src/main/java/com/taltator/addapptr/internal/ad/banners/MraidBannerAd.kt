/*
 * Serves as the base for banners whose HTML creative is rendered in an MRAIDView. A subclass calls
 * prepareBannerView once it has the creative markup; that wraps the markup in a page and builds
 * the view with a listener. The listener turns MRAID events into ad callbacks: load, failure,
 * click on browser open or expand, and dismissal on close. A close reports dismissal only after an
 * expand. unloadInternal destroys the view.
 */
package com.taltator.addapptr.internal.ad.banners

import androidx.annotation.RestrictTo

import com.taltator.addapptr.internal.ad.BannerAd
import com.taltator.addapptr.mraid.MRAIDView
import com.taltator.addapptr.mraid.MRAIDViewListener

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
internal abstract class MraidBannerAd : BannerAd() {
    final override var bannerView: MRAIDView? = null
        private set

    fun prepareBannerView(creative: String, baseUrl: String?) {
        // Wraps the creative so that it is centered inside the banner
        val source = "<html><head><style>body {width: 100%; height: 100%; padding:0; margin:0; display: table; } center {display: table-cell; vertical-align: middle;}</style></head><body><center>$creative</center></body></html>"

        // Uses the activity set during load, so it is meant to be called after load. The view
        // replaces any earlier bannerView without destroying it.
        bannerView = MRAIDView(
            activity,
            baseUrl,
            source,
            null,
            createListener()
        )
    }

    override fun unloadInternal() {
        bannerView?.destroy()
        bannerView = null
    }

    private fun createListener(): MRAIDViewListener {
        return object : MRAIDViewListener {
            /**
             * Set only by onExpand and cleared by onOpenBrowser, so a close after opening the
             * browser reports nothing.
             */
            private var shouldNotifyClose = false

            override fun onOpenBrowser() {
                shouldNotifyClose = false
                notifyListenerPauseForAd()
                notifyListenerThatAdWasClicked()
            }

            override fun onExpand() {
                shouldNotifyClose = true
                notifyListenerPauseForAd()
                notifyListenerThatAdWasClicked()
            }

            override fun onFailedToLoad(reason: String) {
                notifyListenerThatAdFailedToLoad(reason)
            }

            override fun onLoaded() {
                notifyListenerThatAdWasLoaded()
            }

            override fun onClose() {
                if (shouldNotifyClose) {
                    // Cleared first so repeated close events report the dismissal only once per
                    // expand.
                    shouldNotifyClose = false
                    fallbackNotifyListenerThatAdWasDismissed()
                }
            }

            override fun onResize(width: Int, height: Int, offsetX: Int, offsetY: Int): Boolean {
                // Every resize request is refused by returning false.
                return false
            }
        }
    }
}
