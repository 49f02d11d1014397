/*
 * Starts, stops and reports on a background data collection service. Several copies of the SDK may
 * share the same preferences, and each claims its turn through a shared, ordered id list in which
 * this copy is 16. The public entry points check their input and post an InitTask. InitTask stores
 * the keys and asks tryStart whether this copy may run, based on the id list, failure and activity
 * timestamps, and which services are already running. If it may, the start continues through a
 * deployment key fetch whose result arrives at KeyResultReceiver; then startWithKey runs, and
 * StateChangeReceiver launches the service through StartServiceTask. Static flags record which
 * receivers are registered and whether a key fetch is pending, and these guard against repeated
 * starts.
 */
package com.raltatia.sdk.framework;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;

import com.raltatia.UncaughtExceptionLogger;
import com.raltatia.SdkStatus;
import com.raltatia.LocalBroadcastDispatcher;
import com.raltatia.TimeUtils;
import com.raltatia.PrefsWriter;
import com.raltatia.SdkContextProvider;
import com.raltatia.Defaults;
import com.raltatia.TaskRunner;
import com.raltatia.DeploymentKeyFetcher;
import com.raltatia.KeyRequestResult;
import com.raltatia.InitOptions;
import com.raltatia.CollectionConsent;
import com.raltatia.ConsentStateCode;
import com.raltatia.CollectionResetter;
import com.raltatia.LogLevel;
import com.raltatia.DeviceChecks;
import com.raltatia.Logger2;
import com.raltatia.ConfigStore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * All coordination state is static and shared by every instance; only the configuration belongs to
 * the instance.
 */
class SDKStandard implements AnalyticsSDK {

    public static final String className = com.raltatia.sdk.framework.SDKStandard.class.getName();

    /**
     * Indexed by the stored retry count, so attempt 0 waits 2000 ms and attempt 1 waits 4000 ms.
     * KeyResultReceiver retries only while the count is below 2, which keeps the index in range.
     */
    public static final int[] retryDelays = {2000, 4000};

    /**
     * Set when startWithApiKey begins a key fetch, and cleared by startWithKey, by the failure
     * paths and by stopDataCollection. initialize returns quietly while it is set, so only one
     * fetch runs at a time; volatile because several task threads read it.
     */
    public static volatile boolean initializing = false;

    public static final StateChangeReceiver stateReceiver = new StateChangeReceiver();
    public static final KeyResultReceiver keyReceiver = new KeyResultReceiver();
    /**
     * Lets CommandReceiver unregister itself once only, on the first matching command.
     */
    public static boolean commandReceiverRegistered = false;
    public static final CommandReceiver commandReceiver = new CommandReceiver();

    /**
     * Tracks whether keyReceiver is registered with the local dispatcher; setConfig also checks it
     * to refuse late configuration.
     */
    public static boolean sdkReceiverRegistered;

    /**
     * Its referrer is read only when initialize posts an InitTask, so a change takes effect on the
     * next initialize.
     */
    public SDKConfig config = SDKConfig.builder().build();

    /**
     * Both init methods reset it before use; it is the class started as the service and looked for
     * among running services.
     */
    public static Class serviceClass = AnaSDKService.class;

    public SDKStandard() {
    }

    /**
     * Restarts collection from the keys that InitTask stored. It turns collection on and calls
     * tryStart without the duplicate-SDK wipe; the service is started only when tryStart returns
     * true.
     */
    public static final class StartServiceTask implements Runnable {
        public Context context;

