// Stand-in for MPAndroidChart v2 (not served): turns a chart value into the text drawn for it.
package com.github.mikephil.charting.utils;

public interface ValueFormatter {
    String getFormattedValue(float value);
}
