/*
 * Holds the SDK's configuration. This covers fixed constants, app and device facts read once in
 * the constructor, and tunable scan, retry and timing values loaded from the private "k_sp"
 * preferences with hard-coded defaults. The constructor loads the tunables and regions, then
 * derives the package, app name and version, device capabilities, logger tag, credentials and HTTP
 * user agent. refreshParams reloads only the tunables and regions. parseRegions turns the stored
 * region UUID strings into AltBeacon Region filters.
 */
package com.k.basemanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;
import com.k.basemanager.SdkParameter.ParametersInterface;
import com.k.basemanager.Utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;

/**
 * {@link Config} is a configuration container which will be passed to the manager {@link BaseManager}
 */
public class Config extends ParametersInterface {

    public static final Uri BASE_URL = Uri.parse("https://sdk.vendor.example/api");
    public static final Uri BASE_URL_DEBUG = Uri.parse("https://preprod.sdk.vendor.example/api");
    /**
     * Returned by isDebugBuild, which selects BASE_URL_DEBUG in getBaseUrl, the fixed values in
     * initSdkParameters and the debug call in KAnalyticsTag; while false, the release paths apply.
     */
    private final boolean DEBUG = false;

    /*===================================
     * Constant Parameters
    ====================================*/

    private final String SDK_VERSION = "1.7.2";
    /**
     * Handed out unchanged by getIbeaconLayout, in the AltBeacon parser layout format.
     */
    private final String IBEACON_LAYOUT = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24";

    /**
     * Gates the Wi-Fi lookup in the constructor; while false, wifiState stays false unless
     * setWifiState changes it.
     */
    private boolean enableWifiState = false;

    private String mAppToken;
    private String mSecret;
    private String mLoggerTag;
    private String appName;
    private String appVersion;
    private String packageName;
    private String userAgent;
    private String mAppNameNormalized;
    private ImmutableSet<String> regions;
    private boolean wifiState = false;
    private boolean hasBLE;
    private DisplayMetrics metrics;
    private Point screenSize;

    /*===================================
     * Parameters with default values
     ==================================*/
    private long background_scan_duration;
    /**
     * Like the other durations and periods in this block, this is in milliseconds, going by the
     * one-week and thirteen-month notes on the defaults.
     */
    private long background_scan_period;
    /**
     * Stored as a float preference and truncated to int on load, so 12.9 becomes 12.
     */
    private int bluetooth_reset_sampling_percentage;
    private long foreground_scan_duration;
    private long foreground_scan_period;
    private long foreground_duration;
    private long huawei_background_scan_period;
    private long tracking_authorization_interval;
    private int startRanging;
    private int maxRetryNb;
    private long baseRetry;
    private float retryBackoff;
    private long maxRetryDelay;
    private long dedupDelta;
    private long debouncerDelay;
    private long configuration_event_check_interval;

    public Config(Context context, String loggerTag, String token, String secret){
        initSdkParameters(context);
        initRegions(context);

        // Optional.fromNullable turns a null package name into "unknown".
        packageName = Optional.fromNullable(context.getPackageName()).or("unknown");
        // Uses the app_name string resource of the host package. Without one, getIdentifier gives
        // 0 and the name becomes "unknown".
        int appNameId = context.getResources().getIdentifier("app_name", "string", context.getPackageName());
        appName = appNameId != 0 ? context.getResources().getText(appNameId).toString() : "unknown";
        mAppNameNormalized = Utils.normalizeString(appName);
        appVersion = getAppVersion(context);
        hasBLE = Utils.hasBLE(context);
        metrics = Utils.getMetrics(context);
        screenSize = Utils.getScreenRes(context);
        mLoggerTag = loggerTag;
        mAppToken = token;
        mSecret = secret;
        // A null http.agent property concatenates as the text "null". The parts are space
        // separated: agent, normalized app name slash version, then "sdkv/" followed by
        // SDK_VERSION.
        userAgent = System.getProperty("http.agent") + " " + mAppNameNormalized + "/" + appVersion + " sdkv/" + SDK_VERSION;

        // The Wi-Fi status is read only here, once, and only when enableWifiState is set.
        if(enableWifiState) wifiState = Utils.getWifiStatus(context);
    }

