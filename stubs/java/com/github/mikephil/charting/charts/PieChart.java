// Stand-in for MPAndroidChart v2 (not served): a pie chart View. Draws the slices of its PieData
// (optionally as percentages of the total) with a centre hole and text, rotates when dragged if
// rotation is on, and reports the tapped slice to the OnChartValueSelectedListener.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.List;

public class PieChart extends Chart<PieData> {
    private int holeColor = Color.WHITE;
    private float holeRadius = 50f, transparentCircleRadius = 55f, rotationAngle = 270f, centerTextSize = 12f;
    private boolean drawHole = true, drawCenterText = true, usePercentValues, rotationEnabled = true;
    private String centerText = "";
    private Typeface centerTextTypeface;
    private float dragStartAngle = Float.NaN;

    public PieChart(Context context) { super(context); }

    public PieChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setHoleColor(int color) { holeColor = color; }

    /** Hole radius in percent of the pie radius. */
    public void setHoleRadius(float percent) { holeRadius = percent; }

    public void setTransparentCircleRadius(float percent) { transparentCircleRadius = percent; }

    public void setDrawHoleEnabled(boolean enabled) { drawHole = enabled; }

    public void setDrawCenterText(boolean enabled) { drawCenterText = enabled; }

    public void setCenterText(String text) { centerText = text; }

    public void setCenterTextTypeface(Typeface tf) { centerTextTypeface = tf; }

    /** Centre text size in sp. */
    public void setCenterTextSize(float size) { centerTextSize = size; }

    public void setRotationAngle(float angle) { rotationAngle = angle; }

    public float getRotationAngle() { return rotationAngle; }

    public void setRotationEnabled(boolean enabled) { rotationEnabled = enabled; }

    public void setUsePercentValues(boolean enabled) { usePercentValues = enabled; }

    private float radius() {
        return Math.max(0, Math.min(getWidth() - legendWidth(), getHeight() - legendHeight()) / 2f - dp(8));
    }

    private float centerX() { return (getWidth() - legendWidth()) / 2f; }

    private float centerY() { return (getHeight() - legendHeight()) / 2f; }

    private float angleOf(float x, float y) {
        double a = Math.toDegrees(Math.atan2(y - centerY(), x - centerX()));
        return (float) ((a + 360) % 360);
    }

    @Override
    protected Highlight getHighlightAt(float x, float y) {
        PieDataSet set = mData.getDataSet();
        float dist = (float) Math.hypot(x - centerX(), y - centerY()), r = radius();
        if (set == null || dist > r || (drawHole && dist < r * holeRadius / 100f)) return null;
        float angle = ((angleOf(x, y) - rotationAngle) % 360 + 360) % 360, total = set.getYValueSum(), start = 0;
        for (Entry e : set.getYVals()) {
            float sweep = total == 0 ? 0 : Math.abs(e.getVal()) / total * 360f;
            if (angle >= start && angle < start + sweep) return new Highlight(e.getXIndex(), 0);
            start += sweep;
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (touchEnabled && mData != null && rotationEnabled) {
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) dragStartAngle = angleOf(e.getX(), e.getY()) - rotationAngle;
            else if (e.getActionMasked() == MotionEvent.ACTION_MOVE && !Float.isNaN(dragStartAngle)) {
                rotationAngle = angleOf(e.getX(), e.getY()) - dragStartAngle;
                invalidate();
            }
        }
        return super.onTouchEvent(e);
    }

    @Override
    protected void drawChart(Canvas canvas) {
        PieDataSet set = mData.getDataSet();
        float cx = centerX(), cy = centerY(), r = radius();
        if (set != null) {
            List<Entry> entries = set.getYVals();
            float total = set.getYValueSum(), start = rotationAngle, shift = dp(6);
            paint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < entries.size(); i++) {
                Entry e = entries.get(i);
                float sweep = total == 0 ? 0 : Math.abs(e.getVal()) / total * 360f * phaseY;
                float rr = isHighlighted(e.getXIndex(), 0) ? r + shift : r;
                paint.setColor(set.getColor(i));
                float space = sweep > set.getSliceSpace() ? set.getSliceSpace() : 0;
                canvas.drawArc(new RectF(cx - rr, cy - rr, cx + rr, cy + rr), start + space / 2, sweep - space, true, paint);
                start += sweep;
            }
            if (drawHole) {
                paint.setColor(holeColor);
                paint.setAlpha(100);
                canvas.drawCircle(cx, cy, r * transparentCircleRadius / 100f, paint);
                paint.setAlpha(255);
                canvas.drawCircle(cx, cy, r * holeRadius / 100f, paint);
            }
            // values in the middle of each slice's ring
            paint.setColor(mData.getValueTextColor());
            paint.setTypeface(mData.getValueTypeface());
            paint.setTextSize(dp(mData.getValueTextSize()));
            paint.setTextAlign(Paint.Align.CENTER);
            float textR = drawHole ? r * (1 + holeRadius / 100f) / 2f : r * 0.7f;
            start = rotationAngle;
            for (Entry e : entries) {
                float sweep = total == 0 ? 0 : Math.abs(e.getVal()) / total * 360f * phaseY;
                double mid = Math.toRadians(start + sweep / 2);
                float v = usePercentValues && total != 0 ? e.getVal() / total * 100f : e.getVal();
                canvas.drawText(mData.format(v), cx + (float) (textR * Math.cos(mid)), cy + (float) (textR * Math.sin(mid)), paint);
                start += sweep;
            }
        }
        if (drawCenterText && centerText != null) {
            paint.setColor(Color.BLACK);
            paint.setTypeface(centerTextTypeface);
            paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, centerTextSize, getResources().getDisplayMetrics()));
            paint.setTextAlign(Paint.Align.CENTER);
            String[] lines = centerText.split("\n");
            float lh = paint.getFontSpacing(), y = cy - lh * (lines.length - 1) / 2f + lh / 3f;
            for (String line : lines) {
                canvas.drawText(line, cx, y, paint);
                y += lh;
            }
        }
    }

    @Override
    protected List<String> legendLabels() { return mData.getXVals(); }

    @Override
    protected int legendColor(int i) { return mData.getDataSet() == null ? Color.GRAY : mData.getDataSet().getColor(i); }
}
