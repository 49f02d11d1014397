/*
 * Bundles a logged value with its platform and country and, when written, any entity as extra
 * data. fromJson reads p, cc and v, while toJsonObject writes those three plus da. A LogInfo that
 * is written and then read into a new instance therefore has null data.
 */
package com.veltania.adnow.entities;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.veltania.adnow.utilities.Helper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * A logged piece of information (e.g. a premium change and its purchase). JSON: p platform,
 * cc countryCode, v value, da data. The data is only ever sent, so it is not read back.
 */
public class LogInfo implements EntityFromJson, EntityToJson {

    private DevicePlatform platform;
    private String countryCode;
    private String value;
    /**
     * Typed only as EntityToJson, so any entity here that writes itself, an Account or an Ad for
     * instance, can be attached.
     */
    private EntityToJson data;

    @Override
    public void fromJson(JsonParser parser) throws IOException {
        // A da key in the input falls to the default branch and is skipped whole by
        // parseIgnoreRecursive, so data keeps its earlier value.
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String name = parser.currentName();
            parser.nextToken();
            switch (name) {
                // The platform is read as its number, for example 2 for IOS.
                case "p": platform = Helper.getEnum(parser, DevicePlatform.NOT_DEFINED); break;
                case "cc": countryCode = Helper.getString(parser); break;
                case "v": value = Helper.getString(parser); break;
                default: Helper.parseIgnoreRecursive(parser);
            }
        }
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        Helper.putEnum(json, "p", platform);
        Helper.putString(json, "cc", countryCode);
        Helper.putString(json, "v", value);
        Helper.putObject(json, "da", data);
        return json;
    }

    public DevicePlatform getPlatform() { return platform; }

    public void setPlatform(DevicePlatform platform) { this.platform = platform; }

    public String getCountryCode() { return countryCode; }

    public void setCountryCode(String countryCode) { this.countryCode = countryCode; }

    public String getValue() { return value; }

    public void setValue(String value) { this.value = value; }

    public EntityToJson getData() { return data; }

    public void setData(EntityToJson data) { this.data = data; }
}
