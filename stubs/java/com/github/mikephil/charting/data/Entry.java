// Stand-in for MPAndroidChart v2 (not served): one chart value at an x index, carrying a caller object.
package com.github.mikephil.charting.data;

public class Entry {
    private final float val;
    private final int xIndex;
    private final Object data;

    public Entry(float val, int xIndex, Object data) {
        this.val = val;
        this.xIndex = xIndex;
        this.data = data;
    }

    public float getVal() { return val; }

    public int getXIndex() { return xIndex; }

    public Object getData() { return data; }
}
