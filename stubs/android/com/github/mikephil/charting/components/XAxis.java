/* Stand-in for MPAndroidChart's XAxis (MPAndroidChart is not served): the x axis, along the
 * chart's bottom. */
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
}
