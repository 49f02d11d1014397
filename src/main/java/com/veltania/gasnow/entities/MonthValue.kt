/*
 * Extends DayValue with a set of months, 0 for January, that is parsed from a prefix such as
 * "Nov-Feb: " in front of the day text. The String constructor passes only the day text to
 * DayValue through initialize and then parses the month list itself. getDescription rebuilds the
 * prefix from monthIndexes and puts it in front of the DayValue description. The result is cached
 * in description2, which is cleared when monthIndexes is set.
 */
package com.veltania.gasnow.entities

class MonthValue: DayValue {
    companion object {
        /**
         * Runs before the superclass constructor, so it is in the companion; "Jan: Mo 08:00" gives
         * "Mo 08:00", and a value without ": " is returned unchanged.
         */
        fun initialize(value: String): String {
            val result: String

            if (value.isNotEmpty()) {
                val data: Array<String> = value.split(": ").toTypedArray()
                result = if (data.size > 1) data[1] else data[0]
            } else {
                result = ""
            }

            return result
        }
    }

    private var description2: String? = null
    var monthIndexes: HashSet<Int> = HashSet() // Jan is 0
        set(newValue) {
            field = newValue
            description2 = null
        }

    constructor() {
        monthIndexes = HashSet()
    }

    constructor(value: String) : super(initialize(value)) {
        monthIndexes = HashSet()
        // Blank values keep an empty month set.
        if (value != "" && value != " ") {
            val data: Array<String> = value.split(": ").toTypedArray()
            if (data.size > 1) {
                val monthData: Array<String> = data[0].split(',').toTypedArray()
                for (md in monthData) {
                    // "Nov-Feb" splits into two names, while "Jun" gives one name, so the single
                    // month is used as both ends.
                    val tmp = md.split('-').toTypedArray()
                    var m1 = -1
                    var m2 = -1

                    for (i in OpeningHours.Companion.shortMonthNames.indices) {
                        if (OpeningHours.Companion.shortMonthNames[i] == tmp[0]) {
                            m1 = i
                            break
                        }
                    }
                    if (tmp.size > 1) {
                        for (i in OpeningHours.Companion.shortMonthNames.indices) {
                            if (OpeningHours.Companion.shortMonthNames[i] == tmp[1]) {
                                m2 = i
                                break
                            }
                        }
                    } else m2 = m1

                    // Mar-May gives indexes 2, 3 and 4.
                    if(m1<=m2) for(i in m1..m2) { monthIndexes.add(i) }
                    // A range over the year's end, such as Nov-Feb
                    else if (m2 >= 0) { for(i in m1..11) { monthIndexes.add(i) }; for(i in 0..m2) { monthIndexes.add(i) } }
                }
            }
        }
    }
    constructor(monthIndexes: HashSet<Int>, dayIndexes: HashSet<Int>, hourValues: ArrayList<HourValue>) : super(dayIndexes, hourValues) {
        this.monthIndexes = monthIndexes
    }

    override fun getDescription(): String {
        if (description2 == null) {
            var tmp = ""
            var start: Int = -1
            var end: Int = -1

            // Index 12 is never a month and only flushes the last open run; for example {0,1,2,5}
            // gives "Jan-Mar,Jun".
            for (i in 0..12) {
                if (i<12 && monthIndexes.contains(i)) {
                    if (start == -1) start = i else end = i
                } else {
                    if (start != -1) {
                        if (tmp != "") {
                            tmp += ","
                        }
                        tmp += OpeningHours.Companion.shortMonthNames[start]
                        if (end != -1) {
                            tmp += "-" + OpeningHours.Companion.shortMonthNames[end]
                        }
                    }
                    start = -1
                    end = -1
                }
            }
            // With no months there is no prefix, so the result is just the DayValue description.
            description2 = if (tmp != "") "$tmp: " + super.getDescription() else tmp + super.getDescription()
        }
        return description2!!
    }
}
