package com.lorveria.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.Keep;
import androidx.annotation.RequiresApi;

import com.lorveria.LorveRia;
import com.lorveria.device.SdkConfigState;
import com.lorveria.device.SystemState;
import com.lorveria.helper.LogManager;
import com.lorveria.helper.PermissionUtils;
import com.lorveria.permissions.model.GpsAuthState;
import com.lorveria.permissions.model.SPTGpsAuthServerConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  LocPermissions manager, this class manages the location permissions for the app.
 *
 *  This class will take care of : checking permissions status, asking permissions and
 *  notifying the listener when the permissions changed.
 */
public class LocPermissionManager {
    // Persisted state of the past permission asks
    private GpsAuthState permissionStore;
    private Context context;
    private SPTGpsAuthServerConfig serverConfig;
    private PermissionUpdateListener listener;
    /**
     * Set only by requestLocationPermission. In onDemand mode a prompt is allowed only within 5
     * seconds of this time.
     */
    private Date lastRequestTime;
    /**
     * Holds the pending status poll. cancelPendingCheck clears it.
     */
    private Handler delayHandler;

    public interface PermissionUpdateListener {
        void locPermissionsManagerShallAutoUpdatePermissions(Context context);
    }

    @Keep
    public enum LocationStatus {
        alwaysDenied,
        notDetermined,
        denied,
        always,
        whenInUse
    }

    @Keep
    public enum RequestedPerm {
        FOREGROUND,
        BACKGROUND,
        NONE
    }

    /**
     * Drops every pending poll on this handler, so no status check or listener call follows until
     * another ask schedules one.
     */
    public void cancelPendingCheck() {
        if (delayHandler != null) {
            delayHandler.removeCallbacksAndMessages(null); // Cancel all delayed posts
            delayHandler = null;
        }
    }

    /**
     * Public constructor to instantiate LocPermissionManager. Initialise all the needed objects,
     * including API and local storage
     * @param context : context of the app
     * @param listener : listener to delegate the automatic permissions update
     */
    public LocPermissionManager(Context context, PermissionUpdateListener listener) {
        LogManager.logIfInternalEnabled("LocPermissionManager", "LocPermissionManager init", LogManager.Level.DEBUG);
        // Save the context to have it later
        this.context = context;
        // Get the server config for the perms
        serverConfig = SPTGpsAuthServerConfig.load(context);
        // Save the listener
        this.listener = listener;
        // Load the GpsAuthState
        this.permissionStore = GpsAuthState.load(context);

        // On first run nothing is stored yet. A fresh state is saved immediately so later loads
        // find it.
        if (permissionStore == null) {
            permissionStore = new GpsAuthState();
            permissionStore.save(context);
        }
    }

    public SPTGpsAuthServerConfig getServerConfig() {
        return serverConfig;
    }

    /**
     * Only increments the launch count and persists it. The other stored fields are left
     * unchanged.
     */
    public void resetPermissionStore() {
        permissionStore.incrementLaunchCount();
        permissionStore.save(context);
    }

    public void saveLocationStatus() {
        LocationStatus locationStatus = LocationPermsHelper.getLocationStatus(context);
        permissionStore.setStatus(locationStatus);
        permissionStore.save(context);
    }

    /**
     * Check if we already asked the permission and retry conditions have been reached
     * @param isIos : if true, the iOS promote thresholds are used
     * @return boolean
     */
    private boolean retryLocationAsk(boolean isIos) {
        LogManager.logIfInternalEnabled("LocPermissionManager", "- Retry location ask", LogManager.Level.DEBUG);
        // With no recorded ask, the SystemState creation time is the reference, so the
        // minimum-days window counts from that.
        Long lastAsk = permissionStore.getLastAskTime();
        if (lastAsk == null) {
            SystemState sys = SystemState.getInstance(context);
            lastAsk = sys.getCreationTime();
        }
        // Example: minLaunches 3 and minDays 2 require at least 3 launches and more than 48h since
        // lastAsk.
        if (isIos) {
            return isRequestAllowed(
                    serverConfig.getIosPromoteMinLaunches(),
                    permissionStore.getLaunchCount(),
                    serverConfig.getIosPromoteMinDays(),
                    lastAsk
            );
        } else {
            return isRequestAllowed(
                    serverConfig.getRetryMinLaunches(),
                    permissionStore.getLaunchCount(),
                    serverConfig.getRetryMinDays(),
                    lastAsk
            );
        }
    }

