/*
 * Supplies device facts to the base device-info type, including screen size, orientation, locale,
 * user agents, Android ID, device format and last location. It reads them from Android system
 * services and resources through the application context. The user agents, Android ID and device
 * format come from LazyValue holders that the constructor builds around this class's own reader
 * methods. Location comes from a CachedValue built around resolveLastLocation. Screen size and
 * orientation are read from the resources on every call, so they follow configuration changes.
 */
package com.zalnenor.android.min;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.zalnenor.android.R;
import com.zalnenor.proto.DeviceFormat;
import com.zalnenor.proto.DeviceOrientation;

import java.util.Arrays;
import java.util.Locale;

public class DeviceInfoProvider2 extends BaseDeviceInfo {

    public final Context appContext;
    public final LazyValue<DeviceFormat> deviceFormatSource;
    public final LazyValue<String> httpAgentSource;
    public final LazyValue<String> webViewAgentSource;
    public final LazyValue<String> androidIdSource;
    public final CachedValue<Location> lastLocationSource;
    public final KeyExtractor<Locale, String> localeMapper;

    public DeviceInfoProvider2(@NonNull ConfigSource configSource, @NonNull Context context, @NonNull KeyExtractor<Locale, String> localeMapper) {
        super(configSource);

        // Keeps the application context rather than the one passed in, so the long-lived fields do
        // not tie this object to an Activity's lifetime.
        this.appContext = context.getApplicationContext();
        this.localeMapper = localeMapper;
        deviceFormatSource = new LazyValue<>(this::resolveDeviceFormat);
        httpAgentSource = new LazyValue<>(this::readHttpAgent);
        webViewAgentSource = new LazyValue<>(this::readWebViewUserAgent);
        androidIdSource = new LazyValue<>(this::readAndroidId);
        lastLocationSource = new CachedValue<>(this::resolveLastLocation, 5000);
    }

    /**
     * Reads the current Device Location from the Android system.
     * Returns NULL if no location could be read.
     */
    public final
    @Nullable Location resolveLastLocation() {

        // location providers paired with the permission each one requires
        final String[][] permissions = {
                {LocationManager.GPS_PROVIDER, Manifest.permission.ACCESS_FINE_LOCATION},
                {LocationManager.NETWORK_PROVIDER, Manifest.permission.ACCESS_COARSE_LOCATION},
        };

        LocationManager manager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);

        // first enabled provider with a fix from the last five minutes
        return ChainedList.ofNullable(Arrays.asList(permissions))
                .filter(this::hasPermission)
                .map(i -> i[0])
                .filter(manager::isProviderEnabled)
                .map(manager::getLastKnownLocation)
                .filter(l -> l != null && (System.currentTimeMillis() - l.getTime() <= (5 * 60 * 1000)))
                .reduce((a, b) -> a == null ? b : a, null);
    }

    private boolean hasPermission(String[] i) {
        // Index 1 of each pair is the permission; index 0, the provider name, is only used after
        // this filter.
        return ContextCompat.checkSelfPermission(appContext, i[1]) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public @NonNull
    String getWebViewUserAgent() {
        return webViewAgentSource.get();
    }


    /**
     * Reads the current device Format from system resources.
     */
    public final DeviceFormat resolveDeviceFormat() {
        // The answer comes from a boolean resource, so it follows whichever resource qualifiers
        // the system picks for the current configuration.
        if (appContext.getResources().getBoolean(R.bool.feedad_tablet))
            return DeviceFormat.DeviceFormatTablet;
        else
            return DeviceFormat.DeviceFormatPhone;
    }

    @SuppressLint("HardwareIds")
    public final String readAndroidId() {
        return Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public final String readHttpAgent() {
        try {
            return System.getProperty("http.agent");
        } catch (SecurityException e) {
            return "";
        }
    }

    public final String readWebViewUserAgent() {
        return WebSettings.getDefaultUserAgent(appContext);
    }

    @Override
    public int getScreenWidthDp() {
        DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();
        // Pixels divided by density gives dp, e.g. 1080 px at density 2.625 is 411.43, floored to
        // 411.
        float dpWidth = metrics.widthPixels / metrics.density;
        return (int) Math.floor(dpWidth);
    }

    @Override
    public int getScreenHeightDp() {
        DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();
        float dpHeight = metrics.heightPixels / metrics.density;
        return (int) Math.floor(dpHeight);
    }

    @Override
    public @Nullable
    String getDeviceName() {
        return Build.DEVICE;
    }

    @Override
    public @NonNull
    String getLocaleName() {
        // The format of the locale string is decided entirely by the injected localeMapper.
        return localeMapper.apply(Locale.getDefault());
    }

    @Override
    public @NonNull
    String getHttpAgent() {
        return httpAgentSource.get();
    }

    @Override
    public @Nullable
    String getModel() {
        return Build.MODEL;
    }

    @Override
    public @Nullable
    Location getLocation() {
        return lastLocationSource.get();
    }

    @Override
    public @NonNull
    DeviceOrientation getOrientation() {
        switch (appContext.getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                return DeviceOrientation.DeviceOrientationPortrait;
            case Configuration.ORIENTATION_LANDSCAPE:
                return DeviceOrientation.DeviceOrientationLandscape;
            // Any other configuration value, such as undefined, maps to Unknown.
            default:
                return DeviceOrientation.DeviceOrientationUnknown;
        }
    }

    @Override
    public @Nullable
    String getAndroidId() {
        return androidIdSource.get();
    }

    @Override
    public @NonNull
    String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    @Override
    public @NonNull
    DeviceFormat getDeviceFormat() {
        return deviceFormatSource.get();
    }
}
