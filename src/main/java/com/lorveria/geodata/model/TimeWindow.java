package com.lorveria.geodata.model;

import java.util.Calendar;
import java.util.Locale;

/**
 * Helper class to check whether a time window overlaps specific constraints
 */

class TimeWindow {
    /**
     * After construction both calendars are null or both are set.
     */
    private Calendar startCalendar = null;
    private Calendar endCalendar = null;

    /**
     * Private time window constructor
     *
     * @param timestamp1 ms timestamp of this window start
     * @param timestamp2 ms timestamp of this window end
     */
    private TimeWindow(long timestamp1, long timestamp2) {
        // The locale does not change DAY_OF_WEEK numbering or the time zone. Day and hour checks
        // follow the device's default zone.
        Locale locale = new Locale("fr", "FR");

        // A timestamp of 0 counts as absent.
        if (timestamp1 != 0) {
            this.startCalendar = Calendar.getInstance(locale);
            this.startCalendar.setTimeInMillis(timestamp1);
        }

        if (timestamp2 != 0) {
            this.endCalendar = Calendar.getInstance(locale);
            this.endCalendar.setTimeInMillis(timestamp2);
        }

        // Fallbacks if we have a null calendar, so that we don't need to check that everywhere.
        if (this.startCalendar == null) {
            // A one-sided window becomes a single instant: start equals end and the duration is 0.
            this.startCalendar = this.endCalendar;
        }
        if (this.endCalendar == null) {
            this.endCalendar = this.startCalendar;
        }
    }

    /**
     * Public constructor
     *
     * @return <code>null</code> if both timestamps are 0
     */
    static TimeWindow of(long timestamp1, long timestamp2) {
        // Returns null only when both timestamps are 0.
        TimeWindow tw = new TimeWindow(timestamp1, timestamp2);

        if (tw.startCalendar == null || tw.endCalendar == null) {
            return null;
        }

        return tw;
    }

    /**
     * @return `true` if both time window extremities are on the same day
     */
    boolean isSameDay() {
        if (this.startCalendar == null || this.endCalendar == null) {
            return false;
        }

        // Compares calendar fields, so 23:59 and 00:01 the next day are not the same day.
        boolean sameDay = this.startCalendar.get(Calendar.DAY_OF_MONTH) == this.endCalendar.get(Calendar.DAY_OF_MONTH);
        boolean sameMonth = this.startCalendar.get(Calendar.MONTH) == this.endCalendar.get(Calendar.MONTH);
        boolean sameYear = this.startCalendar.get(Calendar.YEAR) == this.endCalendar.get(Calendar.YEAR);
        return sameDay && sameMonth && sameYear;
    }

    /**
     * @return duration in milliseconds from `startCalendar` to `endCalendar`
     */
    long durationMillis() {
        if (this.startCalendar == null || this.endCalendar == null) {
            return 0;
        }

        // Negative when end is before start.
        return this.endCalendar.getTimeInMillis() - this.startCalendar.getTimeInMillis();
    }

