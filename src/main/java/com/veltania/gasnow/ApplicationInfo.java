/*
 * Holds the application_info section and converts it both ways: fromJson streams fields from a
 * Jackson parser that is positioned on the object's opening brace, and toJsonObject writes the
 * same seven keys into an org.json JSONObject. Each recognised key maps to a setter, most of them
 * private, so outside code can change only the ad mode and version after parsing. Fields missing
 * from the input keep their defaults: null for strings and lists, zero, false, and NOT_DEFINED for
 * the ad mode.
 */
package com.veltania.gasnow;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.veltania.adnow.entities.DevicePlatform;
import com.veltania.adnow.entities.EntityFromJson;
import com.veltania.adnow.entities.EntityToJson;
import com.veltania.adnow.utilities.Helper;
import com.veltania.core.entities.AdMode;
import com.veltania.core.entities.Application;

import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "application_info" part of the configuration.
 */
public class ApplicationInfo implements EntityFromJson, EntityToJson {
    /**
     * Never null, because the field starts as NOT_DEFINED and setAdMode ignores null.
     */
    @NotNull
    public AdMode getAdMode() {
        return adMode;
    }

    public String getApplicationVersion() {
        return applicationVersion;
    }

    public List<Application> getApplications() {
        return applications;
    }

    public String getMinApplicationVersion() {
        return minApplicationVersion;
    }

    public List<DevicePlatform> getPlatforms() {
        return platforms;
    }

    public int getVersion() {
        return version;
    }

    public boolean isUpdateRequired() {
        return isUpdateRequired;
    }

    @Override
    public void fromJson(@NotNull JsonParser jp) throws IOException {
        // The caller must leave the parser on START_OBJECT; any other token, including null when
        // Jackson has not read anything yet, raises a JsonParseException.
        JsonToken jsonToken = jp.getCurrentToken();
        if (jsonToken != JsonToken.START_OBJECT) {
            throw new JsonParseException(jp, "Unexpected token: " + jsonToken, jp.getCurrentLocation());
        }

        String name;
        // Each pass reads a field name, steps onto its value and consumes it. Every branch must
        // end on the value's last token, so the next nextToken lands on the following name or on
        // the closing END_OBJECT.
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            name = jp.getCurrentName();
            jp.nextToken();

            if ("applications".equals(name)) {
                setApplications(Helper.getList(jp, Application.class));
            } else if ("platforms".equals(name)) {
                // NOT_DEFINED is passed as the fallback, the same placeholder the ad mode starts
                // with.
                setPlatforms(Helper.getEnumList(jp, DevicePlatform.NOT_DEFINED));
            } else if ("min_application_version".equals(name)) {
                setMinApplicationVersion(Helper.getString(jp));
            } else if ("application_version".equals(name)) {
                setApplicationVersion(Helper.getString(jp));
            } else if ("is_update_required".equals(name)) {
                setUpdateRequired(Helper.getBoolean(jp));
            } else if ("ad_mode".equals(name)) {
                setAdMode(Helper.getEnum(jp, AdMode.NOT_DEFINED));
            } else if ("version".equals(name)) {
                setVersion(Helper.getInt(jp));
            } else {
                // Unlisted keys raise no error; they go to Helper.parseIgnoreRecursive instead,
                // and the loop goes on with the next name.
                Helper.parseIgnoreRecursive(jp);
            }
        }
    }

    @NotNull
    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject obj = new JSONObject();

        // The keys match those read in fromJson, so an object written here can be parsed back by
        // it.
        Helper.putList(obj, "applications", applications);
        Helper.putEnumList(obj, "platforms", platforms);
        Helper.putString(obj, "min_application_version", minApplicationVersion);
        Helper.putString(obj, "application_version", applicationVersion);
        Helper.putBoolean(obj, "is_update_required", isUpdateRequired);
        Helper.putEnum(obj, "ad_mode", adMode);
        Helper.putInt(obj, "version", version);

        return obj;
    }

    /**
     * A null argument leaves the current value in place, which keeps the non-null promise of
     * getAdMode.
     */
    public void setAdMode(AdMode adMode) {
        if (null != adMode)
            this.adMode = adMode;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    private void setApplicationVersion(String applicationVersion) {
        this.applicationVersion = applicationVersion;
    }

    private void setApplications(List<Application> applications) {
        this.applications = applications;
    }

    private void setMinApplicationVersion(String minApplicationVersion) {
        this.minApplicationVersion = minApplicationVersion;
    }

    private void setPlatforms(List<DevicePlatform> platforms) {
        this.platforms = platforms;
    }

    private void setUpdateRequired(boolean updateRequired) {
        isUpdateRequired = updateRequired;
    }

    @NotNull private AdMode adMode = AdMode.NOT_DEFINED;
    
    private String applicationVersion;
    private List<Application> applications;
    private String minApplicationVersion;
    private List<DevicePlatform> platforms;
    private int version;
    private boolean isUpdateRequired;
}
