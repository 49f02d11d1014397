/* Stand-in for MPAndroidChart's LineData (MPAndroidChart is not served): the lines a LineChart
 * shows. */
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LineData {
    private final List<LineDataSet> dataSets;

    public LineData(LineDataSet... dataSets) { this(Arrays.asList(dataSets)); }

    public LineData(List<LineDataSet> dataSets) { this.dataSets = new ArrayList<>(dataSets); }

    public List<LineDataSet> getDataSets() { return dataSets; }

    public int getDataSetCount() { return dataSets.size(); }

    /** Removes every line. */
    public void clearValues() { dataSets.clear(); }
}
