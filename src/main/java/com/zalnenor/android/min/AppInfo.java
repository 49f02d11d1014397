/*
 * Supplies metadata about the running app from the Android package manager and application info,
 * read through the application context. Version code and name are read by the two read methods,
 * which the constructor hands to LazyValue holders that the getters query. The app id comes from a
 * caller-supplied provider on every call. The config source is passed to the base class.
 */
package com.zalnenor.android.min;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

public class AppInfo extends BaseInfo {
    public final Context context;
    public final Provider2<String> appIdProvider;
    public final LazyValue<Integer> versionCodeCache;
    public final LazyValue<String> versionNameCache;

    public AppInfo(ConfigSource configSource, @NonNull Context context, @NonNull Provider2<String> appId) {
        super(configSource);
        // keep the application context
        this.context = context.getApplicationContext();
        this.appIdProvider = appId;
        // Only method references are stored here; the package lookups run inside readVersionCode
        // and readVersionName when LazyValue asks for them.
        this.versionCodeCache = new LazyValue<>(this::readVersionCode);
        this.versionNameCache = new LazyValue<>(this::readVersionName);
    }

    @Override
    public int getVersionCode() {
        return versionCodeCache.get();
    }

    public final int readVersionCode() {
        // If the lookup fails, the result stays 0.
        int vc = 0;
        try {
            vc = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
            // we are looking up our own package, so this should never be the case...
        }
        return vc;
    }

    public final String readVersionName() {
        // Returns an empty string when the package has no versionName or the lookup fails.
        String vn = "";
        try {
            final String vName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            if (vName != null) {
                vn = vName;
            }
        } catch (PackageManager.NameNotFoundException ignored) {
            // we are looking up our own package, so this should never be the case...
        }
        return vn;
    }

    @NonNull
    @Override
    public String getAppName() {
        ApplicationInfo info = context.getApplicationInfo();
        String appName;
        // A labelRes of 0 means there is no string resource, so the plain label is used instead,
        // and that label may itself be null.
        if (info.labelRes == 0)
            appName = info.nonLocalizedLabel == null ? null : info.nonLocalizedLabel.toString();
        else {
            appName = context.getString(info.labelRes);
        }

        // A missing or empty label falls back to the package name, so callers get a non-empty name
        // whenever the package name is non-empty.
        if (appName == null || appName.length() == 0) {
            appName = context.getPackageName();
        }
        return appName;
    }

    @NonNull
    @Override
    public String getAppId() {
        return appIdProvider.get();
    }

    @NonNull
    @Override
    public String getSdkVersion() {
        // This is a fixed literal, separate from the app's own versionName.
        return "1.4.12";
    }

    @NonNull
    @Override
    public String getPackageName() {
        return context.getPackageName();
    }

    @NonNull
    @Override
    public String getVersionName() {
        return versionNameCache.get();
    }
}
