/*
 * Holds one process-wide location manager and picks its implementation once, from Play services
 * availability and version. One-shot fixes work through requestLocation: it queues result
 * listeners, and the subclass starts providers and later delivers lastLocation. Periodic updates
 * work through startUpdates and stopUpdates: each queues a one-shot UpdateListener and calls
 * finishUpdate, and the subclass then calls notifyUpdateListeners, which runs the queued listeners
 * and clears them. isBetterLocation decides which fix replaces lastLocation.
 */
package com.lorveria.locServices;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import com.google.android.gms.common.GoogleApiAvailability;
import com.lorveria.geodata.model.LocationFix;
import com.lorveria.helper.LogManager;
import com.lorveria.iab.ConsentSource;
import com.lorveria.permissions.LocationPermsHelper;

import java.util.ArrayList;
import java.util.List;

public abstract class LocationManagerBase {
    /**
     * Replaced on each getInstance call. Subclasses send accepted fixes to it.
     */
    protected LocationCallback2 locationCallback;
    /**
     * A Handler built without a Looper binds to the current thread's Looper. The first getInstance
     * call must therefore run on a thread that has one, or construction throws RuntimeException.
     */
    final Handler handler= new Handler();

    /**
     * Set by a subclass while a one-shot request is running. requestLocation then only queues the
     * listener instead of starting providers again.
     */
    boolean requesting = false;
    /**
     * Best fix seen so far, as judged by isBetterLocation. Subclasses deliver it to the result
     * listeners.
     */
    LocationFix lastLocation = null;
    /**
     * Lists of callbacks to notify
     */
    List<LocationResultListener> resultListeners = new ArrayList<>();
    /**
     * One-shot listeners that notifyUpdateListeners clears after each run.
     */
    private final ArrayList<UpdateListener> updateListeners = new ArrayList<>();
    private boolean updating;
    ConsentSource consentSource;

    /* STATIC */
    private static LocationManagerBase instance = null;
    /**
     * Return the SPTLocationManager singleton
     *
     * @return the singleton
     */
    public static synchronized LocationManagerBase getInstance(Context context, ConsentSource consentSource, LocationCallback2 callback) {
        if (instance == null) {
            // Only the first caller's context chooses the implementation; later calls reuse it.
            instance = createManager(context);
        }
        // These two fields are overwritten on every call, so the most recent caller's consent
        // source and callback win for every user of the singleton.
        instance.consentSource = consentSource;
        instance.locationCallback = callback;
        return instance;
    }

