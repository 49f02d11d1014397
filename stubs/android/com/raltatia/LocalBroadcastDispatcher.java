// Stand-in for an internal of the Raltatia analytics SDK that the first commit lacks: local broadcasts
// inside the app process, handed on to AndroidX LocalBroadcastManager.
package com.raltatia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public final class LocalBroadcastDispatcher {
    private final LocalBroadcastManager manager;

    private LocalBroadcastDispatcher(Context context) {
        manager = LocalBroadcastManager.getInstance(context.getApplicationContext());
    }

    public static LocalBroadcastDispatcher getInstance(Context context) {
        return new LocalBroadcastDispatcher(context);
    }

    public static LocalBroadcastDispatcher obtain(Context context, Looper looper) {
        return context == null ? null : new LocalBroadcastDispatcher(context);
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        manager.registerReceiver(receiver, filter);
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        manager.unregisterReceiver(receiver);
    }

    public boolean sendBroadcast(Intent intent) {
        return manager.sendBroadcast(intent);
    }
}
