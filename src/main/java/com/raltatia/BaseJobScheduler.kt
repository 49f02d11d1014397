/*
 * Schedules a task's run through the platform JobScheduler under one fixed job id, passing the
 * task's id, name and schedule to LongRunningJobService as a bundle. onResultWithFlag cancels any
 * pending job with that id before scheduling the new one, so at most one such job is queued at a
 * time. onResult and onError only cancel that job. Subclasses must also implement ContextHolder,
 * because the service component's context is taken by casting this.
 */
package com.raltatia

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.os.Build
import android.os.Bundle
import com.raltatia.sdk.data.task.LongRunningJobService

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
abstract class BaseJobScheduler(
    private val deviceSdk: DeviceSdk,
    private val jobScheduler: JobScheduler,
    private val jobSchedulerTaskMapper: JobTaskMapper<JobScheduleData, Bundle>,
    private val crashReporter: ErrorLogger
) : ResultListener {

    @SuppressLint("NewApi")
    override fun onResultWithFlag(task: Task2, supportBackoff: Boolean) {
        task.prepare()
        // The cast throws ClassCastException if a subclass does not implement ContextHolder.
        val service = ComponentName(
            (this as ContextHolder).context,
            LongRunningJobService::class.java
        )
        val jobScheduleData = JobScheduleData(task.id, task.name, task.schedule)
        val bundle = jobSchedulerTaskMapper.toBundle(jobScheduleData)
        val runAt = task.schedule.runAt
        ServiceLocator.timeProvider
        val now = System.currentTimeMillis()
        // This is the delay until the scheduled time, and a runAt already in the past is clamped
        // to zero below. For example, a runAt 5000 ms ahead gives a minimum latency of 5000 and a
        // deadline of 8000.
        val latency = runAt - now
        val latency2 = if (latency > 0L) latency else 0L
        // Cancelling first replaces any earlier pending job that has the same id.
        jobScheduler.cancel(1122115566)
        val builder = JobInfo.Builder(1122115566, service)
            .apply {
                if (latency2 > 0L) this.setMinimumLatency(latency2)
                // The override deadline makes the job run no later than 3 seconds after the
                // latency, even when other constraints are unmet.
                this.setOverrideDeadline(latency2 + 3000)
                this.setPersisted(false)
            }
        // Extras are attached only when deviceSdk reports support, so otherwise the job carries no
        // bundle.
        if (deviceSdk.supportsTransientExtras()) {
            builder.setTransientExtras(bundle)
        }
        val scheduleStatus = jobScheduler.schedule(builder.build())
        task.prepare()
        // JobScheduler.schedule returns RESULT_SUCCESS (1) or RESULT_FAILURE (0), so only a zero
        // status reaches the warning.
        if (scheduleStatus != 0) {
            return
        }
        crashReporter.logWarning("Error scheduling in base execution pipeline - $scheduleStatus")
    }

    override fun onError(task: Task2) {
        jobScheduler.cancel(1122115566)
    }

    override fun onResult(task: Task2) {
        jobScheduler.cancel(1122115566)
    }

}
