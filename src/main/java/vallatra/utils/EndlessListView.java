package vallatra.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.List;

/**
 * ListView that asks its listener for the next page when the last row comes into view, showing
 * a loading footer meanwhile.
 */
public class EndlessListView extends ListView implements AbsListView.OnScrollListener {

    public interface EndlessListener {
        void loadData();
    }

    private EndlessListener listener;
    private View footer;
    private boolean isLoading;
    private ArrayAdapter adapter;

    public EndlessListView(Context context) {
        super(context);
        setOnScrollListener(this);
    }

    public EndlessListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(this);
    }

    public EndlessListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnScrollListener(this);
    }

    public void setListener(EndlessListener listener) {
        this.listener = listener;
    }

    /** The layout shown below the last row while the next page loads. */
    public void setLoadingView(int layoutId) {
        footer = LayoutInflater.from(getContext()).inflate(layoutId, this, false);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (adapter instanceof ArrayAdapter) {
            this.adapter = (ArrayAdapter) adapter;
        }
        isLoading = false;
        removeFooter();
        super.setAdapter(adapter);
    }

    /** Appends a loaded page to the list and hides the loading footer. */
    @SuppressWarnings("unchecked")
    public void addNewData(List data) {
        removeFooter();
        if (adapter != null) {
            adapter.addAll(data);
            adapter.notifyDataSetChanged();
        }
        isLoading = false;
    }

    /** Hides the loading footer, e.g. when there is nothing more to load. */
    public void removeFooter() {
        if (footer != null && getFooterViewsCount() > 0) {
            removeFooterView(footer);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (getAdapter() == null || listener == null || isLoading || totalItemCount == 0) {
            return;
        }
        if (firstVisibleItem + visibleItemCount >= totalItemCount) {
            isLoading = true;
            if (footer != null) {
                addFooterView(footer);
            }
            listener.loadData();
        }
    }
}
