/*
 * Builds the JSON record for one CDMA cell. The CellInfoRecord constructor first writes the shared
 * keys (registration, timestamps, connection status) into values, and this constructor then adds
 * the CDMA signal and identity readings.
 */
package com.raltatia;

import android.telephony.CellIdentityCdma;
import android.telephony.CellInfoCdma;
import android.telephony.CellSignalStrengthCdma;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import org.json.JSONException;

@RequiresApi(api = 17)
public final class CdmaCellInfo extends CellInfoRecord {

    public CdmaCellInfo(@NonNull CellInfoCdma cell, SdkInstance sdk) {
        super(cell, sdk);
        // Any put can throw JSONException, which is caught below. A failure leaves every later key
        // in this block unset, while keys already written stay.
        try {
            CellSignalStrengthCdma cdmaSignal = cell.getCellSignalStrength();
            CellIdentityCdma cdmaIdentity = cell.getCellIdentity();
            // A fixed "type" value marks which radio technology this record describes.
            values.put("type", "cdma");
            values.put("dbm", cdmaSignal.getDbm());
            values.put("asu", cdmaSignal.getAsuLevel());
            values.put("level", cdmaSignal.getLevel());
            values.put("basestation_id", cdmaIdentity.getBasestationId());
            values.put("latitude", cdmaIdentity.getLatitude());
            values.put("longitude", cdmaIdentity.getLongitude());
            values.put("network_id", cdmaIdentity.getNetworkId());
            values.put("system_id", cdmaIdentity.getSystemId());
            values.put("cdma_ecio", cdmaSignal.getCdmaEcio());
            values.put("cdma_dbm", cdmaSignal.getCdmaDbm());
            values.put("cdma_level", cdmaSignal.getCdmaLevel());
            values.put("evdo_ecio", cdmaSignal.getEvdoEcio());
            values.put("evdo_dbm", cdmaSignal.getEvdoDbm());
            values.put("evdo_level", cdmaSignal.getEvdoLevel());
            values.put("evdo_snr", cdmaSignal.getEvdoSnr());
        } catch (JSONException ignore) {
        }
    }


}
