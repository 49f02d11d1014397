/*
 * Builds a VAST request for an ad network whose ad id is a channel id that becomes the last path
 * segment of the request URL. putSDKRequestParameters stores that id in channelId, so baseUrl must
 * be read after it has run for the current ad. Consent decides both the device id and whether
 * location is sent. The consent value that is sent is the consent string when present; otherwise
 * it is 1 or 0 taken from the per-network consent.
 */
package com.taltator.addapptr.internal.ad.vast

import android.location.Location
import androidx.annotation.RestrictTo
import com.taltator.addapptr.AdNetwork
import com.taltator.addapptr.NonIABConsent
import com.taltator.addapptr.VASTRequestParameters
import com.taltator.addapptr.internal.ConsentHelper
import com.taltator.addapptr.internal.ad.VASTAd
import com.taltator.addapptr.internal.module.AdvertisingIdHelper
import com.taltator.addapptr.internal.module.LocationUtils

/**
 * Implementation of the [VASTAd] for SpotX.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
class SpotXVASTAd : VASTAd() {

    /**
     * Set only by putSDKRequestParameters.
     */
    private var channelId: String? = null

    /**
     * Until channelId is set, string concatenation appends the text "null" to the base.
     */
    override val baseUrl: String
        get() = BASE_URL + channelId

    override fun putDefaultRequestParameters(map: MutableMap<String, String?>) {
        val appBundle: String = activity.applicationContext.packageName
        map["app[bundle]"] = appBundle

        val appName: String = getApplicationName(activity)
        map["app[name]"] = appName
    }

    override fun putGeneralRequestParametersMap(map: MutableMap<String, String?>, generalRequestParams: VASTRequestParameters) {
        // Not used here
    }

    override fun putSDKRequestParameters(map: MutableMap<String, String?>, adId: String?) {
        if (adId == null) {
            throw IllegalArgumentException("Error in ad key, the channel ID is null!")
        }
        channelId = adId
        map["cb"] = randomValue.toString()

        var location: Location? = null
        val consentHelper = ConsentHelper
        // The zero UUID is used and location is skipped only when consent is required, no consent
        // string exists and AdNetwork.SPOTX consent is withheld.
        val uid = if (
            consentHelper.isConsentRequired
            && consentHelper.consentString == null
            && consentHelper.getConsentForNetwork(AdNetwork.SPOTX) == NonIABConsent.WITHHELD
        ) {
            AdvertisingIdHelper.zeroUuid
        } else {
            location = LocationUtils.location
            AdvertisingIdHelper.advertisingIdString
        }
        // A null advertisingIdString leaves device[ifa] out of the map.
        uid?.also { map["device[ifa]"] = it }

        map["device[lmt]"] = if (AdvertisingIdHelper.isLimitAdTrackingEnabled) "1" else "0"

        location?.also {
            map["device[geo][lat]"] = it.latitude.toString()
            map["device[geo][lon]"] = it.longitude.toString()
        }

        map["regs[gdpr]"] = if (consentHelper.isConsentRequired) "1" else "0"
        // Because also returns the non-null string, the fallback below runs only when there is no
        // consent string. It checks consent for config.network, and UNKNOWN leaves user[consent]
        // out.
        consentHelper.consentString?.also {
            map["user[consent]"] = it
        }
        ?: consentHelper.getConsentForNetwork(config.network).also {
            if (it == NonIABConsent.OBTAINED) {
                map["user[consent]"] = "1"
            } else if (it == NonIABConsent.WITHHELD) {
                map["user[consent]"] = "0"
            }
        }
    }

    companion object {
        private const val BASE_URL = "https://search.spotxchange.com/vast/2.0/"
    }
}
