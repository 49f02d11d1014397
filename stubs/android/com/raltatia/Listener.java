// Stand-in for an internal of the Raltatia analytics SDK that the first commit lacks: the uncaught
// exception handler of the SDK's threads, which logs.
package com.raltatia;

import android.util.Log;

public final class Listener implements Thread.UncaughtExceptionHandler {
    private static final Listener INSTANCE = new Listener();

    public static Listener getInstance() {
        return INSTANCE;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Log.e("RaltatiaSdk", "Uncaught in " + thread.getName(), throwable);
    }
}
