/*
 * The start of each gesture is stored on ACTION_DOWN, and each move is judged by its total offset
 * from there; other actions go straight to ScrollView.
 */
package vallatra.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView that takes over a touch only for vertical drags, leaving horizontal drags to its
 * children (charts, pagers).
 */
public class VerticalScrollview extends ScrollView {

    private float downX;
    private float downY;

    public VerticalScrollview(Context context) {
        super(context);
    }

    public VerticalScrollview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalScrollview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                // Lets ScrollView record the gesture start for later drags, but never intercepts
                // the down itself, so children receive the gesture.
                super.onInterceptTouchEvent(event);
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(event.getX() - downX);
                float dy = Math.abs(event.getY() - downY);
                // Steals the gesture only when the drag is more vertical than horizontal and
                // ScrollView's own check agrees. Equal offsets stay with the child, and horizontal
                // moves skip super entirely.
                return dy > dx && super.onInterceptTouchEvent(event);
            default:
                return super.onInterceptTouchEvent(event);
        }
    }
}
