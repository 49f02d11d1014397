/*
 * Runs a location tracker that other components drive through local broadcasts: intents with
 * action LOCATION carry a STATUS extra of enable, start or stop, and a small state machine decides
 * when fused location updates begin or end. Starting first checks permission, then location
 * settings. A passing check requests one high-accuracy current fix plus repeating balanced
 * updates; a failing one goes to a resolution dialog or marks location unavailable. Every fix,
 * from either source, goes through handleLocation, which keeps lastLocation and notifies a single
 * Listener. The permissionDenied and locationUnavailable flags survive recreation through the
 * saved instance state.
 */
package com.veltania.adnow.activities

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.tasks.CancellationTokenSource
import com.veltania.adnow.AnalyticsManager

class ActivityEx : AppCompatActivity () {
    /**
     * Set when the settings dialog is cancelled; cleared whenever a settings check succeeds.
     */
    private var locationUnavailable = false
    /**
     * Once true, startLocationUpdates stops showing the permission prompt; set on denial or when
     * settings cannot be fixed, and cleared by the first fix after lastLocation was null.
     */
    private var permissionDenied = false

    private var locationManager: LocationManager? = null
    private var fusedLocationClient: FusedLocationProviderClient? = null
    private var locationCallback: LocationCallback? = null
    /**
     * Only one listener is held; setLocationListener replaces it.
     */
    private var locationListener: Listener? = null

    /**
     * Most recent fix; reset to null on stop so the next fix counts as the first again.
     */
    private var lastLocation: Location? = null

    /**
     * Updates run only once both enable and start have arrived, in either order: start then enable
     * goes NOT_DEFINED, PENDING, STARTED; enable then start goes NOT_DEFINED, ENABLE, STARTED.
     */
    enum class Status {
        NOT_DEFINED, STARTED, STOPPED, PENDING, ENABLE
    }

