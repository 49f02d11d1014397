/*
 * Wraps the permission checks, the settings resolution and the fused location updates behind one
 * object per activity. startLocationUpdates asks for permission first and then checks the location
 * settings. On success it requests one accurate fix and repeating balanced updates. Every fix,
 * including the last known one from initialize, passes through handleLocation to the listener. The
 * fields location, permissionDenied and isLocationUnavailable carry state between these
 * asynchronous steps and the forwarded activity results. Without the forwarded results, a granted
 * permission or an accepted settings change never restarts the flow.
 */
package com.veltania.adnow.utilities

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.tasks.CancellationTokenSource

/**
 * The location flow of an activity (the one adnow's ActivityEx carries): location permission,
 * resolution of the location settings, then fused location updates. The activity forwards its
 * onActivityResult and onRequestPermissionsResult here and starts and stops the updates with its
 * own lifecycle.
 */
class LocationManagerEx @JvmOverloads constructor(
    private val activity: AppCompatActivity,
    private val listener: Listener? = null
) {
    /**
     * Callbacks arrive on the main thread. onLocationAvailable fires once, for the first fix after
     * a start or a stop. onLocationChanged fires for every new fix object.
     */
    interface Listener {
        fun onLocationAvailable()
        fun onLocationUnavailable()
        fun onLocationChanged(location: Location)
    }

    /**
     * Used only for the provider checks and the last known fixes; the updates come from the fused
     * client.
     */
    private val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity)
    /**
     * A single callback instance for the object's whole lifetime, so removeLocationUpdates finds
     * the registration that requestLocationUpdates made.
     */
    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            super.onLocationResult(locationResult)
            // lastLocation can be null, and handleLocation ignores a null.
            handleLocation(locationResult.lastLocation)
        }
    }
    /**
     * Stops repeated permission prompts; it is set on a denial or when the settings cannot be
     * changed, and cleared by the next fix.
     */
    private var permissionDenied = false

    /** The last fix, null until one arrives and again after stopLocationUpdates. */
    var location: Location? = null
        private set

    /** Set when the user refused to turn location on. */
    var isLocationUnavailable = false
        private set

    /**
     * Either provider being on counts as enabled; permission plays no part here.
     */
    val isLocationEnabled: Boolean
        get() = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

    private val hasPermission: Boolean
        get() = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /**
     * Hands on the device's last known fix, when location may be read, so a position shows
     * before the first update.
     */
    fun initialize() {
        if (hasPermission) {
            // getLastKnownLocation needs the permission checked above. Providers without a fix are
            // dropped and the newest fix by time wins. With no fix at all, handleLocation gets
            // null and does nothing.
            handleLocation(listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                .mapNotNull { locationManager.getLastKnownLocation(it) }
                .maxByOrNull { it.time })
        }
    }

    fun startLocationUpdates() {
        Log.v(TAG, "startLocationUpdates")
        // One of the two permissions is enough. After a denial no prompt is shown again until a
        // fix arrives; a grant resumes in onRequestPermissionsResult.
        if (!hasPermission) {
            if (!permissionDenied) {
                // The request is asynchronous: this call returns at once, and nothing starts until
                // the answer is forwarded.
                ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_PERMISSIONS_REQUEST_CODE)
            }
            return
        }
        // Updates come about every 5 s, and never faster than every 2.5 s.
        val locationRequest: LocationRequest = LocationRequest.create()
            .setInterval(5000)
            .setFastestInterval(2500)
            .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
        // The settings check is made for this same request, so it covers balanced accuracy at
        // these intervals.
        val settingsRequest = LocationSettingsRequest.Builder().addLocationRequest(locationRequest).build()
        // On failure a resolution dialog may appear; its result comes back through
        // onActivityResult.
        val task = LocationServices.getSettingsClient(activity).checkLocationSettings(settingsRequest)
        // Listeners bound to the activity are removed when it stops, so a late answer does not
        // reach a stopped activity.
        task.addOnSuccessListener(activity) { onLocationSettingsSuccess(locationRequest) }
        task.addOnFailureListener(activity) { e -> onLocationSettingsFailure(e) }
    }

    fun stopLocationUpdates() {
        Log.v(TAG, "stopLocationUpdates")
        // Uses the same callback object that was registered.
        fusedLocationClient.removeLocationUpdates(locationCallback)
        // The next fix counts as the first again.
        location = null
    }

    private fun onLocationSettingsSuccess(locationRequest: LocationRequest) {
        // A passing check clears an earlier refusal of the settings change.
        isLocationUnavailable = false
        // Permission is checked again: it can change while the settings check runs.
        if (hasPermission) {
            // A one-shot accurate fix, which can come before the first balanced update.
            fusedLocationClient.getCurrentLocation(LocationRequest.PRIORITY_HIGH_ACCURACY, CancellationTokenSource().token)
                .addOnSuccessListener { handleLocation(it) }
            // Repeating updates go to locationCallback on the main looper until
            // stopLocationUpdates removes them.
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper())
        }
    }

    private fun onLocationSettingsFailure(e: Exception) {
        // Every failure of the settings check is an ApiException.
        when ((e as ApiException).statusCode) {
            // Other status codes are ignored, with no listener call.
            LocationSettingsStatusCodes.RESOLUTION_REQUIRED ->
                try {
                    // The answer arrives in onActivityResult under REQUEST_CHECK_SETTINGS.
                    (e as ResolvableApiException).startResolutionForResult(activity, REQUEST_CHECK_SETTINGS)
                } catch (sendEx: IntentSender.SendIntentException) {
                    Toast.makeText(activity, sendEx.toString(), Toast.LENGTH_LONG).show()
                }
            LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> {
                Toast.makeText(activity, "Error: Location settings cannot be fixed!", Toast.LENGTH_LONG).show()
                // Keeps startLocationUpdates from prompting for permission again until a fix
                // arrives.
                permissionDenied = true
                listener?.onLocationUnavailable()
            }
        }
    }

    /**
     * Example: initialize hands on fix A while location is null, so onLocationAvailable and then
     * onLocationChanged fire. The same A object arriving later is dropped, but a new object with
     * equal coordinates is passed on.
     */
    private fun handleLocation(newLocation: Location?) {
        // By identity: the same Location object is never handed on twice; null is ignored.
        if (newLocation == null || newLocation === location) {
            return
        }
        Log.v(TAG, "location: ${newLocation.latitude}, ${newLocation.longitude}")
        // The first fix after a start or stop reports availability and lifts the denial.
        if (location == null) {
            permissionDenied = false
            listener?.onLocationAvailable()
        }
        location = newLocation
        listener?.onLocationChanged(newLocation)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Other request codes and result codes are ignored.
        if (requestCode == REQUEST_CHECK_SETTINGS) {
            when (resultCode) {
                // The user accepted the change: the whole check runs again.
                Activity.RESULT_OK -> startLocationUpdates()
                Activity.RESULT_CANCELED -> {
                    Toast.makeText(activity, "Google Play Services location settings error!", Toast.LENGTH_LONG).show()
                    // Stays set until a later settings check passes.
                    isLocationUnavailable = true
                    listener?.onLocationUnavailable()
                }
            }
        }
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
            when {
                // An empty result means the request was interrupted; permissionDenied stays false,
                // so the next start prompts again.
                grantResults.isEmpty() -> Toast.makeText(activity, "Error: Request permission cancelled!", Toast.LENGTH_LONG).show()
                // Coarse comes first in the request, so a coarse grant alone restarts.
                grantResults[0] == PackageManager.PERMISSION_GRANTED -> startLocationUpdates()
                else -> {
                    permissionDenied = true
                    listener?.onLocationUnavailable()
                }
            }
        }
    }

    companion object {
        private val TAG = LocationManagerEx::class.java.simpleName

        /**
         * Both codes tell this class's forwarded results apart from the activity's own requests,
         * so the activity must not reuse them.
         */
        private const val REQUEST_CHECK_SETTINGS = 1
        private const val REQUEST_PERMISSIONS_REQUEST_CODE = 1001
    }
}
