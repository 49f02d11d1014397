/*
 * Holds a single static instance with a map of named Long values. getInstance creates that
 * instance on the first call and returns the same object on later calls.
 */
package com.zalnenor.android.min;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

public class TimingRegistry {

    public static TimingRegistry instance;
    public final Map<String, Long> timings = new HashMap<>();

    @NonNull
    public static TimingRegistry getInstance() {
        if (null == instance) {
            instance = new TimingRegistry();
        }
        return instance;
    }


}
