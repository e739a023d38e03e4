/*
 * Shows one pie chart as an item of a mixed chart list, reusing a recycled row when one is passed
 * in. The constructor loads the OpenSans font from assets once per item. Each getView call sets
 * the hole sizes, centre text, percent values, a right-side legend and a 900 ms animation, then
 * gives the chart this item's data.
 */
package vallatra.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.PieData;
import com.vallatra.fleetmanager.R;
import vallatra.classes.MPChartItem;

public class PieChartItem extends MPChartItem {

    private Typeface mTf;

    public PieChartItem(ChartData cd, Context con) {
        super(cd);

        mTf = Typeface.createFromAsset(con.getAssets(), "OpenSans-Regular.ttf");
    }

    @Override
    public int getItemType() {
        // Type code 2 tells the list that this item's rows are pie-chart rows.
        return 2;
    }

    @Override
    public View getView(int position, View convertView, Context c) {

        ViewHolder holder;

        // Only a new row is inflated and has its PieChart looked up; a reused row gets its holder
        // back from the tag.
        if (convertView == null) {

            holder = new ViewHolder();

            convertView = LayoutInflater.from(c).inflate(
                    R.layout.list_item_piechart, null);
            holder.chart = (PieChart) convertView.findViewById(R.id.chart);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.chart.setDescription("");

        // radius of the center hole in percent of maximum radius
        holder.chart.setHoleRadius(60f);
        holder.chart.setTransparentCircleRadius(65f);

        holder.chart.setCenterText("MPChart\nAndroid");
        holder.chart.setCenterTextTypeface(mTf);
        holder.chart.setCenterTextSize(18f);

        holder.chart.setUsePercentValues(true);

        // mChartData is cast to PieData, so this item must be built with pie data.
        holder.chart.setData((PieData) mChartData);

        Legend l = holder.chart.getLegend();
        l.setPosition(Legend.LegendPosition.RIGHT_OF_CHART);

        // Animation restarts on every getView, so the chart replays each time its row is bound
        // again.
        holder.chart.animateXY(900, 900);

        return convertView;
    }

    private static class ViewHolder {
        PieChart chart;
    }
}
