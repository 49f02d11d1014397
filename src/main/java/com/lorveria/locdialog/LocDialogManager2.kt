/*
 * Decides whether the location prompt may appear, as NONE, FIRST_TIME or RETRY, and records the
 * counters and timestamps that decision reads back. Thresholds arrive through applyRemoteConfig,
 * usage is recorded by incrementLaunchCount and the record methods, and decideDisplay checks
 * permission state, then whether a display time was stored, then the first-time or retry limits.
 * All state lives in a LocDialogStore parameter that defaults to LocDialogPreferences. Since a
 * stored display time marks the first display as done, RETRY is reachable only after recordRequest
 * has run.
 */
package com.lorveria.locdialog

import android.content.Context
import android.os.Build
import com.lorveria.device.CountProvider
import com.lorveria.device.SystemState
import com.lorveria.helper.LogManager
import com.lorveria.permissions.LocationPermsHelper
import com.lorveria.toolbox.SPTLocDialog
import java.util.concurrent.TimeUnit
import org.json.JSONObject

object LocDialogManager2 {
    val instance get() = this


    /**
     * Returns without writing when location_request is absent, and only keys present overwrite
     * stored values. The cast throws if location_request is not a JSON object, and getInt throws
     * on a value it cannot read as an int, leaving keys handled before it already stored. The
     * ios_promote keys fill the first-display minimums.
     */
    fun applyRemoteConfig(context: Context, json: JSONObject, store: LocDialogStore = LocDialogPreferences) {
        if (!json.has("location_request")) return

        val config = json["location_request"] as JSONObject

        if (config.has("ios_promote_min_days")) {
            store.setMinDays(context, config.getInt("ios_promote_min_days"))
        }
        if (config.has("ios_promote_min_launches")) {
            store.setMinLaunches(context, config.getInt("ios_promote_min_launches"))
        }
        if (config.has("number_max_retry")) {
            store.setMaxRetry(context, config.getInt("number_max_retry"))
        }
        if (config.has("retry_min_days")) {
            store.setRetryMinDays(context, config.getInt("retry_min_days"))
        }
        if (config.has("retry_min_launches")) {
            store.setRetryMinLaunches(context, config.getInt("retry_min_launches"))
        }
    }

    fun incrementLaunchCount(context: Context, store: LocDialogStore = LocDialogPreferences) {
        // Each call adds one to the launch count checked by belowMinLaunches.
        val next = store.getLaunchesSinceForeground(context) + 1
        store.setLaunchesSinceForeground(context, next)
    }

    /**
     * Stamping the display time makes hasDisplayedBefore true, so decideDisplay never returns
     * FIRST_TIME again, and restarts the day gap canRetry measures by default.
     */
    fun recordRequest(context: Context, store: LocDialogStore = LocDialogPreferences) {
        store.setLastDisplayTime(context, System.currentTimeMillis())
        incrementTimesDisplayed(context, store)
    }

    /**
     * Only the retry counter changes; the display time stays, so the retry day gap keeps counting
     * from the last recordRequest.
     */
    fun recordRetry(context: Context, store: LocDialogStore = LocDialogPreferences) {
        incrementRetryCount(context, store)
    }

    fun recordAcceptance(context: Context, enabled: Boolean, store: LocDialogStore = LocDialogPreferences) {
        store.setLastRequestTime(context, System.currentTimeMillis())
        store.setDialogAccepted(context, enabled)
    }

    // A dialog already shown can only come back as a retry; otherwise only the first display is considered.
    fun decideDisplay(
        context: Context,
        state: CountProvider = SystemState.getInstance(context),
        store: LocDialogStore = LocDialogPreferences,
        allowedByPermission: Boolean = isEligibleForPrompt(context)
    ): LocDialogManager.LocDialogState {
        // allowedByPermission is computed at call time by isEligibleForPrompt unless passed in,
        // and false ends the decision before the store is read.
        if (!allowedByPermission) return LocDialogManager.LocDialogState.NONE
        val initialShown = hasDisplayedBefore(context, store)
        // Example: a display was recorded but canRetry refuses; the next test needs no earlier
        // display, so the result is NONE rather than FIRST_TIME.
        if (initialShown && canRetry(context, state, store)) return LocDialogManager.LocDialogState.RETRY
        return if (!initialShown && canDisplayFirstTime(context, store)) {
            LocDialogManager.LocDialogState.FIRST_TIME
        } else {
            LocDialogManager.LocDialogState.NONE
        }
    }

    fun toState(dialog: SPTLocDialog?): LocDialog =
        if (dialog == null) LocDialog(true) else LocDialog(dialog)

    fun canDisplayFirstTime(
        ctx: Context,
        store: LocDialogStore
    ): Boolean {
        if (belowMinLaunches(ctx, store)) return false
        if (isDisplayTooSoon(ctx, store, store.getForegroundGrantTime(ctx))) return false
        LogManager.debug("LocDialogManager", "SDK allowed to display first time locDialog")
        return true
    }

