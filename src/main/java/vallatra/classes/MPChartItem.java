package vallatra.classes;

import android.content.Context;
import android.view.View;

import com.github.mikephil.charting.data.ChartData;

/**
 * A chart row of a list: holds the chart's data and builds the row's view. getItemType tells the
 * row kinds apart so recycled views are only reused for the same kind.
 */
public abstract class MPChartItem {
    protected ChartData<?> mChartData;

    public MPChartItem(ChartData<?> cd) {
        this.mChartData = cd;
    }

    public abstract int getItemType();

    public abstract View getView(int position, View convertView, Context c);
}