    private var status = Status.NOT_DEFINED
    /**
     * Nullable only so onDestroy can drop it after unregistering; it is registered in onCreate.
     */
    private var statusReceiver: BroadcastReceiver? = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val value : String? = intent.getStringExtra(STATUS)
            if (STATUS_START == value) {
                // A start that arrives before enable only marks PENDING and does not start updates.
                // A start while already started changes nothing.
                status = if (status == Status.ENABLE || status == Status.STOPPED) {
                    // STARTED is recorded as soon as this call returns, even when it only asked
                    // for permission or the settings check is still in flight.
                    startLocationUpdates()
                    Status.STARTED
                } else if (status == Status.STARTED) {
                    Status.STARTED
                } else {
                    Status.PENDING
                }
            } else if (STATUS_STOP == value) {
                // Stop is ignored unless updates were started, so a stop before start leaves
                // PENDING or ENABLE in place.
                if (status === Status.STARTED) {
                    stopLocationUpdates()
                    status = Status.STOPPED
                }
            } else if (STATUS_ENABLE == value) {
                // Enable restarts a stopped tracker or completes a pending start; an enable while
                // ENABLE or STARTED changes nothing.
                if (status === Status.STOPPED) {
                    startLocationUpdates()
                    status = Status.STARTED
                } else if (status === Status.PENDING) {
                    startLocationUpdates()
                    status = Status.STARTED
                } else if (status === Status.NOT_DEFINED) {
                    status = Status.ENABLE
                }
            }
            Log.v(TAG, "(${this@ActivityEx.hashCode()}) - Status: $status")
        }
    }

    /**
     * Replaces the single listener; passing null detaches it.
     */
    fun setLocationListener(listener: Listener?) {
        locationListener = listener
        handleLocation(lastLocation)
    }

    val location : Location? get() {
        return lastLocation
    }

    /**
     * Needs onCreate to have run; true if either the GPS or the network provider is on.
     */
    val isLocationEnabled : Boolean get() {
        return locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager!!.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    /**
     * Asynchronous: the outcome arrives through the settings task listeners, or through
     * onRequestPermissionsResult when permission is missing.
     */
    fun startLocationUpdates() {
        Log.v(TAG, "startLocationUpdates")
        // Proceeds if either coarse or fine location is granted; only when both are missing does
        // it prompt.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if(!permissionDenied) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_PERMISSIONS_REQUEST_CODE)
            }
            return
        }
        // Repeating updates every 5 s, never faster than 2.5 s, at balanced power accuracy.
        val locationRequest: LocationRequest = LocationRequest.create()
                .setInterval(5000)
                .setFastestInterval(2500)
                .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
        val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)
        val client: SettingsClient = LocationServices.getSettingsClient(this)
        // Updates are requested only after this settings check passes; both listeners are bound to
        // this activity, so they are dropped once it stops.
        val task = client.checkLocationSettings(builder.build())
        task.addOnSuccessListener(this) { locationSettingsResponse ->
            onLocationSettingsSuccess(
                this,
                locationRequest,
                locationSettingsResponse
            )
        }
        task.addOnFailureListener(this) { e ->
            onLocationSettingsFailure(
                this,
                e
            )
        }
    }

    /**
     * Requires onCreate to have run, as both the client and the callback are dereferenced with !!.
     */
    fun stopLocationUpdates() {
        Log.v(TAG, "stopLocationUpdates")
        onLocationStatus(false)
        fusedLocationClient!!.removeLocationUpdates(locationCallback!!)
        // Clearing lastLocation makes the next fix after a restart trigger onLocationAvailable
        // again.
        lastLocation = null
    }

    private fun handleLocation(location: Location?) {
        // Null results are ignored, so a missing current location leaves all state unchanged.
        location?.let {
            Log.v(TAG, "location: ${it.latitude}, ${it.longitude}")
            // Identity comparison skips the same Location object delivered twice.
            if (lastLocation !== it) {
                // A first fix after none marks location available and clears permissionDenied, so
                // later starts may prompt again.
                if (lastLocation == null) {
                    onLocationStatus(false)
                    onLocationAvailable()
                    permissionDenied = false
                }
                Log.v(TAG, "location: ${it.latitude}, ${it.longitude}")
                lastLocation = it
                locationListener?.onLocationChanged(lastLocation)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Handles the result of the settings resolution dialog launched from
        // onLocationSettingsFailure.
        when (requestCode) {
            REQUEST_CHECK_SETTINGS -> when (resultCode) {
                // The user accepted the change, so the whole start path runs again, permission and
                // settings check included.
                RESULT_OK -> startLocationUpdates()
                RESULT_CANCELED -> {
                    Toast.makeText(this, "Google Play Services location settings error!", Toast.LENGTH_LONG).show()
                    locationUnavailable = true
                    onLocationUnavailable()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores the flags written in onSaveInstanceState; the keys must match on both sides.
        if (savedInstanceState != null) {
            locationUnavailable = savedInstanceState.getBoolean("location_unavailable", false)
            permissionDenied = savedInstanceState.getBoolean("permission_denied", false)
        }

        // The receiver lives from onCreate to onDestroy, so status broadcasts are tracked even
        // while the activity is paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver!!, IntentFilter(LOCATION))

        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        // Location updates
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                super.onLocationResult(locationResult)
                handleLocation(locationResult.lastLocation)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only a STARTED tracker has updates to remove; in any other state the removal call is
        // skipped.
        if (status === Status.STARTED) stopLocationUpdates()

        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver!!)
        statusReceiver = null
    }

    /**
     * Empty hooks: available is called on the first fix, unavailable on settings or permission
     * failure, and status with true when requesting begins or false on stop or first fix.
     */
    fun onLocationAvailable() {}

    fun onLocationUnavailable() {}

    fun onLocationStatus(isRequesting: Boolean) {}

    override fun onPause() {
        super.onPause()
        // Forwards the lifecycle event to the shared AnalyticsManager instance, paired with
        // onResume.
        AnalyticsManager.getInstance().onPause()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            REQUEST_PERMISSIONS_REQUEST_CODE -> when {
                // An empty result means the request was interrupted; no flag changes, so the next
                // start prompts again.
                grantResults.isEmpty() -> Toast.makeText(this, "Error: Request permission cancelled!", Toast.LENGTH_LONG).show()
                // Only the first entry decides, which is coarse location in the order requested; a
                // grant re-runs the whole start path.
                grantResults[0] == PackageManager.PERMISSION_GRANTED -> startLocationUpdates()
                else -> {
                    // Setting this flag suppresses further permission prompts until a fix clears
                    // it.
                    permissionDenied = true
                    onLocationUnavailable()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        AnalyticsManager.getInstance().onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("location_unavailable", locationUnavailable)
        outState.putBoolean("permission_denied", permissionDenied)
        super.onSaveInstanceState(outState)
    }

    interface Listener {
        fun onLocationChanged(location: Location?)
    }

    companion object {
        private val TAG = ActivityEx::class.java.simpleName
        /**
         * LOCATION is the broadcast action the receiver filters on; STATUS is the extra key, whose
         * values are the three strings below.
         */
        const val LOCATION: String = "location"
        const val STATUS = "status"
        const val STATUS_ENABLE = "enable"
        const val STATUS_STOP = "stop"
        const val STATUS_START = "start"

        /**
         * Distinct request codes tell the settings dialog result apart from the permission result.
         */
        private const val REQUEST_CHECK_SETTINGS = 1
        private const val REQUEST_PERMISSIONS_REQUEST_CODE = 1001

        /**
         * Runs when location settings satisfy the request; it repeats the permission check before
         * calling the fused client.
         */
        private fun onLocationSettingsSuccess(
            ex: ActivityEx,
            locationRequest: LocationRequest,
            locationSettingsResponse: LocationSettingsResponse
        ) {
            // GPS ok - proceed to request
            ex.locationUnavailable = false
            ex.onLocationStatus(true)
            if (ContextCompat.checkSelfPermission(
                    ex,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(
                    ex,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                // A one-shot high-accuracy fix supplies a location quickly, while the repeating
                // request below keeps it current.
                val cts = CancellationTokenSource()
                val task = ex.fusedLocationClient!!.getCurrentLocation(
                    LocationRequest.PRIORITY_HIGH_ACCURACY,
                    cts.token
                )
                task.addOnSuccessListener { location -> onCurrentLocation(ex, location) }
                // Updates are delivered on the main looper, so handleLocation and the listener run
                // on the UI thread.
                ex.fusedLocationClient!!.requestLocationUpdates(
                    locationRequest,
                    ex.locationCallback!!,
                    Looper.getMainLooper()
                )
            }
        }

        /**
         * Only the two status codes below are handled; any other failure leaves all state as it
         * is.
         */
        private fun onLocationSettingsFailure(ex: ActivityEx, e: Exception) {
            when ((e as ApiException).statusCode) {
                LocationSettingsStatusCodes.RESOLUTION_REQUIRED ->                         // Location settings are not satisfied. You can fix it by showing the user a dialog.
                    try {
                        // Show the dialog by calling startResolutionForResult(), and check the result in onActivityResult().
                        val resolvable: ResolvableApiException =
                            e as ResolvableApiException
                        resolvable.startResolutionForResult(
                            ex,
                            REQUEST_CHECK_SETTINGS
                        )
                    } catch (sendEx: IntentSender.SendIntentException) {
                        Toast.makeText(ex, sendEx.toString(), Toast.LENGTH_LONG).show()
                    }

                // The settings cannot be changed here, so permissionDenied is set, which also
                // stops future permission prompts.
                LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> {
                    Toast.makeText(ex, "Error: Location settings cannot be fixed!", Toast.LENGTH_LONG).show()
                    ex.permissionDenied = true
                    ex.onLocationUnavailable()
                }
            }
        }

        /**
         * Receives the one-shot fix, which may be null, and routes it like any other update.
         */
        private fun onCurrentLocation(ex: ActivityEx, location: Location?) {
            ex.handleLocation(location)
        }
    }
}
