// Stand-in for MPAndroidChart v2 (not served): settings shared by the x and y axes of a line chart.
package com.github.mikephil.charting.components;

import android.graphics.Typeface;

public abstract class AxisBase {
    private boolean enabled = true, drawGridLines = true, drawAxisLine = true;
    private Typeface typeface;

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public boolean isEnabled() { return enabled; }

    public void setDrawGridLines(boolean draw) { drawGridLines = draw; }

    public boolean isDrawGridLinesEnabled() { return drawGridLines; }

    public void setDrawAxisLine(boolean draw) { drawAxisLine = draw; }

    public boolean isDrawAxisLineEnabled() { return drawAxisLine; }

    public void setTypeface(Typeface tf) { typeface = tf; }

    public Typeface getTypeface() { return typeface; }
}
