// Stand-in for MPAndroidChart v2 (not served): the slices of a pie chart, with the gap between them.
package com.github.mikephil.charting.data;

import java.util.List;

public class PieDataSet extends DataSet {
    private float sliceSpace;

    public PieDataSet(List<Entry> yVals, String label) { super(yVals, label); }

    /** Gap between slices in degrees. */
    public void setSliceSpace(float degrees) { sliceSpace = degrees; }

    public float getSliceSpace() { return sliceSpace; }
}
