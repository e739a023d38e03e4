/*
 * Shows one row per vehicle trip with start and end times, end address, and either a distance or a
 * stop icon, plus a checkbox that marks the trip. Toggling a checkbox writes the flag into the
 * shared VehicleTrack list. It then sums distance and idle time over every checked trip and passes
 * the formatted totals, and whether all trips are checked, to the owning VehicleTrackFragment.
 * getView attaches this listener before it sets the box's state from the model. So rebinding a
 * recycled row whose box state differs also fires the listener and recomputes the totals.
 */
package vallatra.adapter;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.hollowsoft.library.fontdroid.CheckBox;
import com.vallatra.fleetmanager.R;

import java.util.List;

import vallatra.classes.Vehicle;
import vallatra.classes.VehicleTrack;
import vallatra.fragment.VehicleTrackFragment;
import vallatra.utils.TextFitTextView;

//Trip Adapter with CheckBox
public class TracksAdapter extends ArrayAdapter<VehicleTrack> {
    Context context;
    LayoutInflater inflater;
    List<VehicleTrack> vehicleTrackList;
    final String PREFS_NAME = "MyPrefsFile";
    /**
     * Receives the recomputed distance and idle totals and the select-all state after each
     * checkbox change.
     */
    private VehicleTrackFragment fragment;
    int selectedVehicleId;
    private Vehicle vehicle;

    public TracksAdapter(Context context, int resourceId,
                         List<VehicleTrack> vehicleTrackList,int vId, Vehicle vehicle, VehicleTrackFragment fragment) {
        super(context, resourceId, vehicleTrackList);

        selectedVehicleId = vId;
        this.context = context;
        this.vehicleTrackList = vehicleTrackList;
        this.vehicle = vehicle;
        this.fragment = fragment;

        inflater = LayoutInflater.from(this.context);

    }

    Dialog pd;
    private Handler trackHandler;
    private Runnable trackRunnable;

    /**
     * Row count comes straight from the list given to the constructor.
     */
    public int getCount() {
        return vehicleTrackList.size();
    }

    public VehicleTrack getItem(int i) {
        return vehicleTrackList.get(i);
    }

    public long getItemId(int i) {
        return (long) i;
    }

    /**
     * Recycles or inflates a trip row, wires its checkbox to the selection totals and fills the
     * time, address and distance views.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        VehicleTrack vehicleTrack = vehicleTrackList.get(position);
        final ViewHolder holder;

        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = this.inflater.inflate(R.layout.row_track,
                    parent, false);
            holder = new ViewHolder(convertView);

            convertView.setTag(holder);
        }

        // The current position is stored on the box so the listener can find its trip; it is
        // rewritten on every bind because rows are recycled.
        holder.tripCheckBox.setTag(position);
        holder.tripCheckBox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {

                int getPosition = (Integer) buttonView.getTag();
                // The model is updated first so the loop below already counts this change.
                vehicleTrackList.get(getPosition).setChecked(isChecked);

                boolean all = true;

                double sumDist = 0;
                double sumIdle = 0;

                // all stays true only if every trip is checked; an empty list gives true with zero
                // totals.
                for (int i = 0;i<vehicleTrackList.size();i++) {
                    if (!vehicleTrackList.get(i).getIsChecked())
                        all = false;
                    else {
                        sumDist += vehicleTrackList.get(i).getTotalDistance();
                        sumIdle += vehicleTrackList.get(i).getIdleTime();
                    }
                }

                // For example, checked trips of 1500 and 2300 give 3800, which becomes 3.8 and is
                // shown as "3.80 KM".
                sumDist = sumDist/1000; //to km

                String km = "";
                // Totals under 0.1 km, such as 80 giving 0.08, leave the distance text empty.
                if (sumDist<0.1) {
                    // below 0.1 km no distance is shown
                }
                else {
                    if (sumDist==0) {
                        km = "STOP";
                    }
                    else {
                        // String.format uses the default locale, so the decimal separator can be a
                        // comma.
                        km = String.format("%.2f",sumDist) + " KM";
                    }
                }

                // The cast binds to sumIdle before the division, treating idle time as whole
                // seconds. For example, 7384 gives 2 hours, a remainder of 184 and 3 minutes,
                // shown as "02h 03m"; leftover seconds are dropped.
                int hours = (int) sumIdle / 3600;
                int remainder = (int) sumIdle - hours * 3600;
                int mins = remainder / 60;

                String timeIdle = String.format("%02dh %02dm",hours,mins);

                fragment.changeDistanceTime(km,timeIdle);

                fragment.changeSelectAllItem(all);
            }
        });

        // Because the listener is already attached, this call fires it whenever the recycled box's
        // state differs from this trip's flag.
        if (vehicleTrack.getIsChecked()) {
            holder.tripCheckBox.setChecked(true);
        }
        else {
            holder.tripCheckBox.setChecked(false);
        }

        holder.textStart.setText(vehicleTrack.getStartTimeText());
        holder.textEnd.setText(vehicleTrack.getEndTimeText());
        holder.textLocation.setText(vehicleTrack.getEndAddress());

        // Distance is converted to km here for the checks and formatting below.
        double km = vehicleTrack.getTotalDistance()/1000;

        // A distance of exactly 0 shows the stop icon. A nonzero distance under 0.1 km, such as 50
        // giving 0.05, shows "0 KM". Anything larger is shown with two decimals.
        if (km<0.1) {
            if (vehicleTrack.getTotalDistance()==0) {
                holder.stopIconLayout.setVisibility(View.VISIBLE);
                holder.textDistance.setVisibility(View.GONE);
            }
            else {
                holder.stopIconLayout.setVisibility(View.GONE);
                holder.textDistance.setVisibility(View.VISIBLE);
                holder.textDistance.setText("0 KM");
            }
        }
        else {
            if (vehicleTrack.getTotalDistance()==0) {
                holder.stopIconLayout.setVisibility(View.VISIBLE);
                holder.textDistance.setVisibility(View.GONE);
            }
            else {
                holder.stopIconLayout.setVisibility(View.GONE);
                holder.textDistance.setVisibility(View.VISIBLE);
                // For example, 12345 is shown as "12.35 KM".
                holder.textDistance.setText(String.format("%.2f",km) + " KM");
            }
        }

        return convertView;
    }

    /**
     * All six fields are nullable, but getView uses them without checks, so row_track must contain
     * every one of these ids.
     */
    public class ViewHolder {
        @Nullable
        @Bind(R.id.startText)
        TextView textStart;

        @Nullable
        @Bind(R.id.endText)
        TextView textEnd;

        @Nullable
        @Bind(R.id.locationText)
        TextView textLocation;

        @Nullable
        @Bind(R.id.stop_icon_layout)
        LinearLayout stopIconLayout;

        @Nullable
        @Bind(R.id.tripCheck)
        CheckBox tripCheckBox;

        @Nullable
        @Bind(R.id.distanceText)
        TextFitTextView textDistance;

        public ViewHolder(View view) {
            // Fills the fields through the generated binder; a missing view leaves its field null.
            ButterKnife.bind(this, view);
        }
    }

}
