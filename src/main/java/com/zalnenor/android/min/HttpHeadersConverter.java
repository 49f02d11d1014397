package com.zalnenor.android.min;

import androidx.annotation.NonNull;

import com.zalnenor.proto.Models$HttpHeadersValue;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Converts from various HTTP header models to {@link Models$HttpHeadersValue}.
 */
public final class HttpHeadersConverter {

    /**
     * Converts from {@link HttpResponseHeaders}.
     *
     * @param headers A valid set of HTTP response headers (= result of a server request).
     * @return A converted set of HTTP headers.
     */
    @NonNull
    public static Map<String, Models$HttpHeadersValue> fromResponseHeaders(@NonNull HttpResponseHeaders headers) {
        // Always returns a new mutable map; an empty header set gives an empty map.
        final Map<String, Models$HttpHeadersValue> ret = new HashMap<>();
        for (final Map.Entry<String, List<String>> entry : headers.values.entrySet()) {
            final String name = entry.getKey();
            // Entries with a null name are skipped and their values are dropped.
            if (name != null) {
                addHeaderValues(ret, name, entry.getValue());
            }
        }

        return ret;
    }

    /**
     * Converts from a simple string -> string map.
     *
     * @param keyValues A map of key value pairs.
     * @return A converted set of HTTP headers.
     */
    @NonNull
    public static Map<String, Models$HttpHeadersValue> fromStringMap(@NonNull Map<String, String> keyValues) {
        final Map<String, Models$HttpHeadersValue> ret = new HashMap<>();
        for (final Map.Entry<String, String> entry : keyValues.entrySet()) {
            final String name = entry.getKey();
            if (name != null) {
                // Each key contributes exactly one value, wrapped as a one-element collection.
                addHeaderValues(ret, name, Collections.singleton(entry.getValue()));
            }
        }

        return ret;
    }

    /**
     * Adds the given set of values for the header name.
     *
     * @param result The HTTP header map to modify.
     * @param name   The HTTP header name.
     * @param values All values that belong to the header.
     */
    public static void addHeaderValues(@NonNull Map<String, Models$HttpHeadersValue> result, @NonNull String name,
                                       @NonNull Collection<String> values) {
        final Models$HttpHeadersValue.Builder builder;
        // An existing name gets the new values appended after its old ones, not replaced. For
        // example, adding ["a"] and then ["b"] under "X" gives ["a", "b"]. Names are compared
        // case-sensitively, so "Accept" and "accept" stay separate entries.
        if (result.containsKey(name)) {
            builder = Models$HttpHeadersValue.newBuilder(result.get(name));
        } else {
            builder = Models$HttpHeadersValue.newBuilder();
        }
        builder.addValues(values);

        // Protobuf messages are immutable, so the merged message replaces the old entry.
        result.put(name, builder.build());
    }

}
