/*
 * Holds the settings_info section, a list of SettingsItem entries and a version, read from a
 * Jackson parser and written to a JSONObject. The list travels under the JSON key brands in both
 * directions, so a written object parses back into the same fields. Only setVersion is public, so
 * the item list can change only through parsing.
 */
package com.veltania.gasnow;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.veltania.adnow.entities.EntityFromJson;
import com.veltania.adnow.entities.EntityToJson;
import com.veltania.adnow.utilities.Helper;
import com.veltania.gasnow.entities.SettingsItem;

import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "settings_info" part of the configuration; its items are stored under "brands".
 */
public class SettingsInfo implements EntityFromJson, EntityToJson {
    public List<SettingsItem> getSettingsItems() {
        return settingsItems;
    }

    public int getVersion() {
        return version;
    }

    @Override
    public void fromJson(@NotNull JsonParser jp) throws IOException {
        // Parsing requires the parser to be on START_OBJECT; otherwise a JsonParseException stops
        // it before any field is read.
        JsonToken jsonToken = jp.getCurrentToken();
        if (jsonToken != JsonToken.START_OBJECT) {
            throw new JsonParseException(jp, "Unexpected token: " + jsonToken, jp.getCurrentLocation());
        }

        String name;
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            name = jp.getCurrentName();
            jp.nextToken();

            // The items live under brands, not under a settings-named key. Renaming the key here
            // without also changing toJsonObject would break round trips.
            if ("brands".equals(name)) {
                setSettingsItems(Helper.getList(jp, SettingsItem.class));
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

        Helper.putList(obj, "brands", settingsItems);
        Helper.putInt(obj, "version", version);

        return obj;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    private void setSettingsItems(List<SettingsItem> settingsItems) {
        this.settingsItems = settingsItems;
    }

    /**
     * Null until a brands field has been parsed.
     */
    private List<SettingsItem> settingsItems;
    private int version;
}
