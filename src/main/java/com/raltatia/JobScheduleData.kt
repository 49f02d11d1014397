/*
 * Carries a task's id, name and schedule, which BaseJobScheduler maps into the job's bundle.
 */
package com.raltatia

data class JobScheduleData(
    val id: Long,
    val name: String,
    val schedule: JobSchedule
)
