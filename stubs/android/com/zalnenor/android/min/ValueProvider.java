// Stand-in for the zalnenor ad SDK's value supplier, which the first commit lacks.
package com.zalnenor.android.min;

public interface ValueProvider<T> {
    T get();
}
