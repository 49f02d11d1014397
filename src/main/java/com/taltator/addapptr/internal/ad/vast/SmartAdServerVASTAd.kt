/*
 * Builds a VAST request for an ad network whose ad id packs three colon-separated ids, sent as
 * fmtid, pgid and siteid. load turns keyword targeting into the string kept in keywords and then
 * defers to the base load. putSDKRequestParameters copies that string into tgt, so targeting is
 * sent only when load has set it first. One consent test there also chooses the user id and
 * whether location is read. Only when consent is required, no consent string exists and the
 * network's consent is withheld does it send the zero UUID and skip the coordinates.
 */
package com.taltator.addapptr.internal.ad.vast

import android.app.Activity
import android.location.Location
import android.text.TextUtils
import android.util.Log
import androidx.annotation.RestrictTo
import com.taltator.addapptr.AdNetwork
import com.taltator.addapptr.BannerSize
import com.taltator.addapptr.NonIABConsent
import com.taltator.addapptr.VASTRequestParameters
import com.taltator.addapptr.ad.vast.SmartAdServerVASTRequestParameters
import com.taltator.addapptr.internal.ConsentHelper
import com.taltator.addapptr.internal.ad.VASTAd
import com.taltator.addapptr.internal.module.AdvertisingIdHelper
import com.taltator.addapptr.internal.module.LocationUtils
import com.taltator.addapptr.internal.module.Logger
import com.taltator.addapptr.internal.module.TargetingInformation

/**
 * Implementation of the [VASTAd] for SmartAdServer.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
class SmartAdServerVASTAd : VASTAd() {

    /**
     * Parameter used for targeting information. If set, it has to be a set of [String]s in a format compatible with SmartAdServer.
     * This includes both digit (number) keywords and string key-values.
     * Example:
     * Key: "test"    - Value: set of strings ["12"]
     * Key: "key1" - Value: set of strings ["value1", "value2"]
     * Result: tgt=key1=value1;key1=value2;|test=12
     */
    private var keywords: String? = null

    /**
     * Each value becomes its own key=value entry, and values made only of digits go into a second
     * group after ";|". When there are only numeric values, such as test->[12], the result is
     * ";|test=12" with nothing before the separator. TextUtils.isDigitsOnly returns true for an
     * empty string, so an empty value lands in the numeric group.
     */
    private fun convertTargetingInformationToString(targetingInformation: TargetingInformation): String {
        val stringEntries: MutableList<String> = ArrayList()
        val numbersEntries: MutableList<String> = ArrayList()

        val keywordTargetingMap = targetingInformation.keywordTargetingMap!!
        for ((key, value) in keywordTargetingMap) {
            for (entry in value) {
                if (TextUtils.isDigitsOnly(entry)) {
                    numbersEntries.add("$key=$entry")
                } else {
                    stringEntries.add("$key=$entry")
                }
            }
        }
        val keywordResultString: String = if (numbersEntries.isEmpty()) {
            TextUtils.join(";", stringEntries)
        } else {
            TextUtils.join(";", stringEntries) + ";|" + TextUtils.join(";", numbersEntries)
        }
        return keywordResultString
    }

    override fun load(activity: Activity, adId: String, size: BannerSize): Boolean {
        val targetingInformation = targetingInformation
        // Without targeting, keywords keeps any value from an earlier load on this instance.
        if (targetingInformation?.keywordTargetingMap != null) {
            keywords = convertTargetingInformationToString(targetingInformation)
        }
        return super.load(activity, adId, size)
    }

    override val baseUrl: String
        get() = BASE_URL

    /**
     * putGeneralRequestParametersMap replaces ab and out when it has values, provided it runs
     * after this method.
     */
    override fun putDefaultRequestParameters(map: MutableMap<String, String?>) {
        val appName: String = getApplicationName(activity.applicationContext)
        map["appname"] = appName

        val appBundle = activity.applicationContext.packageName
        map["buid"] = appBundle
        map["ab"] = "1"
        map["out"] = "vast2"
        map["vaf"] = "0"
    }

    override fun putGeneralRequestParametersMap(map: MutableMap<String, String?>, generalRequestParams: VASTRequestParameters) {
        // For example, a VASTVersion of 3 yields out=vast3.
        val videoPosParam = SmartAdServerVASTRequestParameters.convertVideoTypeToParameterValue(generalRequestParams.videoType)
        if (videoPosParam != null) {
            map["ab"] = videoPosParam
        }
        generalRequestParams.VASTVersion?.also {
            map["out"] = "vast$it"
        }
    }

    override fun putSDKRequestParameters(map: MutableMap<String, String?>, adId: String?) {
        if (adId == null) {
            throw IllegalArgumentException("Error, the ad key is null!")
        }
        // For example, "1:2:3" gives fmtid 1, pgid 2 and siteid 3, and any parts after the third
        // are ignored. A regex split with limit 0 drops trailing empty parts, so "1:2:" yields two
        // parts and throws.
        val ids = ":".toRegex().split(adId, 0)
        if (ids.size < 3) {
            if (Logger.isLoggable(Log.WARN)) {
                Logger.w(this, "not enough arguments for SmartAdServer config")
            }
            throw IllegalArgumentException("not enough arguments in adId.")
        }
        map["fmtid"] = ids[0]
        map["pgid"] = ids[1]
        map["siteid"] = ids[2]

        // location stays null on the withheld branch, so coordinates are sent only on the path
        // that also reads the real advertising id.
        var location: Location? = null
        val consentHelper = ConsentHelper
        val uid = if (
            consentHelper.isConsentRequired
            && consentHelper.consentString == null
            && consentHelper.getConsentForNetwork(AdNetwork.SMARTAD) == NonIABConsent.WITHHELD
        ) {
            AdvertisingIdHelper.zeroUuid
        } else {
            location = LocationUtils.location
            AdvertisingIdHelper.advertisingIdString
        }
        // advertisingIdString may be null, in which case uid is left out of the map.
        uid?.also { map["uid"] = it }

        map["oc"] = "1"
        map["pb"] = "0"
        map["ps"] = "1"
        // tmstp takes the base's random value, not the current time.
        map["tmstp"] = randomValue.toString()
        map["vcn"] = "s"
        map["visit"] = "M"
        if (keywords != null) {
            map["tgt"] = keywords
        }

        // gdpr_consent is sent only when consent is required and a consent string exists;
        // otherwise gdpr is 0 and no consent string is sent.
        if (consentHelper.isConsentRequired) {
            map["gdpr"] = "1"
            consentHelper.consentString?.also { map["gdpr_consent"] = it }
        }
        else {
            map["gdpr"] = "0"
        }

        location?.also {
            map["latitude"] = it.latitude.toString()
            map["longitude"] = it.longitude.toString()
        }
    }

    companion object {
        private const val BASE_URL = "https://diff.smartadserver.com/ac?"
    }
}
