// Stand-ins for the Raltatia SDK's task services, which the first commit lacks: the JobScheduler job and
// the plain service that run a task described by a Bundle. Of the tasks, storing the consent is done; the
// others start and stop the SDK's measurement engine, which is not rebuilt.
package com.raltatia.sdk.data.task

import android.app.Service
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import com.raltatia.BundleHelper
import com.raltatia.SdkUtils

enum class ExecutionType { INITIALISE_SDK, INITIALISE_TASKS, SET_CONSENT, STOP_MONITORING }

private fun runTask(context: Context, extras: Bundle?) {
    if (extras?.getString(BundleHelper.EXECUTION_TYPE) == ExecutionType.SET_CONSENT.name) {
        SdkUtils.setDataCollectionOn(context, extras.getBoolean("CONSENT_GIVEN"))
    }
}

class JobSchedulerTaskExecutorService : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        runTask(this, params.transientExtras)
        return false
    }

    override fun onStopJob(params: JobParameters): Boolean = false

    companion object {
        private const val JOB_ID = 0x7a5c

        @JvmStatic
        fun schedule(context: Context, bundle: Bundle) {
            val type = ExecutionType.valueOf(bundle.getString(BundleHelper.EXECUTION_TYPE)!!)
            val job = JobInfo.Builder(JOB_ID + type.ordinal, ComponentName(context, JobSchedulerTaskExecutorService::class.java))
                .setTransientExtras(bundle)
                .setOverrideDeadline(0)
                .build()
            (context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).schedule(job)
        }
    }
}

class TaskSdkService : Service() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        runTask(this, intent?.extras)
        stopSelf(startId)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        @JvmStatic
        fun createIntent(context: Context, bundle: Bundle): Intent =
            Intent(context, TaskSdkService::class.java).putExtras(bundle)
    }
}
