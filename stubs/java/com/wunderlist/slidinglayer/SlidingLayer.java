// Stand-in for Wunderlist's SlidingLayer (library not served): a FrameLayout panel that is open (visible) or
// closed (invisible), telling its listener onOpen/onOpened and onClose/onClosed. A tap toggles it when
// setChangeStateOnTap(true); dragging (setSlidingEnabled) is not modelled, and there is no preview state.
package com.wunderlist.slidinglayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class SlidingLayer extends FrameLayout {
    public interface OnInteractListener {
        void onOpen();
        void onShowPreview();
        void onClose();
        void onOpened();
        void onPreviewShowed();
        void onClosed();
    }

    private boolean closed = true, changeStateOnTap = true, slidingEnabled = true;
    private OnInteractListener listener;

    public SlidingLayer(Context context) { this(context, null); }

    public SlidingLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(INVISIBLE);
    }

    public boolean isClosed() { return closed; }

    /**
     * smoothAnimation is ignored by openLayer and closeLayer here, which switch visibility at
     * once; the library animates the slide when it is true.
     */
    public void openLayer(boolean smoothAnimation) {
        if (!closed) return;
        closed = false;
        if (listener != null) listener.onOpen();
        setVisibility(VISIBLE);
        if (listener != null) listener.onOpened();
    }

    public void closeLayer(boolean smoothAnimation) {
        if (closed) return;
        closed = true;
        if (listener != null) listener.onClose();
        setVisibility(INVISIBLE);
        if (listener != null) listener.onClosed();
    }

    public void setChangeStateOnTap(boolean changeStateOnTap) { this.changeStateOnTap = changeStateOnTap; }

    public void setSlidingEnabled(boolean slidingEnabled) { this.slidingEnabled = slidingEnabled; }

    public void setOnInteractListener(OnInteractListener listener) { this.listener = listener; }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!changeStateOnTap) return super.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            if (closed) openLayer(true);
            else closeLayer(true);
        }
        return true;
    }
}
