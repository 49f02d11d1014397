/* Stand-in for play-services-location's FusedLocationProviderClient (the fused provider needs the
 * Play services app, which Robolectric lacks). It hands every call on to
 * android.location.LocationManager (fed by Robolectric's ShadowLocationManager): the last location
 * is the newest last-known fix of the GPS and network providers, updates come from both, no faster
 * than the request's fastest interval, on the given looper. */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.CancellationSignal;
import android.os.Looper;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {
    private final Context context;
    private final LocationManager locationManager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private List<String> providers() {
        List<String> providers = new ArrayList<>(locationManager.getAllProviders());
        providers.remove(LocationManager.PASSIVE_PROVIDER);
        return providers;
    }

    public Task<Location> getLastLocation() {
        try {
            Location newest = null;
            for (String provider : providers()) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getElapsedRealtimeNanos() > newest.getElapsedRealtimeNanos()))
                    newest = location;
            }
            return Tasks.forResult(newest);
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    /** One fresh fix: GPS for high accuracy (or when the network provider is off), else network. */
    public Task<Location> getCurrentLocation(int priority, CancellationToken cancellationToken) {
        TaskCompletionSource<Location> source = new TaskCompletionSource<>();
        CancellationSignal signal = new CancellationSignal();
        if (cancellationToken != null) cancellationToken.onCanceledRequested(signal::cancel);
        String provider = priority == LocationRequest.PRIORITY_HIGH_ACCURACY || !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        try {
            locationManager.getCurrentLocation(provider, signal, context.getMainExecutor(), source::trySetResult);
        } catch (SecurityException | IllegalArgumentException e) {
            source.trySetException(e);
        }
        return source.getTask();
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        LocationListener listener = location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        try {
            // Only the fastest interval reaches LocationManager, and the interval and priority are
            // ignored, so fixes may come as often as the fastest interval allows; the fused
            // provider aims at the interval and picks its sources by priority.
            for (String provider : providers())
                locationManager.requestLocationUpdates(provider, request.fastestInterval, 0f, listener,
                        looper != null ? looper : Looper.getMainLooper());
        } catch (SecurityException e) {
            locationManager.removeUpdates(listener);
            return Tasks.forException(e);
        }
        listeners.put(callback, listener);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) locationManager.removeUpdates(listener);
        return Tasks.forResult(null);
    }
}
