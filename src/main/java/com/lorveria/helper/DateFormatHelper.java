/*
 * Decides whether either of two timers has run past its duration, logging each check, and holds
 * two shared timestamp formats, with and without a zone offset. Timers and durations are epoch
 * milliseconds compared against the current clock.
 */
package com.lorveria.helper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.JvmField;
import kotlin.jvm.JvmStatic;

import org.jetbrains.annotations.NotNull;

public final class DateFormatHelper {
    private DateFormatHelper() {
    }

    @NotNull
    public static final DateFormatHelper INSTANCE = new DateFormatHelper();

    @NotNull
    @JvmField
    public static final SimpleDateFormat timestampWithZoneFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ZZZ", Locale.FRANCE);

    @NotNull
    @JvmField
    public static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.FRANCE);

    @JvmStatic
    public static final boolean isExpired(
            long customTimer,
            long customTimerDuration,
            long refreshTimer,
            long refreshDuration
    ) {
        // Both timers are evaluated so that both are logged
        boolean customExpired = INSTANCE.isElapsedOver(customTimer, customTimerDuration);
        // A refresh timer of zero is skipped, so it never counts as expired and is not logged.
        boolean refreshExpired = refreshTimer != 0 && INSTANCE.isElapsedOver(refreshTimer, refreshDuration);
        return customExpired || refreshExpired;
    }

    private final boolean isElapsedOver(long timing, long duration) {
        // A timing in the future gives a negative difference, which returns true below: a timer
        // set 5 minutes ahead counts as expired.
        long difference = new Date().getTime() - timing;
        boolean result = difference > duration;
        String output = "-> " + result + " (" + formatDuration(difference) + "/" + formatDuration(duration) + ")";
        LogManager.logIfInternalEnabled("DateFormatHelper", output, LogManager.Level.DEBUG);
        if (difference < 0) {
            LogManager.logIfInternalEnabled("DateFormatHelper", "-> time < 0 -> return TRUE", LogManager.Level.DEBUG);
            return true;
        }
        return result;
    }

    private final String formatDuration(long duration) {
        // Seconds are truncated: 125 minutes gives "2h5", while 45 minutes gives "45 min".
        long minutesTot = TimeUnit.MILLISECONDS.toMinutes(duration);
        long hours = minutesTot / 60;
        long minutes = minutesTot % 60;
        return (hours > 0) ? "" + hours + 'h' + minutes : "" + minutes + " min";
    }
}
