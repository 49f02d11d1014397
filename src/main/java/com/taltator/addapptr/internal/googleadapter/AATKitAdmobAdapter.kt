/*
 * Bridges Google Mobile Ads custom events to AATKit through one shared singleton. It turns the
 * mediation server parameter into a JSON config, starts AATKit once from an Activity, and keeps a
 * paused flag so pause and resume reach AATKit only when the state actually changes. pause and
 * resume do nothing until initializeIfNeeded has run, since both check the initialized flag. As
 * AATKit's delegate it forwards placement events to listeners held in a shared map, and destroy
 * clears the initialized flag only once that map is empty.
 */
package com.taltator.addapptr.internal.googleadapter

import android.app.Activity
import android.app.Application
import android.content.Context
import com.taltator.addapptr.AATKit
import com.taltator.addapptr.AATKitConfiguration
import com.taltator.addapptr.AATKitReward
import com.taltator.addapptr.BannerPlacementLayout
import com.taltator.addapptr.ad.VASTAdData
import org.json.JSONException
import org.json.JSONObject

/**
 * An Adapter class for GoogleMobile Ads
 */
internal object AATKitAdmobAdapter : AATKit.Delegate {
    /**
     * Prefix for the fallback placement name; getPlacementName appends the size's string form to
     * it.
     */
    private const val DEFAULT_PLACEMENT_NAME_PREFIX = "Admob"
    /**
     * Keys read from the config JSON; a key whose value has the wrong JSON type is ignored, as if
     * it were absent.
     */
    private const val TEST_ID = "testId"
    private const val INITIAL_RULES = "initialRules"
    private const val SHOULD_CACHE_RULES = "shouldCacheRules"
    private const val ALTERNATIVE_BUNDLE_ID = "alternativeBundleId"
    private const val SHOULD_REPORT_USING_ALTERNATIVE_BUNDLE_ID = "shouldReportUsingAlternativeBundleId"
    private const val USE_DEBUG_SHAKE = "useDebugShake"
    private const val PLACEMENT_NAME = "placementName"
    private const val PLATFORM = "platform"

    /**
     * Set only by initializeIfNeeded after AATKit.init with an Activity; cleared by destroy.
     */
    private var initialized = false
    /**
     * Starts true so a resume before init does nothing; init sets it false, and pause and resume
     * toggle it.
     */
    private var paused = true
    private const val VERSION = "1.0.0"

    /**
     * Keyed by whatever object each placement registers with, so two placements with equal keys
     * overwrite each other. destroy checks whether it is empty to decide whether to reset.
     */
    private val listeners = mutableMapOf<Any, AATKitListener>()

    fun getVersion() = VERSION

    /**
     * Reports the AATKit library version, separate from the adapter's own VERSION.
     */
    val sdkVersion get() = AATKit.getVersion()

    /**
     * An empty parameter yields {placementName: ""}, and a JSON object string is parsed as is. Any
     * other text becomes the placement name, so MyBanner gives {placementName: "MyBanner"}.
     */
    fun createConfigJson(serverParameter: String): JSONObject =
        if (serverParameter.isEmpty()) {
            JSONObject().put(PLACEMENT_NAME, "")
        } else {
            if (isJson(serverParameter)) {
                JSONObject(serverParameter)
            } else {
                JSONObject().put(PLACEMENT_NAME, serverParameter)
            }
        }

    /**
     * Parses once only to test validity, and createConfigJson then parses again. Only a JSON
     * object counts, so an array string such as [1] returns false.
     */
    private fun isJson(content: String): Boolean {
        return try {
            JSONObject(content)
            true
        } catch (e: JSONException) {
            false
        }
    }

    /**
     * Once no placement is listening, makes the next initializeIfNeeded call AATKit.init again.
     * Each placement removes its own listener first. The paused flag is left as it is.
     */
    fun destroy() {
        if (listeners.isNotEmpty()) return
        initialized = false
    }

    /**
     * A missing, non-string or empty placementName falls back to the prefix plus the size. For
     * example, a config of {} gives Admob followed by the size's string form.
     */
    fun getPlacementName(configJson: JSONObject, size: Any): String {
        val placementName = getJSONParameter<String>(configJson, PLACEMENT_NAME) ?: ""
        return if (placementName.isEmpty()) {
            "$DEFAULT_PLACEMENT_NAME_PREFIX$size"
        } else {
            placementName
        }
    }

    fun pause(context: Context) {
        // With a non-Activity context, paused stays unchanged, so a later call with an Activity
        // can still pause.
        if (initialized && !paused) {
            if (context is Activity) {
                AATKit.onActivityPause(context)
                paused = true
            }
        }
    }

    fun resume(context: Context) {
        // Mirror of pause: AATKit is resumed only when initialized and currently paused.
        if (initialized && paused) {
            if (context is Activity) {
                AATKit.onActivityResume(context)
                paused = false
            }
        }
    }

