// Stand-in for the zalnenor ad SDK's value callback, which the first commit lacks.
package com.zalnenor.android.min;

public interface Listener<T> {
    void accept(T value);
}
