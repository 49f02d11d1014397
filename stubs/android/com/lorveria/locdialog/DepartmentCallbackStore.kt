// Stand-in for an internal of the LorveRia SDK that the first commit lacks: the interface of the stored
// location dialog counters and times, which the first commit's LocDialogPreferences implements.
package com.lorveria.locdialog

import android.content.Context

interface DepartmentCallbackStore {
    fun setTimestamp(ctx: Context, value: Long)
    fun getLastCheckTime(ctx: Context): Long
    fun getFailureTime(ctx: Context): Long
    fun setLastCheckTime(ctx: Context, value: Long)
    fun setNotifyEnabled(ctx: Context, value: Boolean)
    fun getInseeCode(ctx: Context): Boolean
    fun setDepartmentCode(ctx: Context, value: Int)
    fun getDepartmentCode(ctx: Context): Int
    fun setInseeCode(ctx: Context, value: Int)
    fun getRetryCount(ctx: Context): Int
    fun setStatus(ctx: Context, value: Int)
    fun getLastCode(ctx: Context): Int
    fun setRetryCount(ctx: Context, value: Int)
    fun setState(ctx: Context, value: Int)
    fun getState(ctx: Context): Int
    fun setVisitCount(ctx: Context, value: Int)
    fun getVisitCount(ctx: Context): Int
    fun setDistance(ctx: Context, value: Int)
    fun getDistance(ctx: Context): Int
    fun setAttempts(ctx: Context, value: Int)
    fun getAttempts(ctx: Context): Int
    fun getStatus(ctx: Context): Int
}
