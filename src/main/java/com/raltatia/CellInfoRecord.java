/*
 * Base for per-cell JSON records. The constructor fills the shared values object with the
 * registration flag, timestamps and connection status, and subclass constructors then add their
 * own keys to that same object. populateTimestamps reconciles the platform's two timestamp APIs,
 * and additionalPlmnsArray gathers extra PLMN codes for the identity types that expose them.
 */
package com.raltatia;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.CellIdentity;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityTdscdma;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.annotation.VisibleForTesting;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class CellInfoRecord {
    @NonNull
    public final SdkInstance sdk;

    /**
     * Shared output object: the base keys are written first and subclass keys afterwards, so a
     * subclass can overwrite a base key.
     */
    public final JSONObject values = new JSONObject();

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @SuppressLint("NewApi")
    public CellInfoRecord(@NonNull CellInfo cellInfo, @NonNull SdkInstance sdkInstance) {
        this.sdk = sdkInstance;
        // A JSONException from any put ends this block early, so the remaining keys are absent but
        // construction still succeeds.
        try {
            values.put("registered", cellInfo.isRegistered());
            populateTimestamps(cellInfo, sdk);

            if (isApi28Plus()) {
                values.put("connection_status", cellInfo.getCellConnectionStatus());
            } else {
                // Below API 28 the key is still written, as JSON null, so it is present either
                // way.
                values.put("connection_status", JSONObject.NULL);
            }
        } catch (JSONException ignore) {
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @VisibleForTesting
    @SuppressLint("NewApi")
    public final void populateTimestamps(@NonNull CellInfo cellInfo, @NonNull SdkInstance sdkInstance) throws JSONException {
        // Calling getClass() throws NullPointerException when sdkInstance is null, so a null
        // argument fails here before any key is written.
        sdkInstance.getClass();
        long requestUptimeMillis;
        long timestamp;
        // From API 30 the cell gives milliseconds, which are converted to nanoseconds for
        // "timestamp". Before that it gives nanoseconds, which are divided down, e.g.
        // 45,000,000,000 ns becomes 45,000 ms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            requestUptimeMillis = cellInfo.getTimestampMillis();
            timestamp = TimeUnit.MILLISECONDS.toNanos(requestUptimeMillis);
        } else {
            timestamp = cellInfo.getTimeStamp();
            requestUptimeMillis = TimeUnit.NANOSECONDS.toMillis(cellInfo.getTimeStamp());
        }
        // Converts the cell's elapsed-realtime timestamp into wall-clock time.
        long currentTimeMillis = System.currentTimeMillis();
        long cellUptimeMillis = requestUptimeMillis;
        // Example: now 1,000,000 ms, elapsedRealtime 50,000 ms and cell time 45,000 ms give an age
        // of 5,000 ms and a timestamp_absolute of 995,000.
        values.put("timestamp_absolute", currentTimeMillis - (SystemClock.elapsedRealtime() - cellUptimeMillis));
        values.put("timestamp", timestamp);
    }

    @RequiresApi(api = Build.VERSION_CODES.R)
    public final JSONArray additionalPlmnsArray(CellIdentity cellIdentity) {
        // Identity types not listed below keep this empty set and yield an empty array; a null set
        // from a getter is also treated as empty.
        Set<String> aPlmns = Collections.emptySet();
        if (cellIdentity instanceof CellIdentityNr) {
            aPlmns = ((CellIdentityNr) cellIdentity).getAdditionalPlmns();
        } else if (cellIdentity instanceof CellIdentityLte) {
            aPlmns = ((CellIdentityLte) cellIdentity).getAdditionalPlmns();
        } else if (cellIdentity instanceof CellIdentityWcdma) {
            aPlmns = ((CellIdentityWcdma) cellIdentity).getAdditionalPlmns();
        } else if (cellIdentity instanceof CellIdentityTdscdma) {
            aPlmns = ((CellIdentityTdscdma) cellIdentity).getAdditionalPlmns();
        } else if (cellIdentity instanceof CellIdentityGsm) {
            aPlmns = ((CellIdentityGsm) cellIdentity).getAdditionalPlmns();
        }

        JSONArray additionalPlmnArray = new JSONArray();
        if (aPlmns != null) {
            for (String numeric : aPlmns) {
                additionalPlmnArray.put(numeric);
            }
        }
        return additionalPlmnArray;
    }


    public final boolean isApi24Plus() {
        sdk.refresh();
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public final boolean isApi26Plus() {
        sdk.refresh();
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public final boolean isApi28Plus() {
        sdk.refresh();
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }
}
