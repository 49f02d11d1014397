/*
 * Holds the country and city found for a position together with the Android Location itself, and
 * converts them to and from JSON. fromJson reads the strings directly and hands the l value to
 * Helper.getLocation. toJsonObject writes the same three keys into a new org.json object, using
 * Helper.putLocation for l.
 */
package com.veltania.adnow.entities;

import android.location.Location;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.veltania.adnow.utilities.Helper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Country and city found for a location. JSON: cc countryCode, ci city, l location.
 */
public class LocationInfo implements EntityFromJson, EntityToJson {

    private String countryCode;
    private String city;
    /**
     * An android.location.Location, so the class needs the Android framework classes to load.
     */
    private Location location;

    @Override
    public void fromJson(JsonParser parser) throws IOException {
        // Unknown keys are skipped whole by parseIgnoreRecursive, and absent keys leave their
        // fields null.
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String name = parser.currentName();
            parser.nextToken();
            switch (name) {
                case "cc": countryCode = Helper.getString(parser); break;
                case "ci": city = Helper.getString(parser); break;
                case "l": location = Helper.getLocation(parser); break;
                default: Helper.parseIgnoreRecursive(parser);
            }
        }
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        Helper.putString(json, "cc", countryCode);
        Helper.putString(json, "ci", city);
        Helper.putLocation(json, "l", location);
        return json;
    }

    public String getCountryCode() { return countryCode; }

    public void setCountryCode(String countryCode) { this.countryCode = countryCode; }

    public String getCity() { return city; }

    public void setCity(String city) { this.city = city; }

    public Location getLocation() { return location; }

    public void setLocation(Location location) { this.location = location; }
}
