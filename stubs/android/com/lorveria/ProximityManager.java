// Stand-in for an internal of the LorveRia SDK that the first commit lacks: the SDK's manager
// behind ProximityKitFacade. It keeps the SDK's state on the device (active flag, extra ids, consents) and
// hands on to the first commit's DeviceDataManager, ApiManager and CmpManager (the consent window, whose
// config and page the stand-in server serves). The SDK's other servers (places, local channels,
// departments) can't be had here: place and channel look-ups find nothing; the fixes the SDK's location
// receiver hands on are only logged (they would go to its geodata server).
package com.lorveria;

import android.app.Activity;
import android.content.Context;
import android.location.Location;

import com.lorveria.cmp.CmpListener;
import com.lorveria.cmp.CmpManager;
import com.lorveria.consents.ConsentsManager;
import com.lorveria.device.DeviceDataManager;
import com.lorveria.device.SdkConfigState;
import com.lorveria.geodata.places.SPTPlaceCallbackConfig;
import com.lorveria.helper.LogManager;
import com.lorveria.iab.IabConsent;
import com.lorveria.locServices.LocationCallback2;
import com.lorveria.locdialog.LocDialogFacade;
import com.lorveria.network.ApiManager;
import com.lorveria.toolbox.SPTExtraIds;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ProximityManager implements LocationCallback2 {
    private static ProximityManager instance;

    public final LocDialogFacade locDialog = new LocDialogFacade();
    public final ApiManager apiManager;
    private final DeviceDataManager deviceDataManager;
    private final List<SPTPlaceCallbackConfig> placeCallbacks = new ArrayList<>();
    private final CmpManager cmpManager;
    private LorveRia.GeoDataHandler geoDataHandler;

    private ProximityManager(Context context) {
        SdkConfigState.loadManifestConfig(context);
        deviceDataManager = new DeviceDataManager(context);
        apiManager = new ApiManager(context, SdkConfigState.appKey, SdkConfigState.appSecret, deviceDataManager.getId());
        applyPreInitConsents(context);
        // The SDK's follow-ups of a choice (device update, location start) need its servers: none here.
        cmpManager = new CmpManager(context, new ConsentsManager(context), apiManager, new CmpListener() {
            @Override
            public void onConsentsUpdated(Context context, boolean fromSettings) {
            }

            @Override
            public void onCompletion(Context context) {
            }
        });
        cmpManager.resetCmpData(context);
    }

    public static synchronized ProximityManager getInstance(Context context) {
        if (instance == null) instance = new ProximityManager(context.getApplicationContext());
        return instance;
    }

    private static void applyPreInitConsents(Context context) {
        ConsentsManager.PreInitConsent pending = ConsentsManager.getPreInitConsent();
        if (pending.geoData != null) new IabConsent().setGeoDataConsent(pending.geoData, context);
        if (pending.geoMedia != null) new IabConsent().setGeoMediaConsent(pending.geoMedia, context);
        if (pending.sdk != null) ConsentsManager.setSdkConsent(context, pending.sdk);
    }

    @Override
    public void onLocationReceived(Context context, Location location) {
        LogManager.logIfInternalEnabled("ProximityManager", "location " + location, LogManager.Level.DEBUG);
    }

    public void setCmpEventsHandler(LorveRia.CMPEventsHandler handler) {
        cmpManager.cmpEventsHandler = handler;
    }

    public void setGeoDataHandler(LorveRia.GeoDataHandler handler) {
        geoDataHandler = handler;
    }

    public void setActive(Context context, boolean active) {
        DeviceDataManager.setActive(active, context.getApplicationContext());
    }

    public void setExtraIds(Context context, SPTExtraIds ids) {
        deviceDataManager.saveExtraIds(context, ids);
    }

    public void setSdkConsent(Context context, boolean consent) {
        ConsentsManager.setSdkConsent(context, consent);
    }

    public boolean isConsentGivenForPurposeStack(Context context, int stackId) {
        return new IabConsent().isCustomPurposeConsentGiven("stack" + stackId, context);
    }

    /** Asks for the CMP config when due; the window opens once a config is there (see CmpManager.startCmp). */
    public boolean startCmp(Activity activity) {
        cmpManager.requestCmpApi(activity, apiManager);
        return cmpManager.startCmp(activity, CmpManager.CmpDisplayType.onDemand);
    }

    public void showCmpConsents(Context context) {
        cmpManager.startCmp((Activity) context, CmpManager.CmpDisplayType.settings);
    }

    public void migrateCmpConfig(Context context, JSONObject cmpConfig, JSONObject advertConfig) {
        cmpManager.migrateCmp(context, cmpConfig, advertConfig);
    }

    /** Permissions are asked by the app itself. */
    public void updateAndroidPermissions(Activity activity, String[] permissions) {
    }

    public boolean requestPermissions(Activity activity) {
        return false;
    }

    public boolean requestLocationPermissions(Activity activity) {
        return false;
    }

    public boolean requestBackgroundLocPermission(Activity activity) {
        return false;
    }

    public void setDepartmentChangeCallback(Context context, int callbackId) {
    }

    public void getDepartment(Context context, LorveRia.Departments.DepartmentCallback callback) {
    }

    public void setPlaceCallback(Context context, SPTPlaceCallbackConfig config) {
        placeCallbacks.add(config);
    }

    /** Places are learnt from visits the SDK's server computes; none is known here. */
    public boolean isAtPlace(SPTPlaceCallbackConfig.PlaceType place) {
        return false;
    }

    public boolean isPlaceCallbackAvailable(Context context, SPTPlaceCallbackConfig.PlaceType place) {
        return false;
    }

    public void refreshLocalChannels(Context context) {
    }

    public void getLocalChannels(Context context, SPTLocalChannels.Callback callback) {
    }
}
