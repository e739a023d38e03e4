// Stand-in for MPAndroidChart v2 (not served): a labelled list of entries with their colours.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public abstract class DataSet {
    private final List<Entry> yVals;
    private final String label;
    private List<Integer> colors = new ArrayList<Integer>();

    public DataSet(List<Entry> yVals, String label) {
        this.yVals = yVals != null ? yVals : new ArrayList<Entry>();
        this.label = label;
        colors.add(Color.rgb(140, 234, 255));
    }

    public List<Entry> getYVals() { return yVals; }

    public String getLabel() { return label; }

    public int getEntryCount() { return yVals.size(); }

    public void setColors(List<Integer> colors) { this.colors = colors; }

    /** Colour of the i-th entry; the list repeats when it is shorter than the data. */
    public int getColor(int i) { return colors.isEmpty() ? Color.GRAY : colors.get(i % colors.size()); }

    public float getYValueSum() {
        float sum = 0;
        for (Entry e : yVals) sum += Math.abs(e.getVal());
        return sum;
    }

    public Entry getEntryForXIndex(int xIndex) {
        for (Entry e : yVals) if (e.getXIndex() == xIndex) return e;
        return null;
    }
}
