/* Stand-in for MPAndroidChart's Legend (MPAndroidChart is not served): the line labels the
 * chart draws along its bottom. */
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
