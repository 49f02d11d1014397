// Stand-in for an internal of the Raltatia analytics SDK that the first commit lacks: start checks and
// the service-running flag of SDKStandard.
package com.raltatia;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public final class TimeUtils {
    /** Delay in ms before a restart of the collection service. */
    public static int delay = 1000;
    private static InitOptions options;

    private TimeUtils() {
    }

    public static void initialize(Context context, InitOptions initOptions) {
        options = initOptions;
    }

    public static boolean canStart() {
        return options != null;
    }

    public static boolean isServiceDeclared(Context context, Class serviceClass) {
        try {
            context.getPackageManager().getServiceInfo(new ComponentName(context, serviceClass), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void setServiceRunning(Context context, boolean running) {
        PrefsWriter.putString(context, "tut_sdk_state", running ? "STARTING" : "STOP");
    }

    public static boolean toBoolean(String value, boolean defaultValue) {
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }
}
