/*
 * Receives location broadcasts and forwards each accepted fix to the ProximityManager callback.
 * Two intent shapes are handled: a Play services LocationResult, from which the last location is
 * taken, and the platform KEY_LOCATION_CHANGED extra, which carries a single fix. Both pass
 * through LocationFilter, which drops null, epoch-zero and too-recent fixes and records accepted
 * times. Exceptions raised while dispatching are logged and reported through MetadataReporter
 * instead of escaping onReceive.
 */
package com.lorveria.locServices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.location.LocationResult;
import com.lorveria.ProximityManager;
import com.lorveria.helper.LogManager;
import com.lorveria.metadata.ApiError;
import com.lorveria.metadata.MetadataReporter;

public class LocationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Ignore on TV devices or when the UI mode is unavailable
        if (LocationFilter.isTelevisionMode(context)) {
            return;
        }

        // A null callback drops the broadcast before filtering, so the last-received time is not
        // updated.
        final LocationCallback2 callback = ProximityManager.getInstance(context);
        if (callback == null) {
            return;
        }

        // The Play services format is checked first. getLastLocation can return null, and
        // acceptLocation then rejects it.
        if (LocationResult.hasResult(intent)) {
            LocationResult locationResult = LocationResult.extractResult(intent);
            Location location = locationResult.getLastLocation();

            if (!LocationFilter.acceptLocation(context, location)) {
                return;
            }

            processLocation(context, location, callback);
        } else if (intent.hasExtra(LocationManager.KEY_LOCATION_CHANGED)) {
            // Updates scheduled through the platform LocationManager carry a single plain fix.
            Location location = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);

            if (!LocationFilter.acceptLocation(context, location)) {
                return;
            }

            processLocation(context, location, callback);
        }
    }

    /**
     * The runnable runs on the calling thread inside the try, so any exception from the callback
     * is caught and reported here.
     */
    private void processLocation(@NonNull final Context context, final Location location, final LocationCallback2 callback) {
        Runnable runnable = () -> {
            dispatchLocation(callback, context, location);
        };

        try {
            runnable.run();
        } catch (Exception e) {
            reportError(context, e);
        }
    }

    private static void dispatchLocation(final LocationCallback2 callback, final Context context, final Location location) {
        callback.onLocationReceived(context, location);
    }

    /**
     * The full stack trace is logged and sent inside an ApiError whose last argument is null.
     */
    private void reportError(Context context, Exception e) {
        String stackTrace = Log.getStackTraceString(e);
        LogManager.error("Android GeoDataManager", "Error while processing location" + stackTrace);
        ApiError error = new ApiError("Android GeoDataManager", "Error while processing location", stackTrace, null);
        new MetadataReporter(context).report(context, error);
    }
}
