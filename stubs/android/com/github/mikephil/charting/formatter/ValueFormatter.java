/* Stand-in for MPAndroidChart's ValueFormatter (MPAndroidChart is not served): turns an axis or
 * point value into its label. */
package com.github.mikephil.charting.formatter;

import java.util.Locale;

public abstract class ValueFormatter {
    /**
     * One decimal in the default locale here; MPAndroidChart's default is String.valueOf(value).
     */
    public String getFormattedValue(float value) { return String.format(Locale.getDefault(), "%.1f", value); }
}
