/*
 * Holds a brand id, a Brand value, a name and country codes. fromJson streams fields from a
 * Jackson parser into the setters, and toJsonObject writes the same four keys back into an
 * org.json object. getName falls back to a name derived from brandId and caches it in the name
 * field, so a later toJsonObject call writes that derived name as well. NameComparator orders
 * items case-insensitively by getName, with unnamed items first.
 */
package com.veltania.gasnow.entities;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.veltania.adnow.entities.EntityFromJson;
import com.veltania.adnow.entities.EntityToJson;
import com.veltania.adnow.utilities.Helper;

import java.io.IOException;
import java.util.Comparator;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsItem implements EntityFromJson, EntityToJson {

    /**
     * Because this calls getName, a comparison may fill an item's name from its brandId. For
     * example, the names "beta" and "Alpha" put Alpha first. A null name sorts before any non-null
     * name, and two null names compare as equal.
     */
    public static class NameComparator implements Comparator<SettingsItem> {
        @Override
        public int compare(@NotNull final SettingsItem item1, @NotNull final SettingsItem item2) {
            if (item1.getName() != null && item2.getName() != null) {
                return item1.getName().compareToIgnoreCase(item2.getName());
            }
            if (item1.getName() != null) {
                return 1;
            }
            if (item2.getName() != null) {
                return -1;
            }
            return 0;
        }
    }

    private String brandId;
    private Brand brand;
    private String name;
    private String[] countryCodes;

    /**
     * Fill this entity from JSON object.
     *
     * @param jsonParser The JSON object.
     * @throws JsonParseException    Parse error from the parser.
     * @throws IOException           Parse error from the parser.
     */
    @Override
    public void fromJson(@NotNull final JsonParser jsonParser) throws IOException {
        // Precondition: the parser must already be on the object's START_OBJECT. Any other token
        // throws a JsonParseException that carries the parser location.
        final JsonToken token = jsonParser.getCurrentToken();
        if (token != JsonToken.START_OBJECT) {
            throw new JsonParseException(jsonParser, "Unexpected token: " + token, jsonParser.getCurrentLocation());
        }

        // Each pass reads a field name and then steps onto its value. The loop stops at the
        // matching END_OBJECT and leaves the parser there for the caller.
        while (jsonParser.nextToken() != JsonToken.END_OBJECT) {

            final String name = jsonParser.getCurrentName();

            // Move to value token.
            jsonParser.nextToken();

            if ("id".equals(name)) {
                setBrandId(Helper.getString(jsonParser));
            }
            else if ("brand".equals(name)) {
                // Brand.NOT_DEFINED is passed to getEnum as the fallback value.
                setBrand(Helper.getEnum(jsonParser, Brand.NOT_DEFINED));
            }
            else if ("name".equals(name)) {
                setName(Helper.getString(jsonParser));
            }
            else if ("country_codes".equals(name)) {
                setCountryCodes(Helper.getStringArray(jsonParser));
            }
            else {
                // Keys that are not recognized go to Helper.parseIgnoreRecursive, so their value
                // is consumed before the loop reads the next field name.
                Helper.parseIgnoreRecursive(jsonParser);
            }
        }
    }


    public String[] getCountryCodes() {
        // When no codes were set, this returns a new one-element array holding "fr" on each call.
        // The field itself stays null, so toJsonObject passes null rather than this default.
        return countryCodes != null ? countryCodes : new String[] { "fr" };
    }

    public String getName() {
        // An empty name counts as missing, just like null. For example, an empty name with brandId
        // "12" returns Brand.Companion.toName("12") and stores it in name, while a null brandId
        // makes the result null rather than "".
        if (!Helper.isNullOrEmpty(name)) {
            return name;
        }

        if (brandId != null) {
            return name = Brand.Companion.toName(brandId);
        }
        return null;
    }

    /**
     * Convert this entity to JSON object.
     *
     * @return The JSON object.
     * @throws JSONException Helper error.
     */
    @NotNull
    @Override
    public JSONObject toJsonObject() throws JSONException {
        final JSONObject jsonObject = new JSONObject();
        Helper.putString(jsonObject, "id", brandId);
        Helper.putEnum(jsonObject, "brand", brand);
        Helper.putString(jsonObject, "name", name);
        // This writes the raw fields, so the country code default applies only in the getter, and
        // name is whatever getName may have cached.
        Helper.putStringArray(jsonObject, "country_codes", countryCodes);
        return jsonObject;
    }

    public Brand getBrand() { return brand; }

    public String getBrandId() {
        return brandId;
    }

    public String getResourceName() {
        // brand must be non-null here, set either by setBrand or by a brand key read in fromJson.
        return brand.toResourceName();
    }

    public void setBrand(final Brand value) {
        brand = value;
    }

    public void setBrandId(final String value) {
        brandId = value;
    }

    public void setCountryCodes(final String[] value) {
        countryCodes = value;
    }

    public void setName(final String value) {
        name = value;
    }
}
