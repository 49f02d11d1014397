package com.k.basemanager.Analytics;

import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.common.base.Optional;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.k.basemanager.Config;
import com.k.basemanager.EventBus.NetworkEvent;
import com.k.basemanager.Logger;
import com.k.basemanager.OkHttp.Callback;
import com.k.basemanager.OkHttp.Client.AnalyticsHTTPClient;
import com.k.basemanager.Privacy.TrackingParameters;
import com.k.basemanager.Utils.DebouncerTask;

import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Region;
import org.json.JSONObject;

/**
 * Class used to log each events to the analytics server. Events are collected and sent grouped together
 * after a debounce delay. This component is also listening to any network changes.
 */
public class AnalyticsManager {


    boolean mNetwork;
    HashSet mEventSet;
    EventBus mEventBus;
    Logger mLogger;
    AnalyticsHTTPClient mClient;
    public TrackingParameters mTrackingParameters;
    private Config mConfig;
    private DebouncerTask mDebouncer;
    public static long DEBOUNCER_DELAY;
    boolean mThrottle;

    @NonNull
    private ScheduledExecutorService mSchedulerExecutor;

    public AnalyticsManager(@NonNull AnalyticsHTTPClient client,
                            @NonNull EventBus ebus,
                            @NonNull Logger logger,
                            @NonNull TrackingParameters trackingParameters,
                            @NonNull Config config) {
        mClient = client;
        mLogger = logger;
        mConfig = config;
        // Static, so it holds the delay from the most recently built manager.
        DEBOUNCER_DELAY = mConfig.getDebouncerDelay();
        mTrackingParameters = trackingParameters;
        mEventBus = ebus;
        mEventBus.register(this);

        mNetwork = true;
        mEventSet = new HashSet<>();
        mDebouncer = new DebouncerTask(DEBOUNCER_DELAY);
        mThrottle = false;
        // A single thread is enough because it only resets mThrottle.
        mSchedulerExecutor = Executors.newScheduledThreadPool(1);
    }

    /**
     * Flushes the pending set through the debouncer. A call within 100 ms of the previous one
     * returns early, so a burst of events schedules only one debounced send; events added
     * meanwhile stay in the set until a later send.
     */
    private void sendAnalytics() {
        // Throttle the sending (with lag)
        if (mThrottle) {
            if (mConfig.isDebugBuild()) {
                mLogger.i("throttling");
            }
            return;
        }
        // Set before the reset is scheduled, so a second call in the same window sees it.
        mThrottle = true;
        mSchedulerExecutor.schedule(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // Let a delay, so events can be grouped up.
                mThrottle = false;
                return null;
            }
        }, 100, TimeUnit.MILLISECONDS);


        // The set is cleared as soon as sendPayload returns, not on success. onError only logs, so
        // events from a failed request are not sent again.
        mDebouncer.debounceRunnable(new Runnable() {
            @Override
            public void run() {

                // Nothing to send, for example when a network-up event arrives with no pending
                // events.
                if (mEventSet.isEmpty()) {
                    return;
                }

                // Keep pending events while offline; a network-up event sends them.
                if (!mNetwork) {
                    return;
                }

                mClient.sendPayload(mEventSet, new Callback<JSONObject>() {
                    @Override
                    public void onResult(@NonNull JSONObject result) {}

                    @Override
                    public void onError(@NonNull Throwable e,@Nullable String error) {
                        mLogger.e(e,error);
                    }
                });
                // Clean up our set for the following categories
                mEventSet.clear();
            }
        });

    }

    @Subscribe
    public void NetworkChangeEvent(NetworkEvent event) {
        mLogger.i("AnalyticsManager Received network event: " + event.getEventData());
        // Any event data other than exactly "network_up" counts as offline.
        mNetwork = event.getEventData().equals("network_up");

        if (mNetwork) {
            // Check if we have events that are waiting for connectivity
            sendAnalytics();
        }
    }

    public int getEventSetLength() {
        return mEventSet.size();
    }


    /**
     * Events are dropped, not queued, while consent is missing, and a null event is ignored.
     * Because mEventSet is a HashSet, an event equal to a pending one is not added twice. Equal
     * means the same fields and a timestamp in the same 3 s slot.
     */
    public void sendAnalyticsEvent(KEvent event) {
        if (!mTrackingParameters.getPrivacyManager().hasConsent()) {
            mLogger.w("no consent: cannot send event");
            return;
        }

        if (event != null) {
            if (mConfig.isDebugBuild()) {
                mLogger.i("Add event: " + event.toString());
            }
            mEventSet.add(event);
            sendAnalytics();
        }
    }

    /**
     * Call from places where no beacons are defined
     * @param category Cannot be null but can be empty
     * @param action higher level of specification
     * @param label raw value of action
     * @param location device coordinate, if any.
     */
    public void sendAnalyticsEvent(@NonNull String category, String action, String label, Location location) {
        sendAnalyticsEvent(new KEvent(mConfig, mTrackingParameters, category,
                Optional.fromNullable(action),
                Optional.fromNullable(label),
                Optional.<HashMap>absent(),
                Optional.fromNullable(location)));
    }

    /**
     * Call from places where a beacon may be defined
     * @param category Cannot be null but can be empty
     * @param action higher level of specification
     * @param label raw value of action
     * @param beacon detected beacon, if any.
     * @param location device coordinate, if any.
     */
    public void sendAnalyticsEvent(@NonNull String category, String action, String label, Beacon beacon, Location location) {
        HashMap beaconData = null;
        if (beacon != null) {
            beaconData = new HashMap();
            beaconData.put("minor", beacon.getId3().toString());
            beaconData.put("major", beacon.getId2().toString());
            // Identifiers are sent as strings, with the UUID lower-cased.
            beaconData.put("uuid", beacon.getId1().toUuid().toString().toLowerCase());
        }
        sendAnalyticsEvent(new KEvent(mConfig, mTrackingParameters, category, Optional.fromNullable(action), Optional.fromNullable(label), Optional.fromNullable(beaconData), Optional.fromNullable(location)));
    }


    public void sendAnalyticsEvent(@NonNull String category, String action, String label, Region region, Location location) {
        HashMap beaconData = null;
        if (region != null) {
            beaconData = new HashMap();
            // A region has no specific minor or major, so both are sent as "0" next to the
            // region's UUID.
            beaconData.put("minor", "0");
            beaconData.put("major", "0");
            beaconData.put("uuid", region.getId1().toUuid().toString().toLowerCase());
        }
        sendAnalyticsEvent(new KEvent(mConfig, mTrackingParameters, category, Optional.fromNullable(action), Optional.fromNullable(label), Optional.fromNullable(beaconData), Optional.fromNullable(location)));
    }

}
