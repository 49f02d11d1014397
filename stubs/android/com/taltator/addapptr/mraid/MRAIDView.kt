// Stand-in for the AATKit SDK's MRAID ad view, which the first commit lacks. An MRAID renderer is not
// rebuilt: a plain WebView that shows the creative's HTML and reports it loaded; its creative gets none
// of the MRAID calls (expand, resize, close) beyond what the host screen offers.
package com.taltator.addapptr.mraid

import android.content.Context
import android.webkit.WebView
import com.taltator.addapptr.mraid.internal.MRAIDNativeFeatureManager

class MRAIDView(
    context: Context,
    baseUrl: String?,
    html: String?,
    features: List<MRAIDNativeFeatureManager.Feature>,
    private val listener: MRAIDViewListener,
    isInterstitial: Boolean
) : WebView(context) {
    init {
        if (html == null) {
            listener.onFailedToLoad("no creative")
        } else {
            loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null)
            listener.onLoaded()
        }
    }
}

interface MRAIDViewListener {
    fun onFailedToLoad(reason: String)
    fun onLoaded()
    fun onExpand()
    fun onClose()
    fun onResize(width: Int, height: Int, offsetX: Int, offsetY: Int): Boolean
    fun onOpenBrowser()
}
