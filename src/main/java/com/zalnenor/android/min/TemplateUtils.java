/*
 * Fills time placeholders in text templates by literal string replacement.
 */
package com.zalnenor.android.min;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class TemplateUtils {

    /**
     * Replaces the [m] and [s] placeholders with the minutes and seconds of the given time in milliseconds
     */
    @NonNull
    public static String formatTime(@NonNull final String input, long timeMs) {
        // Fractions of a second are dropped and so are hours. For example, 125000 ms gives 2
        // minutes and 05 seconds, so "[m]:[s]" becomes "2:05"; 3725000 ms also gives "2:05",
        // because minutes are taken modulo one hour.
        final long timeSeconds = timeMs / 1000;
        final long seconds = timeSeconds % 60;
        final long minutes = (timeSeconds % 3600) / 60;
        final Map<String, String> replacements = new HashMap<>();
        replacements.put("[m]", String.format(Locale.getDefault(), "%d", minutes));
        replacements.put("[s]", String.format(Locale.getDefault(), "%02d", seconds));
        return replaceAll(input, replacements);
    }

    @NonNull
    public static String replaceAll(@NonNull final String input, @NonNull final Map<String, String> replacements) {
        String result = input;
        for (Map.Entry<String, String> replacement : replacements.entrySet()) {
            // Replacements run one after another in HashMap order, which is unspecified, so a
            // replacement value that contains another key could itself be replaced.
            result = result.replace(replacement.getKey(), replacement.getValue());
        }
        return result;
    }
}
