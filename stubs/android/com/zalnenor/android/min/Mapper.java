// Stand-in for the zalnenor ad SDK's mapping function used by CollectionGrouper, which the first commit lacks.
package com.zalnenor.android.min;

public interface Mapper<T, U> {
    U apply(T value);
}
