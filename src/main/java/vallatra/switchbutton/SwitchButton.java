/*
 * Size, drawing and state make up all of its logic. onMeasure asks for a fixed dp size, and onDraw
 * paints the track and thumb from isChecked on every pass. setChecked forces that redraw whenever
 * the state changes, including on a tap, since toggling goes through the overridden setChecked.
 */
package vallatra.switchbutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * An on/off switch: a rounded track with a round thumb at the left (off) or right (on). A tap
 * toggles it (CompoundButton.performClick) and notifies the OnCheckedChangeListener.
 */
public class SwitchButton extends CompoundButton {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwitchButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true);
        setFocusable(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // Asks for 48 by 28 dp plus padding, e.g. 96 by 56 px at density 2 with no padding;
        // resolveSize then yields to exact or at-most specs.
        setMeasuredDimension(resolveSize((int) (48 * density) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize((int) (28 * density) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        track.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        // Half the track height makes the ends semicircles and is also the thumb centre's distance
        // from the track edge.
        float radius = track.height() / 2;
        paint.setColor(isChecked() ? Color.parseColor("#4CAF50") : Color.parseColor("#BDBDBD"));
        canvas.drawRoundRect(track, radius, radius, paint);
        paint.setColor(Color.WHITE);
        float cx = isChecked() ? track.right - radius : track.left + radius;
        // A thumb at 80% of the radius leaves a ring of track colour around it.
        canvas.drawCircle(cx, track.centerY(), radius * 0.8f, paint);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        invalidate();
    }
}
