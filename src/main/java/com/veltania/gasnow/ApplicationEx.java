package com.veltania.gasnow;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;

import androidx.multidex.MultiDexApplication;

import com.raltatia.sdk.domain.RaltatiaSdk;
import com.veltania.core.utilities.CoreHelper;
import com.veltania.gasnow.utilities.AdManager;
import com.veltania.gasnow.utilities.NotificationManager;
import com.veltania.gasnow.utilities.PrivacyManager;

import org.jetbrains.annotations.NotNull;

/**
 * Entry point for the app: it sets up shared helpers once in the main process, then keeps each new
 * activity's orientation in line with the landscape setting.
 */
public class ApplicationEx extends MultiDexApplication {
    private static final String TAG = ApplicationEx.class.getSimpleName();

    private static final String OPEN_SIGNAL_KEY = "YOUR_RALTATIA_SDK_KEY";

    private final OrientationCallbacks orientationCallbacks = new OrientationCallbacks();

    @Override
    public void onCreate() {
        super.onCreate();

        // RaltaTia is initialized before the process check, so this runs in every process of the
        // app, including the SDK's own.
        RaltatiaSdk.initialize(this, OPEN_SIGNAL_KEY);
        if (RaltatiaSdk.isSdkProcess(this)) // The rest of the setup is skipped in the RaltaTia SDK process.
            return;

        // The application context is set first; each created activity replaces it later in
        // onActivityCreated.
        CoreHelper.setContext(this);

        NotificationManager.getInstance().initialize(this);

        PrivacyManager.getInstance().configure(this);

        AdManager.getInstance().configure(this);

        registerActivityLifecycleCallbacks(orientationCallbacks);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Android does not call onTerminate on real devices, so this unregistering only happens in
        // emulated processes.
        unregisterActivityLifecycleCallbacks(orientationCallbacks);
    }

    /**
     * Being a static class, it holds no reference to the application; only onActivityCreated does
     * any work.
     */
    private static final class OrientationCallbacks implements ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(@NotNull Activity activity, Bundle savedInstanceState) {
            CoreHelper.setContext(activity);

            //Allow all activities to rotate when landscape mode is on, else keep them in portrait
            int orientation = ApplicationSettings.INSTANCE.isLandscapeModeOn() ? ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            // When the activity already requests this orientation, the setter is not called again.
            if (orientation == activity.getRequestedOrientation())
                return; //Nothing is changed :)
            if (Build.VERSION.SDK_INT == 26) //The orientation is left as it was in this API
                return;
            activity.setRequestedOrientation(orientation);
        }

        @Override
        public void onActivityStarted(@NotNull Activity activity) {

        }

        @Override
        public void onActivityResumed(@NotNull Activity activity) {

        }

        @Override
        public void onActivityPaused(@NotNull Activity activity) {

        }

        @Override
        public void onActivityStopped(@NotNull Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(@NotNull Activity activity, @NotNull Bundle bundle) {

        }

        @Override
        public void onActivityDestroyed(@NotNull Activity activity) {

        }
    }

}
