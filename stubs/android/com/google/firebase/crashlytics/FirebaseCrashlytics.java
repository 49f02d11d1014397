/* Stand-in for Firebase Crashlytics (it reports to Firebase servers, which are not here): log lines
 * and recorded exceptions go to android.util.Log under the tag "FirebaseCrashlytics". */
package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * The real class also has setCustomKey, setUserId and setCrashlyticsCollectionEnabled; none are
 * here.
 */
public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {}

    public static FirebaseCrashlytics getInstance() { return INSTANCE; }

    public void log(String message) { Log.i(TAG, message); }

    public void recordException(Throwable throwable) { Log.e(TAG, "non-fatal exception", throwable); }
}
