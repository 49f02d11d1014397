/*
 * Read-only contract for the device, network, locale and app properties that RequestHandler passes
 * into each tag request. The annotations mark which values an implementation must always supply
 * and which may be null, such as the Android and advertising identifiers, IMEI, IMSI, location and
 * country.
 */
package com.zalnenor.android.min;

import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalnenor.proto.DeviceType;
import com.zalnenor.proto.OperatingSystem;

/**
 * Provides device and app properties.
 */
public interface ConfigSource {
    @NonNull
    String getDeviceModel();

    @NonNull
    String getCarrier();

    @NonNull
    String getRadioAccessTechnology();

    @NonNull
    DeviceType getDeviceType();

    @NonNull
    String getLocale();

    @NonNull
    OperatingSystem getOperatingSystem();

    @NonNull
    String getOsVersion();

    @Nullable
    String getAndroidId();

    @Nullable
    String getAdvertisingId();

    @NonNull
    String getAppId();

    @NonNull
    String getRegion();

    @NonNull
    String getLanguage();

    @NonNull
    String getLanguageAndRegion();

    int getAppVersionCode();

    int getAppVersion();

    @Nullable
    String getAppName();

    @Nullable
    String getUserAgent();

    @NonNull
    String getCarrierName();

    @Nullable
    String getCarrierId();

    @Nullable
    String getImei();

    @Nullable
    String getImsi();

    boolean isLimitAdTrackingEnabled();

    int getSdkInt();

    @Nullable
    String getPackageVersionName();

    @Nullable
    Location getLocation();

    @Nullable
    String getCountry();

    @Nullable
    String getNetworkCountry();

    @Nullable
    String getSdkVersion();

    /**
     * Returned as a primitive int, unlike the string identifiers above, so it has no absent case.
     */
    int getDeviceIdentifier();
}
