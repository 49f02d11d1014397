/*
 * Gets locations through the platform LocationManager. A one-shot request registers a listener on
 * GPS and network, or network only, depending on permission. After 10 seconds it removes the
 * listener and hands the best fix to the queued result listeners. Periodic updates are requested
 * from the network provider as PendingIntent broadcasts to LocationReceiver. finishUpdate notifies
 * the update listeners at once with true, so startUpdates and stopUpdates act immediately.
 */
package com.lorveria.locServices;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.lorveria.geodata.model.LocationFix;
import com.lorveria.helper.LogManager;
import com.lorveria.metadata.config.RemoteParameters;

class LocationManagerDefault extends LocationManagerBase {
    private LocationManager locationManager;
    private LocationListener locationListener;


    /**
     * Exceptions are only logged, so locationManager or locationListener can stay null. Later
     * calls then fail inside their own try blocks.
     */
    LocationManagerDefault(Context context) {
        try {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            createListener(context);
        } catch (Exception e) {
            LogManager.error("SPTLocationManagerDefault", "Issue while creating SPTLocationManagerDefault: " + e);
        }
    }

    @Override
    public void startProviderUpdates(final Context context) {
        try {
            // Fine permission registers GPS and network if enabled, and coarse permission alone
            // registers network. With neither, the method returns without setting requesting or
            // posting the timeout.
            if (hasBackgroundPermission(context)) {
                // fine location -> add gps provider
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                }

                // fine & coarse location -> add network provider
                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                }

            } else if (hasLocationPermission(context)) {
                // coarse location -> add network provider
                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                }

            } else {
                return;
            }

        } catch (Exception e) {
            LogManager.error("SPTLocationManagerDefault", "Issue while requesting active location: " + e);
        }

        // Also reached when registration threw, so the timeout still runs. Calls to
        // requestLocation during these 10 seconds only queue their listener.
        requesting = true;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (hasBackgroundPermission(context) || hasLocationPermission(context)) {
                        locationManager.removeUpdates(locationListener);
                    }
                    requesting = false;

                    // If no fix exists, the listeners stay queued for a later request.
                    // lastLocation is not cleared here, so a later request can deliver an earlier
                    // fix when no better one arrives.
                    if (lastLocation != null) {
                        for (LocationResultListener listener : resultListeners)
                            listener.onLocationResult(lastLocation);
                        resultListeners.clear();
                    }
                } catch (Exception e) {
                    LogManager.error("SPTLocationManagerDefault", "Issue while checking for location permission: " + e);
                }
            }

        }, 10000L);

    }

    /**
     * Requests periodic network location updates delivered to {@link LocationReceiver},
     * spaced by the configured scan period in minutes.
     */
    @Override
    public void scheduleNextUpdate(Context context) {
        try {
            // The scan period is in minutes, so 15 becomes 900000 ms between network updates.
            long scanPeriod = RemoteParameters.factory.getInstance(context).getScanSettings().getScanPeriod();
            // Requests network updates if fine permission is granted or the network provider is
            // enabled. Any exception is swallowed.
            if (hasBackgroundPermission(context) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, scanPeriod * 60L * 1000L, 0, createPendingIntent(context));
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void stopProviderUpdates(final Context context) {
        try {
            // The listener is removed only when fine permission is granted. The local copy guards
            // against a null manager left by a failed constructor.
            if (hasBackgroundPermission(context)) {
                LocationManager locationManager = this.locationManager;
                if (locationManager != null) {
                    locationManager.removeUpdates(locationListener);
                }
            }
        } catch (Exception e) {
            LogManager.error("SPTLocationManagerDefault", "Issue while unregistering Listeners: " + e);
        }

    }

    @Override
    public void finishUpdate() {
        // Runs the listeners queued by startUpdates or stopUpdates on the calling thread, with
        // start always true.
        notifyUpdateListeners(true);
    }

    private void createListener(Context context) {
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(@NonNull Location location) {
                // Each fix is wrapped in a LocationFix. Only a better fix replaces lastLocation,
                // and the callback then receives the raw Location.
                LocationFix locationFix = new LocationFix(context, location);

                if (isBetterLocation(locationFix, lastLocation)) {
                    lastLocation = locationFix;
                    if (locationCallback != null)
                        locationCallback.onLocationReceived(context, location);
                }
            }

            // Provider and status changes are ignored; these empty overrides are needed on
            // platform levels where the methods are abstract.
            @Override
            public void onProviderDisabled(@NonNull String s) {
            }

            @Override
            public void onProviderEnabled(@NonNull String s) {
            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {
            }
        };
    }
}
