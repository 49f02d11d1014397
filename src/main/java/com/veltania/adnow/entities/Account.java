/*
 * Maps the ad service's account record between its short JSON keys and Java fields. fromJson reads
 * from a Jackson stream into an existing instance, and toJsonObject writes all five fields into a
 * new org.json object under the same keys. The accessors let other code fill or read the record
 * between the two.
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
 * The user's account at the ad service. JSON: i id, t temporary, ac anonymousCode, e email,
 * al alias.
 */
public class Account implements EntityFromJson, EntityToJson {

    private UUID id;
    private boolean temporary;
    private String anonymousCode;
    private String email;
    private String alias;

    public Account() {
    }

    public Account(UUID id) {
        this.id = id;
    }

    public Account(UUID id, boolean temporary) {
        this.id = id;
        this.temporary = temporary;
    }

    @Override
    public void fromJson(JsonParser parser) throws IOException {
        // Each pass takes the field name, steps onto its value and hands the parser to a reader.
        // Unknown keys go to parseIgnoreRecursive, so any nested value is skipped and the next
        // nextToken lands on a name again. Fields whose keys are absent keep what they held, for
        // example an id given to the constructor.
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String name = parser.currentName();
            parser.nextToken();
            switch (name) {
                case "i": id = Helper.getUUID(parser); break;
                case "t": temporary = Helper.getBoolean(parser); break;
                case "ac": anonymousCode = Helper.getString(parser); break;
                case "e": email = Helper.getString(parser); break;
                case "al": alias = Helper.getString(parser); break;
                default: Helper.parseIgnoreRecursive(parser);
            }
        }
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        Helper.putUUID(json, "i", id);
        // temporary is a primitive, so it is always passed, and it is false when never set or
        // read.
        Helper.putBoolean(json, "t", temporary);
        Helper.putString(json, "ac", anonymousCode);
        Helper.putString(json, "e", email);
        Helper.putString(json, "al", alias);
        return json;
    }

    public UUID getId() { return id; }

    public void setId(UUID id) { this.id = id; }

    public boolean isTemporary() { return temporary; }

    public void setTemporary(boolean temporary) { this.temporary = temporary; }

    public String getAnonymousCode() { return anonymousCode; }

    public void setAnonymousCode(String anonymousCode) { this.anonymousCode = anonymousCode; }

    public String getEmail() { return email; }

    public void setEmail(String email) { this.email = email; }

    public String getAlias() { return alias; }

    public void setAlias(String alias) { this.alias = alias; }
}