    /**
     * Check condition if we should/could ask the user for consent.
     * @param activity : the activity that could be used to request the permissions
     * @param backgroundLocationNeeded : if true, background location is needed
     * @return boolean
     */
    private boolean shouldRequestConsent(Activity activity, boolean backgroundLocationNeeded) {

        // Gates are checked in order, and the first match returns false. Before M there are no
        // runtime permissions. Above Q with fine granted, no request is made from here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            LogManager.logIfInternalEnabled("LocPermissionManager", "- Android version < M -> No need to ask ;-)", LogManager.Level.DEBUG);
            return false;
        } else if (activity == null) {
            LogManager.logIfInternalEnabled("LocPermissionManager", "- Activity NULL", LogManager.Level.DEBUG);
            return false;
        } else if (LocationPermsHelper.isAlwaysLocationGranted(activity)) { // Location Always granted
            LogManager.logIfInternalEnabled("LocPermissionManager", "- Location Always already granted", LogManager.Level.DEBUG);
            return false;
        } else if (LocationPermsHelper.isFineLocationGranted(activity) && Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            LogManager.logIfInternalEnabled("LocPermissionManager", "Won't handle background perm for Android > 10", LogManager.Level.DEBUG);
            return false;
        } else if (serverConfig == null) {
             LogManager.logIfInternalEnabled("LocPermissionManager", "- Server config not received", LogManager.Level.DEBUG);
            return false;
        } else if (!isModeAllowed(SdkConfigState.getLocationRequestMode(activity))) {
            return false;
        }
        // Either the server's askIfNoConsent flag or a caller needing background location is
        // enough to go on.
        boolean canRequestNoConsent = serverConfig.isAskIfNoConsent() || backgroundLocationNeeded;
        if (!canRequestNoConsent) {
            LogManager.logIfInternalEnabled("LocPermissionManager", "- Ask no consent : " + serverConfig.isAskIfNoConsent(), LogManager.Level.DEBUG);
            LogManager.logIfInternalEnabled("LocPermissionManager", "- Consent        : false", LogManager.Level.DEBUG);
            LogManager.logIfInternalEnabled("LocPermissionManager", "- return FALSE", LogManager.Level.DEBUG);
        }

