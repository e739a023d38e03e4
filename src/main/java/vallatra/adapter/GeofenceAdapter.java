/*
 * Shows geofences as list rows with a name, a distance from the current location, and the
 * geofence's tags drawn as coloured labels that wrap into extra rows. getView reuses recycled rows
 * through a ViewHolder stored in the view tag, clears the tag container, refills it through
 * populateLinks, and sets a click handler that opens GeofenceMapActivity with the geofence as a
 * parcelable extra. The adapter reads the same list it passes to ArrayAdapter, and it needs the
 * context to be an Activity for the window width and the transition animation.
 */
package vallatra.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.vallatra.fleetmanager.R;

import java.util.List;

import vallatra.activity.GeofenceMapActivity;
import vallatra.classes.Geofence;
import vallatra.classes.Tags;
import vallatra.utils.Constants;

public class GeofenceAdapter extends ArrayAdapter<Geofence> {

    Context context;
    /**
     * getCount, getItem and getView read this list directly rather than going through
     * ArrayAdapter.
     */
    List<Geofence> geofenceList = null;
    LayoutInflater inflater;

    public GeofenceAdapter(Context context, int layoutResourceId, List<Geofence> geofenceList) {
        super(context, layoutResourceId, geofenceList);
        this.context = context;
        this.geofenceList = geofenceList;
        inflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getCount() {
        return geofenceList.size();
    }

    @Override
    public Geofence getItem(int position) {
        return geofenceList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final Geofence geofence = geofenceList.get(position);
        ViewHolder holder;
        // A recycled row carries the ViewHolder that was stored in its tag when the row was first
        // inflated.
        if(convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        }else {
            // Passing the parent with attachToRoot false applies the parent's layout params
            // without adding the row, because the ListView adds it.
            convertView = inflater.inflate(R.layout.row_geofence, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }

        holder.txtTitle.setText(geofence.getGeofenceName());
        // A latitude of exactly 0 counts as no location fix, so the distance shows "N.A".
        if (Constants.currentLocation.getLatitude() == 0) {
            holder.txtDistance.setText("N.A");

        } else {
            // Up to 1000 m the distance is shown in whole metres, truncated, so 850.7 becomes "850
            // m from you"; above that it is shown in kilometres to two decimals, so 1534 becomes
            // 1.534 and then "1.53 KM from you", with the default locale's decimal separator.
            if (geofence.getDistance() <= 1000) {
                String distance = String.format("%d", (int) geofence.getDistance());
                holder.txtDistance.setText(distance + " m from you");
            } else {
                double distance = (geofence.getDistance()) / 1000;
                String tempDistance = String.format("%.2f", distance);
                holder.txtDistance.setText(tempDistance + " KM from you");
            }
        }
        // A recycled row still holds the previous geofence's tag rows, so they are removed before
        // refilling.
        LinearLayout main = (LinearLayout) convertView.findViewById(R.id.horizontalLinearLayout);
        if (main.getChildCount() > 0) {
            main.removeAllViews();
        }

        populateLinks(main, geofence.getTagList(), "");

        // The listener is replaced on each bind so that it captures the geofence at this position.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in = new Intent().setClass(v.getContext(),
                        GeofenceMapActivity.class);
                Bundle b = new Bundle();
                b.putParcelable("geofence", geofence);
                in.putExtras(b);
                v.getContext().startActivity(in);
                ((Activity) v.getContext()).overridePendingTransition(R.anim.open_next,
                        R.anim.close_main);
            }
        });
        return convertView;
    }

    // Lays the tags out as coloured labels, wrapping into new rows when the screen width is exceeded
    private void populateLinks(LinearLayout ll, List<Tags> tags, String title) {

        // The full display width in pixels is the budget for each label row.
        int totalWidth = ((Activity) context).getWindowManager()
                .getDefaultDisplay().getWidth();

        totalWidth = totalWidth - 10;

        int totalSoFar = 0;

        // An empty tag list adds nothing, which leaves the container empty after it was cleared
        // above.
        if (tags.size() > 0) {
            LinearLayout currentLinearLayout = new LinearLayout(context);
            ViewGroup.LayoutParams linkParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            currentLinearLayout.setLayoutParams(linkParams);
            currentLinearLayout.setOrientation(LinearLayout.HORIZONTAL);


            for (Tags item : tags) {
                Tags linkDictionary = item;
                TextView currentTextView = new TextView(context);
                String tempTitle = "   " + linkDictionary.getTagName() + "   ";
                currentTextView.setText(tempTitle);
                LinearLayout.LayoutParams textLinearLayoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // The 10 px left margin is counted into the running row width below, and the top
                // margin separates wrapped rows.
                textLinearLayoutParams.setMargins(10, 10, 0, 0);


                currentTextView.setLayoutParams(textLinearLayoutParams);
                GradientDrawable shape = new GradientDrawable();
                shape.setCornerRadius(4);
                // parseColor throws IllegalArgumentException for a colour string it cannot parse.
                shape.setColor(Color.parseColor(linkDictionary.getTagColor()));
                currentTextView.setBackground(shape);
                // Measuring with unspecified specs gives the label's natural width before it is
                // attached, which the wrapping test needs.
                currentTextView.measure(0, 0);
                // On a 1080 px display the budget is 1070. Three labels 400 px wide with a 10 px
                // margin give running totals of 410, 820 and then 1230, which is 1070 or more, so
                // the third label starts a second row and the total resets to 410.
                totalSoFar = totalSoFar + currentTextView.getMeasuredWidth()
                        + textLinearLayoutParams.leftMargin;

                // Check if we need to add this to the current linear
                // layout, or create a new one
                if (totalSoFar >= totalWidth) {
                    // The running total already includes this label, so the label opens the new
                    // row and the total restarts at its width plus its left margin.
                    ll.addView(currentLinearLayout);
                    currentLinearLayout = new LinearLayout(context);

                    linkParams = new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    currentLinearLayout.setLayoutParams(linkParams);
                    currentLinearLayout.setOrientation(LinearLayout.HORIZONTAL);

                    currentLinearLayout.addView(currentTextView);

                    totalSoFar = currentTextView.getMeasuredWidth()
                            + textLinearLayoutParams.leftMargin;
                } else {

                    currentLinearLayout.addView(currentTextView);
                }
            }
            // The last row is never added inside the loop, so it is attached here.
            ll.addView(currentLinearLayout);

        }
    }

    /**
     * The fields are nullable because the binder uses optional lookups, which leave a field null
     * when its id is absent from the row.
     */
    public class ViewHolder {
        @Nullable
        @Bind(R.id.geofenceName)
        TextView txtTitle;
        @Nullable
        @Bind(R.id.geofenceDistance)
        TextView txtDistance;

        public ViewHolder(View view) {
            // Fills txtTitle and txtDistance from the row view through the ViewBinder for this
            // holder.
            ButterKnife.bind(this, view);
        }
    }
}
