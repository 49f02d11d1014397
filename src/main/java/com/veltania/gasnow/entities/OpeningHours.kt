/*
 * Parses an opening-hours string of "; "-separated entries into MonthValue objects. It regroups
 * them as items by month set, then by day set, and drops duplicate hour ranges. The grouping is
 * built once on first access and cached. value rebuilds a normalized description from it on every
 * read, and equals and hashCode compare that normalized form. An empty input sets isEmpty and
 * stores a single default MonthValue.
 */
package com.veltania.gasnow.entities

import java.util.Objects

class OpeningHours(value: String): Cloneable {
    var isEmpty = false

    private var monthValues: ArrayList<MonthValue>? = null
    val value: String?
        get() {
            // Each day group within each month group becomes one description. Input entries that
            // share months and days therefore come out merged. An empty result is returned as null
            // rather than "".
            var result = ""
            items?.let {
                it.forEach { opening ->
                    opening.dayValues.forEach { day ->
                        if (result != "") result += "; "
                        result += MonthValue(opening.monthIndexes, day.dayIndexes, day.hourValues).getDescription()
                    }
                }
            }
            return if (result == "") null else result
        }
    private var cachedItems: ArrayList<OpeningHoursItem>? = null
    val items: ArrayList<OpeningHoursItem>?
        get() {
            // monthValues is assigned only in init, so the cached grouping cannot fall out of
            // date.
            if (cachedItems == null) {
                val items = ArrayList<OpeningHoursItem>()
                monthValues?.let {
                    it.forEach { value ->
                        var item = items.firstOrNull { o -> o.monthIndexes == value.monthIndexes }
                        if (item == null) {
                            item = OpeningHoursItem(value.monthIndexes)
                            items.add(item!!)
                        }
                        var day = item.dayValues.firstOrNull { d -> d.dayIndexes == value.dayIndexes }
                        if (day == null) {
                            day = DayValue(value.dayIndexes)
                            item.dayValues.add(day)
                        }
                        value.hourValues.forEach { hours ->
                            if (day.hourValues.firstOrNull { h -> h.getDescription() == hours.getDescription() } == null)
                                day.hourValues.add(hours)
                        }
                    }
                }
                cachedItems = items
            }
            return cachedItems
        }

    init {
        val list = ArrayList<MonthValue>()
        if (value.isNotEmpty()) {
            // Splitting uses the same two-character separator that value joins with.
            val array = value.split("; ")
            array.forEach {
                list.add(MonthValue(it))
            }
        } else {
            isEmpty = true
            list.add(MonthValue())
        }
        monthValues = list
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as OpeningHours
        // Two objects whose raw strings normalize to the same description compare equal.
        return isEmpty == other.isEmpty &&
                value == other.value
    }

    public override fun clone(): Any {
        // Object.clone copies field references, so the clone shares monthValues and any
        // already-built cachedItems with the original.
        return super.clone()
    }

    override fun hashCode(): Int {
        return Objects.hash(isEmpty, value)
    }

    companion object {
        val shortMonthNames = arrayOf( "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")
        val shortDayNames = arrayOf( "Su", "Mo", "Tu", "We", "Th", "Fr", "Sa")
    }
}
