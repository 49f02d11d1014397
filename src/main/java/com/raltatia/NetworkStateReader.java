/*
 * Reads the active network's type, subtype and connected state from a ConnectivityManager, guarded
 * by the network-state permission check in DeviceCapabilities. A missing permission, a null
 * manager or no active network makes getNetworkType return type and subtype -1 and makes
 * isConnected return false.
 */
package com.raltatia;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class NetworkStateReader {

    @NonNull
    public final DeviceCapabilities capabilities;
    @Nullable
    public final ConnectivityManager connectivityManager;

    public NetworkStateReader(@NonNull DeviceCapabilities capabilities, @Nullable ConnectivityManager connectivityManager) {
        this.connectivityManager = connectivityManager;
        this.capabilities = capabilities;
    }

    @NonNull
    public final NetworkTypeInfo getNetworkType() {

        NetworkInfo info;
        if(!capabilities.hasNetworkStatePermission() || connectivityManager == null) {
            info = null;
        } else {
            info = connectivityManager.getActiveNetworkInfo();
        }

        // Example: with the permission denied, the result is NetworkTypeInfo(-1, -1). The method
        // never returns null.
        if (info == null) return new NetworkTypeInfo(-1, -1);

        return new NetworkTypeInfo(info.getType(), info.getSubtype());
    }

    public final boolean isConnected(){

        if(!capabilities.hasNetworkStatePermission()){
            return false;
        }

        NetworkInfo info;
        if(!capabilities.hasNetworkStatePermission() || connectivityManager == null) {
            info = null;
        } else {
            info = connectivityManager.getActiveNetworkInfo();
        }

        // NetworkInfo.isConnected is true only once a connection is established, not while it is
        // still connecting.
        return info != null && info.isConnected();
    }
}
