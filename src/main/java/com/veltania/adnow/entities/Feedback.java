/*
 * Collects a user's message with contact details, location and the sending account and device, and
 * turns it into the JSON sent to the ad service. Only toJsonObject exists, so a Feedback is filled
 * through its setters and never read back from JSON.
 */
package com.veltania.adnow.entities;

import com.veltania.adnow.utilities.Helper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message from the user to the ad service (sent only). JSON: e email, m message, a account {i},
 * d device {i}, la latitude, lo longitude, cc countryCode.
 */
public class Feedback implements EntityToJson {

    private String email;
    private String message;
    private Account account;
    private Device device;
    /**
     * Primitive doubles start at 0.0, so coordinates that are never set are sent as 0.0, the same
     * as a real point at 0,0.
     */
    private double latitude;
    private double longitude;
    /**
     * countryCode is independent of the coordinates, and nothing here derives one from the other.
     */
    private String countryCode;

    @Override
    public JSONObject toJsonObject() throws JSONException {
        // Each call builds a new object from the current field values.
        JSONObject json = new JSONObject();
        Helper.putString(json, "e", email);
        Helper.putString(json, "m", message);
        Helper.putObject(json, "a", account);
        Helper.putObject(json, "d", device);
        Helper.putDouble(json, "la", latitude);
        Helper.putDouble(json, "lo", longitude);
        Helper.putString(json, "cc", countryCode);
        return json;
    }

    public String getEmail() { return email; }

    public void setEmail(String email) { this.email = email; }

    public String getMessage() { return message; }

    public void setMessage(String message) { this.message = message; }

    public Account getAccount() { return account; }

    public void setAccount(Account account) { this.account = account; }

    public Device getDevice() { return device; }

    public void setDevice(Device device) { this.device = device; }

    public double getLatitude() { return latitude; }

    public void setLatitude(double latitude) { this.latitude = latitude; }

    public double getLongitude() { return longitude; }

    public void setLongitude(double longitude) { this.longitude = longitude; }

    public String getCountryCode() { return countryCode; }

    public void setCountryCode(String countryCode) { this.countryCode = countryCode; }
}
