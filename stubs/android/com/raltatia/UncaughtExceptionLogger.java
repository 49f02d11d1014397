// Stand-in for an internal of the Raltatia analytics SDK that the first commit lacks: the uncaught
// exception handler of the SDK's threads, which logs.
package com.raltatia;

import android.util.Log;

public final class UncaughtExceptionLogger implements Thread.UncaughtExceptionHandler {
    private static final UncaughtExceptionLogger INSTANCE = new UncaughtExceptionLogger();

    public static UncaughtExceptionLogger getInstance() {
        return INSTANCE;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Log.e("RaltatiaSdk", "Uncaught in " + thread.getName(), throwable);
    }
}
