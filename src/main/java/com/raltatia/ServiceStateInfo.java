/*
 * Abstract source that merges subclass-built signal-strength and service-state JSON into one
 * string, and resolves the NR state of a ServiceState. The NR state comes from regex matching on
 * the ServiceState text or, when an NrStateResolver is supplied, from that resolver. Both
 * resolving methods cast the resolver to ApiNrStateResolver, so any supplied resolver must be of
 * that type.
 */
package com.raltatia;

import android.annotation.SuppressLint;
import android.os.Build;
import android.telephony.ServiceState;

import androidx.annotation.Nullable;

import com.raltatia.sdk.common.measurements.base.NrStateRegexMatcher;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ServiceStateInfo implements ServiceInfoSource {
    public NrStateRegexMatcher nrStateMatcher;
    public SdkInstance tracker;

    public NrStateResolver nrResolver;


    public ServiceStateInfo(NrStateRegexMatcher nrStateMatcher, SdkInstance tracker, @Nullable NrStateResolver _nrResolver) {
        this.nrStateMatcher = nrStateMatcher;
        this.tracker  = tracker;
        this.nrResolver = _nrResolver;
    }

    public abstract JSONObject getSignalStrengthJson();

    public abstract JSONObject getServiceStateJson();

    @SuppressLint("NewApi")
    public final Integer getNrState(ServiceState serviceState) {
        tracker.refresh();
        // Below API 31 (S), or when there is no resolver, the regex path is used, and a null
        // ServiceState yields null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || nrResolver == null) {
            if (serviceState != null) {
                return nrStateMatcher.match(serviceState.toString(), NrStateRegexMatcher.NR_STATE_PATTERN);
            }
            return null;
        } else {
            // On API 31 and above with a resolver, the resolver receives serviceState even when it
            // is null.
            return ((ApiNrStateResolver) nrResolver).getNrState(serviceState);
        }
    }

    @SuppressLint("NewApi")
    public final Integer resolveNrState(ServiceState serviceState, String label) {
        // A non-negative label-based match wins. A null or negative match falls back to the
        // resolver if one exists, else it is returned unchanged. Example: a match of -1 with no
        // resolver returns -1. Unlike getNrState, this method has no API-level check.
        Integer nrState = nrStateMatcher.matchState(serviceState, label);

        if (nrState != null && nrState >= 0) return nrState;

        if (nrResolver == null) return nrState;

        return ((ApiNrStateResolver) nrResolver).resolveNrState(serviceState);
    }

    @Override
    public final String toJson() {
        JSONObject json = new JSONObject();
        try {
            JSONObject signalData = getSignalStrengthJson();
            JSONObject serviceData = getServiceStateJson();
            // Empty parts are left out, so a subclass returning {} for one part yields JSON
            // holding only the other key.
            if (serviceData.length() > 0) {
                json.put("ServiceState", serviceData);
            }
            if (signalData.length() > 0) {
                json.put("SignalStrength", signalData);
            }
        } catch (JSONException ignored) {}
        // When both parts are empty, the method returns an empty string, not "{}".
        return (json.length() == 0) ? "" : json.toString();
    }
}
