/*
 * Decides whether the opening hours stored under a key are closed now, using the device clock and
 * default calendar. It takes the first item's day values, treats an all-day period on a listed day
 * as open, and compares other periods against today's date carrying the period's hours and
 * minutes. Returns null when no hours are found and true when no period covers now.
 */
package com.veltania.gasnow.entities

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class EntityHelper {

    companion object {

        fun isClosed(openingHours: Map<String, OpeningHours>, key: String): Boolean? {
            // A missing key yields null at once; an empty entry for any type but the cash register
            // is replaced by the cash register entry.
            var currentOpeningHours : OpeningHours? = openingHours.get(key) ?: return null
            // Other hour types without their own entries fall back to the cash register hours
            if (key != OpeningHoursType.CASH_REGISTER.key && currentOpeningHours?.isEmpty == true)
                currentOpeningHours = openingHours.get(OpeningHoursType.CASH_REGISTER.key)
            if (currentOpeningHours == null)
                return null
            val dayValues = currentOpeningHours.items?.firstOrNull()?.dayValues ?: return null
            val now = Date()
            val calendar = Calendar.getInstance()
            val year = calendar.get(Calendar.YEAR)
            val month = calendar.get(Calendar.MONTH)
            val day = calendar.get(Calendar.DAY_OF_MONTH)
            // Calendar.DAY_OF_WEEK counts Sunday as 1, so this gives 0 for Sunday through 6 for
            // Saturday, the scale compared with dayIndexes.
            val currentDayIndex = calendar.get(Calendar.DAY_OF_WEEK) - 1
            val simpleDateFormat = SimpleDateFormat("HH:mm")
            for (dayValue in dayValues) {
                if (dayValue.dayIndexes.size == 0)
                    continue
                var todayEnabled = false
                if (dayValue.dayIndexes.contains(currentDayIndex))
                    todayEnabled = true
                for (hourValue in dayValue.hourValues) {
                    // A from or to of -1 marks an unset period, which is skipped.
                    if (hourValue.from == -1 || hourValue.to == -1)
                        continue
                    // Open all day
                    if (hourValue.from == hourValue.to || (hourValue.from == 0 && (hourValue.to == 2359 || hourValue.to == 2400))) {
                        // An all-day period counts only on a listed day; otherwise it is skipped.
                        if (todayEnabled)
                            return false
                        continue
                    }
                    // Parsing HH:mm gives a time on the epoch day, so year, month and day are then
                    // set to today's, giving today's start and end instants.
                    val startCalendar = Calendar.getInstance()
                    val startDate = String.format("%02d:%02d", hourValue.fromHour, hourValue.fromMinute)
                    val startDateParsed = simpleDateFormat.parse(startDate)
                    if (startDateParsed != null)
                        startCalendar.time = startDateParsed
                    startCalendar.set(Calendar.YEAR, year)
                    startCalendar.set(Calendar.MONTH, month)
                    startCalendar.set(Calendar.DAY_OF_MONTH, day)
                    val endCalendar = Calendar.getInstance()
                    val endDate = String.format("%02d:%02d", hourValue.toHour, hourValue.toMinute)
                    val endDateParsed = simpleDateFormat.parse(endDate)
                    if (endDateParsed != null)
                        endCalendar.time = endDateParsed
                    endCalendar.set(Calendar.YEAR, year)
                    endCalendar.set(Calendar.MONTH, month)
                    endCalendar.set(Calendar.DAY_OF_MONTH, day)

                    val start = startCalendar.time
                    val end = endCalendar.time
                    // A same-day period counts only when today is listed and now lies between its
                    // bounds inclusive.
                    if (start <= end) {
                        if (todayEnabled && start <= now && now <= end)
                            return false
                    } else {
                        // Open overnight: before today's start, the period that began yesterday is the one to check
                        if (now < start) startCalendar.add(Calendar.DAY_OF_MONTH, -1) else endCalendar.add(Calendar.DAY_OF_MONTH, 1)
                        // E.g. 22:00 to 06:00 at 02:00: start moves back to yesterday 22:00, end
                        // stays today 06:00, and now lies between them.
                        val nextDay = endCalendar.time
                        if (startCalendar.time <= now && now <= nextDay) {
                            // The listed day checked is the one the overnight period started on,
                            // not necessarily today.
                            if (dayValue.dayIndexes.contains(startCalendar.get(Calendar.DAY_OF_WEEK) - 1))
                                return false
                        }
                    }
                }
            }
            // Also reached when dayValues is empty or no day entry has indexes.
            return true
        }

    }

}
