/*
 * Handles geofence transition intents on IntentService's worker thread. It turns each intent into
 * a GeofencingEvent, logs and drops errored events, logs the transition code, then notifies a
 * GeofenceListener obtained from SptDelegateProvider.
 */
package com.lorveria.locServices;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.lorveria.SptDelegateProvider;
import com.lorveria.helper.LogManager;

public class GeofenceTransitionsIntentService extends IntentService {

    public interface GeofenceListener
    {
        void onGeofenceTransition();
    }



    public GeofenceTransitionsIntentService() {
        // The name given to super only names the worker thread.
        super("GeofenceTransitionsIntentService");

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LogManager.logIfInternalEnabled("GeofenceTransitions", "onHandleIntent" , LogManager.Level.DEBUG);
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // An errored event returns here, so the listener is never told about it.
        if (geofencingEvent.hasError()) {
            LogManager.logIfInternalEnabled("GeofenceTransitions", "Geofence Error " + geofencingEvent.getErrorCode() , LogManager.Level.ERROR);
            return;
        }

        LogManager.logIfInternalEnabled("GeofenceTransitions", "onGeofenceTransition = " + geofencingEvent.getGeofenceTransition() + " Enter : " + Geofence.GEOFENCE_TRANSITION_ENTER + "Exit : " + Geofence.GEOFENCE_TRANSITION_EXIT  , LogManager.Level.INFO);

        // The listener learns only that some transition arrived, not which one; with no delegate
        // the event is just logged.
        GeofenceListener geofenceListener = SptDelegateProvider.getDelegate(this);
        LogManager.logIfInternalEnabled("GeofenceTransitionsIntentService", "onStartJob delegate " + ((geofenceListener != null)?"not null":"null"), LogManager.Level.DEBUG);
        if (geofenceListener != null) {
            geofenceListener.onGeofenceTransition();
        }
    }
}
