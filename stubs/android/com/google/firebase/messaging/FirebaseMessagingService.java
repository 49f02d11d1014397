/* Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (push delivery needs the Play
 * services app and the FCM servers): a plain Service base class. Nothing pushes here; a new token
 * or a message reaches a subclass when onNewToken / onMessageReceived are called on it (by a
 * test). */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The SDK class also has onDeletedMessages and onMessageSent; neither is here.
 */
public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) { return null; }

    public void onNewToken(String token) {}

    public void onMessageReceived(RemoteMessage message) {}
}
