/*
 * Holds one opening-hours span such as "08:30-17:00" as two integers of the form hour times 100
 * plus minute, so that span gives from 830 and to 1700. The value -1 means unset. The init block
 * parses the text once. getDescription builds and caches a formatted string, and every setter
 * clears that cache so the next call rebuilds it.
 */
package com.veltania.gasnow.entities

data class HourValue(var value: String) {
    var from: Int = -1
        set(newValue) {
            field = newValue
            description = null
        }
    var to: Int = -1
        set(newValue) {
            field = newValue
            description = null
        }

    private var description: String? = null

    init {
        // Assigning through the setters clears description before parsing.
        from = -1
        to = -1
        // An empty value leaves both ends at -1; then fromMinute is -1, so getDescription returns
        // "".
        if (value.isNotEmpty()) {
            val hours: List<String> = value.split('-')
            val from = hours[0].split(':')
            val to = hours[1].split(':')
            this.from = from[0].toInt() * 100 + from[1].toInt()
            this.to = to[0].toInt() * 100 + to[1].toInt()
            // Set last, because the setters above reset description to null.
            description = value
        }
    }

    fun getDescription(): String {
        if (description == null) {
            description =
                if (fromHour == -1 || fromMinute == -1 || toHour == -1 || toMinute == -1) {
                    ""
                } else {
                    String.format("%02d:%02d-%02d:%02d", fromHour, fromMinute, toHour, toMinute)
                }
        }
        return description!!
    }

    var fromHour: Int
        get() = if (from != 2400) {
            from / 100
        } else 0
        set(value) {
            from = value * 100 + fromMinute
            description = null
        }
    /**
     * 2400 % 100 is 0, so it is also minute 0.
     */
    var fromMinute: Int
        get() = from % 100
        set(value) {
            from = fromHour * 100 + value
            description = null
        }
    var toHour: Int
        get() = if (to != 2400) {
            to / 100
        } else 0
        set(value) {
            to = value * 100 + toMinute
            description = null
        }
    var toMinute: Int
        get() = to % 100
        set(value) {
            to = toHour * 100 + value
            description = null
        }
}
