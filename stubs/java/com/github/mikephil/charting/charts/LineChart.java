// Stand-in for MPAndroidChart v2 (not served): a line chart View. Draws each LineDataSet of its
// LineData over the x labels with a left/right value axis, and reports the tapped point to the
// OnChartValueSelectedListener.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.ArrayList;
import java.util.List;

public class LineChart extends Chart<LineData> {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(), axisRight = new YAxis();
    private boolean drawGridBackground = true;

    public LineChart(Context context) { super(context); }

    public LineChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public XAxis getXAxis() { return xAxis; }

    public YAxis getAxisLeft() { return axisLeft; }

    public YAxis getAxisRight() { return axisRight; }

    public void setDrawGridBackground(boolean enabled) { drawGridBackground = enabled; }

    private RectF content() {
        float pad = dp(36), top = xAxis.getPosition() == XAxis.XAxisPosition.TOP ? dp(20) : dp(8);
        float bottom = getHeight() - legendHeight() - (xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? dp(20) : dp(8));
        return new RectF(axisLeft.isEnabled() ? pad : dp(8), top, getWidth() - legendWidth() - (axisRight.isEnabled() ? pad : dp(8)), bottom);
    }

    private float[] yRange() {
        float min = 0, max = 0;
        for (LineDataSet s : mData.getDataSets())
            for (Entry e : s.getYVals()) {
                min = Math.min(min, e.getVal());
                max = Math.max(max, e.getVal());
            }
        return new float[]{min, max == min ? min + 1 : max};
    }

    private float xPos(RectF c, int xIndex) {
        int n = Math.max(1, mData.getXVals().size() - 1);
        return c.left + c.width() * xIndex / n;
    }

    private float yPos(RectF c, float[] range, float v) {
        return c.bottom - c.height() * (v - range[0]) / (range[1] - range[0]) * phaseY;
    }

    @Override
    protected Highlight getHighlightAt(float x, float y) {
        RectF c = content();
        if (!c.contains(x, y) || mData.getXVals().isEmpty()) return null;
        int n = Math.max(1, mData.getXVals().size() - 1);
        int xIndex = Math.round((x - c.left) / c.width() * n);
        float[] range = yRange();
        Highlight best = null;
        float bestDist = Float.MAX_VALUE;
        for (int i = 0; i < mData.getDataSets().size(); i++) {
            Entry e = mData.getDataSets().get(i).getEntryForXIndex(xIndex);
            if (e == null) continue;
            float d = Math.abs(yPos(c, range, e.getVal()) - y);
            if (d < bestDist) {
                bestDist = d;
                best = new Highlight(xIndex, i);
            }
        }
        return best;
    }

    @Override
    protected void drawChart(Canvas canvas) {
        RectF c = content();
        float[] range = yRange();
        paint.setStyle(Paint.Style.FILL);
        if (drawGridBackground) {
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(c, paint);
        }
        paint.setStrokeWidth(dp(1));
        paint.setTextSize(dp(10));
        List<String> xVals = mData.getXVals();
        // x axis: labels, grid and line
        paint.setTypeface(xAxis.getTypeface());
        paint.setTextAlign(Paint.Align.CENTER);
        boolean bottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        for (int i = 0; xAxis.isEnabled() && i < xVals.size(); i++) {
            float x = xPos(c, i);
            paint.setColor(Color.LTGRAY);
            if (xAxis.isDrawGridLinesEnabled()) canvas.drawLine(x, c.top, x, c.bottom, paint);
            paint.setColor(Color.BLACK);
            canvas.drawText(xVals.get(i), x, bottom ? c.bottom + dp(14) : c.top - dp(6), paint);
        }
        paint.setColor(Color.BLACK);
        if (xAxis.isEnabled() && xAxis.isDrawAxisLineEnabled())
            canvas.drawLine(c.left, bottom ? c.bottom : c.top, c.right, bottom ? c.bottom : c.top, paint);
        drawYAxis(canvas, axisLeft, c, range, true);
        drawYAxis(canvas, axisRight, c, range, false);
        // lines
        int count = (int) Math.ceil(xVals.size() * phaseX);
        for (int s = 0; s < mData.getDataSets().size(); s++) {
            LineDataSet set = mData.getDataSets().get(s);
            Path path = new Path();
            boolean first = true;
            for (Entry e : set.getYVals()) {
                if (e.getXIndex() >= count) continue;
                float x = xPos(c, e.getXIndex()), y = yPos(c, range, e.getVal());
                if (first) path.moveTo(x, y);
                else path.lineTo(x, y);
                first = false;
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getColor(0));
                canvas.drawCircle(x, y, isHighlighted(e.getXIndex(), s) ? dp(6) : dp(3), paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(2));
            canvas.drawPath(path, paint);
        }
        paint.setStyle(Paint.Style.FILL);
    }

    private void drawYAxis(Canvas canvas, YAxis axis, RectF c, float[] range, boolean left) {
        if (!axis.isEnabled()) return;
        paint.setTypeface(axis.getTypeface());
        paint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
        paint.setStrokeWidth(dp(1));
        int n = axis.getLabelCount();
        for (int i = 0; i < n; i++) {
            float v = range[0] + (range[1] - range[0]) * i / (n - 1), y = c.bottom - c.height() * i / (n - 1);
            paint.setColor(Color.LTGRAY);
            if (axis.isDrawGridLinesEnabled()) canvas.drawLine(c.left, y, c.right, y, paint);
            paint.setColor(Color.BLACK);
            canvas.drawText(String.format("%.1f", v), left ? c.left - dp(4) : c.right + dp(4), y + dp(4), paint);
        }
        if (axis.isDrawAxisLineEnabled()) canvas.drawLine(left ? c.left : c.right, c.top, left ? c.left : c.right, c.bottom, paint);
    }

    @Override
    protected List<String> legendLabels() {
        List<String> labels = new ArrayList<String>();
        for (LineDataSet s : mData.getDataSets()) labels.add(s.getLabel());
        return labels;
    }

    @Override
    protected int legendColor(int i) { return mData.getDataSets().get(i).getColor(0); }
}