    @NonNull
    private String getAppVersion(Context context) {
        String appVersion = "unknown";
        try {
            appVersion = Optional.fromNullable(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName).or("unknown");
        } catch (PackageManager.NameNotFoundException e) { }
        return appVersion;
    }

    /**
     * Falls back to eight built-in UUID strings when the key is absent; ImmutableSet.copyOf
     * snapshots the result, so getRegions never hands out the preferences' own set.
     */
    private void initRegions(Context context) {
        SharedPreferences sp = context.getSharedPreferences("k_sp", Context.MODE_PRIVATE);
        this.regions = ImmutableSet.copyOf(sp.getStringSet("com_k_sdk_parameters_regions", new HashSet<String>(Arrays.asList("e6b7716e-df7a-4e61-9469-6b1a1f9a11fe", "cb77a7ef-e3f6-4375-baed-a107205dae7f", "af09fc2f-bc0a-4ca1-afbf-8f1c17496783", "79da019a-bb25-4b07-bdbf-489e350577b9", "cb8c1c19-86f9-4e56-b1a0-948cb4992581", "7e34161f-e71a-454a-9594-09b891584f4a", "aab7420a-c255-4ec2-bddf-045e619140dc", "94301127-8936-44ed-a472-f0bf610b1523"))));
    }

    /**
     * Uses the same "k_sp" file as the regions. The release defaults give a 10 s background scan
     * every 300 s, or every 1,200,000 ms (20 min) on the Huawei path. They also give a weekly
     * configuration check and a 390-day tracking authorization interval.
     */
    private void initSdkParameters(Context context) {
        final SharedPreferences sharedPreferences = context.getSharedPreferences("k_sp", Context.MODE_PRIVATE);

        if(DEBUG){
            background_scan_duration = 10000;
            background_scan_period = 20000;
            huawei_background_scan_period = 20000;
            bluetooth_reset_sampling_percentage = 10;
            configuration_event_check_interval = 5000;
            tracking_authorization_interval = 5000;
        } else {
            background_scan_duration = sharedPreferences.getLong("com_k_sdk_parameters_bg_scan_duration", 10000);
            background_scan_period = sharedPreferences.getLong("com_k_sdk_parameters_bg_scan_period", 300000);
            huawei_background_scan_period = sharedPreferences.getLong("com_k_sdk_parameters_bg_scan_period_huawei", 1200000);
            bluetooth_reset_sampling_percentage = (int) sharedPreferences.getFloat("com_k_sdk_parameters_bt_reset_sampling", 10);
            configuration_event_check_interval = sharedPreferences.getLong("com_k_sdk_parameters_config_event_check_interval", 604800000); /* 1 week = 604800000 */
            tracking_authorization_interval = sharedPreferences.getLong("com_k_sdk_parameters_tracking_auth_interval", 33696000000L); /* 13 months = 33696000000L */
        }

        // The foreground values ignore DEBUG: by default, 15 s scans every 150 s and a 35 s
        // foreground duration.
        foreground_scan_duration = sharedPreferences.getLong("com_k_sdk_parameters_fg_scan_duration", 15000);
        foreground_scan_period = sharedPreferences.getLong("com_k_sdk_parameters_fg_scan_period", 150000);
        foreground_duration = sharedPreferences.getLong("com_k_sdk_parameters_fg_duration", 35000);

        startRanging = sharedPreferences.getInt("com_k_sdk_parameters_start_ranging", 0);

        // Retry defaults are up to 5 attempts, a 1000 ms base, a 1.3 backoff factor and a 5000 ms
        // ceiling; the getters only hand these numbers out.
        maxRetryNb = sharedPreferences.getInt("com_k_sdk_parameters_max_retry_nb", 5);
        baseRetry = sharedPreferences.getLong("com_k_sdk_parameters_base_retry", 1000);
        retryBackoff = sharedPreferences.getFloat("com_k_sdk_parameters_retry_backoff", 1.3f);
        maxRetryDelay = sharedPreferences.getLong("com_k_sdk_parameters_max_retry_delay", 5000);

        dedupDelta = sharedPreferences.getLong("com_k_sdk_parameters_dedup_delta", 2000);
        debouncerDelay = sharedPreferences.getLong("com_k_sdk_parameters_debouncer_delay", 5000);
    }

