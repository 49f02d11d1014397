/*
 * Converts a log record to and from JSON text with org.json. fromJson parses the text, and
 * toJsonObject builds the object that a caller turns back into text. When a field is null,
 * toJsonObject leaves its key out, and fromJson then restores that field as null.
 */
package com.veltania.core.entities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * What MessageManager keeps between runs: the messages already shown, the uses of the
 * application counted in total and since the last message, and when that message was shown.
 */
public class MessageLog {
    private List<Integer> idNumbers;
    private int totalUseCount;
    private int useCount;
    private Date date;

    /**
     * Null text gives null.
     */
    public static MessageLog fromJson(String json) throws JSONException {
        if (json == null) {
            return null;
        }
        // Malformed text throws JSONException here instead of returning null.
        JSONObject obj = new JSONObject(json);
        MessageLog messageLog = new MessageLog();
        JSONArray ids = obj.optJSONArray("id_numbers");
        // Without an id_numbers key the list stays null, not empty. For example,
        // {"id_numbers":[4,7],"use_count":2} gives [4, 7], totalUseCount 0 and useCount 2.
        if (ids != null) {
            List<Integer> idNumbers = new ArrayList<>();
            for (int i = 0; i < ids.length(); i++) {
                idNumbers.add(ids.getInt(i));
            }
            messageLog.idNumbers = idNumbers;
        }
        // optInt gives 0 for an absent key, so a log without counts starts both counts at 0.
        messageLog.totalUseCount = obj.optInt("total_use_count");
        messageLog.useCount = obj.optInt("use_count");
        if (obj.has("date")) {
            // The date is kept as epoch milliseconds, matching date.getTime() in toJsonObject.
            messageLog.date = new Date(obj.getLong("date"));
        }
        return messageLog;
    }

    public JSONObject toJsonObject() throws JSONException {
        JSONObject obj = new JSONObject();
        if (idNumbers != null) {
            obj.put("id_numbers", new JSONArray(idNumbers));
        }
        obj.put("total_use_count", totalUseCount);
        obj.put("use_count", useCount);
        if (date != null) {
            obj.put("date", date.getTime());
        }
        return obj;
    }

    public List<Integer> getIdNumbers() {
        return idNumbers;
    }

    public void setIdNumbers(List<Integer> idNumbers) {
        this.idNumbers = idNumbers;
    }

    public int getTotalUseCount() {
        return totalUseCount;
    }

    public void setTotalUseCount(int totalUseCount) {
        this.totalUseCount = totalUseCount;
    }

    public int getUseCount() {
        return useCount;
    }

    public void setUseCount(int useCount) {
        this.useCount = useCount;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
