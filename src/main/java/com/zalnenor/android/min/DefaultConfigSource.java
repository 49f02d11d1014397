/*
 * Fallback configuration source. Optional device details get neutral defaults: zero for numbers,
 * null for text and location, the Unknown enum constants, false for limited ad tracking, and "en"
 * for the language. Identity values such as app name, package name, versions, install UUID and
 * user agents throw a RuntimeException instead of returning a default.
 */
package com.zalnenor.android.min;

import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalnenor.proto.DeviceFormat;
import com.zalnenor.proto.DeviceOrientation;

import java.util.UUID;

public class DefaultConfigSource implements ConfigSource {
    @Override
    public @NonNull String getAdvertisingId() {
        // Returns the same fixed UUID, built from two zero longs, on every call, so every caller
        // of this fallback sees one identical id.
        return new UUID(0, 0).toString();
    }

    @Override
    public int getScreenHeight() {
        // Zero stands for an unknown screen size; callers that scale or divide by the screen
        // values must handle it.
        return 0;
    }

    @Override
    public int getScreenWidth() {
        return 0;
    }

    @Override
    public @Nullable String getNetworkOperator() {
        return null;
    }

    @Override
    public @Nullable String getHardware() {
        return null;
    }

    @Override
    public @NonNull DeviceFormat getDeviceFormat() {
        return DeviceFormat.DeviceFormatUnknown;
    }

    @Override
    public boolean isLimitAdTrackingEnabled() {
        return false;
    }

    @Override
    public @Nullable String getCarrier() {
        return null;
    }

    @Override
    public @Nullable String getConnectionType() {
        return null;
    }

    @Override
    public @Nullable String getAppStore() {
        return null;
    }

    @Override
    public int getScreenDensity() {
        return 0;
    }

    @Override
    public @Nullable String getDeviceManufacturer() {
        return null;
    }

    @Override
    public @NonNull
    DeviceOrientation getDeviceOrientation() {
        return DeviceOrientation.DeviceOrientationUnknown;
    }

    @Override
    public @Nullable String getDeviceModel() {
        return null;
    }

    @Override
    public @Nullable String getOsName() {
        return null;
    }

    @Override
    public @NonNull String getLanguage() {
        // Unlike the other optional text getters, the language defaults to "en" rather than null.
        return "en";
    }

    @Override
    public @Nullable String getDeviceBrand() {
        return null;
    }

    @Override
    public @Nullable String getCountry() {
        return null;
    }

    @Override
    public @Nullable String getTimeZone() {
        return null;
    }

    @Override
    public @Nullable Location getLocation() {
        return null;
    }

    @Override
    public int getOsApiLevel() {
        return 0;
    }

    @Override
    public @NonNull String getDefaultUserAgent() {
        // Each getter from here down throws a RuntimeException instead of returning a default, so
        // any ConfigSource that relies on this class must override all eight of them.
        throw new RuntimeException("getUserAgent() must not use default fallback");
    }

    @Override
    public @NonNull String getAppName() {
        throw new RuntimeException("getAppName() must not use default fallback");
    }

    @Override
    public @NonNull String getInstallUUID() {
        throw new RuntimeException("getInstallUUID() must not use default fallback");
    }

    @Override
    public @NonNull String getAppVersionName() {
        throw new RuntimeException("getAppVersionName() must not use default fallback");
    }

    @Override
    public @NonNull String getPackageName() {
        throw new RuntimeException("getPackageName() must not use default fallback");
    }

    @Override
    public @NonNull String getUserAgent() {
        throw new RuntimeException("getUserAgent() must not use default fallback");
    }

    @Override
    public @NonNull String getSdkVersion() {
        throw new RuntimeException("getSdkVersion() must not use default fallback");
    }

    @Override
    public @NonNull String getOSVersion() {
        throw new RuntimeException("getOSVersion() must not use default fallback");
    }
}