        return canRequestNoConsent;
    }

    /**
     * Check if the permission state has changed since the last permission ask
     * @param context : Context of the app
     * @return boolean
     */
    public boolean hasUnsentPermissionUpdate(Context context) {
        // True only when fine location is usable and the current status differs from the last
        // saved one.
        boolean canUse = LocationPermsHelper.isFineLocationAllowed(context);
        boolean isActualStatus = LocationPermsHelper.getLocationStatus(context) == permissionStore.getStatus();
        if (canUse && !isActualStatus) {
            LogManager.logIfInternalEnabled("LocPermissionManager", "Loc permissions Updated And Not Sent: ", LogManager.Level.DEBUG);
            LogManager.logIfInternalEnabled("LocPermissionManager", LocationPermsHelper.getLocationStatus(this.context) + " / " +  permissionStore.getStatus(), LogManager.Level.DEBUG);
            return true;
        }

        return false;
    }

    /**
     * Update Server config after receiving new value from API
     * @param serverAnswer : JSON answer from API
     */
    public void updateServerConfig(JSONObject serverAnswer) {
        JSONObject jsonLocationRequest = new JSONObject();
        // A missing or unreadable location_request yields an empty object. A null result from
        // fromJson keeps the previous config, which is saved when present.
        if (serverAnswer.length() > 0 && serverAnswer.has("location_request")) {
            try {
                jsonLocationRequest = serverAnswer.getJSONObject("location_request");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        SPTGpsAuthServerConfig newServerConfig = SPTGpsAuthServerConfig.fromJson(jsonLocationRequest);
        if (newServerConfig != null) {
            serverConfig = newServerConfig;
        }
        if (serverConfig != null) {
            serverConfig.save(context);
        }
    }

    /**
     * Check if first request conditions (launch count and elapsed time) have been reached
     * @param isBackgroundNeeded : if true, background location is needed
     * @return boolean
     */
    private boolean isFirstRequestConditionMet(boolean isBackgroundNeeded) {
        LogManager.logIfInternalEnabled("LocPermissionManager", "- Are First Request Location Conditions Fulfilled", LogManager.Level.DEBUG);
        // The background branch uses the iOS promote thresholds, and the foreground branch uses
        // the ask thresholds. Both count days from the stored last ask time.
        if (isBackgroundNeeded) {
            return isRequestAllowed(
                    serverConfig.getIosPromoteMinLaunches(),
                    permissionStore.getLaunchCount(),
                    serverConfig.getIosPromoteMinDays(),
                    // will there be always a last ask time ?
                    permissionStore.getLastAskTime()
                    );
        } else {
            return isRequestAllowed(
                    serverConfig.getAskMinLaunches(),
                    permissionStore.getLaunchCount(),
                    serverConfig.getAskMinDays(),
                    // will there be always a last ask time ?
                    permissionStore.getLastAskTime()
                    );
        }
    }

    /**
     * From the authorization asked and checked, will decide whether to launch the permissions
     * request popup and which permissions to require
     * @param activity : context of the app
     * @param backgroundLocationNeeded : if true, background location is needed
     * @return boolean
     */
    public boolean requestGpsConsent(Activity activity, boolean backgroundLocationNeeded) {
        // Tries three combinations in priority order and asks for at most one.
        LogManager.logIfInternalEnabled("LocPermissionManager", " *************** Request Gps Consent **********************", LogManager.Level.DEBUG);
        boolean sendAskPerm = false;
        RequestedPerm requestedPerm = RequestedPerm.NONE;
        if (shouldRequestConsent(activity, backgroundLocationNeeded)) {
            if (shouldRequestPermission(true, true)) { //Location Highest required
                requestPermissions(activity, true, true);
                requestedPerm = RequestedPerm.BACKGROUND;
                sendAskPerm = true;
            } else if (shouldRequestPermission(true, false)) { // Location High required
                requestPermissions(activity, true, false);
                requestedPerm = RequestedPerm.FOREGROUND;
                sendAskPerm = true;
            } else if (shouldRequestPermission(false, true)) { // Coarse required
                requestPermissions(activity, false, true);
                sendAskPerm = true;
                requestedPerm = RequestedPerm.BACKGROUND;
            }
        }

        // Only after an actual ask is the state updated and polling started.
        if (sendAskPerm) {
            updateAuthState(requestedPerm);
            scheduleStatusCheck(activity);
        }

        return sendAskPerm;
    }

    /**
     * A prior ask selects the retry thresholds. Otherwise the first-ask thresholds apply.
     */
    private boolean canAskLocation(boolean shouldRequestLoc) {
        if (shouldRequestLoc) {
            if (permissionStore.isAskedForForeground()) {
                return retryLocationAsk(true);
            } else {
                return isFirstRequestConditionMet(true);
            }
        } else {
            if (permissionStore.isAskedForBackground()) {
                return retryLocationAsk(false);
            } else {
                return isFirstRequestConditionMet(false);
            }
        }
    }

    /**
     * Check if time/elapsed conditions to ask for permissions has been reached
     * @param minLaunches : from serverConfig
     * @param currentLaunchCount : saved launch count, updated when the app is launched
     * @param minDays : from serverConfig
     * @param lastTime : last time we asked for permissions
     * @return boolean
     */
    private boolean isRequestAllowed(int minLaunches, int currentLaunchCount, int minDays, long lastTime) {
        // Example: a last ask 72h ago with minDays 2 passes, since 72h exceeds 48h. Exactly 48h
        // fails because the check is strict. Launch count is inclusive (>=).
        long currentTime = System.currentTimeMillis();
        long timeInMs = currentTime - lastTime;

        boolean minLaunchesReached = currentLaunchCount >= minLaunches;
        boolean currentDeltaBiggerThanMinRetry = timeInMs > TimeUnit.DAYS.toMillis(minDays);
        boolean canAsk = minLaunchesReached && currentDeltaBiggerThanMinRetry;

        LogManager.logIfInternalEnabled("LocPermissionManager", "- number launches: " + currentLaunchCount + "/" + minLaunches, LogManager.Level.DEBUG);
        LogManager.logIfInternalEnabled("LocPermissionManager", "- time elapsed: " + (timeInMs / (60 * 60 * 1000)) + "h / " + (TimeUnit.DAYS.toMillis(minDays) / (60 * 60 * 1000)) + "h", LogManager.Level.DEBUG);
        LogManager.logIfInternalEnabled("LocPermissionManager", "==> " + canAsk, LogManager.Level.DEBUG);

        return canAsk;
    }

    /**
     * Schedule a status check for the location permissions to detect when we should send api update
     * @param context : context of the app
     */
    private void scheduleStatusCheck(Context context) {
        // Schedule a check every 3s
        LocationStatus lastStatus = LocationPermsHelper.getLocationStatus(this.context);
        // The no-argument Handler binds to the calling thread's Looper, so this must run on a
        // thread that has one.
        cancelPendingCheck();
        delayHandler = new Handler();
        // Checks once after 3 seconds. An unchanged status reschedules, so polling continues until
        // the status differs from the one captured here.
        delayHandler.postDelayed(() -> onLocationStatusCheck(lastStatus, context), 3000); // 3 seconds delay
    }

    /**
     * Used to request location permission for the app with the modal popup
     * @param activity : activity on which the modal will be launched
     * @param backgroundLocationNeeded : if true, background location is needed
     */
    public boolean requestLocationPermission(Activity activity, boolean backgroundLocationNeeded) {
        // Marks an explicit demand, which onDemand mode accepts for the next 5 seconds.
        lastRequestTime = new Date();
        return requestGpsConsent(activity, backgroundLocationNeeded);
    }

    /**
     * Requests background location alone. From Android 11 it cannot be requested together with
     * foreground location.
     */
    @RequiresApi(api = Build.VERSION_CODES.R)
    public boolean requestBackgroundPermission(Activity activity) {
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        PermissionUtils.requestPermissions(activity, permissions.toArray(new String[0]));
        return true;
    }

    /**
     * Check if permission can need to be asked
     * @param isFineLocation : based on the needs of the app
     * @param isBackgroundNeeded : based on the needs of the app
     * @return boolean
     */
    private boolean shouldRequestPermission(boolean isFineLocation, boolean isBackgroundNeeded) {

        // onDemand mode with a recorded demand bypasses the launch and day thresholds.
        boolean isOnboardingReady = SdkConfigState.getLocationRequestMode(context) == LorveRia.LocationRequestMode.onDemand && lastRequestTime != null;
        boolean isAllowedByTimings = canAskLocation(isBackgroundNeeded);

        if (!isOnboardingReady && !isAllowedByTimings) {
            LogManager.debug("LocPermissionManager", "Couldn't ask for loc permission, timing not matching");
            return false;
        }

        LogManager.logIfInternalEnabled("LocPermissionManager", "- Should request fine: " + isFineLocation + ", background: " + isBackgroundNeeded, LogManager.Level.DEBUG);

        // Below Q there is no separate background permission, so every combination passes. From Q
        // on, a background request passes only once fine location is granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            LogManager.logIfInternalEnabled("LocPermissionManager", "- Android version >= M", LogManager.Level.DEBUG);

        } else {
            SPTGpsAuthServerConfig.ServerAskType serverAskType = serverConfig.getIosAskMode();
            LogManager.logIfInternalEnabled("LocPermissionManager", "- Android version >= 10", LogManager.Level.DEBUG);
            LogManager.logIfInternalEnabled("LocPermissionManager", "- Server Ask Type: " + serverAskType.stringRepresentation(), LogManager.Level.DEBUG);
            LogManager.logIfInternalEnabled("LocPermissionManager", "- InUse permission granted: " + hasBackgroundPermission(), LogManager.Level.DEBUG);

            if (isBackgroundNeeded) {
                return hasBackgroundPermission();
            }
        }
        return true;
    }

    private boolean isModeAllowed(LorveRia.LocationRequestMode mode) {
        switch (mode) {
            case onDemand:
                if (lastRequestTime == null) {
                    LogManager.logIfInternalEnabled("LocPermissionManager", "- Check Manager Mode: OnDemand, wait demand -> false", LogManager.Level.DEBUG);
                    return false;
                }

                Date now = new Date();
                long interval = now.getTime() - lastRequestTime.getTime();
                // Example: a demand at t passes a check at t+4s but fails at t+6s.
                if(interval > 5 * 1000) {
                    LogManager.logIfInternalEnabled("LocPermissionManager", "- Check Manager Mode: OnDemand, no cached demand in last 5s -> false", LogManager.Level.DEBUG);
                    return false;
                }

                LogManager.logIfInternalEnabled("LocPermissionManager", "- Check Manager Mode: OnDemand + demand made -> true", LogManager.Level.DEBUG);
                return true;

            case serverBased:
                LogManager.logIfInternalEnabled("LocPermissionManager", "- Check Manager Mode: ServerBased -> true", LogManager.Level.DEBUG);
                return true;

            default:
                break;
        }

        return false;
    }

    /**
     * A changed status stops polling and hands over to the listener. An unchanged status schedules
     * the next check.
     */
    private void onLocationStatusCheck(LocationStatus lastStatus, Context context) {
        LocationStatus newStatus = LocationPermsHelper.getLocationStatus(this.context);

        if(newStatus == lastStatus) {
            // schedule again
            scheduleStatusCheck(context);
        } else {
            // call listener for permissions update
            this.listener.locPermissionsManagerShallAutoUpdatePermissions(context);
        }
    }

    /**
     * Above R, fine is requested together with coarse, as Android 12 expects. Background is added
     * to the same request only on Q. From R on it needs its own request.
     */
    void requestPermissions(Activity activity, boolean isFineLocation, boolean isBackgroundNeeded) {
        List<String> permissionsToAsk = new ArrayList<>();
        if (isFineLocation) {
            permissionsToAsk.add(Manifest.permission.ACCESS_FINE_LOCATION);
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                permissionsToAsk.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
        } else {
            permissionsToAsk.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        //Adds the background permission if it is needed and if the version is at least Q and less than R
        if (isBackgroundNeeded && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Build.VERSION.SDK_INT < Build.VERSION_CODES.R)) {
            permissionsToAsk.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permsArr = permissionsToAsk.toArray(new String[0]);
            LogManager.logIfInternalEnabled("LocPermissionManager", "Request GPS Perms: " + Arrays.toString(permsArr), LogManager.Level.DEBUG);
            PermissionUtils.requestPermissions(activity, permsArr);
        }
    }

    /**
     * Records the ask, resets the launch count and stamps the time, so the retry thresholds count
     * from this ask.
     */
    private void updateAuthState(RequestedPerm permission) {
        LogManager.logIfInternalEnabled("LocPermissionManager", "- update GPS Auth State", LogManager.Level.DEBUG);
        if (permission == RequestedPerm.FOREGROUND) {
            permissionStore.setAskedForBackground(true);
        } else if (permission == RequestedPerm.BACKGROUND) {
            permissionStore.setAskedForForeground(true);
        }

        permissionStore.resetLaunchCount();
        permissionStore.setLastAskTime(new Date().getTime());
        permissionStore.save(context);
    }

    /**
     * Check if in-use permission has been granted
     */
    private boolean hasBackgroundPermission() {
        return LocationPermsHelper.isFineLocationGranted(context);
    }
}
