/*
 * Scheduled job that, when started, asks the RelaunchListener delegate from SptDelegateProvider to
 * relaunch and hands its answer back to JobScheduler.
 */
package com.lorveria.relaunch;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;

import com.lorveria.SptDelegateProvider;
import com.lorveria.helper.LogManager;

@TargetApi(26)
public class RelauncherJobService extends JobService
{

    public interface RelaunchListener
    {
        boolean serviceRelauncherRelaunched();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters)
    {
        // True tells JobScheduler that work is still ongoing; false, including when no delegate
        // exists, marks the job finished at once.
        RelaunchListener relaunchListener = SptDelegateProvider.getDelegate(this);
        LogManager.logIfInternalEnabled("RelauncherJobService", "onStartJob delegate " + ((relaunchListener != null)?"not null":"null"), LogManager.Level.DEBUG);
        if (relaunchListener != null) {
            return relaunchListener.serviceRelauncherRelaunched();
        }
        else {
            return false;
        }

    }

    @Override
    public boolean onStopJob(JobParameters jobParameters)
    {
        // True asks JobScheduler to reschedule the job if it is stopped early.
        return true;
    }
}
