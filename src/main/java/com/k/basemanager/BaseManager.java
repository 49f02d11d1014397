/*
 * Base class for an Android SDK manager that watches BLE beacon regions through the AltBeacon
 * library and reports region and beacon events to an analytics manager. The constructor checks the
 * credentials and registers the instance for activity lifecycle callbacks, which track the last
 * activity and a foreground count. Config, EventBus, Logger and the privacy and SDK parameter
 * managers arrive through injected setters, and these must run before any lifecycle callback or
 * startMonitoring, because several paths call them without null checks. startMonitoring checks
 * BLE, location permission, the static instance and consent, then waits on mAnalyticsManagerFuture
 * to register connectivity receivers, configure the BeaconManager, drop stale "k.region" regions,
 * bootstrap monitoring and start ranging. EventBus subscribers and permission results feed back
 * into startMonitoring and stopMonitoring.
 */
package com.k.basemanager;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.k.basemanager.Analytics.AnalyticsManager;
import com.k.basemanager.EventBus.NetworkEvent;
import com.k.basemanager.EventBus.PrivacyEvent;
import com.k.basemanager.EventBus.QueueEvent;
import com.k.basemanager.OkHttp.Client.HistoryHttpClient;
import com.k.basemanager.Privacy.PrivacyManagerV2;
import com.k.basemanager.SdkParameter.SdkParametersManager;
import com.k.basemanager.Utils.NetworkChecker;
import com.k.basemanager.Utils.Utils;
import com.k.basemanager.Utils.WiFiStateChecker;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;

/**
 * Acts as lifecycle callback to count resumed activities, as RangeNotifier to receive ranged
 * beacons, and as BootstrapNotifier to receive region enter, exit and state callbacks from
 * RegionBootstrap.
 */
@SuppressWarnings({"MissingPermission", "FieldCanBeLocal", "unused", "WeakerAccess"})
@Keep
public abstract class BaseManager implements Application.ActivityLifecycleCallbacks, BaseManagerInterface, RangeNotifier, BootstrapNotifier {
    // Request code passed to requestPermissions; onRequestPermissionsResult ignores any result
    // that carries a different code.
    public static final int K_PERMISSIONS_REQUEST_CODE = 333;
    // Only read in this class: startMonitoring stops while it is null and passes it to
    // RegionBootstrap as the notifier, so region callbacks go to this object rather than
    // necessarily to the instance that started monitoring.
    protected static BaseManager mInstance = null;
    // Set by setDebug; when true, startMonitoring forwards config.isDebugBuild() to
    // BeaconManager.setDebug.
    protected boolean mProdDebug = false;
    private boolean mVisible = false;
    // Resumes minus pauses; isAppInForeground treats any value above zero as foreground. A pause
    // without a matching resume can push it below zero, which onActivityResumed corrects.
    private int mActiveActivityCount = 0;
    // Config, EventBus, Logger and the privacy manager keep the first injected value; later setter
    // calls are ignored.
    protected Config config = null;
    protected EventBus mEventBus = null;
    protected Logger mLogger = null;
    @NonNull
    protected Application mApp;

    // Two-thread pool that runs the callbacks attached to the analytics and history client
    // futures.
    @NonNull
    protected ListeningExecutorService mDagguerExecutor;
    // Used only to schedule the stop that ends foreground ranging after 15 seconds.
    @NonNull private ScheduledExecutorService mSchedulerExecutor;

    // Absent until the first created, started or resumed activity; after that it holds the most
    // recent one.
    private Optional mLastKnownActivity;
    // Holds a ManagerListener when one was given; every onError call is guarded by isPresent, so
    // an absent listener just skips the report.
    Optional mListener;

    BeaconManager mBeaconManager;
    // Connectivity receiver registered by a successful startMonitoring; kept so the next start can
    // unregister it before registering a new one.
    NetworkChecker mNetworkReceiver;
    private WiFiStateChecker mWifiStateReceiver;
    protected AnalyticsManager mAnalyticsManager = null;
    protected PrivacyManagerV2 mPrivacyManager;
    protected SdkParametersManager mSdkParametersManager = null;

