/*
 * Carries one ad's id, language and optional end date between the service's JSON and Java.
 * fromJson fills an existing instance field by field from a Jackson stream, and toJsonObject
 * writes the same three keys into a new org.json object.
 */
package com.veltania.adnow.entities;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.veltania.adnow.utilities.Helper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Date;
import java.util.UUID;

/**
 * An ad of the ad service. JSON: i id, l languageCode, e endDate (absent: no end).
 */
public class Ad implements EntityFromJson, EntityToJson {

    private UUID id;
    private String languageCode;
    private Date endDate;

    public Ad() {
    }

    /**
     * The two-argument constructor leaves endDate null.
     */
    public Ad(UUID id, String languageCode) {
        this.id = id;
        this.languageCode = languageCode;
    }

    @Override
    public void fromJson(JsonParser parser) throws IOException {
        // Keys other than i, l and e are skipped whole by parseIgnoreRecursive, so the loop stays
        // on field names. A missing e leaves endDate as it was, which is null for a new instance.
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String name = parser.currentName();
            parser.nextToken();
            switch (name) {
                case "i": id = Helper.getUUID(parser); break;
                case "l": languageCode = Helper.getString(parser); break;
                case "e": endDate = Helper.getDate(parser); break;
                default: Helper.parseIgnoreRecursive(parser);
            }
        }
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        Helper.putUUID(json, "i", id);
        Helper.putString(json, "l", languageCode);
        Helper.putDate(json, "e", endDate);
        return json;
    }

    public UUID getId() { return id; }

    public void setId(UUID id) { this.id = id; }

    public String getLanguageCode() { return languageCode; }

    public void setLanguageCode(String languageCode) { this.languageCode = languageCode; }

    public Date getEndDate() { return endDate; }

    public void setEndDate(Date endDate) { this.endDate = endDate; }
}
