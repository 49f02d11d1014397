/*
 * Holds one cached file's name and expiration and converts it to and from the short-keyed JSON the
 * cache catalog is stored in. fromJson is a static factory that walks the object's fields with a
 * streaming Jackson parser. toJsonObject builds an org.json object under the same keys, so a
 * written entry reads back with the same two values.
 */
package com.veltania.adnow.cache;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.veltania.adnow.entities.EntityToJson;
import com.veltania.adnow.utilities.Helper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Date;

/**
 * A catalog entry of FileCacheManager: a cached file and when it expires. JSON: n name,
 * e expiration.
 */
public class FileCacheItem implements EntityToJson {

    private String name;
    private Date expirationDate;

    public FileCacheItem(String name, Date expirationDate) {
        this.name = name;
        this.expirationDate = expirationDate;
    }

    /** Reads an entry; the parser stands on its START_OBJECT. */
    public static FileCacheItem fromJson(JsonParser parser) throws IOException {
        // Both fields start null, so a key missing from the JSON leaves that field null in the
        // returned item. A repeated key keeps its last value.
        FileCacheItem item = new FileCacheItem(null, null);
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String key = parser.currentName();
            parser.nextToken();
            switch (key) {
                case "n": item.name = Helper.getString(parser); break;
                case "e": item.expirationDate = Helper.getDate(parser); break;
                default: Helper.parseIgnoreRecursive(parser);
            }
        }
        return item;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        Helper.putString(json, "n", name);
        Helper.putDate(json, "e", expirationDate);
        return json;
    }

    public String getName() {
        return name;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }
}
