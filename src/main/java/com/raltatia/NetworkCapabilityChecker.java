/*
 * Answers capability, transport and bandwidth questions about the current network. Every query
 * goes through getActiveNetworkCapabilities, which returns null without the network-state
 * permission or a ConnectivityManager and picks the network by API level. hasCapabilityAtApi and
 * hasTransportAtApi add a minimum API check per query, so each public method returns null for
 * unknown and true or false only when the platform answered. Nothing is cached: each call asks
 * ConnectivityManager afresh, so results follow network changes between calls.
 */
package com.raltatia;

import android.annotation.SuppressLint;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import androidx.annotation.Nullable;

@SuppressLint({"MissingPermission", "NewApi"})
public final class NetworkCapabilityChecker implements NetworkCapabilityReader {

    // May be null; getActiveNetworkCapabilities checks it before every use.
    public final ConnectivityManager connectivityManager;
    // Consulted first on every lookup; when it reports no network-state permission, no platform
    // call is made.
    public final DeviceCapabilities permissionChecker;
    // hasCapabilityAtApi and hasTransportAtApi call getClass() on it first, so a null value throws
    // NullPointerException on any capability or transport query.
    public final SdkInstance sdk;

    public NetworkCapabilityChecker(ConnectivityManager connectivityManager,
                             DeviceCapabilities permissionChecker,
                             SdkInstance sdk) {
        this.connectivityManager = connectivityManager;
        this.permissionChecker = permissionChecker;
        this.sdk = sdk;
    }

