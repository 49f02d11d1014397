/*
 * Holds one configuration message. fromJson reads it from a streaming JSON parser, and
 * toJsonObject writes it back under the same snake_case keys. A key absent from the JSON leaves
 * its int field at 0 and its text null. For target, that 0 means every user.
 */
package com.veltania.core.entities;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.veltania.adnow.entities.EntityFromJson;
import com.veltania.adnow.entities.EntityToJson;
import com.veltania.adnow.utilities.Helper;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message of the configuration, shown once to the users it targets.
 */
public class Message implements EntityFromJson, EntityToJson {
    private int idNumber;
    private int target;
    private int useCount;
    private String title;
    private String description;

    /**
     * The parser must be on START_OBJECT; unknown keys are skipped whole.
     */
    @Override
    public void fromJson(@NotNull JsonParser jp) throws IOException {
        JsonToken token = jp.getCurrentToken();
        if (token != JsonToken.START_OBJECT) {
            throw new JsonParseException(jp, "Unexpected token: " + token, jp.getCurrentLocation());
        }

        // Each pass reads a field name, moves onto its value and hands it to a Helper reader. The
        // loop's nextToken then lands on the next name or on END_OBJECT, so each reader must
        // consume its whole value.
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String name = jp.getCurrentName();
            jp.nextToken();

            if ("id".equals(name)) {
                idNumber = Helper.getInt(jp);
            } else if ("target".equals(name)) {
                target = Helper.getInt(jp);
            } else if ("use_count".equals(name)) {
                useCount = Helper.getInt(jp);
            } else if ("title".equals(name)) {
                title = Helper.getString(jp);
            } else if ("description".equals(name)) {
                description = Helper.getString(jp);
            } else {
                Helper.parseIgnoreRecursive(jp);
            }
        }
    }

    @NotNull
    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject obj = new JSONObject();
        Helper.putInt(obj, "id", idNumber);
        Helper.putInt(obj, "target", target);
        Helper.putInt(obj, "use_count", useCount);
        Helper.putString(obj, "title", title);
        Helper.putString(obj, "description", description);
        return obj;
    }

    public int getIdNumber() {
        return idNumber;
    }

    /**
     * 0 for every user, else bits: 1 the free version, 2 the premium version.
     */
    public int getTarget() {
        // For example, 3 has both bits set and so names free and premium users, while 2 names
        // premium users only.
        return target;
    }

    /**
     * The number of uses of the application before the message may show.
     */
    public int getUseCount() {
        // Read from "use_count"; 0 when the key was absent.
        return useCount;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
