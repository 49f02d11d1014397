/*
 * Manages user consent through a consent-management (CMP) SDK and switches data-collection SDKs on
 * or off to match it. Which vendors apply comes from a consent configuration that is cached in
 * preferences or downloaded from one of several API URLs. configure either uses the cached
 * configuration or starts a main-thread coroutine that downloads it and then initialises the SDKs.
 * showIfRequired stores a callback, waits for that coroutine if one is pending and then starts the
 * CMP. CMP events call refreshConsent and then the stored callback, and one shared instance is
 * exposed through the companion object.
 */
package com.veltania.gasnow.utilities

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.raltatia.sdk.domain.RaltatiaSdk
import com.lorveria.LorveRia
import com.veltania.adnow.utilities.PreferenceHelper
import com.veltania.adnow.utilities.SSLHelper
import com.veltania.gasnow.ApplicationSettings
import com.veltania.gasnow.entities.ConsentConfiguration
import com.veltania.gasnow.entities.Consts
import com.veltania.gasnow.entities.Vendor
import io.huq.sourcekit.HISourceKit
import java.net.URL
import java.util.Calendar
import java.util.Date
import java.util.zip.GZIPInputStream
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PrivacyManager {

    /**
     * Each showIfRequired call replaces this callback, and CMP events invoke it after consent has
     * been refreshed or the settings screen has closed.
     */
    private var callback: (() -> Unit)? = null
    private var consentConfiguration: ConsentConfiguration? = null
    /**
     * This is non-null only from configure's download until showIfRequired joins it, and
     * showIfRequired checks it to decide whether the CMP can start at once.
     */
    private var configJob: Job? = null
    private var huqSourceKit: HISourceKit? = null
    /**
     * This is set when settings close and cleared when consents change, so a change that arrives
     * within 200 ms of a close suppresses the close's delayed callback and the callback fires
     * once, from the change.
     */
    private var settingsClosed = false

    /**
     * The configuration is loaded lazily and kept in memory. If nothing is stored or parsing gives
     * null, the field stays null and the next call reads preferences again.
     */
    private fun loadConsentConfiguration(): ConsentConfiguration? {
        if (consentConfiguration == null) {
            consentConfiguration =
                Utilities.getObject<ConsentConfiguration>(PreferenceHelper.loadString("consentConfiguration"))
        }
        return consentConfiguration
    }

    private fun initSdks(application: Application) {
        // The CMP SDK is initialised only when the vendor list holds an enabled entry with id 435,
        // and the default list from vendors always contains one.
        if (vendors.any { it.id == 435 && !it.isDisabled }) {
            LorveRia.init(
                application,
                LorveRia.LocationRequestMode.onDemand,
                LorveRia.CmpMode.onDemand,
                object : LorveRia.CMPEventsHandler {
                    override fun onCMPCompletion(didDisplayCMP: Boolean, error: Error?) {
                        Log.d(TAG, "onCMPSettingsDisplay: $didDisplayCMP")
                        if (!didDisplayCMP) {
                            // When the CMP finishes without showing any UI, consent is refreshed
                            // and the callback runs 100 ms later on the main looper.
                            Handler(Looper.getMainLooper()).postDelayed({
                                refreshConsent(application.applicationContext)
                                callback?.invoke()
                            }, 100)
                        }
                        // Clearing the cache makes the next vendors read reparse preferences, and
                        // that includes the refresh posted just above, because it runs after this
                        // line.
                        consentConfiguration = null
                    }

                    override fun onCMPConsentsChanged() {
                        Log.d(TAG, "onCMPConsentsChanged")
                        ApplicationSettings.consentQueryDate = Date()
                        refreshConsent(application.applicationContext)
                        settingsClosed = false
                        callback?.invoke()
                    }

                    override fun onCMPDisplay() {
                        Log.d(TAG, "onCMPDisplay")
                    }

                    override fun onCMPSettingsClose() {
                        Log.d(TAG, "onCMPSettingsClose")
                        settingsClosed = true
                        // If onCMPConsentsChanged resets the flag during this 200 ms delay, the
                        // callback here is skipped.
                        Handler(Looper.getMainLooper()).postDelayed({
                            if (settingsClosed)
                                callback?.invoke()
                        }, 200)
                    }

                    override fun onCMPSettingsDisplay() {
                        Log.d(TAG, "onCMPSettingsDisplay")
                    }
                }
            )
        }

        if (vendors.any { it.name == "Huq" && !it.isDisabled }) {
            // Recording starts only here, and refreshConsent can only stop it.
            huqSourceKit = HISourceKit.getInstance()
            huqSourceKit?.recordWithAPIKey("YOUR_HUQ_API_KEY", application.applicationContext)
        }
    }

    private fun refreshConsent(context: Context) {
        val hasConsent: Boolean = hasConsent(context)
        Log.v(TAG, "hasConsent: $hasConsent")

        // per-vendor consent is only used when consent was queried after this date
        val dateFilter = Calendar.getInstance()
        dateFilter.set(2022, 8, 14)

        // if we don't have consent then we should be stopping data collection
        if (vendors.any { it.name == "Raltatia" && !it.isDisabled }) {
            // Consent for this one vendor is read only when consent was last queried after the
            // cutoff; otherwise the global consent from hasConsent is used.
            val finalHasConsent = if (ApplicationSettings.consentQueryDate.after(dateFilter.time))
                LorveRia.isConsentGivenForCustomVendor(context, "Raltatia".lowercase())
            else
                hasConsent
            if (finalHasConsent)
                RaltatiaSdk.startDataCollection(context)
            else
                RaltatiaSdk.stopDataCollection(context)
        }

        if (vendors.any { it.name == "Huq" && !it.isDisabled }) {
            val finalHasConsent = if (ApplicationSettings.consentQueryDate.after(dateFilter.time))
                LorveRia.isConsentGivenForCustomVendor(context, "Huq".lowercase())
            else
                hasConsent
            // This branch only stops recording. A later grant does not restart it until initSdks
            // runs again.
            if (!finalHasConsent)
                huqSourceKit?.stopRecording()
        }

        // Ads are reconfigured after every refresh, whatever each vendor's outcome was.
        AdManager.instance.reconfigure()
    }

    fun configure(application: Application) {
        val consentConfiguration = loadConsentConfiguration()
        if (consentConfiguration == null) {
            // The scope is not tied to any lifecycle, and fetchConsentConfiguration does its
            // network work on the IO dispatcher itself.
            configJob = CoroutineScope(Dispatchers.Main).launch {
                fetchConsentConfiguration()
                initSdks(application)
            }
        } else
            initSdks(application)
    }

    fun onRequestPermissionsResult(activity: Activity, permissions: Array<String>) {
        LorveRia.updatePermission(activity, permissions)
    }

    fun onLocationAvailable(activity: Activity) {
    }

    fun show(activity: Activity) {
        LorveRia.openCMPSettings(activity)
    }

    fun hasConsent(context: Context): Boolean = LorveRia.getSinglespotConsent(context)

    fun showIfRequired(activity: AppCompatActivity, callback: () -> Unit) {
        this.callback = callback
        // While configure's download runs, LorveRia.init has not run yet: the CMP is asked for once it has (below).
        if (configJob == null) LorveRia.startCmp(activity)
        // The SDK is handed the location permissions once per install, because the stored flag
        // makes later calls skip this block.
        if (PreferenceHelper.loadBoolean("is_permissions_updated") == null) {
            LorveRia.updatePermission(
                activity,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    arrayOf(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION
                    )
                else
                    arrayOf(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    )
            )
            PreferenceHelper.saveBoolean("is_permissions_updated", true)
        }

        activity.lifecycleScope.launch(Dispatchers.Main) {
            // With no pending job, the configuration is fetched again so the cache stays current.
            // Otherwise the code waits for configure's download and SDK setup, then clears the job
            // and starts the CMP that was deferred above.
            if (configJob == null)
                fetchConsentConfiguration()
            else {
                configJob?.join()
                configJob?.cancel()
                configJob = null
                LorveRia.startCmp(activity)
            }
        }
    }

    private val vendors: List<Vendor>
        get() {
            // The vendor list is worked out again on every access, so it follows any reload of the
            // configuration.
            val consentConfiguration = loadConsentConfiguration()
            // When nothing is cached or fetched, a default list of vendor 435, Raltatia and Huq
            // is used.
            return consentConfiguration?.vendors ?: mutableListOf(Vendor(435), Vendor(name = "Raltatia"), Vendor(name = "Huq"))
        }

    private suspend fun fetchConsentConfiguration() {
        withContext(Dispatchers.IO) {
            // URLs are tried in order, and the loop stops at the first 200 or 304. On any other
            // response or an exception it moves to the next URL, unless the failing URL equals
            // Consts.GAS_NOW_API_URL.
            for (apiUrl in Consts.GAS_NOW_API_URLS) {
                val consentConfiguration = loadConsentConfiguration()
                // The version of the cached configuration goes into the path, or "0" when none is
                // cached. For example, a URL holding "%1$s?p=%2$s" with cached version 3 becomes
                // ".../ConsentConfiguration/3".
                val version = consentConfiguration?.version ?: "0"
                val urlString =
                    apiUrl.replace("%1\$s?p=%2\$s", "ConsentConfiguration/$version")
                val url = URL(urlString)
                val connection = url.openConnection() as HttpsURLConnection
                try {
                    connection.sslSocketFactory = SSLHelper.sslSocketFactory
                    connection.connectTimeout = 30 * 1000
                    connection.readTimeout = 60 * 1000
                    // Gzip is requested here, and the body is unwrapped below only when the
                    // response's Content-Encoding is exactly gzip.
                    connection.setRequestProperty("Accept-Encoding", "gzip")
                    connection.setRequestProperty("Content-Type", "application/json")

                    val responseCode = connection.responseCode
                    when (responseCode) {
                        HttpsURLConnection.HTTP_OK -> {
                            val inputStream =
                                if (connection.getHeaderField("Content-Encoding") != null &&
                                    connection.getHeaderField("Content-Encoding") == "gzip"
                                )
                                    GZIPInputStream(connection.inputStream)
                                else connection.inputStream
                            val responseString = inputStream.bufferedReader().use { it.readText() }
                            // Both the in-memory field and preferences are updated, so later reads
                            // and the version sent in the next request reflect the new
                            // configuration.
                            this@PrivacyManager.consentConfiguration =
                                Utilities.getObject<ConsentConfiguration>(responseString)
                            PreferenceHelper.saveString("consentConfiguration", responseString)
                            inputStream.close()
                            break
                        }
                        HttpsURLConnection.HTTP_NOT_MODIFIED,
                        -> break
                        else -> if (apiUrl == Consts.GAS_NOW_API_URL) break
                    }
                } catch (e: Exception) {
                    Log.v(TAG, e.localizedMessage ?: "")
                    if (apiUrl == Consts.GAS_NOW_API_URL) break
                } finally {
                    connection.disconnect()
                }
            }
        }
    }

    companion object {
        private val TAG = PrivacyManager::class.java.simpleName
        /**
         * The shared instance is created eagerly when the companion object is initialised.
         */
        private val sharedInstance = PrivacyManager()

        // Callers use both instance and getInstance().
        @JvmStatic
        @get:JvmName("instanceValue")
        val instance: PrivacyManager
            get() = sharedInstance

        /**
         * The getter above is renamed for Java so that its getInstance() name does not clash with
         * this function, and both return the same shared instance.
         */
        @JvmStatic
        fun getInstance() = instance
    }
}
