/*
 * Holds the device identity and the saved device state, and decides when device data must be
 * posted. The constructor loads the extra IDs and the stored state, creating and saving a fresh
 * state if none exists. It reuses the stored ID, or makes a random UUID and marks the device as
 * new. fetchAdvertisingId starts an asynchronous lookup whose callback stores the tracking flag
 * and the advertising ID and then notifies the caller. After a post, updateSdkEnabled persists the
 * ID and records the server's enabled flag and the success time, and saveSentParams merges the
 * sent values so shouldSendDevice can detect changes.
 */
package com.lorveria.device;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorveria.consents.ConsentsManager;
import com.lorveria.events.EventManager;
import com.lorveria.helper.LogManager;
import com.lorveria.helper.SharedPrefHelper;
import com.lorveria.toolbox.SPTExtraIds;

import java.util.Date;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceDataManager {


    // DEVICE DATA FIELDS
    public DeviceData deviceIdentity;
    public SPTDeviceState deviceState;

    /**
     * True only until the generated ID is first persisted by updateSdkEnabled; an ID found in
     * storage starts this as false.
     */
    private boolean isNewDevice;
    /**
     * The current advertising-ID lookup, if any; fetchAdvertisingId cancels it before starting
     * another, and it is cleared once its result is handled.
     */
    private FetchGaidTask fetchTask;

    public interface SaveCallback {
        void onFinished();
    }

    public DeviceDataManager(@NonNull Context context) {
        deviceIdentity = new DeviceData();
        deviceIdentity.setExtraIds(SptExtraIdsStore.loadExtraIds(context));
        deviceState = SPTDeviceState.retrieved(context);
        // With no stored state, a default one is created and saved at once so later reads find it.
        if(deviceState == null){
            deviceState = new SPTDeviceState();
            deviceState.save(context);
        }
        if(SharedPrefHelper.containsKey("SPT_ID", context)) {
            deviceIdentity.setSptid(SharedPrefHelper.getString("SPT_ID", context));
            this.isNewDevice = false;
        } else {
            // With no stored ID, a random UUID is used, but it is only written to storage by
            // persistId after the first server reply.
            deviceIdentity.setSptid(UUID.randomUUID().toString());
            this.isNewDevice = true;
        }
    }

    public static void setActive(boolean active, Context context) {
        // Stored as an int flag; isActive reads 0 as inactive.
        int sptActive = (active) ? 1 : 0;
        SharedPrefHelper.storeInt(context, "SPT_IS_ACTIVE", sptActive);
    }

    private void persistId(@NonNull Context context) {
        this.isNewDevice = false;
        SharedPrefHelper.storeString("SPT_ID", deviceIdentity.getSptid(), context);
    }

    @Nullable
    public String getId() {
        return this.deviceIdentity.getSptid();
    }

    public static boolean isActive(@NonNull Context context) {
        // A missing key counts as active, so the SDK stays active until setActive(false) is
        // stored.
        return !SharedPrefHelper.containsKey("SPT_IS_ACTIVE", context)
                || SharedPrefHelper.getInt(context, "SPT_IS_ACTIVE") != 0;
    }

    public void fetchAdvertisingId(Context context, SaveCallback callback) {
        // Cancelling the running lookup stops its onPostExecute, so only the newest request
        // reaches the callback.
        if (fetchTask != null) {
            fetchTask.cancel(true);
        }
        fetchTask = new FetchGaidTask(context, (gaid, isAdTrackingEnabled) -> {
            onAdvertisingIdFetched(context, callback, gaid, isAdTrackingEnabled);
        });
        fetchTask.execute();
        // Starts the app-set ID lookup alongside; onFinished is signalled by the advertising-ID
        // path alone and does not wait for it.
        loadExtraIds(context);
    }

    public void updateSdkEnabled(Context context, JSONObject response) {
        // Defaults to enabled: an empty response, a missing key or a non-boolean value all leave
        // the SDK enabled.
        boolean isSdkEnabled = true;
        if (response.length() > 0 && response.has("enabled")) {
            try {
                isSdkEnabled = response.getBoolean("enabled");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Any handled server reply makes the ID permanent and clears the new-device flag.
        persistId(context);
        this.deviceState.isSdkEnabled = isSdkEnabled;
        // Records the success time that isSuccessExpired later compares against.
        this.deviceState.lastPostDeviceDate = new Date().getTime();
        this.deviceState.save(context);
    }

    public boolean shouldSendDevice(Context context, @NonNull JSONObject currentDeviceParams) {
        // A new device is resent once its last attempt has expired; otherwise a changed priority
        // parameter or an expired last success triggers a send.
        if(DeviceDataUtils.isAttemptExpired(context, this.deviceState.lastPostDeviceAttemptTime) && this.isNewDevice){
            return true;
        } else if (DeviceDataUtils.hasPriorityParamChanged(currentDeviceParams, this.deviceState.sentParamsValues)){
            return true;
        } else {
            return deviceState != null && DeviceDataUtils.isSuccessExpired(context, this.deviceState.lastPostDeviceDate);
        }
    }

    private void onAdvertisingIdFetched(Context context, SaveCallback callback, String gaid, boolean isAdTrackingEnabled) {
        this.deviceState.isAdTrackingEnabled = isAdTrackingEnabled;
        this.deviceState.save(context);
        // A null advertising ID, from a failed or unavailable lookup, is replaced by a fixed
        // placeholder so the identity gets a non-null value.
        deviceIdentity.setGaid(gaid == null ? "00000000-0000-0000-0000-000000000000" : gaid);
        callback.onFinished();
        fetchTask = null;
    }

    public boolean isSdkEnabled(){
        // Missing state is treated as enabled.
        return this.deviceState != null ? this.deviceState.isSdkEnabled : true;
    }

    private void loadExtraIds(Context context) {
        AppSetIdProvider appSetIdProvider = new AppSetIdProvider();
        // The app-set ID arrives later through setExtraIds and is stored as the identity's uuidV.
        appSetIdProvider.fetchAppSetId(context, this::setExtraIds);
    }

    private void setExtraIds(String uuidV) {
        deviceIdentity.setUuidV(uuidV);
    }

    public void setLastPostAttemptTime(Context context, long lastPostAttemptTime){
        // Saved at once so the attempt time survives a restart and feeds isAttemptExpired.
        this.deviceState.lastPostDeviceAttemptTime = lastPostAttemptTime;
        this.deviceState.save(context);
    }

    @NonNull
    public JSONObject buildDeviceParams(
            Context context,
            ConsentsManager consentsManager,
            EventManager mEventList,
            @Nullable Long lastInstallTime,
            int bluetoothLevel) {
        // A null install time is sent as 0.
        return DeviceDataUtils.buildDeviceParams(
                context,
                consentsManager.getCmpManager(),
                deviceIdentity,
                mEventList,
                deviceState.isAdTrackingEnabled,
                lastInstallTime == null ? 0L : lastInstallTime,
                bluetoothLevel
        );
    }

    public void saveSentParams(Context context, @Nullable JSONObject params) {
        if (params == null) return;
        LogManager.logIfInternalEnabled("DeviceDataManager", "***** Save Sent Params : ", LogManager.Level.DEBUG);
        try {
            // Merges into the existing sent values in place: keys in params overwrite and other
            // keys keep their values, e.g. stored {a:1,b:2} with params {b:3} becomes {a:1,b:3}.
            JSONObject updatedParams = this.deviceState.sentParamsValues;
            Iterator<String> keysItr = params.keys();
            while (keysItr.hasNext()) {
                String key = keysItr.next();
                updatedParams.put(key, params.get(key));
            }
            this.deviceState.sentParamsValues = updatedParams;
            this.deviceState.save(context);
        } catch (JSONException e) {
            // On a JSON error the remaining keys are skipped and the state is not saved.
            LogManager.logIfInternalEnabled("DeviceDataManager", "Saving deviceState", LogManager.Level.DEBUG);
        }
    }

    public String getAdvertisingId(){
        return deviceIdentity.getGaid();
    }

    public void saveExtraIds(Context context, @NonNull SPTExtraIds extraIds) {
        // merge with preloaded ExtraIds
        SPTExtraIds mergedExtraId = DeviceDataUtils.mergeExtraIds(SptExtraIdsStore.loadExtraIds(context), extraIds);
        // The merged result replaces the in-memory IDs and is written back, so the next
        // constructor loads it.
        deviceIdentity.setExtraIds(mergedExtraId);
        SptExtraIdsStore.saveExtraIds(context, mergedExtraId);
    }
}