    fun initializeIfNeeded(configJson: JSONObject, context: Context) {
        if (initialized) {
            return
        }

        // Without an Activity nothing happens and initialized stays false, so the next call with
        // an Activity will initialize.
        if (context is Activity) {
            AATKit.init(createConfiguration(configJson, context))
            // AATKit is resumed right after init, which is why paused becomes false here; a
            // following resume call then does nothing.
            AATKit.onActivityResume(context)

            paused = false
            initialized = true
        }
    }

    private fun createConfiguration(configJson: JSONObject, activity: Activity): AATKitConfiguration {
        // Each setter below runs only when its key exists with the matching JSON type, leaving
        // AATKit's defaults otherwise. The cast requires the application context to be an
        // Application.
        val applicationContext = activity.applicationContext as Application
        val configuration = AATKitConfiguration(applicationContext)
        configuration.delegate = this
        // testId must be a JSON integer; a quoted "123" is a String and is skipped.
        val testModeAccountId = getJSONParameter<Int>(configJson, TEST_ID)
        if (testModeAccountId != null) {
            configuration.setTestModeAccountId(testModeAccountId)
        }
        val initialRules = getJSONParameter<String>(configJson, INITIAL_RULES)
        if (initialRules != null) {
            configuration.setInitialRules(initialRules)
        }
        val shouldCacheRules = getJSONParameter<Boolean>(configJson, SHOULD_CACHE_RULES)
        if (shouldCacheRules != null) {
            configuration.setShouldCacheRules(shouldCacheRules)
        }
        val alternativeBundleId = getJSONParameter<String>(configJson, ALTERNATIVE_BUNDLE_ID)
        if (alternativeBundleId != null) {
            configuration.setAlternativeBundleId(alternativeBundleId)
        }
        val shouldReportUsingAlternativeBundleId = getJSONParameter<Boolean>(configJson, SHOULD_REPORT_USING_ALTERNATIVE_BUNDLE_ID)
        if (shouldReportUsingAlternativeBundleId != null) {
            configuration.setShouldReportUsingAlternativeBundleId(shouldReportUsingAlternativeBundleId)
        }
        val useDebugShake = getJSONParameter<Boolean>(configJson, USE_DEBUG_SHAKE)
        if (useDebugShake != null) {
            configuration.setUseDebugShake(useDebugShake)
        }
        val platform = getJSONParameter<String>(configJson, PLATFORM)
        if (platform != null) {
            configuration.setPlatform(getPlatform(platform))
        }

        return configuration
    }

    /**
     * The match ignores case, so Huawei or HUAWEI select HUAWEI; any other value falls back to
     * ANDROID.
     */
    private fun getPlatform(stringValue: String) =
        when (stringValue.lowercase()) {
            "android" -> AATKitConfiguration.Platform.ANDROID
            "huawei" -> AATKitConfiguration.Platform.HUAWEI
            else -> AATKitConfiguration.Platform.ANDROID
        }

    /**
     * Each forwarding callback looks up the listener by the Int placement id; if nothing is stored
     * under that key, the event is dropped.
     */
    override fun aatkitHaveAd(placementId: Int) {
        listeners[placementId]?.haveAd(placementId)
    }

    override fun aatkitNoAd(placementId: Int) {
        listeners[placementId]?.noAd(placementId)
    }

    override fun aatkitPauseForAd(placementId: Int) {
        listeners[placementId]?.pauseForAd(placementId)
    }

    override fun aatkitResumeAfterAd(placementId: Int) {
        listeners[placementId]?.resumeAfterAd(placementId)
    }

    override fun aatkitUserEarnedIncentive(placementId: Int, aatKitReward: AATKitReward?) {
        listeners[placementId]?.userEarnedIncentive(placementId, aatKitReward)
    }

    /**
     * These delegate events are accepted and ignored.
     */
    override fun aatkitHaveAdForPlacementWithBannerView(placementId: Int, bannerView: BannerPlacementLayout) {
    }

    override fun aatkitHaveVASTAd(placementId: Int, data: VASTAdData) {
    }

    override fun aatkitObtainedAdRules(fromTheServer: Boolean) {
    }

    override fun aatkitShowingEmpty(placementId: Int) {
    }

    override fun aatkitUnknownBundleId() {
    }

    /**
     * Replaces any listener already stored under the same key.
     */
    fun addAATKitListener(placement: Any, aatKitListener: AATKitListener) {
        listeners[placement] = aatKitListener
    }

    fun removeAATKitListener(placement: Any) {
        listeners.remove(placement)
    }

    private inline fun<reified T: Any> getJSONParameter(jsonObject: JSONObject, key: String): T? {
        // A JSON null is stored as JSONObject.NULL, which is not T, so it also yields null.
        return if (jsonObject.has(key) && jsonObject.get(key) is T) {
            jsonObject.get(key) as T
        } else {
            null
        }
    }
}
