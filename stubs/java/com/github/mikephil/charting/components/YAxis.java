// Stand-in for MPAndroidChart v2 (not served): a value axis of a line chart with its label count.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    private int labelCount = 6;

    /** force is accepted; the stand-in always draws exactly count labels. */
    public void setLabelCount(int count, boolean force) { labelCount = Math.max(2, count); }

    public int getLabelCount() { return labelCount; }
}
