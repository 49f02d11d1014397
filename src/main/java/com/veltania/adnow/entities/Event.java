/*
 * Holds one app event, its date and text value, and converts it to and from the service JSON.
 * fromJson fills an instance from a Jackson stream, and toJsonObject writes the same two keys into
 * a new org.json object.
 */
package com.veltania.adnow.entities;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.veltania.adnow.utilities.Helper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Date;

/**
 * A logged app event. JSON: d date, v value.
 */
public class Event implements EntityFromJson, EntityToJson {

    private Date date;
    private String value;

    @Override
    public void fromJson(JsonParser parser) throws IOException {
        // Keys other than d and v are skipped whole. A missing key leaves that field null, since
        // no constructor sets either field.
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String name = parser.currentName();
            parser.nextToken();
            switch (name) {
                case "d": date = Helper.getDate(parser); break;
                case "v": value = Helper.getString(parser); break;
                default: Helper.parseIgnoreRecursive(parser);
            }
        }
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        Helper.putDate(json, "d", date);
        Helper.putString(json, "v", value);
        return json;
    }

    public Date getDate() { return date; }

    public void setDate(Date date) { this.date = date; }

    public String getValue() { return value; }

    public void setValue(String value) { this.value = value; }
}
