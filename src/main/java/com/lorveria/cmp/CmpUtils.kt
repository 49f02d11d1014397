/*
 * Decides whether the CMP consents should be fetched again and whether the consent page id has
 * changed since the last fetch. shouldGetCmp reads the attempt and success timestamps kept by
 * CmpStore, converts the remote hour intervals to milliseconds and passes all four values to
 * DateFormatHelper.isExpired.
 */
package com.lorveria.cmp

import android.content.Context
import com.lorveria.cmp.model.CmpConfig
import com.lorveria.cmp.model.CmpState
import com.lorveria.helper.DateFormatHelper
import com.lorveria.helper.LogManager
import com.lorveria.metadata.config.RemoteParameters
import java.util.concurrent.TimeUnit

/**
 * The Class CmpUtils.
 */
object CmpUtils {
    private const val CMP_MANAGER_UTILS = "CmpManagerUtils"

    /**
     * check if the Cmp request timer is expired.
     *
     * @param context the context
     * @return true, if ok
     */
    fun shouldGetCmp(context: Context): Boolean {
        val lastAttemptDate = CmpStore.getLastAttemptDate(context)
        val lastSuccessDate = CmpStore.getLastSuccessDate(context)
        val remoteValues = RemoteParameters.getInstance(context)
        // Remote intervals are in hours, so a value of 24 becomes 86,400,000 ms.
        val postTimeInterval =
            TimeUnit.HOURS.toMillis(remoteValues.consentSettings.postTimeInterval.toLong())
        val attemptPostTimeInterval =
            TimeUnit.HOURS.toMillis(remoteValues.consentSettings.attemptPostTimeInterval.toLong())
        LogManager.logIfInternalEnabled(
            CMP_MANAGER_UTILS,
            "    - should get Cmp: ",
            LogManager.Level.DEBUG
        )
        return DateFormatHelper.isExpired(
            lastSuccessDate,
            postTimeInterval,
            lastAttemptDate,
            attemptPostTimeInterval
        )
    }

    /**
     * check if the ConsentPageId has changed.
     *
     * @param consentConfig the consentConfig at start
     * @param cmpState      the last Cmp Consents retrieved
     * @return true or false
     */
    @JvmStatic
    fun isConsentPageIdChanged(consentConfig: CmpConfig, cmpState: CmpState): Boolean {

        val lastConsentsVersion = cmpState.lastConsentListVersion
        val currentConfigVersion = consentConfig.consentPageId

        // If both ids are null there is no change. If only one is null, the result is true. If
        // both are set they are compared, so "p1" against "p2" gives true.
        val changed = when {
            currentConfigVersion == null && lastConsentsVersion == null -> false
            currentConfigVersion == null || lastConsentsVersion != null -> currentConfigVersion != lastConsentsVersion
            else -> true
        }

        LogManager.logIfInternalEnabled(
            CMP_MANAGER_UTILS,
            "    - checkConsentPageIdChanged: " + changed + " (last " + lastConsentsVersion + " new " + currentConfigVersion + ")",
            LogManager.Level.DEBUG
        )
        return changed
    }
}
