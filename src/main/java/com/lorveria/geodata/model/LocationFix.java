/*
 * Snapshots an Android Location together with consent flags and Bluetooth state at construction
 * time, then serializes it to JSON. A Context is needed at construction because the consents are
 * read there. toJson(String) builds on toJson() and adds an event id hashed from the same fields.
 * Fixes are compared by straight-line distance through Android Location.
 */
package com.lorveria.geodata.model;

import android.content.Context;
import android.location.Location;
import android.os.Build;

import androidx.annotation.NonNull;

import com.lorveria.consents.ConsentsManager;
import com.lorveria.device.DeviceDataUtils;
import com.lorveria.helper.AppInfoHelper;
import com.lorveria.helper.DateFormatHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationFix implements ConsentedJsonItem {

    private double latitude, longitude;
    private float accuracy;

    private float verticalAccuracy;
    private double altitude;
    private float speed;
    private long time;
    private String provider;
    private boolean bluetoothStatus;
    private boolean consentMedia,consentData;

    @Override
    public boolean consentMedia(){
        return this.consentMedia;
    }

    @Override
    public boolean consentData() {
        return this.consentData;
    }

    /**
     * Public and set from outside after construction; it defaults to an empty string so toJson
     * always writes the key.
     */
    public @NonNull String ipAddress = "";

    public LocationFix(Context context, Location loc){
        // A fix at exactly 0 latitude or 0 longitude is rejected: the constructor returns with
        // every field left at its default (zeros, null provider, false flags, time 0).
        if (this.isInvalid(loc)) {
            return;
        }
        this.latitude = loc.getLatitude();
        this.longitude = loc.getLongitude();
        this.accuracy = loc.getAccuracy();
        // Vertical accuracy exists only from API 26; on older devices it stays 0 and is serialized
        // as 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.verticalAccuracy = loc.getVerticalAccuracyMeters();
        }
        this.altitude = loc.getAltitude();
        this.speed = loc.getSpeed();
        this.time = loc.getTime();
        this.provider = loc.getProvider();
        this.consentMedia = ConsentsManager.checkPurposeConsents(context);
        this.consentData = ConsentsManager.hasGeoMediaConsent(context);
        this.bluetoothStatus =  DeviceDataUtils.isBluetoothEnabled();

    }

    public JSONObject toJson(){
        String localDateStr = DateFormatHelper.timestampWithZoneFormat.format(new Date(this.time));
        JSONObject json = null;

        try {
            json= new JSONObject();
            json.put("localDate",localDateStr);
            json.put("latitude",this.latitude);
            json.put("longitude",this.longitude);
            // Math.round turns the float accuracy into an int and the double altitude into a long,
            // so an accuracy of 12.6 m is sent as 13; speed is kept unrounded.
            json.put("accuracy",Math.round(this.accuracy));
            json.put("altitude",Math.round(this.altitude));
            json.put("verticalAccuracy",Math.round(this.verticalAccuracy));
            json.put("speed",this.speed);
            json.put("consentMedia",this.consentMedia);
            json.put("consentData",this.consentData);
            json.put("bluetoothStatus",this.bluetoothStatus);
            json.put("ipAddress", this.ipAddress);
            return json;
        } catch (JSONException e) {
            e.printStackTrace();
            // Any failed put makes the whole result null.
            return null;
        }
    }

    @Override
    public JSONObject toJson(String appVersion) {
        JSONObject json = this.toJson();
        final SimpleDateFormat format = DateFormatHelper.timestampWithZoneFormat;
        String localDate = format.format(new Date(this.time));

        // The id uses the raw float accuracy, not the rounded JSON value, so for accuracy 12.6 the
        // hashed text is "appVersion;48.85;2.35;12.6;formatted time" even though 13 is sent; the
        // same fix with the same app version always gives the same id.
        String str = appVersion+";"+latitude+";"+longitude+";"+accuracy+";"+localDate;
        String id = AppInfoHelper.hash(str);

        try {
            json.put("eventId",id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    private boolean isInvalid(Location loc) {
        // Zero on either axis counts, so a point exactly on the equator (latitude 0) is treated as
        // invalid.
        return loc.getLatitude() == 0 || loc.getLongitude() == 0;
    }


    public float getAccuracy() {
        return this.accuracy;
    }

    public double getLatitude(){
        return this.latitude;
    }

    public double getLongitude(){
        return this.longitude;
    }


    public void setSpeed(float speed) {
        this.speed = speed;
    }


    public String getProvider() {
        return this.provider;
    }

    public long getTime() {return this.time;}

    /**
     * Result is in meters, from Android's Location.distanceTo.
     */
    public float distanceTo(LocationFix other){
        Location loc = new Location("");
        Location loc2 = new Location("");
        loc.setLatitude(this.getLatitude());
        loc.setLongitude(this.getLongitude());
        loc2.setLatitude(other.getLatitude());
        loc2.setLongitude(other.getLongitude());
        return loc.distanceTo(loc2);
    }
}
