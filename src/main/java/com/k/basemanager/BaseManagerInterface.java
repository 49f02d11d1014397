/*
 * Base contract for the SDK's managers, grouping tracking-consent queries, setters, runtime
 * permission handling and an error listener; @Keep preserves it under shrinking.
 */
package com.k.basemanager;

import android.app.Activity;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

@Keep
public interface BaseManagerInterface {

    /**
     * Callback with a single error-message method, installed through setListener.
     */
    interface ManagerListener {
        void onError(String message);
    }

    boolean shouldAskTracking();
    void startMonitoring();
    boolean hasTrackingGeodataEnabled();
    boolean hasTrackingGeomediaEnabled();
    boolean shouldAskTrackingPreferences();

    void setDebug(boolean debug);
    void setTrackingGeodataEnabled(boolean enabled);
    void setTrackingGeomediaEnabled(boolean enabled);
    void resfreshOptinTrackingDate();
    void setListener(ManagerListener listener);

    void askPermissions(@NonNull Activity activity);
    /**
     * The raw permissions list may be null, per its annotation; the same holds for the
     * getRequiredPermissions overload.
     */
    void askPermissions(@NonNull Activity activity, @Nullable List permissions);
    String[] getRequiredPermissions(@NonNull Activity activity);
    String[] getRequiredPermissions(@NonNull Activity activity, @Nullable List permissions);
    void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, int[] grantResults);

    @Deprecated boolean hasTrackingEnabled();
    @Deprecated void onRequestPermissionResult(int requestCode, @NonNull String[] permissions, int[] grantResults);
    @Deprecated void setTrackingEnabled(boolean enabled);
}
