/*
 * Each text change or width change measures the whole text as one line with a copy of the view's
 * paint. It steps down 1 px at a time from the size the view was created with, until the text fits
 * or the size reaches the minimum.
 */
package vallatra.utils;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that shrinks its text size until the text fits its width on one line.
 */
public class TextFitTextView extends TextView {

    private static final float MIN_TEXT_SIZE_PX = 8;
    /**
     * Set from the constructor's attributes; every refit starts from it, so shorter text can grow
     * back to it.
     */
    private float maxTextSize;

    public TextFitTextView(Context context) {
        super(context);
        maxTextSize = getTextSize();
    }

    public TextFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxTextSize = getTextSize();
    }

    public TextFitTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        maxTextSize = getTextSize();
    }

    private void refit(int viewWidth) {
        int available = viewWidth - getPaddingLeft() - getPaddingRight();
        // Before layout the width is 0, so text set then is left alone until onSizeChanged refits
        // with the real width.
        if (available <= 0 || maxTextSize <= 0) {
            return;
        }
        String text = getText().toString();
        Paint paint = new Paint(getPaint());
        float size = maxTextSize;
        paint.setTextSize(size);
        // At the minimum size the loop stops even if the text still overflows.
        while (size > MIN_TEXT_SIZE_PX && paint.measureText(text) > available) {
            size -= 1;
            paint.setTextSize(size);
        }
        // Calls setTextSize only on a real change, since each call lays the view out again.
        if (size != getTextSize()) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        refit(getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw) {
            refit(w);
        }
    }
}
