/*
 * Works out the device's data network type code, choosing the source by API level, target SDK and
 * permissions. On Q and later, an app that targets Q or higher and lacks phone-state permission
 * skips TelephonyManager. It scans ConnectivityManager networks for the first mobile one and
 * returns that network's subtype, or 0. Otherwise it uses getDataNetworkType on API 30 and above
 * when phone-state permission is held, falls back to getNetworkType, and returns -1 when no
 * TelephonyManager is given.
 */
package com.raltatia;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class NetworkTypeProvider {

    @NonNull
    public final DeviceCapabilities capabilities;

    @Nullable
    public final ConnectivityManager connectivityManager;

    public Context context;

    public SdkInstance reporter;

    public NetworkTypeProvider(@NonNull Context context, @NonNull DeviceCapabilities capabilities, @NonNull SdkInstance reporter) {
        this.context = context;
        this.reporter = reporter;

        // getSystemService can return null, which is why this field is marked Nullable.
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.capabilities = capabilities;
    }

    @SuppressLint({"MissingPermission", "NewApi"})
    public final int getNetworkType(TelephonyManager tm) {
        // Phone-state permission decides both whether the Q fallback scan is taken and whether
        // getDataNetworkType is used.
        boolean hasPrivilegedAccess = capabilities.hasPhoneStatePermission();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Stays -1 if the package lookup fails. That fails the targetSdk check, so the
            // TelephonyManager paths below run instead.
            int targetSdk = -1;
            try {
                String packageName = context.getPackageName();
                targetSdk = context.getPackageManager()
                        .getPackageInfo(packageName, 0).applicationInfo.targetSdkVersion;
            }catch (PackageManager.NameNotFoundException ignored){}

            // Example: on API 31, with targetSdk 33, no phone-state permission but network-state
            // permission, and an active cellular network, the method returns that network's
            // subtype. With only Wi-Fi present, it returns 0.
            if (targetSdk >= Build.VERSION_CODES.Q && !hasPrivilegedAccess) {
                if (capabilities.hasNetworkStatePermission()) {
                    for (Network network : connectivityManager.getAllNetworks()) {
                        NetworkInfo info = connectivityManager.getNetworkInfo(network);
                        if (info != null) {
                            if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                                return info.getSubtype();
                            }
                        }
                    }
                    // не удалось вычислить тип
                    return 0;
                } else {
                    // Returns 0 without consulting TelephonyManager, even when tm is non-null.
                    return 0;
                }
            }
        }

        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) && hasPrivilegedAccess && (tm != null)) {
            return tm.getDataNetworkType();
        }

        if (tm != null) {
            // Reached without phone-state permission before R, and also on Q or later for apps
            // whose targetSdk is below Q.
            return tm.getNetworkType();
        }

        // Returns -1 only when tm is null and the Q branch did not return.
        return -1;
    }
}
