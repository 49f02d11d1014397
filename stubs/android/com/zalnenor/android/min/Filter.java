// Stand-in for the zalnenor ad SDK's filter, which the first commit lacks.
package com.zalnenor.android.min;

public interface Filter<T> {
    boolean accept(T value);
}
