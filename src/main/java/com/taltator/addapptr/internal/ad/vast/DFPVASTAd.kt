/*
 * Builds a VAST ad request for one ad network by filling query parameters into the maps that the
 * VASTAd base passes to its hook methods. load turns any keyword targeting into a string kept in
 * keywords and hands the base a key returned by DFPHelper.addChildAccountIdToKey.
 * putSDKRequestParameters copies that stored string into cust_params, so targeting reaches the
 * request only when load has set it first. A single consent test for AdNetwork.DFP decides both
 * the advertising id that is sent and whether the npa and rdp flags are added.
 */
package com.taltator.addapptr.internal.ad.vast

import android.app.Activity
import android.text.TextUtils
import androidx.annotation.RestrictTo
import com.taltator.addapptr.AdNetwork
import com.taltator.addapptr.BannerSize
import com.taltator.addapptr.NonIABConsent
import com.taltator.addapptr.VASTRequestParameters
import com.taltator.addapptr.ad.vast.DFPVASTRequestParameters
import com.taltator.addapptr.internal.ConsentHelper
import com.taltator.addapptr.internal.ad.VASTAd
import com.taltator.addapptr.internal.ad.networkhelpers.DFPHelper
import com.taltator.addapptr.internal.module.AdvertisingIdHelper
import com.taltator.addapptr.internal.module.TargetingInformation

/**
 * Implementation of the [VASTAd] for DFP.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
class DFPVASTAd : VASTAd() {
    /**
     * Parameter used for targeting information, sent as "cust_params".
     * Each key is joined with its comma-separated values, and the entries are joined with "&".
     * Example:
     * Key: "section"    - Value: set of strings ["n1", "n2"]
     * Key: "background" - Value: set of strings ["red"]
     * Result: section=n1,n2&background=red
     */
    private var keywords: String? = null

    /**
     * Each key is joined with its values in the set's iteration order. An empty value set yields
     * "key=" and an empty map yields an empty string. The !! relies on the caller having already
     * checked the map for null, as load does.
     */
    private fun convertTargetingInformationToString(targetingInformation: TargetingInformation): String {
        val stringEntries: MutableList<String> = ArrayList()

        val keywordTargetingMap = targetingInformation.keywordTargetingMap!!
        for ((key, value1) in keywordTargetingMap) {
            val value = ArrayList(value1)
            stringEntries.add(key + "=" + TextUtils.join(",", value))
        }

        return TextUtils.join("&", stringEntries)
    }

    override fun load(activity: Activity, adId: String, size: BannerSize): Boolean {
        // Only the key returned by DFPHelper.addChildAccountIdToKey reaches the base load; the raw
        // adId is not used further here.
        val keyWithAccountId = DFPHelper.addChildAccountIdToKey(adId)

        val targetingInformation = targetingInformation
        // Without targeting, keywords is left as it was, so a value from an earlier load on the
        // same instance stays in place.
        if (targetingInformation?.keywordTargetingMap != null) {
            keywords = convertTargetingInformationToString(targetingInformation)
        }

        return super.load(activity, keyWithAccountId, size)
    }

    /**
     * These are fixed defaults. putGeneralRequestParametersMap overwrites output when a VAST
     * version is given, provided it runs after this method.
     */
    override fun putDefaultRequestParameters(map: MutableMap<String, String?>) {
        val appBundle = activity.applicationContext.packageName
        map["url"] = appBundle
        map["unviewed_position_start"] = "1"
        map["sz"] = "400x300"
        map["tfcd"] = "1"
        map["output"] = "xml_vast2"
    }

    override fun putGeneralRequestParametersMap(map: MutableMap<String, String?>, generalRequestParams: VASTRequestParameters) {
        // vpos is added only when the video type maps to a value. For example, a VASTVersion of 3
        // turns output into xml_vast3.
        val videoPosParam = DFPVASTRequestParameters.convertVideoTypeToParameterValue(generalRequestParams.videoType)
        if (videoPosParam != null) {
            map["vpos"] = videoPosParam
        }
        generalRequestParams.VASTVersion?.let { map["output"] = "xml_vast$it" }
    }

    /**
     * A null key throws instead of producing a request without iu.
     */
    override fun putSDKRequestParameters(map: MutableMap<String, String?>, adId: String?) {
        if (adId == null) {
            throw IllegalArgumentException("Error, the ad key is null!")
        }

        map["iu"] = adId

        map["env"] = "vp"
        map["gdfp_req"] = "1"
        // A fresh random correlator is taken from the base's randomValue on each call.
        map["correlator"] = randomValue.toString()

        val consentHelper = ConsentHelper
        // When consent is required and withheld for this network, the zero UUID replaces the real
        // id. Otherwise advertisingIdString may be null, and rdid is then left out of the map.
        val rdid = if (consentHelper.isConsentRequired && (consentHelper.getConsentForNetwork(AdNetwork.DFP)) == NonIABConsent.WITHHELD) {
            AdvertisingIdHelper.zeroUuid
        } else {
            AdvertisingIdHelper.advertisingIdString
        }
        rdid?.also { map["rdid"] = it }
        map["is_lat"] = if (AdvertisingIdHelper.isLimitAdTrackingEnabled) "1" else "0"
        map["idtype"] = "adid"
        // This repeats the consent test above and adds npa and rdp set to 1 only in the withheld
        // case.
        if (consentHelper.isConsentRequired && (consentHelper.getConsentForNetwork(AdNetwork.DFP)) == NonIABConsent.WITHHELD) {
            map["npa"] = "1"
            map["rdp"] = "1"
        }
        if (keywords != null) {
            map["cust_params"] = keywords
        }
    }

    override val baseUrl: String
        get() = BASE_URL

    companion object {
        private const val BASE_URL = "https://pubads.g.doubleclick.net/gampad/ads"
    }
}
