/*
 * Carries the service's current date and the account's premium expiration, and converts them to
 * and from JSON under d and e. fromJson fills an instance from a Jackson stream, and toJsonObject
 * writes both dates into a new org.json object. getDateFormat gives a two-digit year, month and
 * day pattern.
 */
package com.veltania.adnow.entities;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.veltania.adnow.utilities.Helper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The service's date and the account's premium expiration date. JSON: d date, e expirationDate.
 */
public class Info implements EntityFromJson, EntityToJson {

    private Date date;
    private Date expirationDate;

    /**
     * Day format of expiration dates in logs; an expiration that formats as "010101" clears
     * premium.
     */
    public static DateFormat getDateFormat() {
        // Each call builds a new instance, so no SimpleDateFormat, which keeps mutable state while
        // formatting, is shared between callers. Locale.US keeps the digits ASCII whatever the
        // device locale.
        return new SimpleDateFormat("yyMMdd", Locale.US);
    }

    @Override
    public void fromJson(JsonParser parser) throws IOException {
        // Either date left out of the JSON stays null.
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String name = parser.currentName();
            parser.nextToken();
            switch (name) {
                case "d": date = Helper.getDate(parser); break;
                case "e": expirationDate = Helper.getDate(parser); break;
                default: Helper.parseIgnoreRecursive(parser);
            }
        }
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        Helper.putDate(json, "d", date);
        Helper.putDate(json, "e", expirationDate);
        return json;
    }

    public Date getDate() { return date; }

    public void setDate(Date date) { this.date = date; }

    public Date getExpirationDate() { return expirationDate; }

    public void setExpirationDate(Date expirationDate) { this.expirationDate = expirationDate; }
}
