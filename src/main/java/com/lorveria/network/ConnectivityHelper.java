package com.lorveria.network;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.lorveria.helper.LogManager;
import com.lorveria.helper.PermissionUtils;

/**
 * Helper class to ease the work of managing connectivity.
 */
class ConnectivityHelper {
    /**
     * @return the appropriate NetworkInfo for the given Context
     */
    @SuppressLint("MissingPermission")
    private static NetworkInfo getNetworkInfo(Context context) {
        // Without ACCESS_NETWORK_STATE or a ConnectivityManager, this stays null and the network
        // counts as unavailable.
        NetworkInfo networkInfo=null;

        if (PermissionUtils.hasPermission(context,Manifest.permission.ACCESS_NETWORK_STATE)) {
            ConnectivityManager cm = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
            if (cm != null) {
                networkInfo = cm.getActiveNetworkInfo();
            }
        }
        LogManager.logIfInternalEnabled("Connectivity", "NetworkInfo : " + (networkInfo != null? networkInfo : "No networkInfo"), LogManager.Level.VERBOSE);

        return networkInfo;
    }

    /**
     * @return Boolean to know if the network is allowed and available
     */
    static boolean isNetworkAvailable(Context context) {
        NetworkInfo networkInfo = getNetworkInfo(context);

        // Requires an active network that is both connected and of an allowed type.
        return networkInfo != null && networkInfo.isConnected() && isAllowedNetworkType(networkInfo.getType(), networkInfo.getSubtype());
    }

    /**
     * @return a Boolean indicating if the network type provided by parameters can be used inside of the SDK
     */
    private static boolean isAllowedNetworkType(int type, int subType) {
        // Wi-Fi is always allowed. Mobile passes only for the subtypes listed below, and any
        // subtype not in the list is refused. Every other connection type is refused.
        if (type == ConnectivityManager.TYPE_WIFI) {
            return true;
        } else if (type == ConnectivityManager.TYPE_MOBILE) {
            boolean is3gOrMore;
            //only 3G or better mobile connections are allowed
            switch (subType) {
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_LTE:
                    is3gOrMore=true;
                    break;
                default:
                    is3gOrMore=false;
                    break;
            }
            return is3gOrMore;
        }
        else
            return false;
    }
}
