/*
 * Builds the device-parameter JSON sent for the device and supplies its helpers: posting-interval
 * expiry checks, merging of extra ids, and a comparison of a fixed set of keys against the last
 * sent parameters. buildDeviceParams gathers consent, permission, system and counter values from
 * several managers. hasPriorityParamChanged then compares that result with earlier sent values, so
 * a change in keys outside highPriorityKeys does not count.
 */
package com.lorveria.device

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.text.TextUtils
import com.lorveria.consents.ConsentsManager
import com.lorveria.helper.DateFormatHelper
import com.lorveria.helper.LogManager
import com.lorveria.helper.SharedPrefHelper
import com.lorveria.iab.ConsentSource
import com.lorveria.events.EventManager
import com.lorveria.metadata.config.RemoteParameters
import com.lorveria.permissions.LocationPermsHelper
import com.lorveria.toolbox.SPTExtraIds
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.json.JSONObject

object DeviceDataUtils {

  /**
   * Only these keys are compared by hasPriorityParamChanged; batteryLevel or nbLocations changes,
   * for example, are ignored.
   */
  private val highPriorityKeys = listOf<String>(
      "appVersion", "adTracking", "dataConsent", "mediaConsent", "sptConsent", "idfa",
      "isCMP",
      "locationStatus", "managerMode", "preferredLanguage", "sdkVersion", "systemVersion",
      "locationAuthorized"
  )

  @JvmStatic
  fun extraIdsToJson(extraIds: SPTExtraIds?): JSONObject {
    // A null argument yields an empty object; null fields are left out, and each field is written
    // under the key shown.
    return if (extraIds == null) {
      JSONObject()
    } else {
      val json = JSONObject()
      extraIds.email?.let { json.put("EXTRA_IDS_EMAIL", it) }
      extraIds.emailHash?.let { json.put("hashEmail", it) }
      extraIds.phone?.let { json.put("EXTRA_IDS_PHONE", it) }
      extraIds.id5UniversalID?.let { json.put("id5Uid", it) }
      json
    }
  }

  /**
   * The interval comes in hours from remote general settings, and the test is strict: with a
   * 1-hour interval, an attempt at time t expires only once now - t exceeds 3,600,000 ms. A stored
   * time of 0 is expired for any realistic now.
   */
  @JvmStatic
  @JvmOverloads
  fun isAttemptExpired(context: Context, lastPostAttemptTime: Long, now: Long = Date().time,
      attemptPostTimeInterval: Long =
          RemoteParameters.getInstance(context).generalSettings.lastPostAttemptTimeInterval.toLong()
  ): Boolean {

    val attemptPostTimeIntervalMillis = TimeUnit.HOURS.toMillis(attemptPostTimeInterval)
    return (now - lastPostAttemptTime) > attemptPostTimeIntervalMillis
  }

  /**
   * Same rule as isAttemptExpired, but with the remote requestTimeInterval in hours.
   */
  @JvmStatic
  @JvmOverloads
  fun isSuccessExpired(context: Context, lastPostTime: Long, now: Long = Date().time,
      postTimeInterval: Long =
          RemoteParameters.getInstance(context).generalSettings.requestTimeInterval.toLong()

  ): Boolean {
    val postTimeIntervalMillis = TimeUnit.HOURS.toMillis(postTimeInterval)
    return (now - lastPostTime) > postTimeIntervalMillis
  }

  /**
   * Mutates and returns savedIds: each non-null field of newIds overwrites the saved one, and null
   * fields keep the saved value.
   */
  @JvmStatic
  fun mergeExtraIds(savedIds: SPTExtraIds, newIds: SPTExtraIds): SPTExtraIds {
    newIds.email?.let { savedIds.email = it }
    newIds.emailHash?.let { savedIds.emailHash = it }
    newIds.phone?.let { savedIds.phone = it }
    newIds.id5UniversalID?.let { savedIds.id5UniversalID = it }
    return savedIds
  }

