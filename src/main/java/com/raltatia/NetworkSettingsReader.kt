/*
 * Reads network-related system settings through the content resolver. Each getter returns null
 * when the device SDK lacks support or the value cannot be read. The exception is mobile data,
 * where a missing value reads as false.
 */
package com.raltatia

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.os.Build
import android.provider.Settings
import androidx.annotation.RequiresApi

class NetworkSettingsReader(
    val contentResolver: ContentResolver,
    val deviceSdk: DeviceSdk
) {

    /**
     * Whether or not the system is using adaptive connectivity.
     * Returns null if this is not supported, the setting has another value
     * or it cannot be read.
     */
    fun getAdaptiveConnectivityEnabled(): Boolean? {
        if (!deviceSdk.supportsAdaptiveConnectivity()) {
            return null
        }
        return try {
            val setting = Settings.Secure.getInt(
                contentResolver,
                "adaptive_connectivity_enabled",
                -1
            )
            // The -1 default marks a missing setting, so missing and unexpected values both map to
            // null.
            when (setting) {
                1 -> true
                0 -> false
                else -> null
            }
        } catch (e: SecurityException) {
            null
        }
    }

    @SuppressLint("NewApi")
    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    fun getPreferredNetworkMode(): Int? {
        return try {
            // Reads Global settings when supported, otherwise Secure; no default is passed, so a
            // missing key throws and becomes null.
            if (deviceSdk.supportsGlobalSettings()) {
                Settings.Global.getInt(contentResolver, "preferred_network_mode")
            } else {
                Settings.Secure.getInt(contentResolver, "preferred_network_mode")
            }
        } catch (e: Settings.SettingNotFoundException) {
            null
        }
    }

    @SuppressLint("NewApi")
    fun getMobileDataEnabled(): Boolean? {
        if (!deviceSdk.supportsMobileDataSetting()) {
            return null
        }
        // A missing setting defaults to 0 and so reads as false rather than null; only 1 counts as
        // enabled.
        return Settings.Global.getInt(
            contentResolver,
            "mobile_data",
            0
        ) == 1
    }
}
