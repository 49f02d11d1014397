/*
 * Converts a rating record to and from JSON text with org.json. toJsonObject leaves out null dates
 * and a null version, so fromJson gives them back as null. Dates travel as epoch milliseconds.
 */
package com.veltania.core.entities;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * The rating record RateReminder keeps: when the user rated (and which version), when to remind
 * again, and how many uses were counted.
 */
public class Rate {
    private Date date;
    private Date reminderDate;
    private int useCount;
    private String version;

    /**
     * Null text gives null.
     */
    public static Rate fromJson(String json) throws JSONException {
        if (json == null) {
            return null;
        }
        // Malformed text throws JSONException here instead of returning null.
        JSONObject obj = new JSONObject(json);
        Rate rate = new Rate();
        if (obj.has("date")) {
            rate.date = new Date(obj.getLong("date"));
        }
        if (obj.has("reminder_date")) {
            rate.reminderDate = new Date(obj.getLong("reminder_date"));
        }
        // optInt gives 0 when use_count is absent.
        rate.useCount = obj.optInt("use_count");
        // Passing null as the fallback keeps an absent version null instead of turning it into an
        // empty string.
        rate.version = obj.optString("version", null);
        return rate;
    }

    public JSONObject toJsonObject() throws JSONException {
        JSONObject obj = new JSONObject();
        if (date != null) {
            obj.put("date", date.getTime());
        }
        if (reminderDate != null) {
            obj.put("reminder_date", reminderDate.getTime());
        }
        // use_count is always written, even as 0, unlike the optional keys around it.
        obj.put("use_count", useCount);
        if (version != null) {
            obj.put("version", version);
        }
        return obj;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Date getReminderDate() {
        return reminderDate;
    }

    public void setReminderDate(Date reminderDate) {
        this.reminderDate = reminderDate;
    }

    public int getUseCount() {
        return useCount;
    }

    public void setUseCount(int useCount) {
        this.useCount = useCount;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
