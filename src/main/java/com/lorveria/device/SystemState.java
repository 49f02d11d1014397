/*
 * Provides a process-wide device snapshot (manufacturer and model, OS API level, a creation time)
 * plus a counter, stored as JSON in shared preferences. getInstance loads the saved object once
 * and, if none exists, creates one and saves it at once. The counter changes only in memory until
 * saveToStorage is called.
 */
package com.lorveria.device;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;

import androidx.annotation.NonNull;

import com.lorveria.helper.SharedPrefHelper;

import java.util.Date;

public class SystemState implements CountProvider {

    private int counter;
    private final String deviceDescription = Build.MANUFACTURER + " " +  Build.MODEL;
    private final int sdkVersion = Build.VERSION.SDK_INT;
    private Long creationTime;

    // Local instance
    private static SystemState instance = null;

    // Singleton
    public static synchronized SystemState getInstance(Context context) {
        // Synchronized so that concurrent first calls create and save only one instance.
        if (instance == null) {
            instance = loadFromStorage(context);
            if(instance == null) {
                instance = new SystemState();
                instance.saveToStorage(context);
            }
        }
        return instance;
    }

    private SystemState() {
        // For a new object creationTime is still null here, so construction stamps the current
        // time.
        if (creationTime == null || creationTime == 0L) {
            creationTime = new Date().getTime();
        }
    }


    @Override
    public int getCount() {
        return counter;
    }

    public void incrementCount() {
        // Not saved here; call saveToStorage to persist the new count.
        counter++;
    }

    @NonNull
    public String getDeviceModel() {
        if(deviceDescription == null) {
            return "";
        } else {
            return deviceDescription;
        }
    }

    public long getCreationTime() {
        // 0 stands for an unset time.
        return creationTime == null ? 0 : creationTime;
    }

    public int getSdkVersion() {
        return sdkVersion;
    }

    static int getBatteryLevel(Context context) {
        BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        if (bm == null) {
            // -1 signals that no battery service was available; otherwise the capacity property is
            // a percentage.
            return -1;
        } else {
            return bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        }
    }

    private static SystemState loadFromStorage(Context context) {
        return SharedPrefHelper.getObject(context, "SPTSystemState", SystemState.class);
    }

    /**
     * Fetch the appVersionName from PackageManager
     *
     * @return appVersionName
     */
    public String getAppVersion(Context context) {
        try {
            PackageInfo pInfo;
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // null when the package cannot be found.
        return null;
    }

    public void saveToStorage(Context context) {
        // Uses the same key that loadFromStorage reads.
        SharedPrefHelper.storeObjectAsJson(context, "SPTSystemState", this);
    }
}
