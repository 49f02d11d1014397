/*
 * Describes the device to the ad service and converts that record to and from its short-keyed
 * JSON. fromJson walks a Jackson stream into an existing instance. It reads the platform as a
 * number through Helper.getEnum and every other text field as a string. toJsonObject writes all
 * ten fields into a new org.json object under the same keys.
 */
package com.veltania.adnow.entities;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.veltania.adnow.utilities.Helper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.UUID;

/**
 * The device at the ad service. JSON: i id, t temporary, p platform, c code, m manufacturer,
 * n name, r screenResolution, v systemVersion, l language, o mobileOperator.
 */
public class Device implements EntityFromJson, EntityToJson {

    /**
     * When absent from the JSON, id stays whatever the constructor gave it, which is null for the
     * no-argument one.
     */
    private UUID id;
    /**
     * A primitive, so it reads false until set and is always passed to putBoolean.
     */
    private boolean temporary;
    /**
     * Sent as its DevicePlatform number, for example ANDROID as 1.
     */
    private DevicePlatform platform;
    private String code;
    private String manufacturer;
    private String name;
    private String screenResolution;
    private String systemVersion;
    private String language;
    private String mobileOperator;

    public Device() {
    }

    public Device(UUID id) {
        this.id = id;
    }

    @Override
    public void fromJson(JsonParser parser) throws IOException {
        // One pass per field: currentName gives the key, nextToken moves onto the value and the
        // matching reader consumes it. A repeated key overwrites the earlier value. An unknown key
        // has its whole value, objects and arrays included, skipped by parseIgnoreRecursive, so
        // the next nextToken lands on a key or on the closing END_OBJECT.
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String key = parser.currentName();
            parser.nextToken();
            switch (key) {
                case "i": id = Helper.getUUID(parser); break;
                case "t": temporary = Helper.getBoolean(parser); break;
                case "p": platform = Helper.getEnum(parser, DevicePlatform.NOT_DEFINED); break;
                case "c": code = Helper.getString(parser); break;
                case "m": manufacturer = Helper.getString(parser); break;
                case "n": name = Helper.getString(parser); break;
                case "r": screenResolution = Helper.getString(parser); break;
                case "v": systemVersion = Helper.getString(parser); break;
                case "l": language = Helper.getString(parser); break;
                case "o": mobileOperator = Helper.getString(parser); break;
                default: Helper.parseIgnoreRecursive(parser);
            }
        }
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        // A new object is built on each call, so changing it does not touch this Device.
        JSONObject json = new JSONObject();
        Helper.putUUID(json, "i", id);
        Helper.putBoolean(json, "t", temporary);
        // platform is passed as is, and it is null when neither set nor read.
        Helper.putEnum(json, "p", platform);
        Helper.putString(json, "c", code);
        Helper.putString(json, "m", manufacturer);
        Helper.putString(json, "n", name);
        Helper.putString(json, "r", screenResolution);
        Helper.putString(json, "v", systemVersion);
        Helper.putString(json, "l", language);
        Helper.putString(json, "o", mobileOperator);
        return json;
    }

    public UUID getId() { return id; }

    public void setId(UUID id) { this.id = id; }

    public boolean isTemporary() { return temporary; }

    public void setTemporary(boolean temporary) { this.temporary = temporary; }

    public DevicePlatform getPlatform() { return platform; }

    public void setPlatform(DevicePlatform platform) { this.platform = platform; }

    public String getCode() { return code; }

    public void setCode(String code) { this.code = code; }

    public String getManufacturer() { return manufacturer; }

    public void setManufacturer(String manufacturer) { this.manufacturer = manufacturer; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getScreenResolution() { return screenResolution; }

    public void setScreenResolution(String screenResolution) { this.screenResolution = screenResolution; }

    public String getSystemVersion() { return systemVersion; }

    public void setSystemVersion(String systemVersion) { this.systemVersion = systemVersion; }

    public String getLanguage() { return language; }

    public void setLanguage(String language) { this.language = language; }

    public String getMobileOperator() { return mobileOperator; }

    public void setMobileOperator(String mobileOperator) { this.mobileOperator = mobileOperator; }
}
