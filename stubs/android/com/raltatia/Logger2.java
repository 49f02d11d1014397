// Stand-in for an internal of the Raltatia analytics SDK that the first commit lacks: the SDK's log,
// written to android.util.Log.
package com.raltatia;

import android.util.Log;

public final class Logger2 {
    private Logger2() {
    }

    public static void log(int priority, String tag, String message, Throwable throwable) {
        Log.println(priority, tag, throwable == null ? message : message + "\n" + Log.getStackTraceString(throwable));
    }
}
