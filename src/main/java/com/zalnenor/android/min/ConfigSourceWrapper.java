/*
 * Forwards every ConfigSource getter unchanged to the wrapped source, so a subclass can override
 * only the properties it wants to change and inherit the rest. The class is abstract but declares
 * no abstract method, so it is used only through a subclass. Each method returns exactly what the
 * delegate returns, including null from the nullable getters.
 */
package com.zalnenor.android.min;

import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalnenor.proto.DeviceType;
import com.zalnenor.proto.OperatingSystem;

/**
 * Delegates all calls to another {@link ConfigSource}.
 */
public abstract class ConfigSourceWrapper implements ConfigSource {
    /**
     * Public and non-final, so the delegate can be replaced after construction. Each getter reads
     * this field on every call, so a replacement takes effect on the next call.
     */
    public ConfigSource source;

    public ConfigSourceWrapper(@NonNull final ConfigSource source) {
        this.source = source;
    }

    @Override
    @NonNull
    public String getDeviceModel() {
        return source.getDeviceModel();
    }

    @Override
    @NonNull
    public String getCarrier() {
        return source.getCarrier();
    }

    @Override
    @NonNull
    public String getRadioAccessTechnology() {
        return source.getRadioAccessTechnology();
    }

    @Override
    @NonNull
    public DeviceType getDeviceType() {
        return source.getDeviceType();
    }

    @Override
    @NonNull
    public String getLocale() {
        return source.getLocale();
    }

    @Override
    @NonNull
    public OperatingSystem getOperatingSystem() {
        return source.getOperatingSystem();
    }

    @Override
    @NonNull
    public String getOsVersion() {
        return source.getOsVersion();
    }

    @Override
    @Nullable
    public String getAndroidId() {
        // A null from the delegate passes straight through, so an override must still allow for a
        // device without an Android id.
        return source.getAndroidId();
    }

    @Override
    @Nullable
    public String getAdvertisingId() {
        return source.getAdvertisingId();
    }

    @Override
    @NonNull
    public String getAppId() {
        return source.getAppId();
    }

    @Override
    @NonNull
    public String getRegion() {
        return source.getRegion();
    }

    @Override
    @NonNull
    public String getLanguage() {
        return source.getLanguage();
    }

    @Override
    @NonNull
    public String getLanguageAndRegion() {
        return source.getLanguageAndRegion();
    }

    @Override
    public int getAppVersionCode() {
        return source.getAppVersionCode();
    }

    @Override
    public int getAppVersion() {
        return source.getAppVersion();
    }

    @Nullable
    @Override
    public String getAppName() {
        return source.getAppName();
    }

    @Nullable
    @Override
    public String getUserAgent() {
        return source.getUserAgent();
    }

    @NonNull
    @Override
    public String getCarrierName() {
        return source.getCarrierName();
    }

    @Nullable
    @Override
    public String getCarrierId() {
        return source.getCarrierId();
    }

    @Nullable
    @Override
    public String getImei() {
        return source.getImei();
    }

    @Nullable
    @Override
    public String getImsi() {
        return source.getImsi();
    }

    @Override
    public boolean isLimitAdTrackingEnabled() {
        return source.isLimitAdTrackingEnabled();
    }

    @Override
    public int getSdkInt() {
        return source.getSdkInt();
    }

    @Nullable
    @Override
    public String getPackageVersionName() {
        return source.getPackageVersionName();
    }

    @Nullable
    @Override
    public Location getLocation() {
        // Location is passed through as the delegate's own object. An override that wants to
        // adjust it should return its own Location rather than change the shared one.
        return source.getLocation();
    }

    @Nullable
    @Override
    public String getCountry() {
        return source.getCountry();
    }

    @Nullable
    @Override
    public String getNetworkCountry() {
        return source.getNetworkCountry();
    }

    @Nullable
    @Override
    public String getSdkVersion() {
        return source.getSdkVersion();
    }

    @Override
    public int getDeviceIdentifier() {
        return source.getDeviceIdentifier();
    }
}
