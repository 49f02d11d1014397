package com.veltania.gasnow

import android.app.Application
import com.veltania.gasnow.entities.DayValue
import com.veltania.gasnow.entities.EntityHelper
import com.veltania.gasnow.entities.HourValue
import com.veltania.gasnow.entities.MonthValue
import com.veltania.gasnow.entities.OpeningHours
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.Calendar
import java.util.TimeZone

/**
 * Opening hours in the form the stations carry them ("oh" of the stand-in's stations.json):
 * "<day ranges> <hour ranges>" entries joined by "; ", an optional "<month range>: " before them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OpeningHoursTest {

    @Test
    fun stationOpeningHoursParseAndDescribeThemselves() {
        val openingHours = OpeningHours("Mo-Sa 07:00-21:00; Su 08:00-13:00")
        assertFalse(openingHours.isEmpty)
        val days = openingHours.items!!.single().dayValues
        assertEquals(setOf(1, 2, 3, 4, 5, 6), days[0].dayIndexes)
        assertEquals(listOf(700 to 2100), days[0].hourValues.map { it.from to it.to })
        assertEquals(setOf(0), days[1].dayIndexes)
        assertEquals(listOf(800 to 1300), days[1].hourValues.map { it.from to it.to })
        assertEquals("Mo-Sa 07:00-21:00; Su 08:00-13:00", openingHours.value)

        // Several day and hour ranges; a description is rebuilt from the indexes and hours.
        val parsed = DayValue("Mo-We,Fr 08:00-12:00,14:30-19:00")
        assertEquals(setOf(1, 2, 3, 5), parsed.dayIndexes)
        assertEquals(listOf(800 to 1200, 1430 to 1900), parsed.hourValues.map { it.from to it.to })
        assertEquals("Mo-We,Fr 08:00-12:00,14:30-19:00", DayValue(parsed.dayIndexes, parsed.hourValues).getDescription())
        // A range may run over the week's end.
        assertEquals(setOf(6, 0, 1), DayValue("Sa-Mo 09:00-18:00").dayIndexes)

        // An edited hour describes itself again.
        val hours = HourValue("07:05-21:30")
        hours.toHour = 22
        assertEquals(2230, hours.to)
        assertEquals("07:05-22:30", hours.getDescription())

        // Months ranges before the days.
        val summer = MonthValue("Jun-Aug: Mo-Su 06:00-22:00")
        assertEquals(setOf(5, 6, 7), summer.monthIndexes)
        assertEquals((0..6).toSet(), summer.dayIndexes)
        assertEquals("Jun-Aug: Mo-Su 06:00-22:00",
            MonthValue(summer.monthIndexes, summer.dayIndexes, summer.hourValues).getDescription())
        // A season over the year's end.
        assertEquals(setOf(10, 11, 0, 1), MonthValue("Nov-Feb: Mo-Su 08:00-18:00").monthIndexes)

        // Entries for the same days merge, repeated hours are kept once.
        assertEquals("Mo-Fr 08:00-12:00,14:00-18:00",
            OpeningHours("Mo-Fr 08:00-12:00; Mo-Fr 14:00-18:00; Mo-Fr 08:00-12:00").value)
    }

    @Test
    fun closedStateFollowsTheDaysAndFallsBackToTheCashRegister() {
        val allDay = OpeningHours("Mo-Su 00:00-24:00")
        assertFalse(EntityHelper.isClosed(mapOf("c" to allDay), "c")!!)

        // Open only tomorrow: closed today, whatever the time.
        val today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1
        val tomorrow = OpeningHours(OpeningHours.shortDayNames[(today + 1) % 7] + " 00:00-23:00")
        assertTrue(EntityHelper.isClosed(mapOf("c" to tomorrow), "c")!!)

        // Another type without hours of its own takes the cash register's.
        assertFalse(EntityHelper.isClosed(mapOf("c" to allDay, "p" to OpeningHours("")), "p")!!)
        assertTrue(EntityHelper.isClosed(mapOf("c" to tomorrow, "p" to OpeningHours("")), "p")!!)

        // Hours are local times: open from an hour ago to an hour ahead, in a zone away from UTC
        // where that window does not cross midnight.
        val saved = TimeZone.getDefault()
        try {
            TimeZone.setDefault(listOf("Asia/Tokyo", "America/Mexico_City").map { TimeZone.getTimeZone(it) }
                .first { Calendar.getInstance(it).get(Calendar.HOUR_OF_DAY) in 2..21 })
            val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
            val window = OpeningHours("Mo-Su %02d:00-%02d:59".format(hour - 1, hour + 1))
            assertFalse(EntityHelper.isClosed(mapOf("c" to window), "c")!!)
            val later = OpeningHours("Mo-Su %02d:00-%02d:00".format(hour + 1, hour + 2))
            assertTrue(EntityHelper.isClosed(mapOf("c" to later), "c")!!)
            // Open overnight from yesterday evening until an hour ahead: still open.
            val yesterday = OpeningHours.shortDayNames[(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7]
            val overnight = OpeningHours("$yesterday 23:00-%02d:00".format(hour + 1))
            assertFalse(EntityHelper.isClosed(mapOf("c" to overnight), "c")!!)
        } finally {
            TimeZone.setDefault(saved)
        }
    }
}
