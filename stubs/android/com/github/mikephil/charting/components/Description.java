/* Stand-in for MPAndroidChart's Description (MPAndroidChart is not served): a text the chart
 * draws in its lower right corner. */
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
    /**
     * Empty by default here; MPAndroidChart's Description starts as "Description Label".
     */
    private String text = "";

    public String getText() { return text; }

    public void setText(String text) { this.text = text; }
}
