/*
 * Requests a Rubicon bid through RubiconHelper and pulls the markup and price from the first bid
 * of the first seatbid. The markup goes to MraidFullscreen.onAdLoaded for display, and the price
 * is exposed through getPrice. Any parse error or request failure is reported as a load failure.
 */
package com.taltator.addapptr.internal.ad.fullscreens

import android.app.Activity
import androidx.annotation.RestrictTo
import com.taltator.addapptr.BannerSize
import com.taltator.addapptr.internal.ad.networkhelpers.RubiconHelper
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Rubicon interstitial Ad
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
class RubiconFullscreen: MraidFullscreen() {

    /**
     * Stays 0.0 until a response has been parsed in full.
     */
    private var price: Double = 0.0

    override fun load(activity: Activity, adId: String, size: BannerSize?): Boolean {
        super.load(activity, adId, size)

        val loadListener = createListener()
        // Returns whether RubiconHelper issued the request. The ad itself arrives later through
        // the listener.
        return RubiconHelper.makeRequest(activity, adId, size, targetingInformation, config, loadListener)
    }

    private fun createListener() = object : RubiconHelper.LoadListener {
        override fun onSucceeded(response: String) {
            val tokener = JSONTokener(response)
            try {
                // Parse JSON
                val root = JSONObject(tokener)
                // Only index 0 of each array is used. An empty array, a missing "adm" or a
                // non-numeric "price" throws JSONException before price is assigned, so the old
                // price is kept.
                val seatbid = root.getJSONArray("seatbid").getJSONObject(0)
                val bid = seatbid.getJSONArray("bid").getJSONObject(0)
                val adm = bid.getString("adm")
                val price = bid.getDouble("price")
                this@RubiconFullscreen.price = price

                super@RubiconFullscreen.onAdLoaded(adm, null)
            } catch (e: JSONException) {
                super@RubiconFullscreen.notifyListenerThatAdFailedToLoad("Failed to parse Rubicon JSON: " + e.message)
            }
        }

        override fun onFailed(reason: String) {
            super@RubiconFullscreen.notifyListenerThatAdFailedToLoad(reason)
        }
    }

    override fun getPrice(): Double {
        return price
    }
}
