/*
 * Top-level configuration entity that owns the application, settings and FAQ sections, plus
 * messages, a frequency and a timestamp. fromJson walks one JSON object and passes each nested
 * section to Helper.getObject with its class, so ApplicationInfo, SettingsInfo and FaqsInfo are
 * built from their own parts. toJsonObject rebuilds the same structure through the getters.
 * Sections absent from the input stay null, while the date starts at epoch zero.
 */
package com.veltania.gasnow;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.veltania.adnow.entities.EntityFromJson;
import com.veltania.adnow.entities.EntityToJson;
import com.veltania.adnow.utilities.Helper;
import com.veltania.core.entities.Message;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The configuration: application, settings and FAQ information plus messages.
 */
public class ConfigurationInfo implements EntityFromJson, EntityToJson {
    public ApplicationInfo getApplicationInfo() {
        return applicationInfo;
    }

    public Date getDate() {
        return date;
    }

    public FaqsInfo getFaqsInfo() {
        return faqsInfo;
    }

    public int getFrequency() {
        return frequency;
    }

    public List<Message> getMessages() {
        return messages;
    }

    public SettingsInfo getSettingsInfo() {
        return settingsInfo;
    }

    @Override
    public void fromJson(@NotNull JsonParser jp) throws IOException {
        // The parser must already sit on START_OBJECT; any other token ends parsing at once with a
        // JsonParseException.
        JsonToken jsonToken = jp.getCurrentToken();
        if (jsonToken != JsonToken.START_OBJECT) {
            throw new JsonParseException(jp, "Unexpected token: " + jsonToken, jp.getCurrentLocation());
        }

        String name;
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            name = jp.getCurrentName();
            jp.nextToken();

            if ("application_info".equals(name)) {
                // The section class is passed to Helper.getObject so the value is built as that
                // type. The preceding nextToken has already moved the parser from the field name
                // onto the value.
                setApplicationInfo(Helper.getObject(jp, ApplicationInfo.class));
            } else if ("settings_info".equals(name)) {
                setSettingsInfo(Helper.getObject(jp, SettingsInfo.class));
            } else if ("faqs_info".equals(name)) {
                setFaqsInfo(Helper.getObject(jp, FaqsInfo.class));
            } else if ("messages".equals(name)) {
                setMessages(Helper.getList(jp, Message.class));
            } else if ("frequency".equals(name)) {
                setFrequency(Helper.getInt(jp));
            } else if ("date".equals(name)) {
                // The number is taken as milliseconds since the epoch; for example 5000 becomes a
                // Date five seconds past it.
                setDate(new Date(Helper.getLong(jp)));
            } else {
                Helper.parseIgnoreRecursive(jp);
            }
        }
    }

    @NotNull
    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject obj = new JSONObject();

        Helper.putObject(obj, "application_info", getApplicationInfo());
        Helper.putObject(obj, "settings_info", getSettingsInfo());
        Helper.putObject(obj, "faqs_info", getFaqsInfo());
        Helper.putList(obj, "messages", getMessages());
        Helper.putInt(obj, "frequency", getFrequency());
        // The date is written back as the same millisecond count, so a date read from 5000
        // serializes as 5000. A configuration parsed without a date field writes 0 from the
        // default.
        Helper.putLong(obj, "date", getDate().getTime());

        return obj;
    }

    public void setApplicationInfo(ApplicationInfo applicationInfo) {
        this.applicationInfo = applicationInfo;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setFaqsInfo(FaqsInfo faqsInfo) {
        this.faqsInfo = faqsInfo;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public void setMessages(List<Message> messages) {
        this.messages = messages;
    }

    public void setSettingsInfo(SettingsInfo settingsInfo) {
        this.settingsInfo = settingsInfo;
    }

    private ApplicationInfo applicationInfo;
    /**
     * Epoch zero, rather than null, marks a configuration whose date was never set.
     */
    private Date date = new Date(0L);
    private FaqsInfo faqsInfo;
    private int frequency;
    private List<Message> messages;
    private SettingsInfo settingsInfo;
}
