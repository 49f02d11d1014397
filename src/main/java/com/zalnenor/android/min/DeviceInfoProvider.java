package com.zalnenor.android.min;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

/**
 * Reads device and network details from system services, each gated on its runtime permission.
 * Without a permission a value comes back as 0 or null, not as an error.
 */
public class DeviceInfoProvider extends BaseInfoProvider {
    public final Context appContext;

    public final CachedSupplier<String> deviceIdCache;
    public final CachedSupplier<String> phoneNumberCache;
    public final CachedSupplier<String> simOperatorCache;
    public final CachedSupplier<String> networkOperatorCache;
    public final ThrottledSupplier<Integer> networkTypeCache;

    public DeviceInfoProvider(@NonNull ConfigSource s, @NonNull Context context) {
        super(s);
        // The application context is kept so the provider never holds an Activity.
        this.appContext = context.getApplicationContext();

        // Initialize the caches with the same suppliers as the public methods
        deviceIdCache = new CachedSupplier<>(this::queryDeviceId);
        phoneNumberCache = new CachedSupplier<>(this::queryPhoneNumber);
        simOperatorCache = new CachedSupplier<>(this::querySimOperatorName);
        networkOperatorCache = new CachedSupplier<>(this::queryNetworkOperator);

        // 1000 is the throttle window in milliseconds, matching the once-per-second note on
        // getNetworkType2.
        networkTypeCache = new ThrottledSupplier<>(this::queryNetworkType, 1000);
    }

    /**
     * Internal method to get the network type and connection state at the current instant.
     *
     * @return 0 if offline or unknown, 1 if connected but not via mobile data,
     * 2, 4 or 8 for 2G, 3G or LTE mobile data.
     */
    public final int queryNetworkType() {
        // ACCESS_NETWORK_STATE is needed to check if the device is online
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_NETWORK_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            // Without this permission the result is 0, the same as offline or unknown.
            return 0;
        }

        // if the device does not have an active connection, it is offline
        final NetworkInfo infos = ((ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        // A connection that is still being set up already counts as online.
        if (infos == null || !infos.isConnectedOrConnecting()) {
            return 0;
        }

        // if the device is not using mobile data, return early
        if (infos.getType() != ConnectivityManager.TYPE_MOBILE) {
            // 1 covers Wi-Fi, Ethernet and any other non-mobile transport.
            return 1;
        }

        // the device is using mobile data, get more info
        final boolean readTelephony = ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
        if (!readTelephony) {
            // Mobile data without READ_PHONE_STATE gives 0, the same as offline, because the
            // generation cannot be read.
            return 0;
        }

        // grab the phone's network mode
        final TelephonyManager m = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        // Results are distinct powers of two (2, 4, 8) and never collide with 0 or 1. Types not
        // listed here, such as NETWORK_TYPE_NR, fall to the default 0.
        switch (m.getNetworkType()) {
            // 2G
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return 2;
            // 3G
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return 4;
            // 4G
            case TelephonyManager.NETWORK_TYPE_LTE:
                return 8;
            // unknown network type
            default:
                return 0;
        }
    }

    /**
     * Internal method to get the device's id (see {@link #getDeviceId()}).
     *
     * @return The device id
     */
    @SuppressLint("HardwareIds")
    public final String queryDeviceId() {
        // Recent Android versions throw a SecurityException here for regular apps; readTelephony
        // turns that into null.
        return readTelephony(TelephonyManager::getDeviceId);
    }

    /**
     * Internal method to get the device's current network operator (see {@link #getNetworkOperator()}).
     *
     * @return The current network operator.
     */
    public final String queryNetworkOperator() {
        return readTelephony(TelephonyManager::getNetworkOperator);
    }

    /**
     * Internal method to get the device's phone number.
     *
     * @return The telephone number.
     */
    @SuppressLint("HardwareIds")
    public final String queryPhoneNumber() {
        // getLine1Number may itself return null or an empty string when the SIM does not provide a
        // number.
        return readTelephony(TelephonyManager::getLine1Number);
    }

    /**
     * Internal method to get the name of the SIM operator (see {@link #getSimOperatorName()}).
     *
     * @return The name of the SIM operator.
     */
    public final String querySimOperatorName() {
        return readTelephony(TelephonyManager::getSimOperatorName);
    }

    /**
     * Reads from the telephony service via a Mapper.
     * @param reader A mapper from the TelephonyManager to the value of interest, called if the app has the required permission.
     * @return The info if the service exists and the app has permission.
     */
    @Nullable
    public final String readTelephony(Mapper<TelephonyManager, String> reader) {
        // Throwable is caught so that a missing telephony service or a SecurityException thrown by
        // the reader gives null.
        try {
            final boolean hasPermission = ContextCompat.checkSelfPermission(appContext,
                    Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
            if (hasPermission) {
                final TelephonyManager m = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);

                return reader.apply(m);
            }
        } catch (Throwable t) {
            // device info might not be available
        }

        return null;
    }

    /**
     * Returns the network type, re-queried at most once per second.
     *
     * @return The current network state of the device (see {@link #queryNetworkType()}).
     */
    @Override
    public int getNetworkType2() {
        return networkTypeCache.get();
    }

    /**
     * Reads the wifi info via the provided mapper.
     * @param reader A mapper from WifiInfo to the value of interest.
     * @return The value if it can be read, null otherwise.
     */
    @Nullable
    public final String readWifiInfo(Mapper<WifiInfo, String> reader) {
        // ACCESS_WIFI_STATE is needed to retrieve Wi-Fi data
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_WIFI_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            // Unlike readTelephony there is no try/catch, so exceptions from the Wi-Fi service
            // reach the caller.
            final WifiManager wifi = (WifiManager) appContext
                    .getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            final WifiInfo conn = wifi.getConnectionInfo();
            if (conn != null) {
                return reader.apply(conn);
            }
        }

        return null;
    }

    @Nullable
    @Override
    public String getDeviceId() {
        // Read through the cache; the query itself goes through readTelephony.
        return deviceIdCache.get();
    }

    @Nullable
    @Override
    public String getSsid() {
        // Read fresh on every call. getSSID wraps UTF-8 names in quotes and returns "<unknown
        // ssid>" when the app lacks location access.
        return readWifiInfo(WifiInfo::getSSID);
    }

    @Nullable
    @Override
    public String getNetworkOperator() {
        return networkOperatorCache.get();
    }

    @Nullable
    @Override
    public String getSimOperatorName() {
        return simOperatorCache.get();
    }

    @Nullable
    @Override
    public String getBssid() {
        return readWifiInfo(WifiInfo::getBSSID);
    }

    @Nullable
    @Override
    public String getPhoneNumber() {
        return phoneNumberCache.get();
    }
}
