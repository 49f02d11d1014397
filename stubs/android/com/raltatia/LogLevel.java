// Stand-in for an internal of the Raltatia analytics SDK that the first commit lacks: log levels
// with their android.util.Log priorities.
package com.raltatia;

import android.util.Log;

public enum LogLevel {
    INFO(Log.INFO, Log.INFO), WARNING(Log.WARN, Log.WARN), ERROR(Log.ERROR, Log.ERROR);

    public final int low;
    public final int high;

    LogLevel(int low, int high) {
        this.low = low;
        this.high = high;
    }
}
