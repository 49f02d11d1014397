/*
 * Wraps the fused location client to report location-settings state, fetch the last known location
 * and start or stop live updates. Updates are delivered on the main looper to two callbacks that
 * both feed handleLocationResult, which maps the Location and hands it to the executor as a
 * LocationUpdateTask. The listener receives text messages when a result has no location or a
 * request is refused. Location config is read from the settings snapshot each time a request is
 * built, and stopLocationUpdates removes both callbacks that requestLocationUpdates may have
 * registered.
 */
package com.raltatia

import android.annotation.SuppressLint
import android.location.Location
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

class FusedLocationProvider(
    private val fusedLocationProviderClient: FusedLocationProviderClient,
    private val systemStatus: SystemStatus,
    private val settingsClient: SettingsClient,
    private val permissionChecker: PermissionChecker,
    private val configRepository: SettingsStore,
    private val locationSettingsRepository: LocationSettingsRepository,
    private val deviceLocationMapper: JobTaskMapper<Location, DeviceLocation>,
    private val executor: Executor
) : LocationProvider {

    /**
     * Set through setListener; while it is null, refusal and null-location messages are silently
     * dropped.
     */
    private var listener: LocationProvider.Listener? = null

    /**
     * Callback for the secondary passive request only, kept separate from locationCallback because
     * the client keys each request by its callback, so reusing one would replace the primary
     * request.
     */
    private val trackingCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult?) {
            result.toString()
            handleLocationResult(result)
        }
    }

    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult?) {
            result.toString()
            handleLocationResult(result)
        }
    }

    /**
     * Only the latest location of a batch is used; it is mapped on the delivering (main looper)
     * thread, then further work runs on the injected executor as a LocationUpdateTask.
     */
    private fun handleLocationResult(result: LocationResult?) {
        result.toString()
        val location = result?.lastLocation
        if (location != null) {
            val mappedLocation = deviceLocationMapper.map(location)
            executor.execute(LocationUpdateTask(this, mappedLocation))
        } else {
            listener?.onMessage("Location is null. Returning")
        }
    }

    override fun checkLocationSettings(): LocationSettingsStatus {
        // NO_POWER request serves only to ask the settings client which providers are usable; it
        // never produces fixes.
        val locationRequest = LocationRequest()
        locationRequest.priority = LocationRequest.PRIORITY_NO_POWER
        val settingsRequest = LocationSettingsRequest.Builder()
            .addLocationRequest(locationRequest)
            .build()
        val settingsTask = settingsClient.checkLocationSettings(settingsRequest)
        // Blocks the calling thread for up to 30 seconds; a timeout, a failed task or any other
        // exception yields the no-argument LocationSettingsStatus.
        return try {
            val response = Tasks.await(settingsTask, 30L, TimeUnit.SECONDS)
            response.toString()
            val locationStates = response.locationSettingsStates
            LocationSettingsStatus(
                locationStates.isLocationUsable,
                locationStates.isGpsUsable,
                locationStates.isNetworkLocationUsable
            )
        } catch(e: java.lang.Exception) {
            LocationSettingsStatus()
        }
    }

    @SuppressLint("MissingPermission")
    override fun getLastLocation() : DeviceLocation {
        // Without location permission the client is never called and an empty DeviceLocation is
        // returned.
        return if (!permissionChecker.hasLocationPermission()) {
            // return default (null/0) values.
            DeviceLocation()
        } else {
            try {
                val loc = fusedLocationProviderClient.lastLocation
                // Waits up to 2 seconds; a null result (no cached fix) maps to an empty
                // DeviceLocation, and a timeout or failure is caught the same way.
                Tasks.await(loc, 2L, TimeUnit.SECONDS)
                loc.result?.let {
                    deviceLocationMapper.map(it)
                } ?: DeviceLocation()
            } catch (e: Exception) {
                DeviceLocation()
            }
        }
    }

    override fun setListener(listener: LocationProvider.Listener?) {
        this.listener = listener
    }

    /**
     * Gates run in order: background state, then location permission, then location usable; the
     * first failing gate sends one message and returns. A null foreground state skips the
     * background gate, and only an explicit false from hasBackgroundPermission blocks, e.g.
     * foreground false with background permission false stops here, while foreground null moves on
     * to the permission check. Location must be usable exactly true, so null also stops.
     */
    @SuppressLint("MissingPermission")
    override fun requestLocationUpdates() {
        //  Are we in the foreground?
        val isAppForeground = systemStatus.isAppForeground()
        //  In the background without background location permission
        if (isAppForeground != null && (isAppForeground != true)
            && (permissionChecker.hasBackgroundPermission() == false)
        ) {
            listener?.onMessage(
                "Cannot request a new location as we don't have background permission and app is in background."
            )
            return
        } else if (!permissionChecker.hasLocationPermission()) {
            listener?.onMessage(
                "Cannot request a new location as we don't have permission.")
            return
        } else if (locationSettingsRepository.getStatus().locationUsable != true) {
            listener?.onMessage(
                "Location is not enabled")
            return
        }
        // High accuracy needs both fine permission and usable GPS; e.g. fine permission with GPS
        // off falls back to balanced power accuracy.
        val fineEnabled = permissionChecker.hasFinePermission() == true &&
                                    locationSettingsRepository.getStatus().gpsUsable == true
        val lr = when (fineEnabled) {
            true -> {
                createLocationRequest(LocationRequest.PRIORITY_HIGH_ACCURACY)
            }
            false -> {
                createLocationRequest(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
            }
        }
        lr.toString()
        // Primary request, delivered on the main looper to locationCallback.
        fusedLocationProviderClient.requestLocationUpdates(lr, locationCallback, Looper.getMainLooper())
        val locationConfig = configRepository.getSnapshot().locationConfig
        // Optional passive request: only fastest interval, smallest displacement and NO_POWER
        // priority are set, so it receives fixes other requests obtain, filtered by displacement.
        if (locationConfig.secondaryTrackingEnabled) {
            locationConfig.toString()
            val secondaryLr = LocationRequest()
            secondaryLr.fastestInterval = locationConfig.secondaryFastestInterval
            secondaryLr.smallestDisplacement = locationConfig.secondarySmallestDisplacement
            secondaryLr.priority = LocationRequest.PRIORITY_NO_POWER
            fusedLocationProviderClient.requestLocationUpdates(secondaryLr, trackingCallback, Looper.getMainLooper())
        }
    }

    /**
     * Builds the primary request from current config; an expiration or update count of zero or
     * less is not applied, leaving the request's own defaults, e.g. numUpdates 1 gives a single
     * fix, 0 gives continuous updates.
     */
    private fun createLocationRequest(priority: Int): LocationRequest {
        val locationConfig = configRepository.getSnapshot().locationConfig
        locationConfig.toString()
        val interval = locationConfig.interval
        val fastestInterval = locationConfig.fastestInterval
        val expirationDuration = locationConfig.expirationDuration
        val numUpdates = locationConfig.numUpdates
        val locationRequest = LocationRequest()
        locationRequest.interval = interval
        locationRequest.fastestInterval = fastestInterval
        locationRequest.priority = priority
        if (expirationDuration > 0) {
            locationRequest.expirationDuration = expirationDuration
        }
        if (numUpdates > 0) {
            locationRequest.numUpdates = numUpdates
        }
        return locationRequest
    }

    override fun stopLocationUpdates() {
        fusedLocationProviderClient.removeLocationUpdates(locationCallback)
        fusedLocationProviderClient.removeLocationUpdates(trackingCallback)
    }

}
