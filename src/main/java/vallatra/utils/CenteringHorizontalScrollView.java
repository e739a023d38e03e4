package vallatra.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

/**
 * HorizontalScrollView that, on its first layout, scrolls so that the chosen item of its row is
 * centred on the screen.
 */
public class CenteringHorizontalScrollView extends HorizontalScrollView {

    private boolean firstTime;
    private int firstItem;
    private int requiredWidth;
    private int requiredHeight;

    public CenteringHorizontalScrollView(Context context) {
        super(context);
    }

    public CenteringHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CenteringHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** When true, the next layout centres the item set with setFirstInitizlizedItem. */
    public void setFirstTimeBoolean(boolean firstTime) {
        this.firstTime = firstTime;
    }

    public void setFirstInitizlizedItem(int position) {
        this.firstItem = position;
    }

    /** Screen width used for centring while the view itself has no width yet. */
    public void setRequiredWidth(int width) {
        this.requiredWidth = width;
    }

    /** Screen height; kept alongside the width. */
    public void setRequiredHeight(int height) {
        this.requiredHeight = height;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (!firstTime || getChildCount() == 0 || !(getChildAt(0) instanceof ViewGroup)) {
            return;
        }
        ViewGroup row = (ViewGroup) getChildAt(0);
        if (firstItem < 0 || firstItem >= row.getChildCount()) {
            return;
        }
        View item = row.getChildAt(firstItem);
        if (item.getWidth() == 0) {
            return;
        }
        firstTime = false;
        int viewport = getWidth() > 0 ? getWidth() : requiredWidth;
        scrollTo(Math.max(0, item.getLeft() + item.getWidth() / 2 - viewport / 2), 0);
    }
}