        public StartServiceTask(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            try {
                String deploymentKey = SdkContextProvider.getString(this.context, SdkContextProvider.getPrefsName(this.context), "com.default.r1");
                SdkContextProvider.setCollectionEnabled(this.context, true);
                // The deployment-key flag passed to tryStart is true exactly when nothing is
                // stored under the referrer preference.
                if (com.raltatia.sdk.framework.SDKStandard.tryStart(this.context, SdkContextProvider.getString(this.context, SdkContextProvider.getPrefsName(this.context), "com.default.apikey"), deploymentKey, deploymentKey == null, false)) {
                    PrefsWriter.putString(this.context, "tut_sdk_state", "STARTING");
                    CollectionScheduler.prepare(this.context);
                    // On API 26 and later the start goes through JobSchedulerBridge, because the
                    // platform limits background startService there; older versions start the
                    // service directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        JobSchedulerBridge.startService(this.context, serviceClass);
                    } else {
                        try {
                            this.context.startService(new Intent(this.context.getApplicationContext(), serviceClass));
                        } catch (Exception e) {
                            e.getMessage();
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * An inner class because it calls the instance method initialize. startDataCollection uses it
     * to rerun initialization with the stored API key when no start has completed yet.
     */
    public final class StoredKeyInitTask implements Runnable {
        public Context context;

        public StoredKeyInitTask(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            String apiKey = SdkContextProvider.getString(this.context, SdkContextProvider.getPrefsName(this.context), "com.default.apikey");
            if (apiKey != null) {
                try {
                    SdkContextProvider.setCollectionEnabled(this.context, true);
                    // initialize validates again and may throw; the exception is only printed,
                    // since this runs on a plain worker thread.
                    initialize(this.context, apiKey);
                } catch (TUException exception) {
                    exception.printStackTrace();
                }
            } else {
                // With no stored key, the exception is built only so that it reaches the log;
                // nothing propagates to the caller.
                try {
                    throw new TUException("Missing API key. Please initialize with a valid API key.");
                } catch (TUException exception) {
                    exception.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns true when this copy should continue starting now. It repairs stale records, claims
     * the active id, honors the failure block, registers 16 in the list, settles priority against
     * other copies, and then checks running services. On every path that yields, it gives up the
     * active id only if it held it. With blockDuplicateSdk, the shared preferences are wiped when
     * another copy ran last.
     */
    public static boolean tryStart(Context context, String tutApiKey, String deploymentKey, boolean fromDeploymentKey, boolean blockDuplicateSdk) {
        boolean starting = false;
        String previousSdkName = SdkContextProvider.getString(context, SdkContextProvider.getPrefsName(context), "LastRunningSDKNamePref");
        if (previousSdkName != null && !previousSdkName.equals("")) {
            // If the class recorded as the last running SDK can no longer be loaded, that copy is
            // gone from the app. The id list and the name are reset so its stale entry cannot
            // block this one.
            try {
                Class.forName(previousSdkName);
            } catch (Exception e0) {
                String newSdkIdentifier = SdkContextProvider.serializeList(new ArrayList());
                SdkContextProvider.putString(context, SdkContextProvider.getPrefsName(context), "InitializationSDKIdList", newSdkIdentifier);
                SdkContextProvider.putString(context, SdkContextProvider.getPrefsName(context), "LastRunningSDKNamePref", "");
            }
        }

        // An active id of -1 means no copy holds the claim, so this copy takes it.
        if (SdkContextProvider.getActiveSdkId(context) == -1) {
            SdkContextProvider.setActiveSdkId(context, 16);
        }

        long currentTime;
        String fail = SdkContextProvider.getString(context, SdkContextProvider.getPrefsName(context), "com.default.Last_SDK_Fail_Time");
        if (fail != null && !fail.equals("")) {
            // Initialization is blocked for two days after an API key failure
            long waitTime = Long.parseLong(fail) + 172800000L;
            currentTime = System.currentTimeMillis();
            if (currentTime < waitTime) {
                System.out.println("API key failure, next available init: " + waitTime);
                if (SdkContextProvider.getActiveSdkId(context) == 16) {
                    SdkContextProvider.setActiveSdkId(context, -1);
                }
                return starting;
            }
            // Once the block has expired, the timestamp is blanked so later calls skip this check.
            SdkContextProvider.setLastFailTime(context, "");
        }

        // 16 is added to the list before the list is read, so a first run has an entry to compare.
        registerSdkId(context);
        int sdkId = SdkContextProvider.getActiveSdkId(context);
        ArrayList sdkList = SdkContextProvider.getSdkIdList(context);
        // Another SDK holds priority unless this SDK (id 16) is first in the list or may take over
        boolean blocked = sdkList.isEmpty() && sdkId != -1 && 16 != sdkId || !sdkList.isEmpty() && !sdkList.get(0).equals(String.valueOf(16));

        if (blocked) {
            int lastRunningId = SdkContextProvider.getLastRunningSdkId(context);
            boolean clear = false;
            if (lastRunningId != -1) {
                ArrayList idList = SdkContextProvider.getSdkIdList(context);
                // indexOf returns -1 for an absent id. With the list ["12","16","20"] and last
                // running id 20, 2 > 1 sets clear, so this copy outranks the one that ran last.
                if ((idList.indexOf(String.valueOf(lastRunningId)) > idList.indexOf(String.valueOf(16)))) {
                    clear = true;
                }
                if (clear) {
                    // Winning on priority only makes sure 16 is registered, and then moves on to
                    // the active id check.
                    registerSdkId(context);
                } else {
                    long lastBehaviorTime;
                    String time = SdkContextProvider.getString(context, SdkContextProvider.getPrefsName(context), "LAST_RUNNING_SDK_BEHAVIOR_TIME");
                    if (time == null) {
                        lastBehaviorTime = -1L;
                    } else {
                        lastBehaviorTime = Long.parseLong(time);
                    }

                    // 259200000 ms is 72 hours. If the recorded activity time is older than that,
                    // the list and the last running id are reset and 16 is registered afresh, so a
                    // silent holder loses its place. With no recorded time the value is -1 and
                    // this copy yields.
                    if (lastBehaviorTime != -1L && System.currentTimeMillis() >= lastBehaviorTime + 259200000) {
                        String newSdkIdentifier = SdkContextProvider.serializeList(new ArrayList());
                        SdkContextProvider.putString(context, SdkContextProvider.getPrefsName(context), "InitializationSDKIdList", newSdkIdentifier);
                        SdkContextProvider.putString(context, SdkContextProvider.getPrefsName(context), "LastRunningSDKIdPref", String.valueOf(-1));
                        registerSdkId(context);
                    } else {
                        if (SdkContextProvider.getActiveSdkId(context) == 16) {
                            SdkContextProvider.setActiveSdkId(context, -1);
                        }
                        return starting;
                    }
                }
            } else {
                // When no last running SDK is recorded, this copy simply registers and goes on.
                registerSdkId(context);
            }
        }

        // Read again, because the steps above may have set or released the active id.
        sdkId = SdkContextProvider.getActiveSdkId(context);
        // When another copy's id is active, the method skips everything below and returns false.
        if (16 == sdkId || sdkId == -1) {
            currentTime = System.currentTimeMillis();
            // Other copies read this timestamp in their own 72-hour staleness check.
            SdkContextProvider.putString(context, SdkContextProvider.getPrefsName(context), "LAST_RUNNING_SDK_BEHAVIOR_TIME", String.valueOf(currentTime));
            SdkContextProvider.setActiveSdkId(context, 16);

            // This asks about any matching service, not only this package's. When none is running,
            // the else branch below lets the start go ahead.
            boolean proceed = isServiceRunning(context, false, false);

            if (proceed) {
                // This copy ran last. If its own service is already running, it releases the claim
                // and returns false. Otherwise it clears the way for a fresh start and returns
                // true.
                if (SdkContextProvider.getLastRunningSdkId(context) == 16) {
                    if (isServiceRunning(context, true, true)) {
                        SdkContextProvider.setActiveSdkId(context, -1);
                    } else {
                        // On API 25 and below, a start broadcast is scheduled. Newer versions stop
                        // the job-based service and poll every 250 ms, for at most 10 seconds,
                        // until it stops.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                            scheduleStart(context, tutApiKey, deploymentKey, fromDeploymentKey);
                        } else {
                            int delay = TimeUtils.delay;
                            JobSchedulerBridge.stopService(context);
                            long endTime = System.currentTimeMillis() + 10000;
                            while (JobSchedulerBridge.isServiceRunning(context, true) && System.currentTimeMillis() < endTime) {
                                try {
                                    // An interrupt is ignored; the loop still ends on the
                                    // deadline.
                                    Thread.sleep(250);
                                } catch (InterruptedException e) {
                                }
                            }
                        }
                        starting = true;
                    }
                } else if (!SdkContextProvider.getSdkIdList(context).isEmpty()) {
                    try {
                        IntentFilter filter = new IntentFilter("tusdk_45");
                        // Not exported where the system allows it, so other apps cannot send the start command.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            context.registerReceiver(commandReceiver, filter, null, TaskRunner.handler, Context.RECEIVER_NOT_EXPORTED);
                        } else {
                            context.registerReceiver(commandReceiver, filter, (String) null, TaskRunner.handler);
                        }
                        commandReceiverRegistered = true;
                    } catch (Exception exc) {
                        System.out.println("Unexpected exception during BroadcastReceiver registration.");
                    }
                    scheduleStart(context, tutApiKey, deploymentKey, fromDeploymentKey);
                } else {
                    // A service is running but no copies are registered, so the claim is released
                    // and nothing starts.
                    SdkContextProvider.setActiveSdkId(context, -1);
                }
            } else {
                int lastRunningState = SdkContextProvider.getLastRunningSdkId(context);
                // No service is running. If another copy ran last and the caller asked to block
                // duplicates, its stored state is wiped before this copy starts.
                if (16 != lastRunningState && lastRunningState != -1 && blockDuplicateSdk) {
                    clearPreferences(context);
                }
                starting = true;
            }
        }

        return starting;
    }

    /**
     * Each of the three files is cleared with commit, so the wipe is written before the method
     * returns.
     */
    public static void clearPreferences(Context context) {
        context.getSharedPreferences("TUConfigurationV2", 0).edit().clear().commit();
        context.getSharedPreferences(SdkContextProvider.getDefaultPrefsName(context), 0).edit().clear().commit();
        context.getSharedPreferences("TUCPPSharedPreferences", 0).edit().clear().commit();
    }

    /**
     * Posts sendStartBroadcast on TaskRunner after 50 ms on API 25 and below, or after 3200 ms on
     * newer versions.
     */
    public static void scheduleStart(final Context context, final String apiKey, final String referrer, final boolean fromDeploymentKey) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            TaskRunner.postTaskDelayed(new Runnable() {
                @Override
                public void run() {
                    com.raltatia.sdk.framework.SDKStandard.sendStartBroadcast(context, apiKey, referrer, fromDeploymentKey);
                }
            }, 50);
        } else {
            TaskRunner.postTaskDelayed(new Runnable() {
                @Override
                public void run() {
                    com.raltatia.sdk.framework.SDKStandard.sendStartBroadcast(context, apiKey, referrer, fromDeploymentKey);
                }
            }, 3200);
        }
    }

    /**
     * Sent with Context.sendBroadcast, not through the local dispatcher, so it reaches receivers
     * outside this process. The package name extra lets CommandReceiver check that a command
     * belongs to its own app.
     */
    public static void sendStartBroadcast(Context context, String apiKey, String referrer, boolean fromDeploymentKey) {
        Intent intent = new Intent("tusdk_44");
        intent.putExtra("tusdk_46", apiKey);
        intent.putExtra("tusdk_47", referrer);
        intent.putExtra("tusdk_48", fromDeploymentKey);
        intent.putExtra("tusdk_49", context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Adds "16" at most once, so list order records who registered first. Ids are kept as strings,
     * which is why every comparison uses String.valueOf(16).
     */
    public static void registerSdkId(Context context) {
        ArrayList idList = SdkContextProvider.loadSdkIdList(context);
        if (!idList.contains(String.valueOf(16))) {
            idList.add(String.valueOf(16));
            String newSdkIdentifier = SdkContextProvider.serializeList(idList);
            SdkContextProvider.putString(context, SdkContextProvider.getPrefsName(context), "InitializationSDKIdList", newSdkIdentifier);
            SdkContextProvider.refreshSdkIdList(context);
        }
    }

    /**
     * Reports a start outcome to app listeners through the local dispatcher on the main looper;
     * the report is dropped when no dispatcher can be obtained.
     */
    public static void sendDeploymentKeyBroadcast(Context context, boolean eventStatus) {
        Intent intent = new Intent("SdkDeploymentKeyBroadcast");
        intent.putExtra("SdkDeploymentKeyStatusExtra", eventStatus);
        LocalBroadcastDispatcher instance = LocalBroadcastDispatcher.obtain(context, context.getMainLooper());
        if (instance != null) {
            instance.sendBroadcast(intent);
        }

    }

    /**
     * On API 26 and later this defers to JobSchedulerBridge and ignores checkExactName. Below that
     * it scans the running services. When it cannot tell (no manager, an exception, a null list,
     * or an empty list) it answers true, so callers treat the service as running.
     */
    public static boolean isServiceRunning(Context context, boolean checkName, boolean checkExactName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return JobSchedulerBridge.isServiceRunning(context, checkName);
        }

        Class serviceToCheck = serviceClass;
        boolean foundService = false;

        ActivityManager manager = (ActivityManager) context.getSystemService("activity");

        if (manager == null) {
            return true;
        }

        List<ActivityManager.RunningServiceInfo> runningServices;
        try {
            // Integer.MAX_VALUE asks for every running service, so a match cannot be missed
            // because of a limit.
            runningServices = manager.getRunningServices(Integer.MAX_VALUE);
        } catch (Exception e) {
            return true;
        }

        if (runningServices == null) {
            return true;
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            if (runningServices.isEmpty()) {
                return false;
            }
        } else if (runningServices.isEmpty()) {
            return true;
        }

        for (ActivityManager.RunningServiceInfo runningServiceInfo : runningServices) {
            // checkExactName needs the full class name plus this package. Otherwise the simple
            // name or Defaults.serviceClassName is enough, and checkName adds the package
            // condition. All of these are substring matches.
            if (checkExactName) {
                if (runningServiceInfo.service.getClassName().contains(serviceToCheck.getName()) && runningServiceInfo.service.getPackageName().contains(context.getPackageName())) {
                    foundService = true;
                }
            } else if (runningServiceInfo.service.getClassName().contains(serviceToCheck.getSimpleName()) || runningServiceInfo.service.getClassName().contains(Defaults.serviceClassName)) {
                if (checkName) {
                    if (runningServiceInfo.service.getPackageName().contains(context.getPackageName())) {
                        foundService = true;
                    }
                } else {
                    foundService = true;
                }
            }
        }

        return foundService;
    }

    /**
     * Refuses only when a matching service of this package is running, and either another copy ran
     * last or this copy's exact service is already up. In both cases it releases the active id. If
     * this copy ran last but only the simple name matches, the start is allowed.
     */
    public static boolean isStartAllowed(Context context) {
        if (isServiceRunning(context, true, false)) {
            if (SdkContextProvider.getLastRunningSdkId(context) == 16) {
                if (isServiceRunning(context, true, true)) {
                    SdkContextProvider.setActiveSdkId(context, -1);
                    return false;
                }
            } else {
                SdkContextProvider.setActiveSdkId(context, -1);
                return false;
            }
        }
        return true;

    }

    /**
     * The deployment-key path, which needs no key exchange.
     */
    public static void startIfAllowed(Context context, String deploymentKey) {
        if (isStartAllowed(context)) {
            startWithKey(context, deploymentKey);
        }
    }

    /**
     * Handles the "tusdk_45" reply that tryStart listens for. An intent naming another package is
     * ignored. On the first match the receiver unregisters itself, then wipes the shared state or
     * marks STARTING, and starts after 1 second. An intent with no package extra fails inside the
     * try and is only printed.
     */
    static final class CommandReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (!intent.getStringExtra("tusdk_49").equals(context.getPackageName())) {
                    return;
                }

                if (commandReceiverRegistered) {
                    if (com.raltatia.sdk.framework.SDKStandard.commandReceiver != null) {
                        context.unregisterReceiver(com.raltatia.sdk.framework.SDKStandard.commandReceiver);
                    }
                    commandReceiverRegistered = false;
                }

                boolean fromDeploymentKey = intent.getBooleanExtra("NAT_12", false);
                String deploymentKey = intent.getStringExtra("NAT_11");
                String apiKey = intent.getStringExtra("NAT_10");

                // If another copy ran last, its state is wiped so this copy starts clean;
                // otherwise the state becomes STARTING.
                if (16 != SdkContextProvider.getLastRunningSdkId(context)) {
                    com.raltatia.sdk.framework.SDKStandard.clearPreferences(context);
                } else {
                    PrefsWriter.putString(context, "tut_sdk_state", "STARTING");
                }

                TaskRunner.postTaskDelayed(new DelayedStartTask(fromDeploymentKey, apiKey, deploymentKey, context), 1000);
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }

        /**
         * Chooses the start path from the flag. On the deployment-key path the value in apiKey is
         * passed as the deployment key. Any exception is dropped.
         */
        public static final class DelayedStartTask implements Runnable {

            public final boolean isDeploymentKey;
            public final String apiKey;
            public final String referrer;
            public final Context context;

            public DelayedStartTask(boolean isDeploymentKey, String apiKey, String referrer, Context context) {
                this.isDeploymentKey = isDeploymentKey;
                this.apiKey = apiKey;
                this.referrer = referrer;
                this.context = context;
            }

            @Override
            public void run() {
                try {
                    if (!this.isDeploymentKey) {
                        com.raltatia.sdk.framework.SDKStandard.startWithApiKey(this.apiKey, this.referrer, this.context);
                    } else {
                        com.raltatia.sdk.framework.SDKStandard.startIfAllowed(this.context, this.apiKey);
                    }
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Does nothing unless isStartAllowed agrees. If the last successful exchange used this same
     * API key and a deployment key is stored, it reuses that key without fetching. Otherwise one
     * fetch begins, guarded by initializing, and its result comes back to keyReceiver.
     */
    public static void startWithApiKey(String tutApiKey, String deploymentKey, Context context) {

        if (isStartAllowed(context)) {
            String lastApiKey = SdkContextProvider.getString(context, null, "lastApiKey");
            String lastDeploymentKey = SdkContextProvider.getDeploymentKey(context);
            if (lastApiKey != null && lastApiKey.equals(tutApiKey) &&
                    lastDeploymentKey != null && !lastDeploymentKey.equals("")) {
                startWithKey(context, lastDeploymentKey);
            } else if (!initializing) {
                initializing = true;
                // When TimeUtils refuses the start, the flag is cleared at once so a later
                // initialize can try again; the failure is also stored and broadcast.
                if (!TimeUtils.canStart()) {
                    initializing = false;
                    PrefsWriter.putString(context, "tut_sdk_state", "NOT_STARTED");
                    sendDeploymentKeyBroadcast(context, false);
                } else {
                    // keyReceiver is registered before the fetch begins, so the result broadcast
                    // has a listener waiting.
                    if (!sdkReceiverRegistered) {
                        IntentFilter filter = new IntentFilter("tusdk_14");
                        LocalBroadcastDispatcher.getInstance(context).registerReceiver(keyReceiver, filter);
                        sdkReceiverRegistered = true;
                    }
                    if (deploymentKey != null) {
                        DeploymentKeyFetcher.fetch(context, tutApiKey, deploymentKey);
                    } else {
                        DeploymentKeyFetcher.fetch(context, tutApiKey, null);
                    }
                }
            }
        }
    }

    /**
     * Ends any pending fetch and persists a non-empty key under lastKnownDKKey. It then registers
     * stateReceiver and starts collection, using the key read back from SdkContextProvider rather
     * than the parameter. StateChangeReceiver receives the outcome.
     */
    public static void startWithKey(Context context, String deploymentKey) {
        initializing = false;
        if (!TimeUtils.canStart()) {
            PrefsWriter.putString(context, "tut_sdk_state", "NOT_STARTED");
            sendDeploymentKeyBroadcast(context, false);
            return;
        }
        if (deploymentKey != null && !deploymentKey.equals("")) {
            SdkContextProvider.putString(context, null, "lastKnownDKKey", deploymentKey);
        }
        registerStateReceiver(context);
        CollectionScheduler.start(SdkContextProvider.getDeploymentKey(context), context, true, false);
    }

    /**
     * The flag blocks a second registration; StateChangeReceiver clears it when it unregisters
     * itself.
     */
    public static void registerStateReceiver(Context context) {
        if (!SdkStatus.stateReceiverRegistered) {
            IntentFilter filter = new IntentFilter("NAT_6");
            LocalBroadcastDispatcher.getInstance(context).registerReceiver(stateReceiver, filter);
            SdkStatus.stateReceiverRegistered = true;
        }
    }

    /**
     * On success it resets the retry count, stores lastApiKey so the next startWithApiKey can skip
     * the fetch, and continues with startWithKey. On failure it retries up to two times, then
     * reports failure and releases the active id. Any other payload unregisters both receivers and
     * releases the id.
     */
    static final class KeyResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Serializable payload = intent.getExtras().getSerializable("tusdk_15");
            try {
                if (payload instanceof KeyRequestResult) {
                    KeyRequestResult eventData = (KeyRequestResult) payload;

                    if (Boolean.valueOf(eventData.success)) {
                        SdkContextProvider.putString(eventData.context, null, "GetDKFromKeyRetryAttempts", "0");
                        DeploymentKeyFetcher.requestState = "";

                        SdkContextProvider.putString(context, null, "lastApiKey", eventData.apiKey);
                        startWithKey(context, eventData.deploymentKey);
                    } else {
                        // Example: a stored count of "0" retries after 2000 ms and "1" after 4000
                        // ms; at "2" it resets the count and gives up.
                        int v = com.raltatia.sdk.framework.SDKStandard.getRetryAttempts(eventData.context);
                        if (v < 2) {
                            scheduleRetry(eventData);
                            // The early return keeps keyReceiver registered for the retried
                            // request's result.
                            return;
                        } else {
                            SdkContextProvider.putString(eventData.context, null, "GetDKFromKeyRetryAttempts", "0");
                            DeploymentKeyFetcher.requestState = "";
                            initializing = false;
                            PrefsWriter.putString(context, "tut_sdk_state", "NOT_STARTED");
                            sendDeploymentKeyBroadcast(context, Boolean.valueOf(eventData.success));
                            SdkContextProvider.setActiveSdkId(context, -1);
                        }
                    }
                } else {
                    if (sdkReceiverRegistered) {
                        try {
                            LocalBroadcastDispatcher.getInstance(context).unregisterReceiver(keyReceiver);
                            sdkReceiverRegistered = false;
                        } catch (Exception e) {
                        }
                    }
                    SdkContextProvider.setActiveSdkId(context, -1);

                    if (SdkStatus.stateReceiverRegistered) {
                        try {
                            LocalBroadcastDispatcher.getInstance(context).unregisterReceiver(stateReceiver);
                            SdkStatus.stateReceiverRegistered = false;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // This runs after a final success or a final failure, so each completed exchange
            // leaves keyReceiver unregistered.
            if (sdkReceiverRegistered) {
                try {
                    LocalBroadcastDispatcher.getInstance(context).unregisterReceiver(keyReceiver);
                    sdkReceiverRegistered = false;
                } catch (Exception e) {
                }
            }
        }

        /**
         * Copies the event and posts a RetryStartTask, delayed by the retryDelays entry for the
         * current stored count.
         */
        public final void scheduleRetry(final KeyRequestResult event) {
            try {
                final KeyRequestResult newEvent = new KeyRequestResult(event.context, event.deploymentKey, event.apiKey, event.payload, event.extras, event.attributes, event.options);
                TaskRunner.postTaskDelayed(new RetryStartTask(newEvent), retryDelays[com.raltatia.sdk.framework.SDKStandard.getRetryAttempts(event.context)]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A missing counter is written as "0" on the first read. A stored value that is not numeric
     * throws NumberFormatException.
     */
    public static int getRetryAttempts(Context context) {
        int retryAttempts;
        String attempts = SdkContextProvider.getString(context, null, "GetDKFromKeyRetryAttempts");
        if (attempts == null) {
            SdkContextProvider.putString(context, null, "GetDKFromKeyRetryAttempts", "0");
            retryAttempts = 0;
        } else {
            retryAttempts = Integer.parseInt(attempts);
        }
        return retryAttempts;
    }

    /**
     * A one-shot handler for "NAT_6": it unregisters itself before doing anything else. If NAT_7
     * is true, it marks the SDK started and, when collection is enabled, queues StartServiceTask
     * first. If false, it cancels the job and stores NOT_STARTED. Either way it releases the
     * active id and reports the result.
     */
    static final class StateChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (SdkStatus.stateReceiverRegistered) {
                try {
                    LocalBroadcastDispatcher.getInstance(context).unregisterReceiver(stateReceiver);
                    SdkStatus.stateReceiverRegistered = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            try {
                boolean stateType = intent.getBooleanExtra("NAT_7", false);
                if (stateType) {
                    SdkStatus.started = true;
                    if (Boolean.valueOf(CollectionState.dataCollectionEnabled)) {
                        TaskRunner.postTaskAtFrontOfQueue(new StartServiceTask(context));
                    }
                } else {
                    JobSchedulerBridge.cancel(context);
                    PrefsWriter.putString(context, "tut_sdk_state", "NOT_STARTED");
                }
                // The id is released through CollectionState.appContext, not the receiver's
                // context.
                SdkContextProvider.setActiveSdkId(CollectionState.appContext, -1);
                sendDeploymentKeyBroadcast(context, stateType);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the API key and referrer under the com.default keys, which StartServiceTask and
     * StoredKeyInitTask read later. On the deployment-key path the apiKey field holds the
     * deployment key and the referrer is null. tryStart is called with the duplicate-SDK wipe on.
     */
    public final class InitTask implements Runnable {

        public Context context;
        public String referrer;
        public String apiKey;
        public boolean isDeploymentKey;

        public InitTask(Context context, String referrer, String apiKey, boolean isDeploymentKey) {
            this.context = context;
            this.referrer = referrer;
            this.apiKey = apiKey;
            this.isDeploymentKey = isDeploymentKey;
        }

        @Override
        public void run() {
            try {
                SdkContextProvider.putString(this.context, SdkContextProvider.getPrefsName(this.context), "com.default.apikey", this.apiKey);
                SdkContextProvider.putString(this.context, SdkContextProvider.getPrefsName(this.context), "com.default.r1", this.referrer);
                String dce = SdkContextProvider.getString(this.context, SdkContextProvider.getPrefsName(this.context),"com.default.dce");
                // A missing value reads as false; Boolean.valueOf is true only for "true",
                // ignoring case.
                CollectionState.dataCollectionEnabled = dce == null ? false : Boolean.valueOf(dce).booleanValue();
                if (tryStart(this.context, this.apiKey, this.referrer, this.isDeploymentKey, true)) {
                    PrefsWriter.putString(this.context, "tut_sdk_state", "STARTING");
                    // API 25 and below continue at once. Newer versions schedule the job and hand
                    // over to DeferredInitTask after 3 seconds.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                        if (this.isDeploymentKey) {
                            startIfAllowed(this.context, this.apiKey);
                        } else {
                            startWithApiKey(this.apiKey, this.referrer, this.context);
                        }
                    } else {
                        JobSchedulerBridge.prepare(this.context);
                        JobSchedulerBridge.pendingStart = false;
                        JobSchedulerBridge.schedule(this.context);
                        TaskRunner.postTaskDelayed(new DeferredInitTask(SDKStandard.this, this.isDeploymentKey, this.apiKey,
                                this.context), 3000);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Checks the inputs in order. Every failure except a missing application also broadcasts false
     * before throwing. It has no initializing guard, and it returns silently when
     * SdkContextProvider reports the device unsupported.
     */
    public void initializeWithDeploymentKey(String deploymentKey, Application application) throws TUException {

        SDKStandard.serviceClass = AnaSDKService.class;

        if (application == null) {
            throw new TUException("Missing application reference. Please initialize with application reference.");
        }
        if (deploymentKey == null) {
            sendDeploymentKeyBroadcast(application.getApplicationContext(), false);
            throw new TUException("Missing API key. Please initialize with a valid API key.");
        }
        // Rejects the placeholder text, ignoring case.
        if (deploymentKey.equalsIgnoreCase("Your TUT Deployment Key")) {
            sendDeploymentKeyBroadcast(application.getApplicationContext(), false);
            throw new TUException("Your TUT API Key is an invalid API key. Please initialize with a valid API key.");
        }
        // The service must be declared in the app manifest, or the start could not run it.
        if (!TimeUtils.isServiceDeclared(application.getApplicationContext(), SDKStandard.serviceClass)) {
            sendDeploymentKeyBroadcast(application.getApplicationContext(), false);
            throw new TUException(
                String.format(
                    Locale.ENGLISH,
                    "Missing %s declaration. Please add the '%s' to your app manifest.",
                    SDKStandard.serviceClass.getSimpleName(),
                    SDKStandard.serviceClass.getName()
                )
            );
        }
        TimeUtils.initialize(application.getApplicationContext(), InitOptions.defaults);
        if (!SdkContextProvider.isSupported()) {
            return;
        }
        TaskRunner.postTaskAtFrontOfQueue(new InitTask(application.getApplicationContext(), null, deploymentKey, true));
    }

    /**
     * Requires the Application object itself. It returns silently while a key fetch is pending or
     * when the device is unsupported, and otherwise queues an InitTask ahead of other work, using
     * the configured referrer.
     */
    @Override
    public final void initialize(Context context, String apiKey) throws TUException {

        if (!(context instanceof Application)) {
            throw new TUException("Context passed into SDK is missing or not an application context.");
        }
        if (!AnaSDKService.class.isAssignableFrom(AnaSDKService.class)) {
            throw new TUException("The Service passed is NULL or is not extending AnaSDKService.class.");
        }

        SDKStandard.serviceClass = AnaSDKService.class;

        if (apiKey == null) {
            sendDeploymentKeyBroadcast(context, false);
            throw new TUException("Missing API key. Please initialize with a valid API key.");
        }
        if (apiKey.equalsIgnoreCase("Your TUT API Key")) {
            sendDeploymentKeyBroadcast(context, false);
            throw new TUException("Your TUT API Key is an invalid API key. Please initialize with a valid API key.");
        }
        if (!TimeUtils.isServiceDeclared(context, SDKStandard.serviceClass)) {
            sendDeploymentKeyBroadcast(context, false);
            throw new TUException(
                String.format(
                    Locale.ENGLISH,
                    "Missing %s declaration. Please add the '%s' to your app manifest.",
                    SDKStandard.serviceClass.getSimpleName(),
                    SDKStandard.serviceClass.getName()
                )
            );
        }
        if (initializing) {
            return;
        }
        TimeUtils.initialize(context, InitOptions.defaults);
        if (!SdkContextProvider.isSupported()) {
            return;
        }
        TaskRunner.postTaskAtFrontOfQueue(new InitTask(context, config.getReferrer(), apiKey, false));
    }

    /**
     * Fails once either start receiver is registered. Those flags are set only when the
     * asynchronous start reaches startWithApiKey or startWithKey.
     */
    @Override
    public final void setConfig(SDKConfig config) throws TUException {
        if (config == null) {
            throw new TUException("SDKConfig is null. Please add valid SDKConfig.");
        }
        if (SdkStatus.stateReceiverRegistered || sdkReceiverRegistered) {
            throw new TUException("SDK has already been initialized. Please set the configuration before calling initialize methods.");
        }
        this.config = config;
    }

    /**
     * Accepts values of 1 to 36 characters and silently ignores others; a 36-character value is
     * stored, a 37-character one is not. The work runs on its own thread with the shared
     * uncaught-exception logger.
     */
    @Override
    public final void setStringParameter(String value, Context context) {
        if (!SdkContextProvider.isSupported()) {
            return;
        }
        if (value != null && value.length() != 0 && value.length() <= 36) {
            try {
                Thread setIdThread = new Thread(new SetIdTask(context, value));
                setIdThread.setUncaughtExceptionHandler(UncaughtExceptionLogger.getInstance());
                setIdThread.start();
            } catch (Exception | Error e0) {
                e0.printStackTrace();
            }
        }
    }

    /**
     * The stop is queued behind other tasks, but the fetch guard is cleared at once so a new
     * initialize is not refused.
     */
    @Override
    public final void stopDataCollection(Context context) {
        TaskRunner.postTask(new StopCollectionTask(context));
        initializing = false;
    }

    /**
     * Queued ahead of other tasks, so consent is recorded before work that is already waiting.
     */
    @Override
    public final void userConsent(Context context, boolean collectionConsentGiven) {
        TaskRunner.postTaskAtFrontOfQueue(new ConsentTask(context, collectionConsentGiven));
    }

    /**
     * If a start already completed in this process, it goes straight to starting the service.
     * Otherwise it reruns initialization from the stored API key on a new thread.
     */
    @Override
    public final void startDataCollection(Context context) {
        if (SdkStatus.started) {
            TaskRunner.postTaskAtFrontOfQueue(new StartServiceTask(context));
        } else {
            new Thread(new StoredKeyInitTask(context)).start();
        }
    }

    /**
     * Checks in priority order. A STOP state gives Stopping or Not Running. A running service
     * gives Running while collecting, otherwise Scheduled. A STARTING state gives Starting, and
     * anything else gives Not Running.
     */
    @Override
    public final String getRunningState(Context context) {
        String stateString = "ERROR";
        boolean isRunning = isServiceRunning(context, true, true);
        if ("STOP".equals(PrefsWriter.getSdkState(context))) {
            if (isRunning) {
                stateString = "Stopping";
            } else {
                stateString = "Not Running";
            }
        } else if (isRunning) {
            if (SdkStatus.collecting) {
                stateString = "Running";
            } else {
                stateString = "Scheduled";
            }
        } else if ("STARTING".equals(PrefsWriter.getSdkState(context))) {
            stateString = "Starting";
        } else if (!isRunning) {
            stateString = "Not Running";
        } else {
            stateString = "Unknown";
        }
        return stateString;
    }

    /**
     * Throws a RuntimeException that names which arguments are null. It returns false when no
     * dispatcher can be obtained for the main looper.
     */
    @Override
    public final boolean registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        boolean didRegister;

        if (context == null || receiver == null || filter == null) {
            throw new RuntimeException("All arguments must be initialized: Context is null:=" + (context == null ? "true" : "false") + " BroadcastReceiver is null:=" + (receiver == null ? "true" : "false") + " IntentFilter is null:=" + (filter == null ? "true" : "false"));
        }

        LocalBroadcastDispatcher localBroadcastManager = LocalBroadcastDispatcher.obtain(context, context.getApplicationContext().getMainLooper());

        if (localBroadcastManager != null) {
            localBroadcastManager.registerReceiver(receiver, filter);
            didRegister = true;
        } else {
            didRegister = false;
        }

        return didRegister;
    }

    /**
     * Same checks as registerReceiver; returns false when no dispatcher can be obtained.
     */
    @Override
    public final boolean unRegisterReceiver(Context context, BroadcastReceiver receiver) {
        boolean didUnregister;

        if (context == null || receiver == null) {
            throw new RuntimeException("All arguments must be initialized: Context is null:=" + (context == null ? "true" : "false") + " BroadcastReceiver is null:=" + (receiver == null ? "true" : "false"));
        }

        LocalBroadcastDispatcher localBroadcastManager = LocalBroadcastDispatcher.obtain(context, context.getApplicationContext().getMainLooper());

        if (localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(receiver);
            didUnregister = true;
        } else {
            didUnregister = false;
        }

        return didUnregister;
    }

    /**
     * Returns the value held in CollectionState; the context is not used.
     */
    @Override
    public final String getResettableId(Context context) {
        return CollectionState.resettableId;
    }

    @Override
    public final Boolean isDataCollectionEnabled(Context context) {
        return CollectionState.dataCollectionEnabled;
    }

    public static final class SetIdTask implements Runnable {
        public SetIdTask(Context context, String value) {
            this.context = context;
            this.value = value;
        }

        public final Context context;
        public final String value;

        @Override
        public void run() {
            try {
                // If the id flag is not set (an unreadable flag counts as false) and DeviceChecks
                // asks for a reset, collection state is reset and the value is not stored.
                // Otherwise the value is written to app_config0 with commit.
                if (!TimeUtils.toBoolean(ConfigStore.getInstance(this.context).getIdFlag(), false) && DeviceChecks.shouldReset()) {
                    CollectionResetter.Actions.reset(this.context);
                } else {
                    SharedPreferences.Editor editor = this.context.getSharedPreferences(SdkContextProvider.getDefaultPrefsName(this.context), 0).edit();
                    editor.putString("app_config0", this.value);
                    editor.commit();
                }
            } catch (Exception e) {
                Logger2.log(LogLevel.WARNING.low, "TUDeviceInfo", "Set ID Failed " + e.getMessage(), e);
            }
        }
    }

    /**
     * Turns collection off first, so it stays off even if stopping fails. The service is marked
     * stopped and the scheduler halted only when this app's exact service is running; the
     * scheduler also needs CollectionState.appContext to be set.
     */
    public static final class StopCollectionTask implements Runnable {
        public StopCollectionTask(Context context) {
            this.context = context;
        }

        public final Context context;

        @Override
        public void run() {
            try {
                SdkContextProvider.setCollectionEnabled(this.context, false);
                if (com.raltatia.sdk.framework.SDKStandard.isServiceRunning(this.context, true, true)) {
                    TimeUtils.setServiceRunning(this.context, false);
                    if (CollectionState.appContext != null) {
                        CollectionScheduler.stop(true, false);
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Stores code 3 for consent and 2 for refusal, then updates the shared consent flag. A refusal
     * also resets collected state.
     */
    public static final class ConsentTask implements Runnable {

        public final Context context;
        public final boolean consented;

        public ConsentTask(Context context, boolean collectionConsentGiven) {
            this.context = context;
            consented = collectionConsentGiven;
        }

        @Override
        public void run() {
            try {
                PrefsWriter.putString(context, "TNAT_SDK_AutomationConfiguration.wasCollectionConsentGiven", ConsentStateCode.of(consented ? 3 : 2));
                CollectionConsent.collectionConsentGiven = consented;
                if (!consented) {
                    CollectionResetter.Actions.reset(context);
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }
}
