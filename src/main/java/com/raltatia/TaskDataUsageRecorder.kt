/*
 * Aggregates task data usage into one row per task, network type, connection type, network
 * generation and day. recordUsage merges a usage into the matching row or inserts a new row, then
 * trims the table to 2000 rows. Both read methods map rows back through the mapper, dropping rows
 * it maps to null.
 */
package com.raltatia

import android.content.ContentValues
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

class TaskDataUsageRecorder(
    private val dataSource: EntityRepository,
    private val mapper : JobTaskMapper<TaskStatsTableRow, TaskDataUsage>,
    private val taskStatsTable: Table<TaskStatsTableRow>
) : TaskUsageRecorder {

    override fun recordUsage(taskDataUsage: TaskDataUsage) {

        // Local helper turning epoch milliseconds into a calendar in the default time zone.
        fun Long.toGregorianCalendar(): GregorianCalendar {
            return GregorianCalendar().also { it.time = Date(this) }
        }

        val cal = taskDataUsage.timestamp.toGregorianCalendar()
        // Cleared calendar with only year, month and day set gives local midnight of the usage's
        // day, e.g. a 15:30 timestamp becomes that day's 00:00 in millis; this value is the day
        // key.
        val todayCal = GregorianCalendar().also { it.clear() }
        todayCal.set(Calendar.YEAR, cal.get(Calendar.YEAR))
        todayCal.set(Calendar.MONTH, cal.get(Calendar.MONTH))
        todayCal.set(Calendar.DATE, cal.get(Calendar.DATE))
        val today = todayCal.timeInMillis

        // All five key columns are matched as strings; if several rows match, only the first is
        // updated.
        val existingUsageRow = dataSource.queryFiltered(
            table = taskStatsTable,
            cols = listOf(
                "task_name",
                "network_type",
                "network_connection_type",
                "network_generation",
                "consumption_date"
            ),
            values = listOf(
                taskDataUsage.taskName,
                taskDataUsage.networkType.toString(),
                taskDataUsage.networkConnectionType.toString(),
                taskDataUsage.networkGeneration.toString(),
                today.toString()
            )
        ).firstOrNull()

        if(existingUsageRow != null) {

            // Exactly one count grows: foreground when foregroundExecution is positive, else
            // background, e.g. fg 3, bg 5 with foregroundExecution 0 becomes fg 3, bg 6.
            val updatedExecutionCountFg = existingUsageRow.foregroundExecutionCount + (if(taskDataUsage.foregroundExecution > 0){ 1 } else { 0 })
            val updatedExecutionCountBg = existingUsageRow.backgroundExecutionCount + (if(taskDataUsage.foregroundExecution > 0){ 0 } else { 1 })

            // Stored totals are strings parsed with toLong, so a non-numeric value throws; e.g.
            // "1000" plus 250 is written back as "1250".
            val updatedFg = existingUsageRow.foregroundDataUsage.toLong() + taskDataUsage.foregroundDataUsage
            val updatedBg = existingUsageRow.backgroundDataUsage.toLong() + taskDataUsage.backgroundDataUsage

            val updatedUploadFg = existingUsageRow.foregroundUploadDataUsage.toLong() + taskDataUsage.foregroundUploadDataUsage
            val updatedUploadBg = existingUsageRow.backgroundUploadDataUsage.toLong() + taskDataUsage.backgroundUploadDataUsage

            val updatedDownloadFg = existingUsageRow.foregroundDownloadDataUsage.toLong() + taskDataUsage.foregroundDownloadDataUsage
            val updatedDownloadBg = existingUsageRow.backgroundDownloadDataUsage.toLong() + taskDataUsage.backgroundDownloadDataUsage

            // Rewrites the matched row under its existing id, keeping its key columns and
            // exclusion flag and replacing only counts and totals.
            dataSource.insertOrUpdate(
                taskStatsTable,TaskStatsTableRow(
                    id = existingUsageRow.id,
                    taskName = existingUsageRow.taskName,
                    networkType = existingUsageRow.networkType,
                    networkConnectionType = existingUsageRow.networkConnectionType,
                    networkGeneration = existingUsageRow.networkGeneration,
                    consumptionForDay = today.toString(),
                    foregroundExecutionCount = updatedExecutionCountFg,
                    backgroundExecutionCount = updatedExecutionCountBg,
                    foregroundDataUsage = updatedFg.toString(),
                    backgroundDataUsage = updatedBg.toString(),
                    foregroundDownloadDataUsage = updatedDownloadFg.toString(),
                    backgroundDownloadDataUsage = updatedDownloadBg.toString(),
                    foregroundUploadDataUsage = updatedUploadFg.toString(),
                    backgroundUploadDataUsage = updatedUploadBg.toString(),
                    excludedFromSdkDataUsageLimits = existingUsageRow.excludedFromSdkDataUsageLimits
                ).run {
                    taskStatsTable.toContentValues(this)
                }, existingUsageRow.id
            )

        } else {
            // A null result from unmap means nothing is inserted for this usage.
            val usageRow = mapper.unmap(taskDataUsage)
            usageRow.toString()
            if (usageRow != null) {
                // The day key replaces the mapped date and the id is removed, so the inserted row
                // never carries the mapped id.
                val usageToInsert: ContentValues = taskStatsTable.toContentValues(usageRow).also {
                    it.put("consumption_date", today)
                    it.remove("id")
                }

                dataSource.insert(taskStatsTable, usageToInsert)
            } else {
                taskDataUsage.toString()
            }
        }

        // Keep only the newest 2000 rows
        val rowIds = dataSource.queryFiltered(
            table = taskStatsTable
        ).map { it.id }
        // Deletes the first excessCount ids in the order the unfiltered query returns them, e.g.
        // 2003 rows removes the first 3; at 2000 or fewer nothing is deleted.
        val excessCount = rowIds.size - 2000
        if (excessCount > 0) {
            dataSource.deleteByIds(taskStatsTable, rowIds.take(excessCount))
        }
    }

    /**
     * Matches task name only, so rows for every day and network of that task are returned.
     */
    override fun getUsagesForTask(task: Task2): List<TaskDataUsage> {
        return dataSource.queryFiltered(
            table = taskStatsTable,
            cols = listOf("task_name"),
            values = listOf(task.taskName))
            .mapNotNull { mapper.map(it) }
    }

    /**
     * Returns every stored row that the mapper can convert, across all tasks and days.
     */
    override fun getAllUsages(): List<TaskDataUsage> {
        return dataSource.queryFiltered(
            table = taskStatsTable
        ).mapNotNull { mapper.map(it) }
    }
}