    // Resolves which network to inspect and returns its NetworkCapabilities, or null when the
    // permission, the manager or a supported API level is lacking.
    public final NetworkCapabilities getActiveNetworkCapabilities() {
        NetworkCapabilities networkCapabilities;

        // The permission is checked before the manager, and both must pass before any API-specific
        // path; failing either returns null at once.
        if (permissionChecker.hasNetworkStatePermission() && connectivityManager != null) {
            sdk.getClass();
            // On API 21 and 22 the first connected network is used.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP
                    || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1
            ) {
                Network activeNetwork;
                // Networks are taken in getAllNetworks order, the first one whose NetworkInfo
                // reports connected wins, and networks with no NetworkInfo are skipped.
                for (Network network : connectivityManager.getAllNetworks()) {
                    NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                    if (networkInfo != null && networkInfo.isConnected()) {
                        activeNetwork = network;
                        // Returns straight from the loop, so later networks are never examined.
                        return connectivityManager.getNetworkCapabilities(activeNetwork);
                    }
                }
            }

            // If no network was connected on API 21 or 22, control falls through to here, and
            // since those levels are below 23 the result is null.
            sdk.getClass();
            // From API 23 the system's active network is used directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network activeNetwork2 = connectivityManager.getActiveNetwork();
                networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork2);
            } else {
                networkCapabilities = null;
            }
        } else {
            networkCapabilities = null;
        }
        return networkCapabilities;
    }


    @Nullable
    @Override
    public final Boolean hasInternetCapability() {
        // The capability checks from here to hasIaCapability share one pattern: null below the
        // given API level or when no capabilities are available, otherwise whether the capability
        // is present.
        return hasCapabilityAtApi(Build.VERSION_CODES.M, NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    @Nullable
    @Override
    public final Boolean hasValidatedCapability() {
        return hasCapabilityAtApi(Build.VERSION_CODES.M, NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    @Nullable
    @Override
    public final Boolean hasCaptivePortalCapability() {
        return hasCapabilityAtApi(Build.VERSION_CODES.M, NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL);
    }

    @Nullable
    @Override
    public final Boolean hasNotMeteredCapability() {
        return hasCapabilityAtApi(Build.VERSION_CODES.M, NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
    }

    @Nullable
    @Override
    public final Boolean hasNotRestrictedCapability() {
        return hasCapabilityAtApi(Build.VERSION_CODES.M, NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);
    }

    @Nullable
    @Override
    public final Boolean hasNotRoamingCapability() {
        // The roaming, suspended and congested checks need API 28 and return null on older devices
        // even when capabilities are available.
        return hasCapabilityAtApi(Build.VERSION_CODES.P, NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING);
    }

    @Nullable
    @Override
    public final Boolean hasNotSuspendedCapability() {
        return hasCapabilityAtApi(Build.VERSION_CODES.P, NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED);
    }

    @Nullable
    @Override
    public final Boolean hasNotCongestedCapability() {
        return hasCapabilityAtApi(Build.VERSION_CODES.P, NetworkCapabilities.NET_CAPABILITY_NOT_CONGESTED);
    }

    @Nullable
    @Override
    public final Boolean hasForegroundCapability() {
        return hasCapabilityAtApi(Build.VERSION_CODES.M, NetworkCapabilities.NET_CAPABILITY_FOREGROUND);
    }

    @Nullable
    @Override
    public final Boolean hasEnterpriseCapability() {
        // Gated at API 31, and the capability is passed as a numeric id rather than a named
        // constant.
        return hasCapabilityAtApi(Build.VERSION_CODES.S, 29);
    }

    @Nullable
    @Override
    public final Boolean hasHeadUnitCapability() {
        // Uses the same API 31 gate and numeric-id form as the check above.
        return hasCapabilityAtApi(Build.VERSION_CODES.S, 32);
    }

    @Nullable
    @Override
    public final Boolean hasXcapCapability() {
        return hasCapabilityAtApi(Build.VERSION_CODES.M, NetworkCapabilities.NET_CAPABILITY_XCAP);
    }

    @Nullable
    @Override
    public final Boolean hasRcsCapability() {
        return hasCapabilityAtApi(Build.VERSION_CODES.M, NetworkCapabilities.NET_CAPABILITY_RCS);
    }

    @Nullable
    @Override
    public final Boolean hasTrustedCapability() {
        return hasCapabilityAtApi(Build.VERSION_CODES.M, NetworkCapabilities.NET_CAPABILITY_TRUSTED);
    }

    @Nullable
    @Override
    public final Boolean hasNotVpnCapability() {
        return hasCapabilityAtApi(Build.VERSION_CODES.M, NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
    }

    @Nullable
    @Override
    public final Boolean hasMmsCapability() {
        return hasCapabilityAtApi(Build.VERSION_CODES.M, NetworkCapabilities.NET_CAPABILITY_MMS);
    }

    @Nullable
    @Override
    public final Boolean hasImsCapability() {
        return hasCapabilityAtApi(Build.VERSION_CODES.M, NetworkCapabilities.NET_CAPABILITY_IMS);
    }

    @Nullable
    @Override
    public final Boolean hasDunCapability() {
        return hasCapabilityAtApi(Build.VERSION_CODES.M, NetworkCapabilities.NET_CAPABILITY_DUN);
    }

    @Nullable
    @Override
    public final Boolean hasSuplCapability() {
        return hasCapabilityAtApi(Build.VERSION_CODES.M, NetworkCapabilities.NET_CAPABILITY_SUPL);
    }

    @Nullable
    @Override
    public final Boolean hasWifiP2pCapability() {
        return hasCapabilityAtApi(Build.VERSION_CODES.M, NetworkCapabilities.NET_CAPABILITY_WIFI_P2P);
    }


    @Nullable
    @Override
    public final Boolean hasCbsCapability() {
        return hasCapabilityAtApi(Build.VERSION_CODES.M, NetworkCapabilities.NET_CAPABILITY_CBS);
    }

    @Nullable
    @Override
    public final Boolean hasEimsCapability() {
        return hasCapabilityAtApi(Build.VERSION_CODES.M, NetworkCapabilities.NET_CAPABILITY_EIMS);
    }


    @Nullable
    @Override
    public final Boolean hasFotaCapability() {
        return hasCapabilityAtApi(Build.VERSION_CODES.M, NetworkCapabilities.NET_CAPABILITY_FOTA);
    }


    @Nullable
    @Override
    public final Boolean hasIaCapability() {
        return hasCapabilityAtApi(Build.VERSION_CODES.M, NetworkCapabilities.NET_CAPABILITY_IA);
    }

    @Nullable
    @Override
    public final Integer getDownstreamBandwidthKbps() {
        // The value is reported by the platform in kbps and is null when no capabilities could be
        // read; no API gate applies beyond what getActiveNetworkCapabilities does.
        NetworkCapabilities capabilities = getActiveNetworkCapabilities();
        return capabilities != null ? capabilities.getLinkDownstreamBandwidthKbps() : null;
    }

    @Nullable
    @Override
    public final Integer getUpstreamBandwidthKbps() {
        NetworkCapabilities capabilities = getActiveNetworkCapabilities();
        return capabilities != null ? capabilities.getLinkUpstreamBandwidthKbps() : null;
    }

    @Nullable
    public final Boolean hasCapabilityAtApi(int apiLevel, int capability) {
        sdk.getClass();
        if (Build.VERSION.SDK_INT >= apiLevel) {
            NetworkCapabilities capabilities = getActiveNetworkCapabilities();
            // Missing capabilities give null, not false, so false always means the platform
            // reported the capability absent.
            return capabilities != null ? capabilities.hasCapability(capability) : null;
        } else {
            return null;
        }
    }

    @Nullable
    public final Boolean hasTransportAtApi(int apiLevel, int transportType) {
        sdk.getClass();
        if (Build.VERSION.SDK_INT >= apiLevel) {
            NetworkCapabilities capabilities = getActiveNetworkCapabilities();
            return capabilities != null ? capabilities.hasTransport(transportType) : null;
        } else {
            return null;
        }
    }

    @Nullable
    @Override
    public final Boolean hasWifiTransport() {
        return hasTransportAtApi(Build.VERSION_CODES.M, NetworkCapabilities.TRANSPORT_WIFI);
    }

    @Nullable
    @Override
    public final Boolean hasCellularTransport() {
        return hasTransportAtApi(Build.VERSION_CODES.M, NetworkCapabilities.TRANSPORT_CELLULAR);
    }

    @Nullable
    @Override
    public final Boolean hasBluetoothTransport() {
        return hasTransportAtApi(Build.VERSION_CODES.M, NetworkCapabilities.TRANSPORT_BLUETOOTH);
    }

    @Nullable
    @Override
    public final Boolean hasEthernetTransport() {
        return hasTransportAtApi(Build.VERSION_CODES.M, NetworkCapabilities.TRANSPORT_ETHERNET);
    }

    @Nullable
    @Override
    public final Boolean hasVpnTransport() {
        return hasTransportAtApi(Build.VERSION_CODES.M, NetworkCapabilities.TRANSPORT_VPN);
    }

    @Nullable
    @Override
    public final Boolean hasWifiAwareTransport() {
        // Wi-Fi Aware needs API 26 and LoWPAN needs API 27; the other transports need API 23.
        return hasTransportAtApi(Build.VERSION_CODES.O,
                NetworkCapabilities.TRANSPORT_WIFI_AWARE);
    }

    @Nullable
    @Override
    public final Boolean hasLowpanTransport() {
        return hasTransportAtApi(Build.VERSION_CODES.O_MR1, NetworkCapabilities.TRANSPORT_LOWPAN);
    }

}