  /**
   * Build JSON device params.
   *
   * @param useAdvertisingIdentifier advertising identifier
   * @return the JSON object
   */
  @JvmStatic
  fun buildDeviceParams(
      context: Context,
      consentStorageAPI: ConsentSource,
      deviceData: DeviceData,
      geoDataManager: EventManager,
      useAdvertisingIdentifier: Boolean,
      lastConsentGetDate: Long,
      launchNbSinceLastConsentGet: Int

  ): JSONObject {

    // Build device params
    val body = JSONObject().apply {
      put("os", "Android")
      put("sptConsent", ConsentsManager.isConsentGranted(context))

      // org.json's put with a null value removes the key, so a null gaid, or a null list below,
      // leaves that key out of the body.
      put("idfa", deviceData.gaid)
      put("idfv", deviceData.uuidV)
      put("adTracking", useAdvertisingIdentifier)

      put("locationAuthorized", LocationPermsHelper.hasAnyLocationGranted(context))
      put("locationStatus", LocationPermsHelper.getLocationStatus(context))
      put("bluetoothActivated", isBluetoothEnabled())

      put("deviceModel", SystemState.getInstance(context).deviceModel)
      put("systemVersion", SystemState.getInstance(context).sdkVersion)
      put("sdkVersion", "2.5.20")
      put("appVersion", SystemState.getInstance(context).getAppVersion(context))
      put("preferredLanguage", Locale.getDefault().toString())
      put("batteryLevel", SystemState.getBatteryLevel(context))

      val locations = geoDataManager.getLocationList()
      put("nbLocations", locations?.size)

      val visits = geoDataManager.getVisitList()
      put("nbVisits", visits?.size)

      put("managerMode", SdkConfigState.getLocationRequestMode(context))
      put("mediaConsent", ConsentsManager.checkPurposeConsents(context))
      put("dataConsent", ConsentsManager.hasGeoMediaConsent(context))

      put("isCMP", SdkConfigState.isCmpEnabled(context))
      put("cmpMode", SdkConfigState.getCmpMode(context))
      put("extraIds", deviceData.toJson())

      // A lastConsentGetDate of 0 is formatted as the epoch start, not omitted.
      put("sptConsentUpdateDate",
          DateFormatHelper.timestampFormat.format(Date(lastConsentGetDate)))

      put("iabConsentString", consentStorageAPI.getIabConsentString(context))
      put("tracking", useAdvertisingIdentifier)
      put("nbLaunchesSinceBeginning",
          SystemState.getInstance(context).count)
      put("nbLaunchesSinceLastConsentRequest", launchNbSinceLastConsentGet)
    }
    return body
  }

  @JvmStatic
  fun hasPriorityParamChanged(params: JSONObject, sentParams: JSONObject): Boolean {
    var hasChanged = false
    for (key in highPriorityKeys) {
      if (params.has(key) && sentParams.has(key)) {
        // getString turns booleans and numbers into text, so true and "true" compare as equal.
        val paramValue = params.getString(key)
        val sentParamValue = sentParams.getString(key)
        // Digit-only values are compared as floats, so "12" and a sent "12.0" count as unchanged;
        // the loop stops at the first changed key.
        if (TextUtils.isDigitsOnly(paramValue)) {
          val numericParamValue = paramValue.toFloat()
          if (numericParamValue != sentParamValue.toFloat()) {
            LogManager.logIfInternalEnabled(
                "DeviceDataUtils", "*** High Priority Parameter Changed: ",
                LogManager.Level.DEBUG
            )
            LogManager.logIfInternalEnabled(
                "DeviceDataUtils", key + " (" + paramValue + " -> "
                    + sentParamValue + ")", LogManager.Level.DEBUG
            )
            hasChanged = true
            break
          }
          // An equal numeric value skips the string comparison below.
          continue
        }
        if (paramValue != sentParamValue) {
          LogManager.logIfInternalEnabled(
              "DeviceDataUtils", "*** High Priority Parameter Changed: ",
              LogManager.Level.DEBUG
          )
          LogManager.logIfInternalEnabled(
              "DeviceDataUtils", key + " (" + paramValue + " -> "
                  + sentParamValue + ")", LogManager.Level.DEBUG
          )
          hasChanged = true
          break
        }
      }
    }
    if (!hasChanged) LogManager.logIfInternalEnabled(
        "DeviceDataUtils",
        " - no priority element changed", LogManager.Level.DEBUG
    )
    return hasChanged
  }

  /**
   * Is bluetooth enabled boolean.
   *
   * @return the boolean
   */
  @JvmStatic
  fun isBluetoothEnabled(): Boolean {
    // A null default adapter means the device has no Bluetooth, which is reported as disabled.
    return if (BluetoothAdapter.getDefaultAdapter() == null) {
      false
    } else {
      val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
      bluetoothAdapter.isEnabled
    }
  }

  fun getSptId(context: Context): String? = SharedPrefHelper.getString("SPT_ID", context)
}
