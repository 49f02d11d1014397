/*
 * Loads a Rubicon banner. The bid request goes through RubiconHelper, and the bid's JSON response
 * is parsed. The creative markup and price are read from the first bid of the first seatbid, and
 * the creative is rendered through MraidBannerAd on the UI thread. The parsed price stays
 * available through getPrice.
 */
package com.taltator.addapptr.internal.ad.banners

import android.app.Activity

import androidx.annotation.RestrictTo

import com.taltator.addapptr.BannerSize
import com.taltator.addapptr.internal.ad.networkhelpers.RubiconHelper

import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
internal class RubiconBanner : MraidBannerAd() {
    /**
     * Stays 0.0 until a response has been parsed.
     */
    private var price: Double = 0.0

    override fun load(activity: Activity, adId: String, size: BannerSize?): Boolean {
        super.load(activity, adId, size)
        // The result is whatever makeRequest returns; the response arrives later through the
        // listener.
        return RubiconHelper.makeRequest(activity, adId, size, targetingInformation, config, createListener())
    }

    private fun createListener(): RubiconHelper.LoadListener = object : RubiconHelper.LoadListener {
        override fun onSucceeded(response: String) {
            val tokener = JSONTokener(response)
            try {
                val jsonObject = JSONObject(tokener)
                // Reads seatbid[0].bid[0].adm; a missing key, an empty array or invalid JSON
                // throws JSONException, which is reported as a load failure.
                val creative = jsonObject.getJSONArray("seatbid").getJSONObject(0).getJSONArray("bid").getJSONObject(0).getString("adm")
                // The price is stored before the view is prepared, so getPrice reflects it even
                // before the creative loads.
                price = jsonObject.getJSONArray("seatbid").getJSONObject(0).getJSONArray("bid").getJSONObject(0).getDouble("price")
                // The view is built on the UI thread, where Android expects views to be created.
                activity.runOnUiThread {
                    prepareBannerView(creative, null)
                }
            } catch (e: JSONException) {
                notifyListenerThatAdFailedToLoad("Failed to parse Rubicon JSON: " + e.message)
            }
        }

        override fun onFailed(reason: String) {
            notifyListenerThatAdFailedToLoad(reason)
        }
    }

    override fun getPrice(): Double = price
}
