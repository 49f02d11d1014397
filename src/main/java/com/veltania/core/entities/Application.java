/*
 * Holds one application entry. fromJson fills it from a streaming JSON parser, and toJsonObject
 * writes it back under the same keys, so an instance saved as JSON text reads back the same. Keys
 * absent from the JSON leave their fields null, except applicationType, which starts as
 * NOT_DEFINED. Getters shield callers from nulls only in two places: country codes become an empty
 * array, and an image name is built when none was given.
 */
package com.veltania.core.entities;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.veltania.adnow.entities.EntityFromJson;
import com.veltania.adnow.entities.EntityToJson;
import com.veltania.adnow.utilities.Helper;

import java.io.IOException;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Another application of the configuration's list, offered in the countries it names ("**" for
 * all of them).
 */
public class Application implements EntityFromJson, EntityToJson {
    private String appId;
    private String title;
    private String imageFileName;
    private ApplicationType applicationType = ApplicationType.NOT_DEFINED;
    private String[] countryCodes;

    /**
     * The parser must be on START_OBJECT; unknown keys are skipped whole.
     */
    @Override
    public void fromJson(@NotNull JsonParser jp) throws IOException {
        JsonToken token = jp.getCurrentToken();
        if (token != JsonToken.START_OBJECT) {
            throw new JsonParseException(jp, "Unexpected token: " + token, jp.getCurrentLocation());
        }

        // After each value, the loop's nextToken lands on the next field name or on END_OBJECT.
        // Every branch must therefore consume exactly its value's tokens, nested ones included.
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String name = jp.getCurrentName();
            // Moves from the field name onto its value, which is where the Helper readers start.
            jp.nextToken();

            if ("app_id".equals(name)) {
                appId = Helper.getString(jp);
            } else if ("title".equals(name)) {
                title = Helper.getString(jp);
            } else if ("image_file_name".equals(name)) {
                imageFileName = Helper.getString(jp);
            } else if ("application_type".equals(name)) {
                applicationType = Helper.getEnum(jp, ApplicationType.NOT_DEFINED);
            } else if ("country_codes".equals(name)) {
                countryCodes = Helper.getStringArray(jp);
            } else {
                Helper.parseIgnoreRecursive(jp);
            }
        }
    }

    @NotNull
    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject obj = new JSONObject();
        Helper.putString(obj, "app_id", appId);
        Helper.putString(obj, "title", title);
        Helper.putString(obj, "image_file_name", imageFileName);
        Helper.putEnum(obj, "application_type", applicationType);
        Helper.putStringArray(obj, "country_codes", countryCodes);
        return obj;
    }

    /**
     * The package name, used to open the application or its store page.
     */
    public String getAppId() {
        return appId;
    }

    public String getTitle() {
        return title;
    }

    public ApplicationType getApplicationType() {
        return applicationType;
    }

    /**
     * Empty when the configuration names no country.
     */
    public String[] getCountryCodes() {
        // Callers can loop over the result without a null check.
        return countryCodes != null ? countryCodes : new String[0];
    }

    /**
     * The name the application's image is cached under. Without one in the configuration, it is
     * made from what the image is fetched by: the application type and the language.
     */
    public String getImageFileName() {
        if (imageFileName != null) {
            return imageFileName;
        }
        // For example, PARKING has value 2 (its ordinal), so an English locale gives
        // "application_2_en.png". The language is read on every call, so a locale change changes
        // the name.
        return "application_" + applicationType.getValue() + "_" + Locale.getDefault().getLanguage() + ".png";
    }
}
