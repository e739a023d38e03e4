// Stand-in for MPAndroidChart v2 (not served): ready-made colour lists for data sets.
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public class ColorTemplate {
    public static final int[] PASTEL_COLORS = {
            Color.rgb(174, 198, 232), Color.rgb(255, 187, 150), Color.rgb(166, 220, 160),
            Color.rgb(240, 170, 170), Color.rgb(200, 180, 220)
    };
    public static final int[] COLORFUL_COLORS = {
            Color.rgb(200, 40, 60), Color.rgb(250, 150, 10), Color.rgb(240, 210, 20),
            Color.rgb(90, 170, 80), Color.rgb(40, 120, 200)
    };
}