    /**
     * Determine if a calendar is within hours
     *
     * @param calendar  calendar
     * @param hourStart start hour defined by `hourStart:00`
     * @param hourEnd   end hour defined by `hourEnd:00`
     * @return `true` if `calendar` is within specified bounds
     */
    private boolean isCalendarHourInRange(Calendar calendar, Integer hourStart, Integer hourEnd) {
        return calendar != null ? this.isWithinHours(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), hourStart, hourEnd) : false;
    }

    /**
     * Start is inclusive; end is inclusive only at exactly hourEnd:00. For 8..18, 08:00 to 18:00
     * match and 18:01 does not. Bounds are clamped to 0..24.
     */
    private boolean isWithinHours(Integer hour, Integer minute, Integer hourStart, Integer hourEnd) {
        if (hourStart > 24) {
            hourStart = 24;
        }

        if (hourEnd > 24) {
            hourEnd = 24;
        }

        if (hourStart < 0) {
            hourStart = 0;
        }

        if (hourEnd < 0) {
            hourEnd = 0;
        }

        if (hourStart <= hourEnd) {
            // Equal bounds, for example 9..9, match only 09:00.
            return hourStart <= hour && (hour < hourEnd || (hour.equals(hourEnd) && minute == 0));
        } else {
            // When start is after end the range wraps midnight. 22..6 matches 22:00 to 23:59 and
            // 00:00 to 06:00. Each split call has start <= end, so the recursion stops.
            return this.isWithinHours(hour, minute, hourStart, 24) || this.isWithinHours(hour, minute, 0, hourEnd);
        }
    }

    /**
     * @return `true` is the window start is in `(hourStartStart, hourStartEnd)` and the window end is in `(hourEndStart, hourEndEnd)`
     */
    boolean matchesStartAndEndHours(Integer hourStartStart, Integer hourStartEnd, Integer hourEndStart, Integer hourEndEnd) {
        return this.isCalendarHourInRange(this.startCalendar, hourStartStart, hourStartEnd) && this.isCalendarHourInRange(this.endCalendar, hourEndStart, hourEndEnd);
    }

    /**
     * @return `true` if the window overlaps a day of week within `[dayStart, dayEnd]` (Calendar.DAY_OF_WEEK values),
     * or if the window lasts more than a week
     */
    boolean matchesWeekdays(Integer dayStart, Integer dayEnd) {
        Integer dow1 = Calendar.SUNDAY, dow2 = Calendar.SUNDAY;
        if (this.startCalendar != null) {
            dow1 = this.startCalendar.get(Calendar.DAY_OF_WEEK);
        }
        if (this.endCalendar != null) {
            dow2 = this.endCalendar.get(Calendar.DAY_OF_WEEK);
        }

        // Days are clamped to SUNDAY (1) through SATURDAY (7).
        if (dayStart > Calendar.SATURDAY) {
            dayStart = Calendar.SATURDAY;
        }

        if (dayEnd > Calendar.SATURDAY) {
            dayEnd = Calendar.SATURDAY;
        }

        if (dayStart < Calendar.SUNDAY) {
            dayStart = Calendar.SUNDAY;
        }

        if (dayEnd < Calendar.SUNDAY) {
            dayEnd = Calendar.SUNDAY;
        }

        // when the window wraps over the end of the week, it covers both ends of the week
        boolean matchesWeekPeriod = dayStart <= dayEnd
                ? (dow1 <= dow2 ? (dayStart <= dow2 && dow1 <= dayEnd) : (dayStart <= dow2 || dow1 <= dayEnd)) :
                this.matchesWeekdays(dayStart, Calendar.SATURDAY) || this.matchesWeekdays(Calendar.SUNDAY, dayEnd);

        // For Monday to Friday (2..6), a window from Friday to Monday (6 to 2) wraps and matches
        // because 2 <= 2. A window from Saturday to Sunday (7 to 1) matches only if it lasts more
        // than a week.
        return matchesWeekPeriod || this.isLongerThanWeek();
    }

    /**
     * Checks if both window extremities are within the hour range
     */
    boolean matchesHourMinute(Integer timeStartStart, Integer timeEndStart) {
        // Both ends must fall within the same range, so a window that crosses the range boundary
        // fails.
        if (this.startCalendar == null || this.endCalendar == null) {
            return false;
        }

        return this.isCalendarHourInRange(this.startCalendar, timeStartStart, timeEndStart) &&
                this.isCalendarHourInRange(this.endCalendar, timeStartStart, timeEndStart);
    }

    /**
     * @return `true` if this window lasts more than a week
     */
    private boolean isLongerThanWeek() {
        // 604,800,000 ms, which still fits in an int.
        return this.durationMillis() > (7 * 24 * 60 * 60 * 1000);
    }
}
