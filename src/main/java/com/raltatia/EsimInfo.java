/*
 * Reads eSIM state from an optional EuiccManager and TelephonyManager, and each query returns null
 * when its manager is missing, so null means unknown. equals and hashCode compare the three held
 * references, so two instances match only when they hold equal managers and equal SDK instances.
 */
package com.raltatia;

import android.annotation.SuppressLint;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.telephony.euicc.EuiccInfo;
import android.telephony.euicc.EuiccManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class EsimInfo {
    @Nullable
    public final EuiccManager euiccManager;
    @Nullable
    public TelephonyManager telephonyManager;
    public SdkInstance sdk;

    public EsimInfo(@Nullable EuiccManager euiccManager,
             @Nullable TelephonyManager telephonyManager,
             @NonNull SdkInstance sdk) {
        this.euiccManager = euiccManager;
        this.telephonyManager = telephonyManager;
        this.sdk = sdk;
    }

    @SuppressLint("NewApi")
    public final Boolean isEuiccEnabled() {
        if (euiccManager != null) {
            return euiccManager.isEnabled();
        } else {
            return null;
        }
    }

    @SuppressLint("NewApi")
    public final String getEuiccOsVersion() {
        // Two cases give null here: there is no manager, or the manager returns no EuiccInfo.
        if (euiccManager != null) {
            EuiccInfo euiccInfo = euiccManager.getEuiccInfo();
            if (euiccInfo != null) {
                return euiccInfo.getOsVersion();
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    @SuppressLint("NewApi")
    @Nullable
    public final Integer getDefaultEuiccCardId() {
        // Three conditions give null: no TelephonyManager, no SDK instance, or a device below API
        // 29. Only when none of them holds is the platform card-id call made.
        if (telephonyManager == null ||
                sdk == null ||
                Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return null;
        } else {
            return telephonyManager.getCardIdForDefaultEuicc();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        EsimInfo esimInfo = (EsimInfo) o;

        if (euiccManager != null ?
                !euiccManager.equals(esimInfo.euiccManager) :
                esimInfo.euiccManager != null) {
            return false;
        }
        if (telephonyManager != null ?
                !telephonyManager.equals(esimInfo.telephonyManager) :
                esimInfo.telephonyManager != null) {
            return false;
        }

        return sdk != null ? sdk.equals(esimInfo.sdk) : esimInfo.sdk == null;
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals uses with a 31 multiplier, and a null field
        // adds 0. An instance with all fields null hashes to 0, and one with only sdk set hashes
        // to sdk.hashCode().
        int result = euiccManager != null ? euiccManager.hashCode() : 0;
        result = 31 * result + (telephonyManager != null ? telephonyManager.hashCode() : 0);
        result = 31 * result + (sdk != null ? sdk.hashCode() : 0);
        return result;
    }
}
