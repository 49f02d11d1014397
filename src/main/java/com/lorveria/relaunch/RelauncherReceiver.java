/*
 * Keeps a relaunch hook alive across boots and charger changes. init runs its setup once per
 * process: below API 26 it enables this receiver, and from API 26 it schedules a persisted
 * RelauncherJobService job and disables the receiver instead. On each boot or power broadcast,
 * onReceive calls init and then asks the RelaunchListener delegate to relaunch. A false answer
 * calls disable, which turns the receiver off, cancels the job and clears the init flag so a later
 * init can redo the setup. JobSchedulerHelper schedules and cancels the job by one fixed id.
 */
package com.lorveria.relaunch;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.lorveria.SptDelegateProvider;
import com.lorveria.helper.LogManager;

public class RelauncherReceiver extends BroadcastReceiver
{
    /**
     * Static, so it lasts only as long as the process; a new process runs init's setup again.
     */
    private static boolean isInit = false;
    /**
     * Fixed at class load; it selects job-based relaunch for API 26 (O) and above.
     */
    private static boolean isJobSchedulerMandatory = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);

    public static void disable(Context context)
    {
        isInit = false;
        ComponentName componentName = new ComponentName(context, RelauncherReceiver.class);
        context.getPackageManager().setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        // Below API 26 no job was scheduled, so only the receiver is turned off.
        if (isJobSchedulerMandatory) {
            RelauncherReceiver.JobSchedulerHelper.cancelJob(context);
        }
    }

    public static void init(Context context)
    {
        LogManager.logIfInternalEnabled("RelauncherReceiver", "********** Init RelauncherReceiver **************", LogManager.Level.DEBUG);
        LogManager.logIfInternalEnabled("RelauncherReceiver", "  - mIsInit                  : " + isInit, LogManager.Level.DEBUG);
        LogManager.logIfInternalEnabled("RelauncherReceiver", "  - mIsJobSchedulerMandatory : " + isJobSchedulerMandatory, LogManager.Level.DEBUG);

        if (!isInit) {
            isInit = true;
            ComponentName componentName = new ComponentName(context, RelauncherReceiver.class);
            int componentEnableState = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;

            // From API 26 the persisted job carries the relaunch, and the receiver component is
            // switched off.
            if (isJobSchedulerMandatory) {
                RelauncherReceiver.JobSchedulerHelper.scheduleJob(context);
                componentEnableState = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
            }

            // DONT_KILL_APP keeps the running app alive while the component state changes.
            context.getPackageManager().setComponentEnabledSetting(componentName, componentEnableState, PackageManager.DONT_KILL_APP);
        }
    }

    private static void relaunchIfNeeded(Context context)
    {
        RelauncherJobService.RelaunchListener relaunchListener = SptDelegateProvider.getDelegate(context);
        // A missing delegate leaves everything enabled; only an explicit false answer tears the
        // setup down.
        if (relaunchListener != null && !relaunchListener.serviceRelauncherRelaunched()) {
            RelauncherReceiver.disable(context);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        LogManager.logIfInternalEnabled("RelauncherReceiver", "onReceive : " + intent.getAction(), LogManager.Level.DEBUG);

        if (intent.getAction() == null) {
            return;
        }

        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) ||
                intent.getAction().equals(Intent.ACTION_POWER_CONNECTED) ||
                intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
            // init does nothing after its first run in a process, so repeated broadcasts only
            // repeat the relaunch request.
            RelauncherReceiver.init(context);
            RelauncherReceiver.relaunchIfNeeded(context);
        }
    }

    static class JobSchedulerHelper {

        static void scheduleJob(Context context) {
            ComponentName jobServiceComponentName = new ComponentName(
                    context.getApplicationContext(),
                    RelauncherJobService.class
            );

            // Id 4096 must stay equal to the id cancelled below and in cancelJob.
            JobInfo jobInfo = new JobInfo.Builder(4096, jobServiceComponentName)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY) // Only run when a network connection is available.
                    .setPersisted(true)                               // Keep the job across reboots.
                    .build();

            JobScheduler mJobService = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // If getSystemService returns null, nothing is scheduled, but the job is still logged.
            if (mJobService != null) {
                // Cancel any previous job so that only one is scheduled.
                mJobService.cancel(4096);
                mJobService.schedule(jobInfo);
            }

            LogManager.logIfInternalEnabled("RelauncherReceiver", "       - job                  : " + jobInfo, LogManager.Level.DEBUG);
            LogManager.logIfInternalEnabled("RelauncherReceiver", "       - mJobService          : " + mJobService, LogManager.Level.DEBUG);
        }

        static void cancelJob(Context context) {
            JobScheduler mJobService = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (mJobService != null) {
                mJobService.cancel(4096);
            }
        }
    }
}
