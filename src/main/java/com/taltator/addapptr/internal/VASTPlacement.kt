/*
 * Places VAST ads by keeping request parameters per ad network and handing them to each VAST ad
 * just before it starts loading. Once a load finishes, the ad is forwarded to every listener
 * through onPlacementHaveVASTAd. Parameters set with a null network form a shared entry. Each
 * loading ad receives both this shared entry and the entry for its own network. Parameters only
 * affect loads that start after they are set.
 */
package com.taltator.addapptr.internal

import android.util.Log

import com.taltator.addapptr.AdNetwork
import com.taltator.addapptr.AdType
import com.taltator.addapptr.PlacementSize
import com.taltator.addapptr.VASTRequestParameters
import com.taltator.addapptr.ad.VASTAdData
import com.taltator.addapptr.internal.ad.Ad
import com.taltator.addapptr.internal.ad.VASTAd
import com.taltator.addapptr.internal.module.Logger

class VASTPlacement(name: String, size: PlacementSize) : ImpressionCappingPlacement(name, size, true, false) {
    // The entry under the null key holds the parameters that apply to every network
    private val requestParameters: MutableMap<AdNetwork?, VASTRequestParameters> = mutableMapOf()

    override val adType: AdType
        get() = AdType.VAST

    fun setVASTRequestParameters(parameters: VASTRequestParameters) {
        // A later call for the same network, or for null, replaces the earlier entry.
        requestParameters[parameters.adNetwork] = parameters
    }

    override fun handleAdLoad(ad: Ad) {
        // The base placement handles the load first, and only then are listeners told about a VAST
        // ad.
        super.handleAdLoad(ad)
        if (ad is VASTAd) {
            for (listener in listeners) {
                listener.onPlacementHaveVASTAd(this, ad as VASTAdData)
            }
        } else if (Logger.isLoggable(Log.ERROR)) {
            Logger.e(this, "returned ad is not an instance of VAST ad!")
        }
    }

    override fun handleAdWillStartLoading(ad: Ad) {
        if (ad is VASTAd) {
            // Either lookup yields null when nothing was set for that key; both values are passed
            // as they are.
            ad.setRequestParams(requestParameters[null], requestParameters[ad.config.network])
        } else if (Logger.isLoggable(Log.ERROR)) {
            Logger.e(this, "Returned ad is not an instance of VASTAd!")
        }
    }

    override fun countAdSpace() {
        reportAdSpace()
    }

    override fun shouldNotifyDelegateAboutAdLoad(): Boolean = false
}
