/*
 * Answers SIM subscription queries from Android's SubscriptionManager behind a permission check.
 * Most per-subscription getters go through getSubscriptionInfo and return null when it finds
 * nothing, so callers must handle null for a missing permission, a missing manager and an unknown
 * id alike. The voice, data, SMS and default checks only compare against ids fixed at
 * construction, without querying the manager. getMccMncJson builds a JSON array of MCC+MNC codes
 * once and then keeps that result, empty or not, for the life of the object.
 */
package com.raltatia

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.os.Build
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import org.json.JSONArray

@SuppressLint("MissingPermission") // covered by [PermissionChecker]
@TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
class SubscriptionInfoProvider(
    private val deviceSdk: DeviceSdk,
    private val permissionChecker: PermissionChecker,
    private val subscriptionManager: SubscriptionManager?,
    private val voiceSubscriptionId: Int?,
    private val defaultSubscriptionId: Int,
    private val dataSubscriptionId: Int?,
    private val smsSubscriptionId: Int?,
    private val fallbackCardId: Int?
) : SubscriptionSource {

    /**
     * The getMccMncJson cache: null means not yet computed, and an empty string means nothing
     * could be read.
     */
    private var mccMncJson: String? = null

    override fun getActiveSubscriptionCount(): Int? {
        return when {
            // Only an explicit true counts as granted here, so a null permission answer yields
            // null.
            permissionChecker.hasPermission() == true
                && subscriptionManager != null -> subscriptionManager.activeSubscriptionInfoCount
            else -> null
        }
    }

    override fun getFallbackCardId(): Int? {
        return fallbackCardId
    }

    override fun getMccMncJson(): String? {
        if (mccMncJson != null) return mccMncJson

        // Only an explicit false short-circuits, so a null permission answer still goes on to read
        // the list.
        if (permissionChecker.hasPermission() == false) {
            mccMncJson = ""
            return mccMncJson
        }

        val activeSubscriptions = subscriptionManager?.activeSubscriptionInfoList

        if (activeSubscriptions == null) {
            mccMncJson = ""
        } else {
            val list = mutableListOf<String>()
            // listOfNotNull drops subscriptions without a code, so two SIMs where one lacks an MNC
            // give a one-element array.
            activeSubscriptions.flatMapTo(list) {
                listOfNotNull(
                    formatMccMnc(it)
                )
            }

            if (list.isEmpty()) {
                mccMncJson = ""
            } else {
                mccMncJson = JSONArray(list).toString()
            }
        }

        return mccMncJson
    }

    override fun getMccMnc(subscriptionId: Int): String? {
        val subscriptionInfo: SubscriptionInfo? = getSubscriptionInfo(subscriptionId)
        // toString on a null String? gives the text "null", so this test rejects a missing code
        // before formatting again.
        if (subscriptionInfo != null && ((formatMccMnc(subscriptionInfo).toString()) != "null")) {
            return formatMccMnc(subscriptionInfo).toString()
        }
        return null
    }

    override fun getMccMncForSlot(subscriptionId: Int): String? {
        // Unlike getMccMnc, this has no extra check and passes through the null from formatMccMnc.
        return formatMccMnc(getSubscriptionInfo(subscriptionId))
    }

    override fun getActiveSubscriptionIds(): List<Int> {
        return when {
            permissionChecker.hasPermission() == true
                && subscriptionManager != null -> {
                val activeSubscriptions = subscriptionManager.activeSubscriptionInfoList
                // The ids keep the order of the manager's list; a null list gives an empty result,
                // not null.
                return if (activeSubscriptions != null) {
                    return mutableListOf<Int>().apply {
                        for (item in activeSubscriptions) {
                            add(item.subscriptionId)
                        }
                    }
                } else {
                    emptyList()
                }
            }
            else -> emptyList()
        }
    }

    /**
     * The newer isEmbedded property is read only when deviceSdk reports support; the return inside
     * run leaves the whole method.
     */
    @SuppressLint("NewApi")
    override fun isEmbeddedSim(subscriptionId: Int): Boolean? {
        return getSubscriptionInfo(subscriptionId)?.run {
            return when {
                deviceSdk.supportsEmbeddedSim() -> isEmbedded
                else -> null
            }
        }
    }

    override fun getDataRoamingState(subscriptionId: Int): Int? {
        return getSubscriptionInfo(subscriptionId)?.run {
            dataRoaming
        }
    }

    override fun getDisplayName(subscriptionId: Int): String? {
        return getSubscriptionInfo(subscriptionId)?.run {
            return displayName?.toString()
        }
    }

    override fun getSubscriptionId(subscriptionId: Int): Int? {
        return getSubscriptionInfo(subscriptionId)?.run {
            return this.subscriptionId
        }
    }

    override fun getCarrierName(subscriptionId: Int): String? {
        return getSubscriptionInfo(subscriptionId)?.run {
            return carrierName?.toString()
        }
    }

    override fun getSimSlotIndex(subscriptionId: Int): Int? {
        return getSubscriptionInfo(subscriptionId)?.run {
            return this.simSlotIndex
        }
    }

    override fun getCardId(subscriptionId: Int): Int? {
        return getSubscriptionInfo(subscriptionId)?.run {
            return when {
                // The cardId property is read only when deviceSdk reports card id support,
                // otherwise null.
                deviceSdk.supportsCardId() -> cardId
                else -> null
            }
        }
    }

    fun getSubscriptionInfo(subscriptionId: Int): SubscriptionInfo? {
        if (permissionChecker.hasPermission() == false) return null

        // Skip the lookup when the default subscription id is Integer.MAX_VALUE
        if (deviceSdk.supportsCardId() &&
            subscriptionId == defaultSubscriptionId &&
            subscriptionId == Integer.MAX_VALUE
        ) {
            // All three conditions must hold; a MAX_VALUE id that differs from the default still
            // goes to the manager.
            return null
        }
        // Only NoClassDefFoundError becomes null; other errors from the manager propagate to the
        // caller.
        return try {
            subscriptionManager?.getActiveSubscriptionInfo(subscriptionId)
        } catch (e: NoClassDefFoundError) {
            null
        }
    }

    override fun isSmsSubscription(subscriptionId: Int): Boolean {
        // The stored ids are nullable, so a null id never matches any requested subscription.
        return smsSubscriptionId == subscriptionId
    }

    override fun isDataSubscription(subscriptionId: Int): Boolean {
        return dataSubscriptionId == subscriptionId
    }

    override fun isVoiceSubscription(subscriptionId: Int): Boolean {
        return voiceSubscriptionId == subscriptionId
    }

    fun formatMccMnc(subscriptionInfo: SubscriptionInfo?): String? {
        if (subscriptionInfo == null) return null
        // From Android Q the string forms are used and either one missing gives null, so "310" and
        // "260" give "310260". Older versions join the integer fields instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val mcc = subscriptionInfo.mccString ?: return null
            val mnc = subscriptionInfo.mncString ?: return null
            return "$mcc$mnc"
        }
        return "${subscriptionInfo.mcc}${subscriptionInfo.mnc}"
    }
    override fun isDefaultSubscription(subscriptionId: Int): Boolean {
        return defaultSubscriptionId == subscriptionId
    }
}
