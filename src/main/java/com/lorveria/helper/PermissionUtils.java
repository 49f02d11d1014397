package com.lorveria.helper;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {
    /**
     * Returns the granted subset of the permissions declared in the manifest. It is null when
     * package info is missing or nothing is declared, otherwise a possibly empty array.
     */
    public static String[] getGrantedPermissions(Context appContext) {
        PackageInfo packageInfo;
        try {
            packageInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        String[] appPermissions = packageInfo.requestedPermissions;
        if (appPermissions == null || appPermissions.length == 0) {
            return null;
        }
        List<String> grantedPermissions = new ArrayList<>();
        for (String permission : appPermissions) {
            if (ContextCompat.checkSelfPermission(appContext, permission) == PackageManager.PERMISSION_GRANTED) {
                grantedPermissions.add(permission);
            }
        }
        return grantedPermissions.toArray(new String[grantedPermissions.size()]);
    }

    /**
     * True only if the permission is both declared in the manifest and currently granted.
     */
    public static boolean hasPermission(Context appContext, String permission) {
        PackageInfo packageInfo;
        try {
            packageInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        String[] appPermissions = packageInfo.requestedPermissions;
        if (appPermissions == null || appPermissions.length == 0) {
            return false;
        }
        for (String p : appPermissions) {
            if (p.equals(permission) && ContextCompat.checkSelfPermission(appContext, permission) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if the permission is not granted on a device with runtime permissions
     */
    private static boolean isPermissionDenied(Context context, String permission) {
        // Below API 23 permissions are granted at install, so nothing counts as denied.
        return isRuntimePermissionSupported()
                && ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Request permissions. Permission is stored as already requested in SharedPrefs
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static void requestPermissions(Activity activity, String[] permissionsRequest) {
        for (String permission : permissionsRequest) {
            // Marked before the request so that wasRequestedBefore already holds when the result
            // callback runs.
            markPermissionRequested(activity, permission);
        }
        // Results arrive in the activity's onRequestPermissionsResult with this request code,
        // which a handler must match.
        activity.requestPermissions(permissionsRequest, 44245);
    }

    /**
     * @return true if runtime permission are supported (if API >= M)
     */
    private static boolean isRuntimePermissionSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * @param context must be an activity, otherwise false is returned
     * @return true if no rationale should be shown for the permission
     */
    private static boolean isPermanentlyDenied(Context context, String permission) {
        boolean permanentlyDenied = false;
        // Without an Activity nothing counts as permanently denied.
        if (context instanceof Activity) {
            permanentlyDenied = !ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission);
        }
        return permanentlyDenied;
    }

    /**
     * @return true if the permission is denied, no rationale is shown and it was requested before
     */
    protected static boolean shouldRequestPermission(Context context, String permission) {
        // shouldShowRequestPermissionRationale is also false before the first request.
        // wasRequestedBefore separates never-asked from denied with "don't ask again".
        return isPermissionDenied(context, permission)
                && isPermanentlyDenied(context, permission)
                && wasRequestedBefore(context, permission);
    }

    protected static boolean shouldShowRationale(Context context, String permission) {
        // With a non-Activity context this is true whenever the permission is denied on API 23 or
        // later.
        return isPermissionDenied(context, permission) && !isPermanentlyDenied(context, permission);
    }

    /**
     * @param permission the permission to check
     * @return true if the permission was marked as requested
     */
    protected static boolean wasRequestedBefore(Context context, String permission) {
        // The key is the bare permission name in the SDK preference file, so it shares that
        // namespace with every other key stored there.
        return SharedPrefHelper.getBoolean(context, permission, false);
    }

    /**
     * Mark the permission as requested to know if it has already been
     *
     * @param permission the permission requested
     */
    public static void markPermissionRequested(Context context, String permission) {
        SharedPrefHelper.storeBoolean(context, permission, true);
    }
}
