/*
 * Shows one vehicle's name, address, last-activity time, speed and message grid, and refreshes
 * them on request. onCreateView reads a Parcelable "vehicle" from the arguments, fills the text
 * views and binds vehicleMessageList to a VehicleStatusAdapter in a GridView. updatevehicleStatus
 * looks the vehicle up by user id in the application's shared vehicle list, while
 * updatevehicleStatusFromPush takes a Vehicle directly. Both refill the same vehicleMessageList in
 * place and notify mAdapter, so they depend on onCreateView having run first.
 */
package vallatra.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.vallatra.fleetmanager.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import vallatra.activity.TabbedActivity;
import vallatra.adapter.VehicleStatusAdapter;
import vallatra.classes.Vehicle;
import vallatra.classes.VehicleMessages;

import org.telegram.messenger.ApplicationLoader;

import timber.log.Timber;

public class VehicleStatusFragment extends Fragment {

    android.app.Activity mActivity;
    /**
     * Shared with mAdapter. It is cleared and refilled, never replaced, so the adapter always sees
     * the current contents.
     */
    List<VehicleMessages> vehicleMessageList=new ArrayList<VehicleMessages>();
    private VehicleStatusAdapter mAdapter;
    private GridView gridView;
    Vehicle vehicle=null;
    TextView txtName, txtAdd, txtLastActiity, txtSpeed;
    /**
     * onCreateView reads only a "vehicle" Parcelable from the arguments, so whoever shows this
     * fragment must add one; position and title are not read in this class.
     */
    public static VehicleStatusFragment newInstance(int position, String title) {
        VehicleStatusFragment f = new VehicleStatusFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putString("title", title);
        f.setArguments(args);
        return f;
    }

    @Override public  void onStart(){
        super.onStart();

        // Requires the application to be ApplicationLoader; a screen view is sent on every start.
        Tracker t = ((ApplicationLoader)mActivity.getApplication()).getDefaultTracker();

        // Set screen name.
        t.setScreenName("Vehicle Status Screen");

        // Send a screen view.
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override public void onStop()
    {
        super.onStop();


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_vehicle_status, container, false);

        setHasOptionsMenu(true);
        Bundle bundle=getArguments();
        // The bundle needs the app's class loader to unparcel the Vehicle class.
        bundle.setClassLoader(getActivity().getClassLoader());
        vehicle=bundle.getParcelable("vehicle");
        ((TabbedActivity)mActivity).getSupportActionBar().setTitle(vehicle.getName());


        txtName = (TextView) v.findViewById(R.id.nameText);
        txtAdd = (TextView) v.findViewById(R.id.addressText);
        txtAdd.setText("-");
        txtLastActiity = (TextView) v.findViewById(R.id.lastActivityText);
        txtLastActiity.setText("-");
        txtSpeed = (TextView) v.findViewById(R.id.speedText);


        txtName.setText(vehicle.getName());

        try {
            // Shows the connection timestamp in local time. On ParseException the "-" set above
            // stays.
            txtLastActiity.setText(((ApplicationLoader)mActivity.getApplication()).formatDateToLocalTime(vehicle.getConnectionTimeStamp()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // An empty location is shown as "N.A", so a location of "" displays "N.A".
        if(vehicle.getCurrentLocation().length()==0){
            txtAdd.setText("N.A");
        }else{
            txtAdd.setText(vehicle.getCurrentLocation());
        }

        // Speed is shown as the plain number from String.valueOf.
        txtSpeed.setText(String.valueOf(vehicle.getSpeed()));
        vehicleMessageList.clear();
        vehicleMessageList.addAll(vehicle.getMessages());


        mAdapter=new VehicleStatusAdapter(getActivity(),R.layout.row_vehicle_status,vehicleMessageList);
        gridView=(GridView)v.findViewById(R.id.gridView1);
        gridView.setAdapter(mAdapter);

        return v;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Timber.d("home button pressed");
        int id = item.getItemId();
        switch(id)
        {
            // The home item is reported as handled without doing anything, so it is not passed on.
            case android.R.id.home:
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause(){
        super.onPause();
    }
    @Override public void setUserVisibleHint(boolean visible)
    {
        super.setUserVisibleHint(visible);
        // Only logs; visibility changes do not trigger a refresh.
        if (visible)
        {

            Timber.d("visibility vehicle status fragment visible");
        }
        else
        {
            Timber.d("visibility vehicle status fragment not visible");
        }
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    public void updatevehicleStatus(){
        Timber.d("update vehicle status");
        ApplicationLoader applicationLoader=(ApplicationLoader)mActivity.getApplication();
        List<Vehicle> vehicleList=applicationLoader.getVehicleList();

        // A null list leaves the views unchanged. The loop stops at the first vehicle whose user
        // id matches this.vehicle, and with no match nothing is updated.
        if(vehicleList != null) {
            for (int i = 0; i < vehicleList.size(); i++) {
                Vehicle vehicle = vehicleList.get(i);

                if (vehicle.getUserId() == this.vehicle.getUserId()) {
                    txtName.setText(vehicle.getName());
                    if(vehicle.getCurrentLocation().length()==0){
                        txtAdd.setText("N.A");
                    }else{
                        txtAdd.setText(vehicle.getCurrentLocation());
                    }

                    txtSpeed.setText(String.valueOf(vehicle.getSpeed()));

                    try {
                        // This path takes the last-activity text from the track-point timestamp,
                        // whereas onCreateView and the push path use the connection timestamp.
                        txtLastActiity.setText(((ApplicationLoader)mActivity.getApplication()).formatDateToLocalTime(vehicle.getTrackPointTimestamp()));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    vehicleMessageList.clear();
                    vehicleMessageList.addAll(vehicle.getMessages());
                    // The list was refilled in place, so notifying the existing adapter is enough
                    // to redraw the grid.
                    mAdapter.notifyDataSetChanged();

                    break;
                }
            }
        }

    }

    /**
     * Applies the given vehicle without checking its user id and does not change this.vehicle, so
     * a later updatevehicleStatus still matches on the original vehicle.
     */
    public void updatevehicleStatusFromPush(Vehicle vehicle){

        Timber.d("update vehicle status result vehicle status messages:"+vehicle.getMessages().size());
        txtName.setText(vehicle.getName());
        if(vehicle.getCurrentLocation().length()==0){
            txtAdd.setText("N.A");
        }else{
            txtAdd.setText(vehicle.getCurrentLocation());
        }

        txtSpeed.setText(String.valueOf(vehicle.getSpeed()));

        try {
            txtLastActiity.setText(((ApplicationLoader)mActivity.getApplication()).formatDateToLocalTime(vehicle.getConnectionTimeStamp()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        vehicleMessageList.clear();
        vehicleMessageList.addAll(vehicle.getMessages());
        Timber.d("vehicle message list stsatus fragment:"+vehicleMessageList.size());
        // Invalidating first makes the grid drop its current data before the change notice redraws
        // it from the refilled list.
        mAdapter.notifyDataSetInvalidated();
        mAdapter.notifyDataSetChanged();

    }
}
