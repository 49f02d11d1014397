/* Stand-in for Firebase Cloud Messaging's FirebaseMessaging (it needs the Play services app and the
 * FCM servers, neither of which is here). The token is an id made on this device on first use (a
 * random UUID) and kept in the app's SharedPreferences. */
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.UUID;

public class FirebaseMessaging {
    private static final String PREFERENCES = "com.google.firebase.messaging";
    private static final String TOKEN = "token";
    private static FirebaseMessaging instance;

    private final Context context;

    private FirebaseMessaging(Context context) { this.context = context; }

    /** The instance of the running application (as FirebaseApp's default instance). */
    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null || instance.context != ActivityThread.currentApplication())
            instance = new FirebaseMessaging(ActivityThread.currentApplication());
        return instance;
    }

    public Task<String> getToken() {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String token = preferences.getString(TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString(TOKEN, token).apply();
        }
        // The task returned is already complete with the stored id; the SDK's completes only once
        // the FCM servers have issued a token.
        return Tasks.forResult(token);
    }
}
