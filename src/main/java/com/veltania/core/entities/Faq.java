/*
 * Holds one question-and-answer entry. fromJson fills it from a streaming JSON parser, and
 * toJsonObject writes it back under the same keys: "id", "question" and "answer". Keys absent from
 * the JSON leave idNumber at 0 and the texts null.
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
 * A question with its answer (HTML), from the configuration's FAQ list.
 */
public class Faq implements EntityFromJson, EntityToJson {
    private int idNumber;
    private String question;
    private String answer;

    /**
     * The parser must be on START_OBJECT; unknown keys are skipped whole.
     */
    @Override
    public void fromJson(@NotNull JsonParser jp) throws IOException {
        JsonToken token = jp.getCurrentToken();
        if (token != JsonToken.START_OBJECT) {
            throw new JsonParseException(jp, "Unexpected token: " + token, jp.getCurrentLocation());
        }

        // Each pass reads one field name, steps onto its value and lets a Helper reader consume
        // it. The next nextToken then finds the following name or END_OBJECT.
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String name = jp.getCurrentName();
            jp.nextToken();

            if ("id".equals(name)) {
                // The JSON key is "id", not "idNumber"; without that key the id stays 0.
                idNumber = Helper.getInt(jp);
            } else if ("question".equals(name)) {
                question = Helper.getString(jp);
            } else if ("answer".equals(name)) {
                answer = Helper.getString(jp);
            } else {
                Helper.parseIgnoreRecursive(jp);
            }
        }
    }

    @NotNull
    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject obj = new JSONObject();
        // Written as "id" again so that fromJson reads it back into idNumber.
        Helper.putInt(obj, "id", idNumber);
        Helper.putString(obj, "question", question);
        Helper.putString(obj, "answer", answer);
        return obj;
    }

    public int getIdNumber() {
        return idNumber;
    }

    public String getQuestion() {
        return question;
    }

    public String getAnswer() {
        return answer;
    }
}
