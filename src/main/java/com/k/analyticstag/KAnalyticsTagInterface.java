/*
 * Public analytics-tag contract that redeclares every BaseManagerInterface method with @Override
 * and adds nothing new, so callers can program against this type; @Keep stops shrinking from
 * stripping or renaming it.
 */
package com.k.analyticstag;

import android.app.Activity;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.k.basemanager.BaseManagerInterface;

import java.util.List;

@Keep
public interface KAnalyticsTagInterface extends BaseManagerInterface{
    
    @Override boolean shouldAskTracking();
    @Override void startMonitoring();
    @Override boolean hasTrackingGeodataEnabled();
    @Override boolean hasTrackingGeomediaEnabled();
    @Override boolean shouldAskTrackingPreferences();

    @Override void setDebug(boolean debug);
    @Override void setTrackingGeodataEnabled(boolean enabled);
    @Override void setTrackingGeomediaEnabled(boolean enabled);
    @Override void resfreshOptinTrackingDate();
    /**
     * ManagerListener here resolves to the nested interface inherited from BaseManagerInterface.
     */
    @Override void setListener(ManagerListener listener);

    @Override void askPermissions(@NonNull Activity activity);
    @Override void askPermissions(@NonNull Activity activity, List permissions);
    @Override String[] getRequiredPermissions(@NonNull Activity activity);
    @Override String[] getRequiredPermissions(@NonNull Activity activity, List permissions);
    @Override void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, int[] grantResults);

    @Override @Deprecated boolean hasTrackingEnabled();
    @Override @Deprecated void onRequestPermissionResult(int requestCode, @NonNull String[] permissions, int[] grantResults);
    @Override @Deprecated void setTrackingEnabled(boolean enabled);
}