    fun canRetry(
        ctx: Context,
        state: CountProvider,
        store: LocDialogStore,
        timeDelta: Long = System.currentTimeMillis() - store.getLastDisplayTime(ctx)
    ): Boolean {
        // Checks run in order: need-retry flag, retry cap, launch minimum, day gap; the first
        // failure returns false with its own log line.
        if (!store.getNeedRetry(ctx)) { LogManager.debug("LocDialogManager", "No need to retry"); return false }
        if (exceededRetries(ctx, store)) return false
        // The retry launch minimum is compared with the CountProvider's count, not with the
        // store's launch counter that incrementLaunchCount raises.
        if (belowRetryLaunches(ctx, state, store)) return false
        if (isRetryTooEarly(ctx, store, timeDelta)) return false
        LogManager.debug("LocDialogManager", "SDK allowed to display retry locDialog")
        return true
    }

    // Only relevant from Android 10 on, when foreground location is granted but background location is not.
    fun isEligibleForPrompt(ctx: Context): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                isBackgroundMissing(ctx) &&
                isForegroundGranted(ctx)

    private fun belowMinLaunches(ctx: Context, store: LocDialogStore): Boolean {
        val minLaunches = store.getMinLaunches(ctx)
        val launchCount = store.getLaunchesSinceForeground(ctx)
        if (launchCount < minLaunches) {
            LogManager.debug("LocDialogManager", "Can't display: $launchCount/$minLaunches launches")
            return true
        }
        return false
    }

    private fun isDisplayTooSoon(
        ctx: Context,
        store: LocDialogStore,
        grantTimeMs: Long
    ): Boolean {
        val minDays = store.getMinDays(ctx)
        // toDays truncates: with min days 3 and a grant 2.9 days ago, elapsed is 2, so the display
        // is still too soon.
        val elapsedDays = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - grantTimeMs)
        if (elapsedDays < minDays) {
            LogManager.debug("LocDialogManager", "Can't display: $elapsedDays/$minDays days")
            return true
        }
        return false
    }

    private fun belowRetryLaunches(ctx: Context, state: CountProvider, store: LocDialogStore): Boolean {
        val minLaunches = store.getRetryMinLaunches(ctx)
        if (state.getCount() < minLaunches) {
            LogManager.debug("LocDialogManager", "Can't retry: ${state.getCount()}/$minLaunches launches")
            return true
        }
        return false
    }

    private fun isRetryTooEarly(ctx: Context, store: LocDialogStore, timeDelta: Long): Boolean {
        val minDays = store.getRetryMinDays(ctx)
        // A negative timeDelta, as when the clock moves back, gives negative days and so counts as
        // too early for any minimum of zero or more.
        val elapsedDays = TimeUnit.MILLISECONDS.toDays(timeDelta)
        if (elapsedDays < minDays) {
            LogManager.debug("LocDialogManager", "Can't retry: $elapsedDays/$minDays days")
            return true
        }
        return false
    }

    /**
     * Any nonzero display time counts as a prior display; in this object only recordRequest writes
     * it.
     */
    private fun hasDisplayedBefore(ctx: Context, store: LocDialogStore): Boolean =
        (store.getLastDisplayTime(ctx) != 0L)

    private fun exceededRetries(ctx: Context, store: LocDialogStore): Boolean {
        val attempts = store.getTimesRetried(ctx)
        val retries = store.getMaxRetry(ctx)
        // Example: with max retry 2, checks after 0 or 1 recorded retries pass and the check after
        // 2 fails.
        if (attempts >= retries) { LogManager.debug("LocDialogManager", "Retried too many times"); return true }
        return false
    }

    private fun incrementRetryCount(context: Context, store: LocDialogStore) {
        val current = store.getTimesRetried(context)
        // This increments the counter exceededRetries reads.
        store.setTimesRetried(context, current + 1)
    }

    private fun incrementTimesDisplayed(context: Context, store: LocDialogStore) {
        val current = store.getTimesDisplayed(context)
        store.setTimesDisplayed(context, current + 1)
    }

    /**
     * Returns needsBackgroundLocationRequest's answer unchanged, which isEligibleForPrompt
     * requires to be true.
     */
    private fun isForegroundGranted(ctx: Context): Boolean =
        LocationPermsHelper.needsBackgroundLocationRequest(ctx)
            .also { LogManager.debug("LocDialogManager", "Foreground already granted: $it") }

    private fun isBackgroundMissing(ctx: Context): Boolean {
        return (!LocationPermsHelper.isAlwaysLocationGranted(ctx))
            .also { LogManager.debug("LocDialogManager", "Background Not Granted: $it") }
    }
}
