// Stand-in for the zalnenor ad SDK's logger, which the first commit lacks: writes to the Android log.
package com.zalnenor.android.min;

import android.util.Log;

public final class Logger2 {
    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }
}
