/*
 * Persists each location-prompt setting, counter and timestamp through SharedPrefHelper under a
 * fixed key per value, so LocDialogManager2's decision carries across app restarts. Each setter
 * and its getter must name the same key string, or reads miss what was written. Methods without
 * override are not part of LocDialogStore and are reached only through this object, as is the
 * custom dialog kept as Gson JSON.
 */
package com.lorveria.locdialog

import android.content.Context
import com.google.gson.Gson
import com.lorveria.helper.SharedPrefHelper
import com.lorveria.toolbox.SPTLocDialog

object LocDialogPreferences : LocDialogStore {
    val instance get() = this


    /**
     * Writing 0 here makes hasDisplayedBefore false, which sends decideDisplay back to the
     * first-time path.
     */
    override fun setLastDisplayTime(ctx: Context, value: Long) =
        SharedPrefHelper.storeLong(ctx, "LOC_DIALOG_LAST_DISPLAY_TIME", value)

    /**
     * Reads the key setLastDisplayTime writes, so this returns the last display time.
     */
    override fun getLastDisplayTime(ctx: Context): Long =
        SharedPrefHelper.getLong(ctx, "LOC_DIALOG_LAST_DISPLAY_TIME")

    /**
     * isDisplayTooSoon measures the first-display day gap from the time stored here.
     */
    fun setForegroundGrantTime(ctx: Context, value: Long) =
        SharedPrefHelper.storeLong(ctx, "LOC_DIALOG_FOREGROUND_GRANT_TIME", value)

    override fun getForegroundGrantTime(ctx: Context): Long =
        SharedPrefHelper.getLong(ctx, "LOC_DIALOG_FOREGROUND_GRANT_TIME")

    /**
     * Written by recordAcceptance with the current time.
     */
    override fun setLastRequestTime(ctx: Context, value: Long) =
        SharedPrefHelper.storeLong(ctx, "LOC_DIALOG_LAST_REQUEST_TIME", value)

    fun getLastRequestTime(ctx: Context): Long =
        SharedPrefHelper.getLong(ctx, "LOC_DIALOG_LAST_REQUEST_TIME")

    override fun setDialogAccepted(ctx: Context, value: Boolean) =
        SharedPrefHelper.storeBoolean(ctx, "LOC_DIALOG_DIALOG_ACCEPTED", value)

    /**
     * canRetry refuses every retry while this flag is false.
     */
    fun setNeedRetry(ctx: Context, value: Boolean) =
        SharedPrefHelper.storeBoolean(ctx, "LOC_DIALOG_NEED_RETRY", value)

    override fun getNeedRetry(ctx: Context): Boolean =
        SharedPrefHelper.getBoolean(ctx, "LOC_DIALOG_NEED_RETRY")

    /**
     * Filled by applyRemoteConfig from ios_promote_min_days.
     */
    override fun setMinDays(ctx: Context, value: Int) =
        SharedPrefHelper.storeInt(ctx, "LOC_DIALOG_MIN_DAYS", value)

    /**
     * Reads the launch counter written by setLaunchesSinceForeground.
     */
    override fun getLaunchesSinceForeground(ctx: Context): Int =
        SharedPrefHelper.getInt(ctx, "LOC_DIALOG_LAUNCH_SINCE_FOREGROUND")

    override fun setMaxRetry(ctx: Context, value: Int) =
        SharedPrefHelper.storeInt(ctx, "LOC_DIALOG_MAX_RETRY", value)

    /**
     * Reads the maximum written by setMaxRetry.
     */
    override fun getMaxRetry(ctx: Context): Int =
        SharedPrefHelper.getInt(ctx, "LOC_DIALOG_MAX_RETRY")

    /**
     * recordRequest raises this count by one each call, reading it through getTimesDisplayed.
     */
    override fun setTimesDisplayed(ctx: Context, value: Int) =
        SharedPrefHelper.storeInt(ctx, "LOC_DIALOG_NB_TIMES_DISPLAYED", value)

    override fun getTimesDisplayed(ctx: Context): Int =
        SharedPrefHelper.getInt(ctx, "LOC_DIALOG_NB_TIMES_DISPLAYED")

    /**
     * incrementLaunchCount reads this key through getLaunchesSinceForeground and writes the sum
     * back here.
     */
    override fun setLaunchesSinceForeground(ctx: Context, value: Int) =
        SharedPrefHelper.storeInt(ctx, "LOC_DIALOG_LAUNCH_SINCE_FOREGROUND", value)

    override fun setRetryMinDays(ctx: Context, value: Int) =
        SharedPrefHelper.storeInt(ctx, "LOC_DIALOG_RETRY_MIN_DAYS", value)

    override fun getRetryMinDays(ctx: Context): Int =
        SharedPrefHelper.getInt(ctx, "LOC_DIALOG_RETRY_MIN_DAYS")

    override fun setRetryMinLaunches(ctx: Context, value: Int) =
        SharedPrefHelper.storeInt(ctx, "LOC_DIALOG_RETRY_MIN_LAUNCHES", value)

    /**
     * Reads the minimum launches written by setMinLaunches.
     */
    override fun getMinLaunches(ctx: Context): Int =
        SharedPrefHelper.getInt(ctx, "LOC_DIALOG_MIN_LAUNCHES")

    /**
     * Same key as getTimesRetried; recordRetry adds one through it and exceededRetries compares
     * the result with getMaxRetry.
     */
    override fun setTimesRetried(ctx: Context, value: Int) =
        SharedPrefHelper.storeInt(ctx, "LOC_DIALOG_NB_RETRY", value)

    /**
     * Reads the retry launch minimum written by setRetryMinLaunches.
     */
    override fun getRetryMinLaunches(ctx: Context): Int =
        SharedPrefHelper.getInt(ctx, "LOC_DIALOG_RETRY_MIN_LAUNCHES")

    override fun setMinLaunches(ctx: Context, value: Int) =
        SharedPrefHelper.storeInt(ctx, "LOC_DIALOG_MIN_LAUNCHES", value)

    /**
     * Reads the retry counter written by setTimesRetried.
     */
    override fun getTimesRetried(ctx: Context): Int =
        SharedPrefHelper.getInt(ctx, "LOC_DIALOG_NB_RETRY")

    /**
     * Reads the minimum days written by setMinDays.
     */
    override fun getMinDays(ctx: Context): Int =
        SharedPrefHelper.getInt(ctx, "LOC_DIALOG_MIN_DAYS")

    /**
     * Stores the object as a JSON string so getCustomDialog can rebuild it with the same Gson
     * mapping.
     */
    fun setCustomDialog(ctx: Context, value: SPTLocDialog) {
        val json = Gson().toJson(value)
        SharedPrefHelper.storeValue(ctx, "LOC_DIALOG_CUSTOM_DIALOG", json)
    }

    /**
     * A missing or empty string yields null; any other string is parsed by Gson, which throws on
     * malformed JSON.
     */
    fun getCustomDialog(ctx: Context): SPTLocDialog? {
        val raw = SharedPrefHelper.getString("LOC_DIALOG_CUSTOM_DIALOG", ctx)
        return if (raw.isNullOrEmpty()) {
            null
        } else {
            Gson().fromJson(raw, SPTLocDialog::class.java)
        }
    }

    /**
     * Reads a count under its own key, separate from the one incrementLaunchCount raises.
     */
    fun getLaunchesSinceLastRequest(ctx: Context): Int {
        return SharedPrefHelper.getInt(ctx, "LOC_DIALOG_LAUNCHES_SINCE_LAST_REQUEST")
    }
}
