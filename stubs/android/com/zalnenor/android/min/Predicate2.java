// Stand-in for the zalnenor ad SDK's predicate, which the first commit lacks.
package com.zalnenor.android.min;

public interface Predicate2<T> {
    boolean test(T value);
}
