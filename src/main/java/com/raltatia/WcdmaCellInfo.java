/*
 * Builds a JSON record of one WCDMA cell from the platform's CellInfoWcdma by filling the
 * inherited values object with identity and signal fields. uarfcn is written as JSONObject.NULL
 * when isApi24Plus fails. MCC and MNC switch from integer getters to string getters when
 * isApi28Plus holds. A JSONException stops filling at that point and is swallowed, which keeps the
 * fields written so far.
 */
package com.raltatia;

import android.annotation.SuppressLint;
import android.os.Build;
import android.telephony.CellIdentity;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthWcdma;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import org.json.JSONException;
import org.json.JSONObject;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class WcdmaCellInfo extends CellInfoRecord {

    @SuppressLint("NewApi")
    public WcdmaCellInfo(@NonNull CellInfoWcdma cellInfo, SdkInstance reporter) {
        super(cellInfo, reporter);
        try {
            final CellIdentityWcdma ci = cellInfo.getCellIdentity();
            final CellSignalStrengthWcdma css = cellInfo.getCellSignalStrength();

            values.put("type", "wcdma");
            values.put("mcc", mccValue(ci));
            values.put("mnc", mncValue(ci));
            values.put("cid", ci.getCid());
            values.put("asu", css.getAsuLevel());
            values.put("dbm", css.getDbm());
            values.put("level", css.getLevel());
            // Written as an explicit JSONObject.NULL rather than left out, so the key is still
            // present on older devices.
            values.put("uarfcn", isApi24Plus() ? ci.getUarfcn() : JSONObject.NULL);

            reporter.refresh();
            // Additional PLMNs are available from API 30
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // The cast selects the CellIdentity overload of the base helper. This key is only
                // added on API 30 and above, so on older devices it is absent rather than null.
                values.put("additional_plmns", additionalPlmnsArray((CellIdentity) ci));
            }
        } catch (JSONException ignored) {}
    }

    /**
     * Returns the MCC string when isApi28Plus holds, otherwise the boxed integer, which is never
     * null. A null string becomes JSONObject.NULL because put with a null value would remove the
     * key.
     */
    @SuppressLint("NewApi")
    public final Object mccValue(CellIdentityWcdma ci) {
        Object mcc = isApi28Plus()
                ? ci.getMccString()
                : ci.getMcc();
        if (mcc == null) {
            mcc = JSONObject.NULL;
        }
        return mcc;
    }

    /**
     * Uses the same rule as mccValue: the string on newer APIs, the integer otherwise, and
     * JSONObject.NULL in place of a null string.
     */
    @SuppressLint("NewApi")
    public final Object mncValue(CellIdentityWcdma ci) {
        Object mnc = isApi28Plus()
                ? ci.getMncString()
                : ci.getMnc();
        if (mnc == null) {
            mnc = JSONObject.NULL;
        }
        return mnc;
    }
}
