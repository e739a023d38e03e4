// Stand-in for the swipe-to-dismiss list the app kept in package "listview" (its source is absent;
// no served library has this package): a ListView whose rows can be removed by delete(position) or,
// when enabled, by a horizontal swipe. Either way the OnDismissCallback removes the item. An
// Undoable it returns is kept for the undo hide delay and then discarded (the stand-in shows no undo
// popup; the undo style is only stored).
package listview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

public class EnhancedListView extends ListView {

    public interface OnDismissCallback {
        Undoable onDismiss(EnhancedListView listView, int position);
    }

    public static abstract class Undoable {
        public abstract void undo();

        public String getTitle() { return null; }

        public void discard() {
        }
    }

    public enum UndoStyle { SINGLE_POPUP, MULTILEVEL_POPUP, COLLAPSED_POPUP }

    public enum SwipeDirection { BOTH, START, END }

    private OnDismissCallback dismissCallback;
    private UndoStyle undoStyle = UndoStyle.SINGLE_POPUP;
    private int undoHideDelay = 5000;
    private boolean swipeEnabled;
    private SwipeDirection swipeDirection = SwipeDirection.BOTH;
    private int swipingLayout;
    private final Handler handler = new Handler(Looper.getMainLooper());
    // swipe in progress
    private float downX, downY;
    private int downPosition = INVALID_POSITION;
    private View swipingView;
    private boolean swiping;

    public EnhancedListView(Context context) { super(context); }

    public EnhancedListView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setDismissCallback(OnDismissCallback callback) { dismissCallback = callback; }

    public void setUndoStyle(UndoStyle style) { undoStyle = style; }

    public void setUndoHideDelay(int delay) { undoHideDelay = delay; }

    /**
     * This stub sets the flag even when no dismiss callback is set, whereas the library throws
     * IllegalStateException in that case.
     */
    public void enableSwipeToDismiss() { swipeEnabled = true; }

    public void disableSwipeToDismiss() { swipeEnabled = false; }

    public void setSwipeDirection(SwipeDirection direction) { swipeDirection = direction; }

    /** Id of the part of a row that moves with the finger; 0 moves the whole row. */
    public void setSwipingLayout(int id) { swipingLayout = id; }

    /** Removes the item at position through the dismiss callback. */
    public void delete(int position) {
        // Without a dismiss callback, delete silently does nothing in this stub, whereas the
        // library throws IllegalStateException.
        if (dismissCallback == null) return;
        // The library animates the row out before calling onDismiss; here the callback runs at
        // once, inside delete.
        final Undoable undoable = dismissCallback.onDismiss(this, position);
        if (undoable != null) handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                undoable.discard();
            }
        }, undoHideDelay);
    }

    private boolean allowed(float dx) {
        boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        boolean towardEnd = rtl ? dx < 0 : dx > 0;
        return swipeDirection == SwipeDirection.BOTH || (swipeDirection == SwipeDirection.END) == towardEnd;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!swipeEnabled) return super.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                downPosition = pointToPosition((int) downX, (int) downY);
                View row = downPosition == INVALID_POSITION ? null : getChildAt(downPosition - getFirstVisiblePosition());
                View part = row != null && swipingLayout != 0 ? row.findViewById(swipingLayout) : null;
                swipingView = part != null ? part : row;
                swiping = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (swipingView == null) break;
                float dx = ev.getX() - downX;
                if (!swiping && Math.abs(dx) > ViewConfiguration.get(getContext()).getScaledTouchSlop()
                        && Math.abs(dx) > Math.abs(ev.getY() - downY) && allowed(dx)) {
                    swiping = true;
                    requestDisallowInterceptTouchEvent(true);
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (swiping) {
                    float shown = allowed(dx) ? dx : 0;
                    swipingView.setTranslationX(shown);
                    swipingView.setAlpha(Math.max(0.2f, 1 - Math.abs(shown) / swipingView.getWidth()));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (swiping) {
                    float moved = swipingView.getTranslationX();
                    swipingView.setTranslationX(0);
                    swipingView.setAlpha(1);
                    swiping = false;
                    swipingView = null;
                    // A row swiped past a third of the width snaps back and is deleted at once
                    // here; the library animates it off the screen first.
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP && moved != 0
                            && Math.abs(moved) > getWidth() / 3f) delete(downPosition);
                    return true;
                }
                swipingView = null;
                break;
        }
        return super.onTouchEvent(ev);
    }
}
