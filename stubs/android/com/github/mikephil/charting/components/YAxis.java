/* Stand-in for MPAndroidChart's YAxis (MPAndroidChart is not served): a y axis, on the chart's
 * left or right side. */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