    /**
     * Reloads only the preference-backed tunables and regions; app name, version, user agent,
     * metrics and Wi-Fi state keep their constructor values.
     */
    public void refreshParams(Context context) {
        initSdkParameters(context);
        initRegions(context);
    }

    public String getAppName() { return appName; }

    public String getAppSecret() { return mSecret; }

    public String getAppToken() { return mAppToken; }

    public String getAppVersion() { return appVersion; }

    public long getBackgroundScanDuration() { return background_scan_duration; }

    /**
     * Huawei devices on Android 9 (P) or later get the separate Huawei period, 1,200,000 ms by
     * default instead of 300,000; the comparison ignores case.
     */
    public long getBackgroundScanPeriod() {
        if(Build.MANUFACTURER.toLowerCase().equalsIgnoreCase("huawei") && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P)
            return huawei_background_scan_period;
        return background_scan_period;
    }

    public long getBaseRetry() { return baseRetry; }

    public Uri getBaseUrl(){
        if(isDebugBuild()) return BASE_URL_DEBUG;
        return BASE_URL;
    }

    public int getBluetoothSamplingRate() { return bluetooth_reset_sampling_percentage; }

    public long getConfigurationCheckInterval() { return configuration_event_check_interval; }

    public long getDebouncerDelay() { return debouncerDelay; }

    public long getDedupDelta() { return dedupDelta; }

    public long getForegroundDuration() { return foreground_duration; }

    public long getForegroundScanDuration() { return foreground_scan_duration; }

    public long getForegroundScanPeriod() { return foreground_scan_period; }

    public String getIbeaconLayout() { return IBEACON_LAYOUT; }

    public String getLoggerTag() { return mLoggerTag; }

    public long getMaxRetryDelay() { return maxRetryDelay; }

    public int getMaxRetryNb() { return maxRetryNb; }

    public DisplayMetrics getMetrics() { return metrics; }

    public String getPackageName() { return packageName; }

    public ImmutableSet<String> getRegions() { return regions; }

    public float getRetryBackoff() { return retryBackoff; }

    public Point getScreenSize() { return screenSize; }

    /**
     * Only a stored 1 yields true; the default 0 and any other number yield false.
     */
    public boolean getStartRanging() { return (startRanging == 1)?true:false; }

    public long getTrackingAuthorizationInterval() { return tracking_authorization_interval; }

    public String getUserAgent() { return userAgent; }

    public String getVersion() { return SDK_VERSION; }

    public boolean getWifiState() { return wifiState; }

    public boolean hasBLE() { return hasBLE; }

    public boolean isDebugBuild() { return DEBUG; }

    public boolean isWifiStateEnabled() { return enableWifiState; }

    public void setWifiState(boolean state) { this.wifiState = state; }

    /**
     * Builds one AltBeacon Region per stored UUID, named k.region.0, k.region.1 and so on in set
     * iteration order. The second and third identifiers are null, so any major and minor match. An
     * empty set gives an empty list.
     */
    public ArrayList parseRegions(){
        ArrayList beaconRegions = new ArrayList<>();

        int count = 0;
        Iterator<String> iterator = regions.iterator();
        while (iterator.hasNext()) {
            String filter = iterator.next();
            beaconRegions.add(new Region("k.region." + count, org.altbeacon.beacon.Identifier.parse(filter), null, null));
            count++;
        }

        return beaconRegions;
    }
}
