/*
 * Models a named event with optional key/value parameters, a timestamp and an occurrence count,
 * and serialises lists of these events to a JSON array string. toJsonArray writes NAME and TIME
 * for each event and flattens each parameter into the same object under its own key. It adds
 * OCCURRENCES only when the event has parameters and a positive count. Equality and hashing use
 * only the name and parameters, so records that differ only in time or count compare equal.
 */
package com.raltatia;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EventRecord {
    public String name;
    @Nullable
    public EventParam[] params;
    public long timeMillis;
    public int occurrences;


    public EventRecord(String name, @Nullable EventParam[] params, long timeMillis, int occurrences) {
        this.name = name;
        this.params = params;
        this.timeMillis = timeMillis;
        this.occurrences = occurrences;
    }

    /**
     * A null list gives "[]". A JSONException from any put leaves that event's object partly
     * filled, and the object is still appended. Example: name "open", time 5, params [k=1] and
     * occurrences 2 give {"NAME":"open","TIME":5,"k":1,"OCCURRENCES":2}.
     */
    public static String toJsonArray(@Nullable final List<EventRecord> events) {
        JSONArray eventArray = new JSONArray();

        if (events == null) return eventArray.toString();

        for (EventRecord event : events) {
            JSONObject e = new JSONObject();
            try {
                e.put("NAME", event.name);
                e.put("TIME", event.timeMillis);
                EventParam[] params = event.params;
                if (params != null && params.length != 0) {
                    for (EventParam eventParam : params) {
                        // put replaces existing keys, so a parameter keyed NAME or TIME overwrites
                        // those fields.
                        e.put(eventParam.key, eventParam.value);
                    }

                    // OCCURRENCES sits inside the params check, so an event with no parameters
                    // never carries it, even when occurrences is positive.
                    if (event.occurrences > 0) {
                        e.put("OCCURRENCES", event.occurrences);
                    }
                }
            } catch (JSONException ignored) {}

            eventArray.put(e);
        }

        return eventArray.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof EventRecord)) return false;

        EventRecord record = (EventRecord) o;

        // name must be non-null. Time and occurrences are not compared, so the same event recorded
        // at different times is equal.
        if (!name.equals(record.name)) return false;
        // Arrays.equals treats two null arrays as equal and otherwise compares element by element
        // through EventParam.equals.
        return Arrays.equals(params, record.params);
    }

    @Override
    public int hashCode() {
        int result = name.hashCode();
        // Uses the same fields as equals, so equal records always share a hash code.
        result = 31 * result + Arrays.hashCode(params);
        return result;
    }

    // --------------------------------------------------------
    //  EventParam class
    // --------------------------------------------------------
    public static final class EventParam {
        public final String key;
        public Object value;

        public EventParam(String key, Object value) {
            this.key = key;
            this.value = value;
        }


        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof EventParam)) return false;

            EventParam that = (EventParam) o;

            if (!key.equals(that.key)) return false;
            // A null value is equal only to another null value.
            return value != null ? value.equals(that.value) : that.value == null;
        }

        @Override
        public int hashCode() {
            int result = key.hashCode();
            result = 31 * result + (value != null ? value.hashCode() : 0);
            return result;
        }

        @NonNull
        @Override
        public String toString() {
            // Joins key and value with no separator, so key "a" with value 1 prints "a1".
            return key + value;
        }
    }
}
