/*
 * Holds the faqs_info section, a list of Faq entries and a version number. It moves that data
 * between a Jackson streaming parser and an org.json JSONObject, using the same two keys in both
 * directions.
 */
package com.veltania.gasnow;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.veltania.adnow.entities.EntityFromJson;
import com.veltania.adnow.entities.EntityToJson;
import com.veltania.adnow.utilities.Helper;
import com.veltania.core.entities.Faq;

import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "faqs_info" part of the configuration.
 */
public class FaqsInfo implements EntityFromJson, EntityToJson {
    public List<Faq> getFaqs() {
        return faqs;
    }

    public int getVersion() {
        return version;
    }

    @Override
    public void fromJson(@NotNull JsonParser jp) throws IOException {
        // The caller must leave the parser on the section's opening brace; any other token is
        // rejected with a JsonParseException.
        JsonToken jsonToken = jp.getCurrentToken();
        if (jsonToken != JsonToken.START_OBJECT) {
            throw new JsonParseException(jp, "Unexpected token: " + jsonToken, jp.getCurrentLocation());
        }

        String name;
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            name = jp.getCurrentName();
            jp.nextToken();

            // Only faqs and version are read. Every other key is consumed by
            // Helper.parseIgnoreRecursive, so the loop stays aligned on field names.
            if ("faqs".equals(name)) {
                setFaqs(Helper.getList(jp, Faq.class));
            } else if ("version".equals(name)) {
                setVersion(Helper.getInt(jp));
            } else {
                Helper.parseIgnoreRecursive(jp);
            }
        }
    }

    @NotNull
    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject obj = new JSONObject();

        Helper.putList(obj, "faqs", getFaqs());
        Helper.putInt(obj, "version", getVersion());

        return obj;
    }

    public void setFaqs(List<Faq> faqs) {
        this.faqs = faqs;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * Stays null when the input has no faqs key, since only parsing or setFaqs assigns it.
     */
    private List<Faq> faqs;
    private int version;
}
