// Stand-in for an internal of the Raltatia analytics SDK that the first commit lacks: runs the collection
// service on API 26 and above.
package com.raltatia.sdk.framework;

import android.content.Context;
import android.content.Intent;

import com.raltatia.SdkStatus;

public final class JobSchedulerBridge {
    public static volatile boolean pendingStart;

    private JobSchedulerBridge() {
    }

    public static void prepare(Context context) {
        CollectionScheduler.prepare(context);
    }

    public static void schedule(Context context) {
        pendingStart = true;
    }

    public static void cancel(Context context) {
        pendingStart = false;
    }

    public static void startService(Context context, Class serviceClass) {
        pendingStart = false;
        context.startService(new Intent(context.getApplicationContext(), serviceClass));
    }

    public static void stopService(Context context) {
        context.stopService(new Intent(context.getApplicationContext(), SDKStandard.serviceClass));
    }

    public static boolean isServiceRunning(Context context, boolean checkName) {
        return SdkStatus.collecting;
    }
}
