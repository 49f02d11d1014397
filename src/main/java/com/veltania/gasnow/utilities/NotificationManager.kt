/*
 * Sets up push price alerts: it fetches the Firebase messaging token, creates the default
 * notification channel on Android O and later, and schedules a periodic background worker when
 * alerts are enabled. The worker reads the device's last known location and, when fine-location
 * permission is granted and a location exists, passes it to NotificationRequest.query. The
 * worker's result comes from a Completer that the location and query callbacks settle. start and
 * stop share the unique work name "AlertWork", so stop cancels whatever start scheduled. Token
 * updates are compared against ApplicationSettings.notification and written back there.
 */
package com.veltania.gasnow.utilities

import android.Manifest
import android.app.NotificationChannel
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.util.Log
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Task
import com.google.common.util.concurrent.ListenableFuture
import com.google.firebase.messaging.FirebaseMessaging
import com.veltania.gasnow.ApplicationSettings
import com.veltania.gasnow.R
import com.veltania.gasnow.entities.Notification
import com.veltania.gasnow.requests.NotificationRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.concurrent.TimeUnit

class NotificationManager {

    class AlertWorker(context: Context, parameters: WorkerParameters) : ListenableWorker(context, parameters) {

        override fun startWork(): ListenableFuture<Result> {
            // The future returned to WorkManager stays pending until the LocationCallback sets a
            // result or an exception, so every path in requestLastLocation must settle the
            // completer.
            return CallbackToFutureAdapter.getFuture { complete -> requestLastLocation(this, complete) }
        }

        /**
         * Maps the outcomes of the location lookup and of the query onto a successful Result or a
         * failed future.
         */
        private class LocationCallback(private val completer: Completer<Result>) {

            fun onSuccess() { completer.set(Result.success()) }

            fun onError(exception: Throwable) { completer.setException(exception) }

        }

        companion object {
            private fun requestLastLocation(worker: AlertWorker, completer: Completer<Result>): LocationCallback {
                val callback = LocationCallback(completer)
                worker._fusedLocationClient = LocationServices.getFusedLocationProviderClient(worker.applicationContext)
                // Without fine-location permission the work still finishes as success, so the
                // periodic schedule keeps running.
                if (ContextCompat.checkSelfPermission(worker.applicationContext, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED)
                    // lastLocation can deliver null when there is no cached fix, and
                    // onLocationResult treats that as success.
                    worker._fusedLocationClient.lastLocation.addOnSuccessListener { onLocationResult(callback, it) }
                            .addOnFailureListener { callback.onError(it) }
                else callback.onSuccess()
                return callback
            }

            private fun onLocationResult(callback: LocationCallback, location: Location?) {
                if (location != null) {
                    CoroutineScope(Dispatchers.Main).launch {
                        // runCatching turns an exception from the query into a failed future, so
                        // it becomes the worker's failure instead of escaping the coroutine.
                        runCatching { NotificationRequest.query(location) }
                                .onSuccess { callback.onSuccess() }
                                .onFailure { callback.onError(it) }
                    }
                } else callback.onSuccess()
            }
        }

        /**
         * Assigned in requestLastLocation before it is read; reading this lateinit field earlier
         * would throw.
         */
        private lateinit var _fusedLocationClient: FusedLocationProviderClient

    }

    fun initialize(context: Context) {
        // If getting the messaging instance throws, the error is logged and the rest of the setup
        // still runs.
        try {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { handleTokenTask(it) }
        } catch (exception: Exception) {
            Log.e(TAG, "getInstance", exception)
        }
        val notificationManager = context.getSystemService(
                Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
        // Notification channels exist only from API 26, so earlier versions skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = context.getString(R.string.default_notification_channel_id)
            val channelName = context.getString(R.string.price_alert)
            notificationManager.createNotificationChannel(NotificationChannel(
                    channelId, channelName, android.app.NotificationManager.IMPORTANCE_DEFAULT))
        }
        val notification = ApplicationSettings.notification
        // A threshold counts only above 0.001: if every threshold is 0.0 nothing is scheduled,
        // while a single threshold of 1.5 starts the worker.
        if (!notification.isDisabled && notification.values.any { it.priceThreshold > 0.001 })
            start(context)
    }

    // The parameter is named as PriceAlertActivity passes it (start(activity = ...)).
    fun start(activity: Context) {
        // The work runs only while the network is connected and the battery is not low.
        val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresBatteryNotLow(true).build()
        // Repeats every 2 hours with a 1-hour flex window, so each run may happen in the last hour
        // of its 2-hour period.
        val alertWorkRequest = PeriodicWorkRequest.Builder(AlertWorker::class.java, 2, TimeUnit.HOURS,
                1, TimeUnit.HOURS).setConstraints(constraints).build()
        // REPLACE cancels any existing AlertWork and enqueues this request, so repeated calls
        // never leave two schedules.
        WorkManager.getInstance(activity).enqueueUniquePeriodicWork("AlertWork",
                ExistingPeriodicWorkPolicy.REPLACE, alertWorkRequest)
    }

    fun stop(activity: Context) { WorkManager.getInstance(activity).cancelUniqueWork("AlertWork") }

    companion object {

        private val TAG = NotificationManager::class.java.simpleName

        /**
         * Created eagerly and shared by every caller of getInstance.
         */
        private val sharedInstance = NotificationManager()
        @JvmStatic
        fun getInstance(): NotificationManager = sharedInstance

        private fun handleTokenTask(task: Task<String>) {
            if (!task.isSuccessful) Log.w(TAG, "getInstance failed", task.exception)
            else if (task.result != null) {
                val token = task.result!!
                val notification = ApplicationSettings.notification
                // When the token equals the stored one, nothing is saved.
                if (token != notification.token) {
                    // With alerts active, the new token is sent to the server with an empty values
                    // list. It is stored locally only after that save succeeds. On failure the old
                    // token stays, so the next comparison sees a difference again.
                    if (!notification.isDisabled &&
                            notification.values.any { it.priceThreshold > 0.001 })
                        CoroutineScope(Dispatchers.Main).launch {
                            runCatching {
                                NotificationRequest.save(Notification(
                                        notification.id, token, emptyList()))
                            }.onSuccess {
                                ApplicationSettings.notification = Notification(
                                        notification.id, token,
                                        notification.values,
                                        notification.favoritesOnly,
                                        notification.isDisabled)
                            }
                        }
                    else ApplicationSettings.notification = Notification(
                            notification.id, token,
                            notification.values,
                            notification.favoritesOnly,
                            notification.isDisabled)
                }
            }
        }

    }

}