    // Delivers the AnalyticsManager; startMonitoring does its setup only when this future
    // succeeds. Nothing in this class assigns it.
    protected ListenableFuture mAnalyticsManagerFuture;
    // Delivers the history client used by eraseClientHistory.
    protected ListenableFuture mHistoryClientFuture;

    // Throws IllegalArgumentException on a null or wrongly sized secret before any state is set
    // up, so a rejected instance never registers lifecycle callbacks.
    public BaseManager(@NonNull final Application app, @NonNull String secret, @NonNull String appToken, BaseManagerInterface.ManagerListener listener) {
        // Null checks are needed despite @NonNull, because the annotation is not enforced at
        // runtime.
        if (secret == null || appToken == null) {
            throw new IllegalArgumentException("Secret or appToken MUST not be empty");
        }

        // The secret must be exactly 32 characters; a 31 or 33 character string is rejected, and
        // the message hints that the token may have been passed in its place.
        if (secret.length() != 32) {
            throw new IllegalArgumentException("Bad secret length, you might have inverted token and secret.");
        }

        // Optional.of throws NullPointerException for a null app, so mApp is never null after
        // construction.
        mApp = Optional.of(app).get();

        mLastKnownActivity = Optional.absent();
        // fromNullable turns a null listener into absent instead of failing.
        mListener = Optional.fromNullable(listener);

        //use application callback because it also work in background
        mApp.registerActivityLifecycleCallbacks(this);

        // Separate pools: the listening pool runs future callbacks, the scheduled pool runs the
        // delayed ranging stop.
        mDagguerExecutor = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(2));
        mSchedulerExecutor = Executors.newScheduledThreadPool(2);

    }

    /**
     * Clean successfully registered regions
     *
     * @param newRegions
     */
    final void cleanRegions(ImmutableSet newRegions, BeaconManager manager) {

        // Monitored "k.region" regions keyed by the string form of their first identifier;
        // whatever is left after removing the configured ids gets unregistered.
        HashMap<String, Region> mCurrentRegions = new HashMap<>();

        // Reads the monitored set from the manager argument, but stops regions through the
        // mBeaconManager field; startMonitoring passes that same field, so both refer to one
        // object.
        for (final Region r : manager.getMonitoredRegions()) {
            // Regions whose unique id lacks "k.region" are never collected, so this method leaves
            // them monitored.
            if (r.getUniqueId().contains("k.region")) {
                // Keys must match the strings in newRegions; for example a monitored region whose
                // id1 is "A" survives only if newRegions contains "A".
                final String regionId = r.getId1().toString();
                mCurrentRegions.put(regionId, r);
            }
        }

        // remove still valid regions
        for (String regionId : (Iterable<String>) newRegions) {
            // Removing an id that is not registered is a no-op, so configured regions not yet
            // monitored cause no error.
            mCurrentRegions.remove(regionId);
        }

        // remove registered but not valid regions
        //noinspection unchecked
        for (final Region r : mCurrentRegions.values()) {
            mLogger.i("stop monitoring for region " + r.getUniqueId());
            try {
                // Only monitoring is stopped here; any ranging already running on the region is
                // left as is.
                mBeaconManager.stopMonitoringBeaconsInRegion(r);
            } catch (RemoteException e) {
                // A failure is logged and the loop goes on with the remaining regions.
                mLogger.e("Failed to unregister region " + r.getUniqueId());
            }
        }
    }


    @Subscribe
    public void ConsentChangeEvent(final PrivacyEvent event) {
        // Only the exact string "yes" counts as consent; any other value stops monitoring.
        if (event.getEventData().equals("yes")) {
            mLogger.i("Received privacy event: consent was given");

            // startMonitoring repeats its own BLE, permission and consent checks, so a "yes" event
            // alone does not guarantee a start.
            startMonitoring();
        } else {
            mLogger.i("Received privacy event: consent was withdrawed");
            stopMonitoring();
        }
    }

    @Subscribe
    public void NetworkChangeEvent(final NetworkEvent event) {
        // Only logs; the action on reconnect is taken by other subscribers.
        mLogger.i("Received network event " + event.getEventData() + " signal in " + this.getClass().getName() + " class");
    }

    @Subscribe
    public void QueueChangeEvent(final QueueEvent event) {
        //cancel
        if (event.getEventData().equals("cancel")) {
            // Only a "cancel" event is logged; every other queue event is ignored.
            mLogger.i("Received " + event.getEventData() + " signal in " + this.getClass().getName() + " class");
        }
    }

    @Override
    public void askPermissions(@NonNull Activity activity) {
        // Same as asking with no extra permissions.
        askPermissions(activity, null);
    }

    @Override
    public void askPermissions(@NonNull Activity activity, @Nullable List extraPermissions) {
        // Runtime permissions exist only from API 23; on older devices this does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = getRequiredPermissions(activity, extraPermissions);
            // No dialog is shown when every needed permission is already granted and no extras
            // were given.
            if (permissions.length > 0) {
                ActivityCompat.requestPermissions(
                        activity,
                        permissions,
                        K_PERMISSIONS_REQUEST_CODE
                );
            }
        }
    }

    @NonNull
    protected final boolean canRun() {
        // Fails only when the device lacks BLE and is not a simulator; on a simulator it warns
        // below and still returns true. Needs config to be injected.
        if (!config.hasBLE() && !Utils.isSimulator()) {
            mLogger.e("Cannot start beacon manager: missing BLE chip");
            if (mListener.isPresent())
                ((ManagerListener) mListener.get()).onError("Cannot start beacon manager: missing BLE chip");
            return false;
        }

        if (Utils.isSimulator()) {
            mLogger.w("Application cannot run on the simulator");
        }

        return true;
    }


    /**
     * Start ranging a region once inside it
     *
     * @param i     : code
     * @param region :region
     */
    @Override
    public void didDetermineStateForRegion(int i, Region region) {
        //entering region get ranged
        if (i == MonitorNotifier.INSIDE) {
            // Logger is checked here because region callbacks can arrive before injection.
            if (mLogger != null)
                mLogger.d("Inside region: " + region.getUniqueId());

            try {
                // Ranging starts only for the INSIDE state; OUTSIDE does nothing here, and ranging
                // is not stopped.
                mBeaconManager.startRangingBeaconsInRegion(region);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void didEnterRegion(@NonNull Region region) {
        if (mLogger != null)
            mLogger.i("Enter region: " + region.getUniqueId());

        // Needs mAnalyticsManager, which startMonitoring sets before it creates the
        // RegionBootstrap that produces these callbacks.
        mAnalyticsManager.sendAnalyticsEvent("region_event", "enter_region", region.getUniqueId(), region, null);
        // Ranging is also requested from didDetermineStateForRegion, so one region may be asked to
        // start ranging twice.
        startRangingRegion(region);
    }

    @Override
    public void didExitRegion(@NonNull Region region) {
        if (mLogger != null)
            mLogger.i("Exit region: " + region.getUniqueId());

        // Only reported; ranging on the exited region keeps running until stopRangingRegions.
        mAnalyticsManager.sendAnalyticsEvent("region_event", "exit_region", region.getUniqueId(), region, null);
    }

    @Override
    public void didRangeBeaconsInRegion(@NonNull Collection collection, @NonNull Region region) {
        // check sensible state
        if (!collection.isEmpty()) {
            for (Object b : collection) {
                // One found_beacon event per beacon, labelled with its distance as a string (-1 is
                // the fallback) and carrying the current location or null when none is available.
                mAnalyticsManager.sendAnalyticsEvent("beacon_event", "found_beacon",
                        String.valueOf(Optional.fromNullable(((Beacon) b).getDistance()).or(-1D)),
                        (Beacon) b,
                        Utils.getLocation(mApp.getApplicationContext()).orNull());
            }
        } else {
            mLogger.d("didRangeBeacons with no beacons");
        }
    }

    @Override
    @NonNull
    public Context getApplicationContext() {
        return mApp.getApplicationContext();
    }

    @NonNull
    protected Optional getLastKnownActivity() {
        // Absent until an activity has been created, started or resumed.
        return mLastKnownActivity;
    }

    @Override
    public String[] getRequiredPermissions(@NonNull Activity activity) {
        // Same as the two-argument form with no extra permissions.
        return getRequiredPermissions(activity, null);
    }

    @Override
    public String[] getRequiredPermissions(@NonNull Activity activity, @Nullable List extraPermissions) {
        // A set, so an extra permission that equals a location permission appears only once; the
        // array order follows HashSet and is not fixed.
        Set<String> permissions = new HashSet<String>();

        if (extraPermissions != null) {
            permissions.addAll(extraPermissions);
        }

        // Each location permission is added only when missing; for example with coarse granted and
        // fine missing, the result holds fine plus the extras.
        if (!Utils.hasCoarseLocation(mApp.getApplicationContext())) {
            if (config.isDebugBuild())
                mLogger.i("should ask ACCESS_COARSE_LOCATION permission");

            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        if (!Utils.hasFineLocation(mApp.getApplicationContext())) {
            if (config.isDebugBuild())
                mLogger.i("should ask ACCESS_FINE_LOCATION permission");

            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }


        // Empty array when nothing is missing and no extras were passed; askPermissions relies on
        // that to skip the request.
        return permissions.toArray(new String[permissions.size()]);
    }


    // Returns false only on API 23+ without location permission, after reporting to the listener;
    // on API 29+ missing background location only logs a warning and still returns true.
    public final boolean hasLocationPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android M Permission check
            if (!Utils.hasLocationAllowed(mApp.getApplicationContext())) {
                mLogger.e("Cannot start beacon manager: location permissions not granted");

                if (mListener.isPresent()) {
                    ((ManagerListener) mListener.get()).onError("Cannot start beacon manager: location permissions not granted");
                }

                return false;
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android Q check background
            if(!Utils.hasBackgroundLocation(mApp.getApplicationContext())){
                mLogger.w("Background location permission not granted, app won't be able to work correctly in background");
            }
        }
        return true;
    }

    @Deprecated
    @Override
    public final boolean hasTrackingEnabled() {
        mLogger.w("hasTrackingEnabled has been deprecated, please use hasTrackingGeodataEnabled or hasTrackingGeomediaEnabled.");
        // True when either geodata or geomedia consent is given.
        return mPrivacyManager.hasConsentGeoData() || mPrivacyManager.hasConsentGeoMedia();
    }

    @Override
    public final boolean hasTrackingGeodataEnabled() {
        return mPrivacyManager.hasConsentGeoData();
    }


    @Override
    public final boolean hasTrackingGeomediaEnabled() {
        return mPrivacyManager.hasConsentGeoMedia();
    }

    @NonNull
    protected final boolean isAppInForeground() {
        // Relies on the resume and pause counting in the lifecycle callbacks.
        return mActiveActivityCount > 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        if (mLogger != null)
            mLogger.d("Activity created");
        // Remembers the activity so getLastKnownActivity returns it even before it is resumed.
        mLastKnownActivity = Optional.of(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (mLogger != null)
            mLogger.d("Activity destroyed");
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Decremented for every pause, even ones not matched by a resume this instance saw.
        mActiveActivityCount--;

        if (mLogger != null) mLogger.d("Activity paused");

        // Switches to background scanning only when no resumed activity remains and a
        // BeaconManager has been created.
        if (mBeaconManager != null && mActiveActivityCount <= 0) {
            mLogger.d("setBackgroundMode to true");
            mBeaconManager.setBackgroundMode(true);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The logger is used without a null check, so it must be injected before the first
        // activity resumes.
        mLogger.d(">> Activity resumed");
        mLastKnownActivity = Optional.of(activity);

        // keep the active activity count positive once an activity is resumed
        mActiveActivityCount++;
        // Clamps after a stray pause; for example a count of -1 becomes 0 after the increment and
        // is then set to 1, so the app still reads as in foreground.
        if (mActiveActivityCount <= 0) {
            mActiveActivityCount = 1;
        }

        // The count is updated before this check, so foreground state stays correct even when the
        // rest is skipped.
        if (!hasLocationPermissions()) {
            mLogger.d(">> No location permissions");
            return;
        }

        // Without consent nothing further happens: no scan mode change, no network event, no
        // open_app event.
        if (!mPrivacyManager.hasConsent()) {
            mLogger.d(">> No consent");
            return;
        }

        // Foreground scanning is turned on only when config asks to start ranging.
        if (mBeaconManager != null && config.getStartRanging()) {
            // Disable background mode if activity opened
            mLogger.d(">> setBackgroundMode to false");
            mBeaconManager.setBackgroundMode(false);
        }

        if (mEventBus != null) {
            // Subscribers such as NetworkChangeEvent receive a network_up signal on every resume
            // that passes the checks above.
            mEventBus.post(new NetworkEvent("network_up"));
        }

        if(mAnalyticsManager != null){
            // Sent only once startMonitoring has set the analytics manager.
            mAnalyticsManager.sendAnalyticsEvent("app_event", "open_app", null, Utils.getLocation(mApp.getApplicationContext()).orNull());
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        if (mLogger != null) mLogger.d("Activity saved");

    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (mLogger != null) mLogger.d("Activity started");
        // Started also updates the remembered activity.
        mLastKnownActivity = Optional.of(activity);

    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (mLogger != null) mLogger.d("Activity stopped");
    }


    @Deprecated
    @Override
    public void onRequestPermissionResult(final int requestCode, @NonNull final String[] permissions, final int[] grantResults) {
        // Deprecated spelling kept as an alias of onRequestPermissionsResult.
        onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, int[] grantResults) {
        // Results for other request codes belong to the host app and are ignored.
        if(requestCode == K_PERMISSIONS_REQUEST_CODE){
            for (int i = 0; i < permissions.length; i++) {
                String p = permissions[i];
                // Only the coarse location result is used; permissions and grantResults are read
                // by the same index, and a grant starts monitoring at once.
                if (p.equals(Manifest.permission.ACCESS_COARSE_LOCATION) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    mLogger.i("ACCESS_COARSE_LOCATION permission granted");
                    startMonitoring();

                } else if (p.equals(Manifest.permission.ACCESS_COARSE_LOCATION) && grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    mLogger.w("ACCESS_COARSE_LOCATION permission refused, can't start monitoring");
                }
            }
        }
    }

    @Override
    public void resfreshOptinTrackingDate(){
        // Delegates to the privacy manager, which records a new tracking preferences date.
        mPrivacyManager.updatedAskTrackingPreferences();
    }

    @Inject
    public void setConfig(Config config) {
        // Keeps the first injected config; later calls cannot replace it.
        if (this.config == null) {
            this.config = config;
        }
    }


    @Override
    public void setDebug(boolean debug) {
        if (mLogger != null) {
            mLogger.setDebug(debug);
        }
        // The flag is stored even when no logger is injected yet.
        mProdDebug = debug;
    }
    @Inject
    void setEventBus(EventBus bus) {
        if (this.mEventBus == null) {
            this.mEventBus = bus;
        }
    }

    @Override
    public void setListener(@NonNull ManagerListener listener) {
        // Replaces any listener given to the constructor.
        this.mListener = Optional.of(listener);
    }

    @Inject
    void setLogger(Logger logger) {
        if (this.mLogger == null) {
            this.mLogger = logger;
        }
    }

    /**
     * Used to inject privacy manager
     *
     * @param manager
     */
    @Inject
    public void setPrivacyManager(PrivacyManagerV2 manager) {
        // First injection wins, as for config and logger.
        if (mPrivacyManager == null) {
            this.mPrivacyManager = manager;
        }
    }

    @Inject
    public void setSdkParametersManager(SdkParametersManager manager) {
        // Unlike the other injected setters, this one overwrites on every call.
        this.mSdkParametersManager = manager;
    }

    @Deprecated
    @Override
    public final void setTrackingEnabled(final boolean trackingEnabled) {
        // Does nothing but log; consent now goes through the geodata and geomedia setters.
        mLogger.e("SetTrackingEnabled has been deprecated and won't do anything.");
        mLogger.e("Please use an IAB compatible CMP or setTrackingGeomediaEnabled and setTrackingGeodataEnabled provided methods.");
    }

    @Override
    public final void setTrackingGeodataEnabled(final boolean trackingGeodataEnabled) {
        // Stored by the privacy manager; startMonitoring reads consent through
        // mPrivacyManager.hasConsent.
        mPrivacyManager.setTrackingGeoDataEnabled(trackingGeodataEnabled);
    }

    @Override
    public final void setTrackingGeomediaEnabled(final boolean trackingGeomediaEnabled) {
        // Same delegation for geomedia consent.
        mPrivacyManager.setTrackingGeoMediaEnabled(trackingGeomediaEnabled);
    }

    @Override
    public boolean shouldAskTracking() {
        // Alias of shouldAskTrackingPreferences.
        return shouldAskTrackingPreferences();
    }

    /**
     * Check if asking to user must be performed
     */
    @Override
    public boolean shouldAskTrackingPreferences() {
        // The privacy manager decides using the interval from config.
        return mPrivacyManager.shouldAskTrackingPreferences(config.getTrackingAuthorizationInterval());
    }

    public void startForegroundRanging() {
        // All four conditions must hold: BLE, a BeaconManager created by startMonitoring, consent,
        // and at least one resumed activity.
        if (canRun() && mBeaconManager != null && mPrivacyManager.hasConsent() && isAppInForeground()) {
            mLogger.i("Start foreground ranging");

            // Foreground mode uses the foreground scan settings applied in startMonitoring.
            if (mBeaconManager.getBackgroundMode()) {
                mBeaconManager.setBackgroundMode(false);
            }

            // Starts ranging every monitored region, not only "k.region" ones.
            for (Region region : mBeaconManager.getMonitoredRegions()) {
                startRangingRegion(region);
            }

            // Stop ranging after 15 secs
            mSchedulerExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    // stopRangingRegions stops ranging on all monitored regions, including any
                    // started by region entry, after 15000 ms.
                    stopRangingRegions();
                }
            }, 15000, TimeUnit.MILLISECONDS);
        } else {
            // Logged when any of the four conditions fails; nothing is scheduled.
            mLogger.e("Cannot start foreground ranging");
        }
    }

    /**
     * Method that start all monitoring and ranging operation required by the product
     */
    @Override
    public void startMonitoring() {
        // Each check returns quietly; canRun and hasLocationPermissions report to the listener
        // themselves.
        if (!canRun()) {
            return;
        }

        if (!hasLocationPermissions()) {
            return;
        }

        // Requires the static instance, which RegionBootstrap below uses as its notifier.
        if (mInstance == null) {
            mLogger.d("Beacon Manager has not been initialized");
            return;
        }

        if (config.isDebugBuild()) {
            mLogger.w("App was build with debug flavor");
        }

        // Without consent the future callback is never attached.
        if (!mPrivacyManager.hasConsent()) {
            mLogger.d("Cannot start beacon manager: no consent");
            return;
        }

        // The callback runs on mDagguerExecutor once the future completes, so the setup below runs
        // off the calling thread.
        Futures.addCallback(mAnalyticsManagerFuture,
                new FutureCallback<AnalyticsManager>() {
                    @Override
                    public void onFailure(final Throwable throwable) {
                        // A failed future only logs; the listener is not told.
                        if (mLogger != null)
                            mLogger.e("Cannot start beacon manager: " + throwable.getMessage());
                    }

                    @Override
                    public void onSuccess(final AnalyticsManager onlineParametersInterface) {
                        // retrieve online parameter instance

                        mAnalyticsManager = onlineParametersInterface;

                        // The client id from tracking parameters is required; the listener message
                        // names it as the advertisement id.
                        if (!mAnalyticsManager.mTrackingParameters.getClientID().isPresent()) {
                            mLogger.e("Cannot start beacon manager: no client id available");

                            if (mListener.isPresent()) {
                                ((ManagerListener) mListener.get()).onError("Cannot start beacon manager: no advertisement id available");
                            }

                            return;
                        }

                        // Each successful start replaces the previously registered receiver.
                        // stopMonitoring does not unregister it.
                        if (mNetworkReceiver != null) {
                            mApp.getApplicationContext().unregisterReceiver(mNetworkReceiver);
                        }
                        // Posts network_up only when the change leaves the device connected; a
                        // lost connection posts nothing.
                        mNetworkReceiver = new NetworkChecker() {
                            @Override
                            public void onReceive(@NonNull final Context context, Intent intent) {
                                mLogger.e("network change " + Utils.isConnected(context));
                                if (Utils.isConnected(context)) {
                                    mEventBus.post(new NetworkEvent("network_up"));
                                }
                            }
                        };

                        // Registered on the application context so it outlives individual
                        // activities.
                        mApp.getApplicationContext().registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

                        // The old Wi-Fi receiver is always removed, and a new one is made only
                        // when config enables Wi-Fi state, so disabling it between starts leaves
                        // none registered.
                        if (mWifiStateReceiver != null) {
                            mApp.getApplicationContext().unregisterReceiver(mWifiStateReceiver);
                            mWifiStateReceiver = null;
                        }
                        if (config.isWifiStateEnabled()) {
                            mWifiStateReceiver = new WiFiStateChecker(config);
                            mApp.getApplicationContext().registerReceiver(mWifiStateReceiver, new IntentFilter( ConnectivityManager.CONNECTIVITY_ACTION) );
                        }

                        // The library returns one BeaconManager per application, so repeated
                        // starts reuse the same object.
                        mBeaconManager = BeaconManager.getInstanceForApplication(mApp);

                        if (mProdDebug) {
                            BeaconManager.setDebug(config.isDebugBuild());
                        }
                        // Adds a parser for the configured layout to the parser list on each
                        // successful start.
                        mBeaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(config.getIbeaconLayout()));

                        // Region state is not kept between service restarts.
                        mBeaconManager.setRegionStatePersistenceEnabled(false);
                        // Config durations map to the scan periods and config periods map to the
                        // between-scan periods.
                        mBeaconManager.setBackgroundScanPeriod(config.getBackgroundScanDuration());
                        mBeaconManager.setBackgroundBetweenScanPeriod(config.getBackgroundScanPeriod());
                        mBeaconManager.setForegroundScanPeriod(config.getForegroundScanDuration());
                        mBeaconManager.setForegroundBetweenScanPeriod(config.getForegroundScanPeriod());

                        try {
                            // Pushes the new periods to the running service; a RemoteException
                            // here is ignored and applySettings runs anyway.
                            mBeaconManager.updateScanPeriods();
                        } catch (RemoteException e) {
                        }

                        //apply to service
                        mBeaconManager.applySettings();
                        // Ranged beacons come back to didRangeBeaconsInRegion on this object.
                        mBeaconManager.addRangeNotifier(BaseManager.this);

                        // purge regions no longer configured
                        cleanRegions(config.getRegions(), mBeaconManager);

                        // start monitoring: we are officially up an running here

                        if (config.isDebugBuild()) {
                            // this refers to the anonymous FutureCallback here, so the logged name
                            // is that class, not the manager subclass.
                            mLogger.i("Starting " + this.getClass().getSimpleName()
                                    + " / appToken " + config.getAppToken());
                        }

                        if (config.isDebugBuild()) {
                            mLogger.i(config.parseRegions().toString());
                        }

                        // Starts monitoring the parsed regions with the static instance as
                        // notifier; the bootstrap object is not kept.
                        new RegionBootstrap(mInstance, config.parseRegions());

                        //start ranging on monitored regions
                        startRangingRegions();

                        // Uses the foreground count, so a start while an activity is resumed scans
                        // in foreground mode.
                        if (isAppInForeground() && config.getStartRanging()) {
                            // Disable background mode if activity opened
                            mBeaconManager.setBackgroundMode(false);
                        }

                        mLogger.i("Started monitoring regions");
                    }
                }, mDagguerExecutor);
    }

    // Unlike startForegroundRanging, this needs no resumed activity and sets no timed stop.
    public void startRangingRegions() {
        if (canRun() && mBeaconManager != null && mPrivacyManager.hasConsent()) {
            mLogger.i("Add all regions to ranging");
            for (Region region : mBeaconManager.getMonitoredRegions()) {
                startRangingRegion(region);
            }
        }
    }

    // No null check on mBeaconManager; callers reach it only after startMonitoring has created the
    // manager.
    private void startRangingRegion(Region region) {
        try {
            if (mLogger != null)
                mLogger.i("Start ranging region: " + region.getUniqueId());

            mBeaconManager.startRangingBeaconsInRegion(region);

        } catch (RemoteException e) {
            // A failure for one region is logged and does not stop callers looping over other
            // regions.
            mLogger.e("Cannot range region: " + region.getUniqueId());
            e.printStackTrace();
        }
    }

    private void stopRangingRegion(Region region) {
        // Returns when monitoring never started, so a call at that point is harmless.
        if (mBeaconManager == null) {
            mLogger.w("Manager is null");
            return;
        }

        try {
            if (mLogger != null)
                mLogger.i("Stop ranging region: " + region.getUniqueId());

            // A RemoteException is printed and otherwise ignored.
            mBeaconManager.stopRangingBeaconsInRegion(region);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void stopRangingRegions() {
        // Also reached by the 15 second timer, which may fire after the manager state has changed.
        if (mBeaconManager == null) {
            mLogger.w("Manager is null");
            return;
        }

        // Covers every monitored region, unlike the "k.region" filter used for monitoring below.
        for (Region region : mBeaconManager.getMonitoredRegions()) {
            try {
                if (mLogger != null)
                    mLogger.i("Stop ranging region: " + region.getUniqueId());

                mBeaconManager.stopRangingBeaconsInRegion(region);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void stopMonitoring() {
        // Nothing to stop before a successful startMonitoring has created the BeaconManager.
        if (mBeaconManager == null) {
            mLogger.w("Manager has not been initialized");
            return;
        }

        // Ranging on all monitored regions stops first, then monitoring of "k.region" ones.
        stopRangingRegions();

        // stop monitoring current regions
        for (Region region : mBeaconManager.getMonitoredRegions()) {
            // Uses the same "k.region" filter as cleanRegions, so other regions keep being
            // monitored. Ranging was stopped above.
            if (region.getUniqueId().contains("k.region")) {
                try {
                    // Failures are ignored so the remaining regions are still processed.
                    mBeaconManager.stopMonitoringBeaconsInRegion(region);
                } catch (RemoteException e) {

                }
            }
        }

        // Receivers registered by startMonitoring stay registered after this.
        mLogger.i("Stopped monitoring regions");
    }

    // Erases history once the history client future resolves; the listener is handed to the client
    // for the result.
    private void eraseClientHistory(HistoryHttpClient.HistoryHttpClientListener listener){

        // Runs on mDagguerExecutor; if the future fails, only a log line is written and the
        // listener is not called.
        Futures.addCallback(mHistoryClientFuture,
                new FutureCallback<HistoryHttpClient>() {
                    @Override
                    public void onFailure(final Throwable throwable) {
                        if (mLogger != null)
                            mLogger.e("Cannot erase client history: " + throwable.getMessage());
                    }

                    @Override
                    public void onSuccess(final HistoryHttpClient client) {
                        // The listener gets whatever outcome the client reports.
                        client.eraseHistory(listener);
                    }
                }, mDagguerExecutor);
    }

}
