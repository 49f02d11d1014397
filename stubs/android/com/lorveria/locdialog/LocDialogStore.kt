// Stand-in for an internal of the LorveRia SDK that the first commit lacks: the interface of the stored
// location dialog counters and times, which the first commit's LocDialogPreferences implements.
package com.lorveria.locdialog

import android.content.Context

interface LocDialogStore {
    fun setLastDisplayTime(ctx: Context, value: Long)
    fun getLastDisplayTime(ctx: Context): Long
    fun getForegroundGrantTime(ctx: Context): Long
    fun setLastRequestTime(ctx: Context, value: Long)
    fun setDialogAccepted(ctx: Context, value: Boolean)
    fun getNeedRetry(ctx: Context): Boolean
    fun setMinDays(ctx: Context, value: Int)
    fun getLaunchesSinceForeground(ctx: Context): Int
    fun setMaxRetry(ctx: Context, value: Int)
    fun getMaxRetry(ctx: Context): Int
    fun setTimesDisplayed(ctx: Context, value: Int)
    fun getTimesDisplayed(ctx: Context): Int
    fun setLaunchesSinceForeground(ctx: Context, value: Int)
    fun setRetryMinDays(ctx: Context, value: Int)
    fun getRetryMinDays(ctx: Context): Int
    fun setRetryMinLaunches(ctx: Context, value: Int)
    fun getMinLaunches(ctx: Context): Int
    fun setTimesRetried(ctx: Context, value: Int)
    fun getRetryMinLaunches(ctx: Context): Int
    fun setMinLaunches(ctx: Context, value: Int)
    fun getTimesRetried(ctx: Context): Int
    fun getMinDays(ctx: Context): Int
}
