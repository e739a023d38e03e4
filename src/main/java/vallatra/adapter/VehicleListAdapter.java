/*
 * Renders each Vehicle as a list row showing speed, distance from the user, engine state, driver,
 * location, last update time, event count and an online-status icon, and opens TabbedActivity when
 * a row with a timestamp is tapped. Rows are recycled: getView reuses the ViewHolder stored as the
 * row's tag, so every visibility, text, image and animation that one vehicle may change has to be
 * set again for the next, or the previous vehicle's state would show through. getCount, getItem
 * and the click handler all read the adapter's own vehicleList field.
 */
package vallatra.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.vallatra.fleetmanager.R;

import java.util.List;

import vallatra.activity.TabbedActivity;
import vallatra.classes.Vehicle;
import vallatra.classes.VehicleMessages;
import vallatra.utils.Constants;

import timber.log.Timber;

public class VehicleListAdapter extends ArrayAdapter<Vehicle> {

    Context context;
    LayoutInflater inflater;

    List<Vehicle> vehicleList;

    /**
     * The inflater is created once here and reused for every new row in getView.
     */
    public VehicleListAdapter(Context context, int resource, List<Vehicle> vehicleList) {
        super(context, resource, vehicleList);
        this.context = context;
        this.vehicleList = vehicleList;

        inflater = LayoutInflater.from(this.context);
    }


    @Override
    public int getCount() {
        return vehicleList.size();
    }

    @Override
    public Vehicle getItem(int position) {
        return vehicleList.get(position);
    }


