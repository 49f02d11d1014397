/*
 * Holds a set of day indexes and their hour ranges, parsed from or rendered to text of
 * comma-separated day ranges, one space, then comma-separated hours. Day names come from
 * OpeningHours.shortDayNames and hours go through HourValue. The rendered text is cached and
 * cleared when either property is reassigned.
 */
package com.veltania.gasnow.entities

@Suppress("PropertyName")
open class DayValue {

    /**
     * Cached text; null means getDescription must rebuild it. Changing dayIndexes or hourValues in
     * place does not clear it.
     */
    private var description: String? = null

    var dayIndexes: HashSet<Int> = HashSet()
        set(value) {
            field = value
            description = null
        }
    var hourValues: ArrayList<HourValue> = ArrayList()
        set(value) {
            field = value
            description = null
        }

    constructor()

    constructor(dayIndexes: HashSet<Int>) {
        this.dayIndexes = dayIndexes
    }

    constructor(dayIndexes: HashSet<Int>, hourValues: ArrayList<HourValue>) {
        this.dayIndexes = dayIndexes
        this.hourValues = hourValues
    }

    /**
     * Only text with exactly one space is parsed; any other shape leaves both collections empty.
     * The input is still kept as the cached description, so getDescription returns it unchanged.
     */
    constructor(value: String) {
        if (value != "" && value != " ") {
            val data = value.split(' ')
            if (data.size == 2) {
                for (dayHours in data[0].split(',')) {
                    val shortDayNames = dayHours.split('-')
                    // Each comma part is one name or a dash-joined range of two names; an unknown
                    // name gives index -1.
                    var startDayIndex = OpeningHours.shortDayNames?.indexOfFirst { name -> name == shortDayNames[0] } ?: -1
                    var endDayIndex = if (shortDayNames.size > 1) OpeningHours.shortDayNames?.indexOfFirst { name -> name == shortDayNames[1] } ?: -1 else startDayIndex
                    if (startDayIndex <= endDayIndex) {
                        for (j in startDayIndex..endDayIndex)
                            dayIndexes.add(j)
                    } else {
                        for (j in startDayIndex..6)
                            dayIndexes.add(j)
                        if (endDayIndex >= 0) {
                            for (j in 0..endDayIndex)
                                dayIndexes.add(j)
                        }
                    }
                }
                for (hours in data[1].split(','))
                    hourValues.add(HourValue(hours))
            }
        }
        description = value
    }

    open fun getDescription(): String {
        if (description == null) {
            description = ""
            var start = -1
            var end = -1
            // Walks indexes 1 through 6 then 0, so 0 comes last and a run can continue from 6 into
            // 0; i equal to 7 never matches and flushes the last run. E.g. {1,2,3,0} renders as
            // name 1, a dash, name 3, then a comma and name 0.
            for (i in 0..7) {
                val index = if (i < 6)  i + 1 else 0
                if (i < 7 && dayIndexes.contains(index)) {
                    if (start == -1) {
                        start = index
                    } else {
                        end = index
                    }
                } else {
                    if (start != -1) {
                        if (description != "")
                            description += ","
                        description += OpeningHours.shortDayNames?.get(start)
                        if (end != -1)
                            description += "-" + OpeningHours.shortDayNames?.get(end)
                    }
                    start = -1
                    end = -1
                }
            }
            if (description != "")
                description += " "
            var first = true
            for (hourValue in hourValues) {
                if (!first)
                    description += ","
                description += hourValue.getDescription()
                first = false
            }
        }
        return description ?: ""
    }

}
