/*
 * Captures one analytics event and builds its JSON payload at once, combining device, app and
 * privacy details from Config and TrackingParameters with the event's category, action, label,
 * optional beacon and optional location. equals and hashCode compare the event fields plus a
 * timestamp rounded to a 3-second window, so the HashSet in AnalyticsManager keeps a single copy
 * of identical events created close together.
 */
package com.k.basemanager.Analytics;

import android.location.Location;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.k.geohash.GeoHash;
import com.k.basemanager.Config;
import com.k.basemanager.Privacy.TrackingParameters;
import com.k.basemanager.Utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * KEvent is an object representing any events that happened during a user session. It accept various parameters to
 * contextualise a events and builds the JSON payload sent to the server.
 */

public class KEvent {
    private String mEventCategory;
    private Optional mEventLabel;
    private Optional mEventValue;
    private Date mTimestamp;
    private Optional<HashMap> mBeaconData;
    private Optional<Location> mLocation;
    private JSONObject mDataToSend;
    private String mAppToken;

    // Window in milliseconds used to round timestamps when comparing events.
    private static final Integer DELTA = 3000;

    /**
     * The payload is built only here, so later changes to Config or to consent are not reflected
     * in an event that already exists.
     */
    public KEvent(@NonNull Config config,
                  @NonNull TrackingParameters trackingParams,
                  @NonNull String category,
                  Optional action,
                  Optional label,
                  Optional<HashMap> beaconData,
                  Optional<Location> location) {
        // This one timestamp feeds both the "ts" field and the rounded value used by equals and
        // hashCode.
        this.mTimestamp = new Date();
        this.mAppToken = config.getAppToken();
        this.mEventCategory = category;
        // The action argument is stored in mEventLabel and sent as "el", and the label argument is
        // stored in mEventValue and sent as "ev".
        this.mEventLabel = action;
        this.mEventValue = label;
        this.mBeaconData = beaconData;
        this.mLocation = location;
        this.mDataToSend = new JSONObject();

        try {
            this.mDataToSend.put("tz", TimeZone.getDefault().getID());
            this.mDataToSend.put("lang", Utils.getLang());
            this.mDataToSend.put("md", Build.MODEL);
            this.mDataToSend.put("os", "android");
            this.mDataToSend.put("ov", Build.VERSION.RELEASE);
            this.mDataToSend.put("wifi", config.getWifiState()?"enabled":"disabled");
            this.mDataToSend.put("ts", Utils.dateToTimestamp(mTimestamp));
            this.mDataToSend.put("sdkv", config.getVersion());
            this.mDataToSend.put("bn", config.getPackageName());
            this.mDataToSend.put("an", config.getAppName());
            this.mDataToSend.put("av", config.getAppVersion());
            this.mDataToSend.put("at", mAppToken);
            this.mDataToSend.put("sw", Integer.toString(config.getScreenSize().x));
            this.mDataToSend.put("sh", Integer.toString(config.getScreenSize().y));
            this.mDataToSend.put("ec", mEventCategory);
            // org.json removes a key whose value is null, so an absent action or label leaves "el"
            // or "ev" out of the payload.
            this.mDataToSend.put("el", this.mEventLabel.orNull());
            this.mDataToSend.put("ev", this.mEventValue.orNull());
            this.mDataToSend.put("cid", trackingParams.getClientID().get());

            if (this.mLocation.isPresent()) {
                GeoHash geoHash = GeoHash.fromCoordinates(mLocation.get().getLatitude(),
                        mLocation.get().getLongitude(),
                        10);
                mDataToSend.put("lid", geoHash.toHashString());
            }

            if (this.mBeaconData.isPresent()) {
                JSONObject beaconObject = new JSONObject();
                // These keys match the maps AnalyticsManager builds for beacons and regions; a
                // region supplies "0" for both minor and major.
                beaconObject.put("minor", mBeaconData.get().get("minor"));
                beaconObject.put("major", mBeaconData.get().get("major"));
                beaconObject.put("uuid", mBeaconData.get().get("uuid"));
                this.mDataToSend.put("beacon", beaconObject);
            }

            if (trackingParams.getPrivacyManager().getIABConsentString().isPresent()) {
                this.mDataToSend.put("iab_consent_string", trackingParams.getPrivacyManager().getIABConsentString().get());
            }
            mDataToSend.put("geodata_consent", trackingParams.getPrivacyManager().hasConsentGeoData());
            mDataToSend.put("geomedia_consent", trackingParams.getPrivacyManager().hasConsentGeoMedia());

        } catch (JSONException e) {
            // A JSONException is rethrown unchecked, so construction never throws a checked
            // exception.
            throw new RuntimeException(e);
        }
    }

    private Long getRoundedTimeStamp() {
        // Rounds to the nearest multiple of 3000 ms. For example, 10,400 ms gives 3.47, which
        // rounds to 3 and becomes 9,000, while 10,600 ms gives 3.53, which rounds to 4 and becomes
        // 12,000. Two events 200 ms apart can therefore land in different windows.
        return Math.round((double) this.mTimestamp.getTime() / DELTA.intValue()) * DELTA.intValue();
    }

    @Override
    public boolean equals(Object other) {
        if(other.getClass() != this.getClass()) {
            return false;
        }
        KEvent o = (KEvent) other;
        // Optional values are equal when both are absent or both hold equal contents, so the
        // beacon maps and locations are compared by value.
        return o.mEventCategory.equals(this.mEventCategory) &&
                o.mEventLabel.equals(this.mEventLabel)  &&
                o.mEventValue.equals(this.mEventValue)  &&
                o.mBeaconData.equals(this.mBeaconData)  &&
                o.mLocation.equals(this.mLocation)  &&
                o.mEventCategory.equals(this.mEventCategory) &&
                o.getRoundedTimeStamp().compareTo(this.getRoundedTimeStamp()) == 0;
    }

    /**
     * Returns the internal object, so any change a caller makes alters this event's payload.
     */
    public JSONObject getJSON() {
        return this.mDataToSend;
    }

    @Override
    public int hashCode() {

        // Uses the same fields as equals, including the rounded timestamp, so events that are
        // equal also hash alike.
        return Objects.hashCode(
                this.mEventCategory,
                this.mEventLabel,
                this.mEventValue,
                this.mBeaconData,
                this.mLocation,
                this.getRoundedTimeStamp()
        );
    }

    @Override
    public String toString() {
        ArrayList o = new ArrayList();
        // The casts assume that action and label hold strings.
        o.addAll(Arrays.asList(this.mEventCategory, (String)this.mEventLabel.orNull(), (String)this.mEventValue.orNull()));

        if (this.mBeaconData.isPresent()) {
            o.add(this.mBeaconData.get().toString());
        }

        if (this.mLocation.isPresent()) {
            o.add(this.mLocation.get().toString());
        }

        try {
            // The constructor always sets "wifi", so this lookup finds a value.
            o.add(this.mDataToSend.getString("wifi"));
        } catch (JSONException e) {
        }
        return "{" + TextUtils.join(",", o) + "}\n";
    }
}