    /**
     * The position doubles as the id, so ids follow list order and change when vehicles are
     * inserted or removed.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder vh;


        // A non-null convertView was created by this method earlier and carries its ViewHolder as
        // the tag, so the views are not looked up again.
        if (convertView != null) {
            vh = (ViewHolder) convertView.getTag();
        } else {
            convertView = inflater.inflate(R.layout.row_vehicle_list, parent,false);
            vh = new ViewHolder(convertView);
            convertView.setTag(vh);

        }

        final Vehicle vehicle = vehicleList.get(position);

        vh.txtSpeed.setText(vehicle.getSpeed());


        // A zero latitude or longitude counts as an unknown position, and
        // Constants.currentLocation must be non-null here. For example, 850.7 is truncated by the
        // int cast to "850 m from you", exactly 1000 still shows in metres, and 2340 becomes "2.34
        // KM from you".
        if(vehicle.getLat() != 0 && vehicle.getLon() != 0 && Constants.currentLocation.getLatitude() != 0) {
            if (vehicle.getDistance() <= 1000) {
                vh.txtDistance.setText(String.format("%d", (int) vehicle.getDistance()) + " m from you");
            } else {
                vh.txtDistance.setText(String.format("%.2f", vehicle.getDistance() / 1000) + " KM from you");
            }
        } else {
            vh.txtDistance.setText("N.A");
        }

        List<VehicleMessages> messageList = vehicle.getMessages();


        // The engine spinner is reset before any branch, so a recycled row does not keep the last
        // vehicle's animation running.
        vh.engine_progress.resetAnimation();
        // With no messages the engine shows N.A with the old icon and the driver line is hidden;
        // the loading block further down still decides whether the engine views are visible.
        if(messageList.size()==0) {
            vh.engineStatusIcon.setImageResource(R.drawable.engine_off_old);
            vh.txtEngine.setText("N.A");
            vh.driverName.setVisibility(View.GONE);
        }
        else {
            vh.engineStatusIcon.setVisibility(View.VISIBLE);
            vh.txtEngine.setVisibility(View.VISIBLE);

            // These flags record whether any message in the list supplied a driver or an engine
            // value; they are checked after the loop to apply defaults.
            boolean engineSet=false,driverSet=false;
            for (int i = 0; i < messageList.size(); i++) {
                VehicleMessages message = messageList.get(i);


                Timber.d("vehicle name:"+vehicle.getName()+"vehicle message:"+message.getMessageName()+"value:"+message.getValue());

                // Spaces are removed before comparing, so "Driver Name" and "driver name" both
                // match "DriverName"; when several messages match, the last one wins.
                String inputDriverName = message.getMessageName();
                inputDriverName = inputDriverName.replace(" ","");
                Timber.d("driver name input:"+inputDriverName);
                if (inputDriverName.equalsIgnoreCase("DriverName")) {
                    vh.driverName.setVisibility(View.VISIBLE);
                    vh.driverName.setText(message.getValue());
                    driverSet=true;
                }

                // Speed messages are skipped for engine logic. For Engine or Ignition, a value of
                // "false" in any case shows Off, and any other value shows On.
                if (!message.getMessageName().equalsIgnoreCase("Speed")) {
                    if (message.getMessageName().equalsIgnoreCase("Engine") || message.getMessageName().equalsIgnoreCase("Ignition")) {

                        if (message.getValue().equalsIgnoreCase("false")) {
                            vh.txtEngine.setText("Off");
                            vh.engineStatusIcon.setImageResource(R.drawable.engine_off);
                        } else {
                            vh.txtEngine.setText("On");
                            vh.engineStatusIcon.setImageResource(R.drawable.engine_on);
                        }
                        engineSet=true;
                    } else if (!engineSet) {
                        vh.txtEngine.setText("N.A");
                        vh.engineStatusIcon.setImageResource(R.drawable.engine_off_old);
                    }
                }
            }

            if(!driverSet) {
                vh.driverName.setVisibility(View.GONE);
            }

            // This also covers a list holding only Speed or driver messages, where the loop never
            // touches the engine views. For [Speed], the row ends with N.A and the old icon.
            if(!engineSet) {
                vh.txtEngine.setText("N.A");
                vh.engineStatusIcon.setImageResource(R.drawable.engine_off_old);
            }

        }


        vh.vehicleName.setText(vehicle.getName());

        // The location line is hidden only when its string form is empty; otherwise it is shown
        // again, because a recycled row may have hidden it.
        if(String.valueOf(vehicle.getCurrentLocation()).length() == 0) {
            vh.vehicleLocation.setVisibility(View.GONE);
        } else {
            vh.vehicleLocation.setVisibility(View.VISIBLE);
            vh.vehicleLocation.setText(String.valueOf(vehicle.getCurrentLocation()));
        }

        // The relative time-ago text is preferred, and the raw timestamp is the fallback when it
        // is null or empty.
        if(vehicle.getTimeAgo()==null || vehicle.getTimeAgo().length()==0) {
            vh.txtTimeStamp.setText(String.valueOf(vehicle.getTimeStamp()));
        } else {
            vh.txtTimeStamp.setText(String.valueOf(vehicle.getTimeAgo()));
        }

        // Clears any blink animation left from the previous vehicle; it is started again only when
        // this vehicle has events. INVISIBLE rather than GONE keeps the badge's space in the
        // layout.
        vh.txtEventNum.clearAnimation();

        if (vehicle.getEvent() != null && vehicle.getEvent().size() > 0) {
            vh.txtEventNum.setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(context, R.anim.tween);
            vh.txtEventNum.startAnimation(anim);

            int totalSize = vehicle.getEvent().size();
            vh.txtEventNum.setText(String.valueOf(totalSize));
        } else {
            vh.txtEventNum.setVisibility(View.INVISIBLE);
        }


        Timber.d("vehicle name 11:"+vehicle.getName()+"vehicle loading status boolean:"+vehicle.getLoadingStatusBoolean()+"vehicle time ago:"+vehicle.getTimeAgo());

        // While a vehicle is loading, the online icon and the engine status are replaced by two
        // spinners; otherwise the spinners are hidden and the icon and engine views are restored.
        // Both branches set every view involved, because of recycling.
        vh.progress.resetAnimation();
        if(vehicle.getLoadingStatusBoolean()==true) {
                vh.imgIcon.setVisibility(View.GONE);
                vh.progress.setVisibility(View.VISIBLE);
                vh.progress.startAnimation();

                vh.engineStatusIcon.setVisibility(View.GONE);
                vh.txtEngine.setVisibility(View.GONE);
                vh.engine_progress.setVisibility(View.VISIBLE);
                vh.engine_progress.startAnimation();

        } else {

            vh.progress.setVisibility(View.GONE);
            vh.imgIcon.setVisibility(View.VISIBLE);

            vh.engine_progress.setVisibility(View.GONE);
            vh.engineStatusIcon.setVisibility(View.VISIBLE);
            vh.txtEngine.setVisibility(View.VISIBLE);

            vh.engine_progress.setVisibility(View.GONE);
        }


        Timber.d("vehicle name 11:"+vehicle.getName()+"vehicle loading status boolean:"+vehicle.getLoadingStatusBoolean()+"online status:"+vehicle.getOnlineStatus());
        // Maps the online-status code to an icon. Codes 1, 2 and 3 each have their own drawable,
        // and 0 and any unknown code fall back to the gray icon.
        switch (vehicle.getOnlineStatus()) {
            case 0:
                vh.imgIcon.setImageResource(R.drawable.gray_icon);
                break;
            case 1:
                vh.imgIcon.setImageResource(R.drawable.offline);
                break;
            case 2:
                vh.imgIcon.setImageResource(R.drawable.online);
                break;
            case 3:
                vh.imgIcon.setImageResource(R.drawable.online_no_pos_icon);
                break;
            default:
                vh.imgIcon.setImageResource(R.drawable.gray_icon);
                break;
        }


        // A new listener is attached on every bind, replacing the one from the row's previous
        // vehicle; it captures this call's vehicle and position.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Vehicles without a timestamp do not open the detail screen.
                if(vehicle.getTimeStamp()!=null) {

                    Intent iActivity = new Intent().setClass(v.getContext(), TabbedActivity.class);
                    Bundle bundle = new Bundle();

                    // The vehicle is passed as a Parcelable under the key "vehicle". The cast
                    // below requires the row's context to be an Activity, or the tap throws a
                    // ClassCastException.
                    if (vehicleList.size() > 0 && vehicleList.get(position) != null) {
                        bundle.putParcelable("vehicle", vehicleList.get(position));
                        iActivity.putExtras(bundle);
                        v.getContext().startActivity(iActivity);
                        ((Activity) v.getContext()).overridePendingTransition(R.anim.open_next, R.anim.close_main);
                    }
                }
            }
        });



        return convertView;
    }

    /**
     * View Holder for caching views
     */
    public class ViewHolder {

        @Nullable @Bind(R.id.vehicleName) TextView vehicleName;
        @Nullable @Bind(R.id.driverName) TextView driverName;
        @Nullable @Bind(R.id.location) TextView vehicleLocation;
        @Nullable @Bind(R.id.timeStamp) TextView txtTimeStamp;
        @Nullable @Bind(R.id.eventNum) TextView txtEventNum;

        @Nullable @Bind(R.id.speedText) TextView txtSpeed;
        @Nullable @Bind(R.id.distanceText) TextView txtDistance;
        @Nullable @Bind(R.id.engineText) TextView txtEngine;

        @Nullable @Bind(R.id.progress_view) CircularProgressView progress;
        @Nullable @Bind(R.id.speedLayout) LinearLayout speedLayout;
        @Nullable @Bind(R.id.engineLayout) LinearLayout engineLayout;

        @Nullable @Bind(android.support.v4.R.id.icon) ImageView imgIcon;
        @Nullable @Bind(R.id.engineStatusIcon) ImageView engineStatusIcon;

        @Nullable @Bind(R.id.engine_progress_view) CircularProgressView engine_progress;


        /**
         * Fills all the annotated fields from the row view once, when the row is first inflated.
         */
        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }

    }

}
