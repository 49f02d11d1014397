// Stand-in for the zalnenor ad SDK's mapping function, which the first commit lacks.
package com.zalnenor.android.min;

public interface KeyExtractor<T, U> {
    U extract(T value);
}
