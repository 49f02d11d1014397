// Stand-in for the zalnenor ad SDK's fold step (memo, item) -> memo, which the first commit lacks.
package com.zalnenor.android.min;

public interface Reducer<M, T, R> {
    R apply(M memo, T item);
}
