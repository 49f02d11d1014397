/*
 * Runnable that starts data collection for the service when JobSchedulerBridge is already
 * initialised. Otherwise it records tut_sdk_state as NOT_STARTED, initialises the bridge and stops
 * the service. Any exception also stops the service and records NOT_STARTED.
 */
package com.raltatia;

import com.raltatia.sdk.framework.AnaSDKService;
import com.raltatia.sdk.framework.CollectionScheduler;
import com.raltatia.sdk.framework.JobSchedulerBridge;

public final class SdkStartTask implements Runnable {

    public final AnaSDKService service;

    @Override
    public void run() {
        try {
            if (JobSchedulerBridge.isInitialised) {
                CollectionScheduler.start(SdkContextProvider.getSdkContext(service.getApplicationContext()), service.getApplication(), true, true);
            } else {
                PrefsWriter.putString(service.getApplicationContext(),"tut_sdk_state", "NOT_STARTED");
                JobSchedulerBridge.initialise(service.getApplicationContext());
                service.stop();
            }

            // isStarted becomes true after either branch completes, even the branch that stopped
            // the service. Only an exception skips this line.
            JobSchedulerBridge.isStarted = true;
        } catch (Exception ignored) {
            service.stop();
            PrefsWriter.putString(service.getApplicationContext(),"tut_sdk_state", "NOT_STARTED");
        }
    }

    public SdkStartTask(AnaSDKService sdkService) {
        this.service = sdkService;
    }
}
