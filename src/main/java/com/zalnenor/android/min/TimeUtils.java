package com.zalnenor.android.min;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Misc time helper functions.
 *
 */
public class TimeUtils {
    /**
     * Hours need exactly two digits; minutes and seconds run 00-59. The millis form needs exactly
     * three fraction digits.
     */
    public final static Pattern timePattern = Pattern.compile("(\\d{2}):([0-5][0-9]):([0-5][0-9])");
    public final static Pattern timeMillisPattern = Pattern.compile("(\\d{2}):([0-5][0-9]):([0-5][0-9])\\.([0-9]{3})");
    /**
     * Allows one to three digits, so values above 100 also match.
     */
    public final static Pattern percentPattern = Pattern.compile("(\\d{1,3})%");

    /**
     * Parse a Time String as per the VAST specification.
     *
     * @param offset time string
     * @return milliseconds
     * @throws TimeFormatException when time format could not be parsed
     */
    public static long parseTime(@NonNull String offset) throws TimeFormatException {
        Matcher matcher = timePattern.matcher(offset);

        if (!matcher.matches()) {
            matcher = timeMillisPattern.matcher(offset);

            if (!matcher.matches()) {
                throw new TimeFormatException("invalid time format: " + offset, null);
            }
        }

        final int hours = Integer.parseInt(matcher.group(1));
        final int minutes = Integer.parseInt(matcher.group(2));
        final int seconds = Integer.parseInt(matcher.group(3));
        // groupCount is 4 only for the millis pattern.
        final int millis = matcher.groupCount() == 4 ? Integer.parseInt(matcher.group(4)) :  0;

        return hours * 60 * 60 * 1000 +
                minutes * 60 * 1000 +
                seconds * 1000 +
                millis;
    }

    /**
     * Parse a Time string as per the VAST specification, with percentages per duration.
     *
     * @param offset time string
     * @param duration value to be used for percentage calculations
     * @return milliseconds
     * @throws TimeFormatException when time format could not be parsed
     */
    public static long parseTimeOrPercent(@NonNull String offset, long duration) throws TimeFormatException {
        try {
            return parseTime(offset);
        } catch (TimeFormatException ignored) {
            // try to decode percentage
            Matcher matcher = percentPattern.matcher(offset);

            if (matcher.matches() && duration > 0) {
                final int percent = Integer.parseInt(matcher.group(1));
                final float offsetPercent = (float)percent / (float)100;

                return (long)(duration * offsetPercent);
            } else if (duration <= 0) {
                throw new TimeFormatException("trying to decode a percentage time on an invalid duration", null);
            } else {
                throw new TimeFormatException("invalid time format: " + offset, null);
            }
        }
    }

    /**
     * Format time to a Time String as per the VAST specification.
     *
     * @param millis milliseconds
     * @return time string
     */
    public static String formatTime(long millis) {
        return String.format(Locale.getDefault(), "%02d:%02d:%02d.%03d",

                TimeUnit.MILLISECONDS.toHours(millis),

                TimeUnit.MILLISECONDS.toMinutes(millis) %
                        TimeUnit.HOURS.toMinutes(1),

                TimeUnit.MILLISECONDS.toSeconds(millis) %
                        TimeUnit.MINUTES.toSeconds(1),

                TimeUnit.MILLISECONDS.toMillis(millis) %
                        TimeUnit.SECONDS.toMillis(1)
        );
    }

    /**
     * Returns the trimmed value, or null when the attribute is missing or has no value.
     */
    @Nullable
    public static String getAttribute(@NonNull NamedNodeMap nodeMap, @NonNull String attribute) {
        final Node item = nodeMap.getNamedItem(attribute);

        if (item != null) {
            final String value = item.getNodeValue();

            if (value != null) {
                return value.trim();
            }
        } else {
            return null;
        }

        return null;
    }

    /**
     * Missing attribute returns defaultValue; any value other than "true" (case-insensitive) gives
     * false.
     */
    public static boolean getBooleanAttribute(@NonNull NamedNodeMap nodeMap, @NonNull String attribute, boolean defaultValue) {
        String value = getAttribute(nodeMap, attribute);

        return value != null ? Boolean.parseBoolean(value) : defaultValue;
    }
}
