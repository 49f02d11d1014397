// Stand-in for the zalnenor ad SDK's protobuf message holding the values of one HTTP header, which
// the first commit lacks: an immutable list of values with a builder.
package com.zalnenor.proto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Models$HttpHeadersValue {
    public final List<String> values;

    private Models$HttpHeadersValue(List<String> values) {
        this.values = Collections.unmodifiableList(new ArrayList<>(values));
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static Builder newBuilder(Models$HttpHeadersValue prototype) {
        return new Builder().addValues(prototype.values);
    }

    public static final class Builder {
        private final List<String> values = new ArrayList<>();

        public Builder addValues(Iterable<String> more) {
            for (String value : more) {
                values.add(value);
            }
            return this;
        }

        public Models$HttpHeadersValue build() {
            return new Models$HttpHeadersValue(values);
        }
    }
}
