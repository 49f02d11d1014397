// Stand-in for the K analytics SDK's Logger (an internal the first commit lacks): writes to the Android log.
package com.k.basemanager;

import android.util.Log;

public class Logger {
    private static final String TAG = "KBaseManager";

    public void d(String message) {
        Log.d(TAG, message);
    }

    public void i(String message) {
        Log.i(TAG, message);
    }

    public void e(String message) {
        Log.e(TAG, String.valueOf(message));
    }
}
