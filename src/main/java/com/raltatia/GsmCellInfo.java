/*
 * Builds a JSON record of one GSM cell from the platform's CellInfoGsm by filling the inherited
 * values object with identity and signal fields. Fields whose getters need a newer platform are
 * written as JSONObject.NULL when the base class's API checks fail. MCC and MNC switch from
 * integer getters to string getters when isApi28Plus holds. A JSONException stops filling at that
 * point and is swallowed, which keeps the fields written so far.
 */
package com.raltatia;

import android.annotation.SuppressLint;
import android.os.Build;
import android.telephony.CellIdentity;
import android.telephony.CellIdentityGsm;
import android.telephony.CellInfoGsm;
import android.telephony.CellSignalStrengthGsm;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Представляет информацию о сотовой сети стандарта GSM
 * с использованием CellInfoGsm класса, предоставляемого Android SDK (API 17+).
 *
 * Эта запись захватывает свойства GSM-специфичной ячейки
 * и расширяет базовый класс CellInfoRecord.
 */
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
public final class GsmCellInfo extends CellInfoRecord {

    @SuppressLint("NewApi")
    public GsmCellInfo(@NonNull CellInfoGsm gsmCellInfo, SdkInstance reporter) {
        super(gsmCellInfo, reporter);
        try {
            final CellIdentityGsm ci = gsmCellInfo.getCellIdentity();
            final CellSignalStrengthGsm css = gsmCellInfo.getCellSignalStrength();

            values.put("type", "gsm");
            values.put("mcc", mccValue(ci));
            values.put("mnc", mncValue(ci));
            values.put("lac", ci.getLac());
            values.put("cid", ci.getCid());
            values.put("asu", css.getAsuLevel());
            values.put("dbm", css.getDbm());
            values.put("level", css.getLevel());
            // arfcn, bsic and timing_advance are written as an explicit JSONObject.NULL rather
            // than left out, so readers see each key even on older devices.
            values.put("arfcn", isApi24Plus() ? ci.getArfcn() : JSONObject.NULL);
            values.put("bsic", isApi28Plus() ? ci.getBsic() : JSONObject.NULL);
            values.put("timing_advance", isApi26Plus() ? css.getTimingAdvance() : JSONObject.NULL);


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
     * key instead of storing it.
     */
    @SuppressLint("NewApi")
    public final Object mccValue(CellIdentityGsm ci) {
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
    public final Object mncValue(CellIdentityGsm ci) {
        Object mnc = isApi28Plus()
                ? ci.getMncString()
                : ci.getMnc();
        if (mnc == null) {
            mnc = JSONObject.NULL;
        }
        return mnc;
    }
}
