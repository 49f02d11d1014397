// Stand-in for an internal of the Raltatia analytics SDK that the first commit lacks: starts and stops
// the collection once a deployment key is known.
package com.raltatia.sdk.framework;

import android.content.Context;
import android.content.Intent;

import com.raltatia.LocalBroadcastDispatcher;
import com.raltatia.PrefsWriter;

public final class CollectionScheduler {
    private CollectionScheduler() {
    }

    public static void prepare(Context context) {
        CollectionState.appContext = context.getApplicationContext();
    }

    /** Reports through the "NAT_6" state broadcast whether collection could start (a key is needed). */
    public static void start(String deploymentKey, Context context, boolean fromStart, boolean force) {
        prepare(context);
        boolean started = deploymentKey != null && !deploymentKey.isEmpty();
        LocalBroadcastDispatcher.getInstance(context).sendBroadcast(new Intent("NAT_6").putExtra("NAT_7", started));
    }

    public static void stop(boolean clear, boolean force) {
        Context context = CollectionState.appContext;
        if (context == null) return;
        context.stopService(new Intent(context, SDKStandard.serviceClass));
        PrefsWriter.putString(context, "tut_sdk_state", "STOP");
    }
}