    private static LocationManagerBase createManager(Context context){
        try {
            // getPackageInfo throws when Play services is not installed, and the catch below then
            // picks the default manager. With Play services available, version 12000000 picks the
            // fused client, 5000000 picks the fused manager, and anything under 3200000 picks the
            // default manager.
            final int versionCode = context.getPackageManager().getPackageInfo("com.google.android.gms", 0).versionCode;

            if (isPlayServicesAvailable(context) && versionCode >= 11600000 ) {
                LogManager.logIfInternalEnabled("abstract SPTLocationManager", "SPTLocationManagerFusedClient", LogManager.Level.DEBUG);
                return new LocationManagerFusedClient(context);
            } else if (isPlayServicesAvailable(context) && versionCode >= 3200000) {
                LogManager.logIfInternalEnabled("abstract SPTLocationManager", "SPTLocationManagerFused", LogManager.Level.DEBUG);
                return new LocationManagerFused(context);
            } else {
                LogManager.logIfInternalEnabled("abstract SPTLocationManager", "SPTLocationManagerDefault", LogManager.Level.DEBUG);
                return new LocationManagerDefault(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogManager.logIfInternalEnabled("abstract SPTLocationManager", "SPTLocationManagerDefault", LogManager.Level.DEBUG);
            return new LocationManagerDefault(context);
        }
    }

    private static boolean isPlayServicesAvailable(Context context) {
        // 0 is the success result of isGooglePlayServicesAvailable.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == 0;
    }

    /* SPTLocationManager Abstract methods */
    public abstract void startProviderUpdates(final Context context);

    public abstract void scheduleNextUpdate(Context context);

    public abstract void stopProviderUpdates(final Context context);

    public abstract void finishUpdate();

    /* SCHEDULING UPDATES */
    public void startUpdates(final Context context) {
        // finishUpdate runs the queued listener with start true or false. True schedules periodic
        // updates, and false clears updating again.
        updating = true;
        addUpdateListener(start -> {
            if (start) {
                scheduleNextUpdate(context);
            } else {
                updating = false;
            }
        });
        finishUpdate();
    }

    public void stopUpdates(final Context context) {
        // Providers are stopped only if finishUpdate reports start as true.
        updating = false;
        addUpdateListener(start -> {
            if (start) stopProviderUpdates(context);
        });
        finishUpdate();
    }
    /**
     * Returns false while updating is set by startUpdates; stopUpdates or a false start result
     * clears it.
     */
    public boolean canStartUpdates() {
        if (updating) {
            LogManager.logIfInternalEnabled("SPTLocationManager", " - ALREADY isUpdatingLocation -> RETURN ", LogManager.Level.DEBUG);
            return false;
        }
        LogManager.logIfInternalEnabled("SPTLocationManager", " => canLaunchLocationUpdate : true", LogManager.Level.DEBUG);
        return true;
    }

    public synchronized void requestLocation(final Context context, LocationResultListener listener) {
        // The listener is queued before the requesting check, so callers that arrive during a
        // running request get that request's result.
        resultListeners.add(listener);

        if (requesting) {
            return;
        }

        startProviderUpdates(context);
    }

    private synchronized void addUpdateListener(UpdateListener listener) {
        updateListeners.add(listener);
    }

    /**
     * Null entries are skipped. The list is cleared afterwards, so each queued listener runs at
     * most once.
     */
    synchronized void notifyUpdateListeners(boolean start) {
        for (UpdateListener listener : updateListeners) {
            if (listener == null) {
                continue;
            }
            listener.onUpdateStateChanged(start);
        }
        updateListeners.clear();
    }

    /**
     * Tests whether the new location is better than the current one.
     */
    boolean isBetterLocation(LocationFix newLocation, LocationFix currentLocation) {
        // A new location is always better than no location
        if (currentLocation == null) {
            return true;
        }
        // Check whether the new location fix is newer or older
        long timeDelta = newLocation.getTime() - currentLocation.getTime();
        // Fixes within 2000 ms of each other are compared by accuracy and provider. Outside that
        // window, the newer fix wins outright.
        boolean isSignificantlyNewer = timeDelta > (2000);
        boolean isSignificantlyOlder = timeDelta < -(2000);
        boolean isNewer = timeDelta > 0;
        // If it's been more than two seconds since the current location, use the new location
        if (isSignificantlyNewer) {
            return true;
            // If the new location is more than two seconds older, it must be worse
        } else if (isSignificantlyOlder) {
            return false;
        }
        // Check whether the new location fix is a bit more or less accurate
        int accuracyDelta = (int) (newLocation.getAccuracy() - currentLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;
        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = equalsNullable(newLocation.getProvider(), currentLocation.getProvider());

        // Current fix at t=10000 with accuracy 50 from "gps", new fix at t=11000 with accuracy
        // 120: the delta is 1000 and the accuracy delta is 70. The fix is newer and less accurate
        // but not by more than 200, so it wins if the provider is also "gps" and loses if it is
        // "network".
        return isMoreAccurate || (isNewer && !isLessAccurate) || (isNewer && !isSignificantlyLessAccurate && isFromSameProvider);
    }

    private boolean equalsNullable(String one, String two) {
        // Two null providers count as equal.
        return one == null ? two == null : one.equals(two);
    }

    /**
     * Reports whether LocationPermsHelper finds coarse location granted.
     */
    static boolean hasLocationPermission(Context context) {
        return LocationPermsHelper.isCoarseLocationGranted(context);
    }

    /**
     * Reports whether LocationPermsHelper finds fine location granted.
     */
    static boolean hasBackgroundPermission(Context context) {
        return LocationPermsHelper.isFineLocationGranted(context);
    }

    @SuppressLint("WrongConstant")
    PendingIntent createPendingIntent(Context context) {
        Intent intent = new Intent(context, LocationReceiver.class);
        // Above Android R the platform requires an explicit mutability flag. FLAG_MUTABLE lets the
        // system add location extras to the broadcast. FLAG_CANCEL_CURRENT cancels any earlier
        // PendingIntent with request code 84 and this intent before creating a new one.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            return PendingIntent.getBroadcast(context, 84, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else {
            return PendingIntent.getBroadcast(context, 84, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }
    }

    /**
     * Definitions of internal interface for classes that listen for location updates.
     */
    public interface LocationResultListener {
        void onLocationResult(LocationFix location);
    }
    public interface UpdateListener {
        void onUpdateStateChanged(boolean start);
    }
}
