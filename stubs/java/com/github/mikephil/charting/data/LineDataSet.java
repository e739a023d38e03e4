// Stand-in for MPAndroidChart v2 (not served): the points of one line in a line chart.
package com.github.mikephil.charting.data;

import java.util.List;

public class LineDataSet extends DataSet {
    public LineDataSet(List<Entry> yVals, String label) { super(yVals, label); }
}
