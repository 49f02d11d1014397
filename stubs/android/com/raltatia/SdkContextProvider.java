// Stand-in for an internal of the Raltatia analytics SDK that the first commit lacks: the SDK's stored
// state (preferences, SDK id list, active SDK id) as SDKStandard reads and writes it.
package com.raltatia;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;

public final class SdkContextProvider {
    private static final String PREFS = "TUCPPSharedPreferences";

    private SdkContextProvider() {
    }

    public static boolean isSupported() {
        return true;
    }

    public static String getPrefsName(Context context) {
        return PREFS;
    }

    public static String getDefaultPrefsName(Context context) {
        return context.getPackageName() + "_preferences";
    }

    private static SharedPreferences prefs(Context context, String name) {
        return context.getSharedPreferences(name == null ? PREFS : name, 0);
    }

    public static String getString(Context context, String prefsName, String key) {
        return prefs(context, prefsName).getString(key, null);
    }

    public static void putString(Context context, String prefsName, String key, String value) {
        prefs(context, prefsName).edit().putString(key, value).commit();
    }

    public static void setCollectionEnabled(Context context, boolean enabled) {
        putString(context, null, "com.default.dce", String.valueOf(enabled));
    }

    public static void setLastFailTime(Context context, String time) {
        putString(context, null, "com.default.Last_SDK_Fail_Time", time);
    }

    public static String getDeploymentKey(Context context) {
        return getString(context, null, "lastKnownDKKey");
    }

    private static int getInt(Context context, String key) {
        String value = getString(context, null, key);
        return value == null || value.isEmpty() ? -1 : Integer.parseInt(value);
    }

    public static int getActiveSdkId(Context context) {
        return getInt(context, "ActiveSDKIdPref");
    }

    public static void setActiveSdkId(Context context, int id) {
        putString(context, null, "ActiveSDKIdPref", String.valueOf(id));
    }

    public static int getLastRunningSdkId(Context context) {
        return getInt(context, "LastRunningSDKIdPref");
    }

    public static String serializeList(ArrayList list) {
        return String.join(",", (ArrayList<String>) list);
    }

    public static ArrayList loadSdkIdList(Context context) {
        String value = getString(context, null, "InitializationSDKIdList");
        ArrayList<String> list = new ArrayList<>();
        if (value != null && !value.isEmpty()) list.addAll(Arrays.asList(value.split(",")));
        return list;
    }

    public static ArrayList getSdkIdList(Context context) {
        return loadSdkIdList(context);
    }

    /** The list is read from storage on each call, so there is nothing cached to refresh. */
    public static void refreshSdkIdList(Context context) {
    }
}
