/*
 * Stores opening hours for a set of months as day-set entries, each with hour ranges. denormalize
 * splits entries to one range each, normalize merges entries with equal day sets, and
 * normalizedDayValues returns a filtered copy without changing stored state.
 */
package com.veltania.gasnow.entities

class OpeningHoursItem {
    var monthIndexes: HashSet<Int>
    var dayValues: ArrayList<DayValue>

    constructor() {
        monthIndexes = HashSet()
        dayValues = ArrayList()
    }

    constructor(monthIndexes: HashSet<Int>) {
        this.monthIndexes = monthIndexes
        dayValues = ArrayList()
    }

    /**
     * Gives each hour range its own entry sharing the same dayIndexes, so days {1,2} with two
     * ranges become two entries; entries without ranges are dropped.
     */
    fun denormalize() {
        val dayValues = ArrayList<DayValue>()

        this.dayValues.forEach {
            if (it.hourValues.size > 0) {
                it.hourValues.forEach { hourValue ->
                    dayValues.add(DayValue(it.dayIndexes, arrayListOf(hourValue)))
                }
            }
        }

        this.dayValues = dayValues
    }

    fun normalize() {
        val dayValues = ArrayList<DayValue>()

        if (this.dayValues.size == 0) {
            return
        }

        this.dayValues.forEach {
            // Entries merge when their dayIndexes are equal. The first such entry is reused, not
            // copied, so later ranges are appended to its own list, and a range is skipped if one
            // with the same description is already there.
            val dayValue = dayValues.firstOrNull { dayValue ->
                dayValue.dayIndexes == it.dayIndexes
            }

            if (dayValue != null) {
                it.hourValues.forEach { hourValue ->
                    if (dayValue.hourValues.none { differentHourValue -> differentHourValue.getDescription() == hourValue.getDescription() }) {
                        dayValue.hourValues.add(hourValue)
                    }
                }
            } else {
                dayValues.add(it)
            }
        }

        this.dayValues = dayValues
    }

    /**
     * Returns new entries, skipping entries with no days, ranges whose from or to is -1, and
     * entries left with no ranges.
     */
    fun normalizedDayValues(): ArrayList<DayValue> {
        val normalizedDayValues = ArrayList<DayValue>()

        dayValues.forEach { dayValue ->
            if (dayValue.dayIndexes.isEmpty()) {
                return@forEach
            }

            val normalizedHourValues = ArrayList<HourValue>()

            dayValue.hourValues.forEach { hourValue ->
                if (hourValue.from == -1 || hourValue.to == -1) {
                    return@forEach
                }

                normalizedHourValues.add(hourValue)
            }

            if (normalizedHourValues.isEmpty()) {
                return@forEach
            }

            normalizedDayValues.add(DayValue(dayValue.dayIndexes, normalizedHourValues))
        }

        return normalizedDayValues
    }
}
