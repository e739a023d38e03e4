/*
 * Shows the vehicles of one user view and keeps their live data current. GetVehicleList fetches
 * the list when the activity is created, on reloadVehicleList and on userViewSelected; its
 * onPostExecute refills vehicleList, hands it to ApplicationLoader and starts the runnable, which
 * every 6000 ms passes the comma-joined user ids to GetVehicleStatusList. That task copies each
 * returned status onto the matching vehicle in vehicleList and refreshes the adapter, which was
 * built on that same list. Each start of polling calls shutDownTimer first, so at most one run is
 * pending on the handler.
 */
package vallatra.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.vallatra.fleetmanager.R;

import java.util.ArrayList;
import java.util.List;

import vallatra.APIService.APIRetrievalHandler;
import vallatra.activity.MainDrawerActivity;
import vallatra.adapter.VehicleListAdapter;
import vallatra.classes.Vehicle;
import vallatra.utils.WebAPI;

import org.telegram.messenger.ApplicationLoader;

import timber.log.Timber;

/**
 * The admin vehicle list. Loads the vehicles of the selected view, then polls their live status
 * every 6 s until shutDownTimer is called. Rows (VehicleListAdapter) open the vehicle detail
 * screen. The list is also kept in ApplicationLoader for the detail screens.
 */
public class VehicleListFragment extends Fragment {

    /**
     * Name of the SharedPreferences file holding the application id, session id, server id and
     * view id the tasks send.
     */
    final String PREFS_NAME = "MyPrefsFile";
    /**
     * Kept from onAttach; it is the context for the dialog, the preferences and the adapter, and
     * currentLocation casts it.
     */
    Activity mActivity;
    SharedPreferences settings;
    ListView vehicleListView;
    TextView noVehicleTextView;
    VehicleListAdapter mAdapter;
    /**
     * The adapter was built on this instance, so loads clear and refill it rather than replace it.
     */
    List<Vehicle> vehicleList = new ArrayList<Vehicle>();
    /**
     * Taken from ApplicationLoader in onActivityCreated and changed by userViewSelected; only
     * GetVehicleList sends it.
     */
    int selectedViewId = 0;
    /**
     * Progress dialog shown while GetVehicleList runs; the user cannot cancel it.
     */
    SweetAlertDialog pd;

    /**
     * A Handler made with no arguments uses the looper of the thread that creates the fragment, so
     * the runnable runs there.
     */
    private Handler handler = new Handler();
    // Polls the statuses of the loaded vehicles; scheduled again after each poll.
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // With no vehicles loaded the poll is skipped but the runnable still reposts itself,
            // so polling continues once a list exists.
            if (vehicleList.size() > 0) {
                new GetVehicleStatusList().execute(vehicleIds());
            }
            // The next run is scheduled without waiting for the poll just started, so a slow reply
            // can overlap the next poll.
            handler.postDelayed(this, 6000);
        }
    };

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public VehicleListFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sends one analytics screen view each time the fragment starts.
        Tracker t = ((ApplicationLoader) mActivity.getApplication()).getDefaultTracker();
        t.setScreenName("Vehicle List Screen");
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_vehicle_list, container, false);
        // Read here, before onActivityCreated starts the first load, because both tasks read their
        // ids from this object.
        settings = mActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        pd = new SweetAlertDialog(mActivity, SweetAlertDialog.PROGRESS_TYPE);
        // Green progress bar with a fixed title.
        pd.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        pd.setTitleText("Loading Vehicle List");
        pd.setCancelable(false);

        vehicleListView = (ListView) v.findViewById(R.id.vehicleListView);
        noVehicleTextView = (TextView) v.findViewById(R.id.noVehicleTextView);
        // Hidden until a load finishes with an empty list.
        noVehicleTextView.setVisibility(View.GONE);
        // The activity is the adapter's context: a row tap casts it for the transition.
        mAdapter = new VehicleListAdapter(mActivity, R.layout.row_vehicle_list, vehicleList);
        vehicleListView.setAdapter(mAdapter);
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load uses the view selected in application state.
        selectedViewId = ((ApplicationLoader) mActivity.getApplication()).getSelectedViewId();
        reloadVehicleList();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts polling stopped by shutDownTimer while this screen stayed in place.
        if (vehicleList.size() > 0) {
            shutDownTimer();
            runnable.run();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Without this the handler would keep starting polls after the view is gone.
        shutDownTimer();
    }

    /** Stops the status polling. */
    public void shutDownTimer() {
        // Only removes the pending run; a poll already started still finishes and merges its
        // result if the fragment is still added.
        handler.removeCallbacks(runnable);
    }

    /**
     * Loads the list of another user view. Returns false when the screen is not attached, so the
     * caller reloads the activity instead.
     */
    public boolean userViewSelected(int viewId) {
        // mActivity is null before onAttach; isAdded is false once the fragment has left its
        // activity.
        if (mActivity == null || !isAdded()) {
            return false;
        }
        selectedViewId = viewId;
        reloadVehicleList();
        return true;
    }

    /** Fetches the vehicle list again (the application id or view may have changed). */
    public void reloadVehicleList() {
        // Polling pauses during the reload; GetVehicleList's onPostExecute restarts it with the
        // new ids.
        shutDownTimer();
        new GetVehicleList().execute();
    }

    // Comma-joined user ids of the loaded vehicles, e.g. "12,34".
    private String vehicleIds() {
        // An empty list gives "", but the runnable never calls this then.
        StringBuilder ids = new StringBuilder();
        for (Vehicle vehicle : vehicleList) {
            if (ids.length() > 0) {
                ids.append(",");
            }
            ids.append(vehicle.getUserId());
        }
        return ids.toString();
    }

    private Location currentLocation() {
        // Casts the host to MainDrawerActivity; both callers run inside a try, so a failure there
        // leaves their result null. getLocation may return null, which both callers handle.
        return ((MainDrawerActivity) mActivity).fusedLocationService.getLocation();
    }

    class GetVehicleList extends AsyncTask<String, String, List<Vehicle>> {

        protected void onPreExecute() {
            // Runs on the UI thread before the request starts.
            pd.show();
        }

        protected List<Vehicle> doInBackground(String... params) {
            List<Vehicle> result = null;
            // Missing preferences fall back to "" and 0.
            String applicationId = settings.getString("application_id", "");
            String sessionId = settings.getString("session_id", "");
            int serverId = settings.getInt("server_id", 0);
            try {
                APIRetrievalHandler apiRetrievalHandler = new APIRetrievalHandler(mActivity);
                Location location = currentLocation();
                // Both calls differ only in the position: without a fix, 0.0, 0.0 is sent.
                if (location == null) {
                    result = apiRetrievalHandler.getVehicleList(sessionId, "", 99999, 0, applicationId, 0, 1, String.valueOf(selectedViewId), serverId, 0.0, 0.0, "");
                } else {
                    result = apiRetrievalHandler.getVehicleList(sessionId, "", 99999, 0, applicationId, 0, 1, String.valueOf(selectedViewId), serverId, location.getLatitude(), location.getLongitude(), "");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * A null result keeps the previous list. The vehicles show their loading spinners until
         * the first status poll, which starts right away.
         */
        protected void onPostExecute(List<Vehicle> result) {
            // Dismissed before the isAdded check so the dialog does not stay up when the screen is
            // gone; a finishing activity is left alone.
            if (pd != null && pd.isShowing() && !mActivity.isFinishing()) {
                pd.dismiss();
            }
            if (!isAdded()) {
                return;
            }
            Timber.d("vehicle list result:" + result);
            if (result != null) {
                vehicleList.clear();
                for (Vehicle vehicle : result) {
                    vehicle.setLoadingStatusBoolean(true);
                    vehicleList.add(vehicle);
                }
                ((ApplicationLoader) mActivity.getApplication()).setVehicleList(vehicleList);
            }
            // Also shown after a failed first load, since the list then stays empty.
            noVehicleTextView.setVisibility(vehicleList.size() == 0 ? View.VISIBLE : View.GONE);
            mAdapter.notifyDataSetChanged();
            // Drops any pending run, then polls at once and every 6 s after.
            shutDownTimer();
            runnable.run();
        }
    }

    /** Fetches the live status of the vehicles whose ids are passed and merges it by user id. */
    class GetVehicleStatusList extends AsyncTask<String, String, List<Vehicle>> {

        protected List<Vehicle> doInBackground(String... params) {
            List<Vehicle> result = null;
            String applicationId = settings.getString("application_id", "");
            String sessionId = settings.getString("session_id", "");
            int serverId = settings.getInt("server_id", 0);
            // Unlike GetVehicleList, the status poll takes its view id from the "view_id"
            // preference, not from selectedViewId.
            int userViewId = settings.getInt("view_id", 0);
            try {
                WebAPI webAPI = new WebAPI();
                Location location = currentLocation();
                if (location == null) {
                    // params[0] is the id string built by vehicleIds.
                    result = webAPI.getVehicleInfoList(sessionId, applicationId, String.valueOf(userViewId), params[0], serverId, 0.0, 0.0, false);
                } else {
                    result = webAPI.getVehicleInfoList(sessionId, applicationId, String.valueOf(userViewId), params[0], serverId, location.getLatitude(), location.getLongitude(), false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        protected void onPostExecute(List<Vehicle> result) {
            // A failed poll leaves all values and loading flags as they were until the next
            // successful one.
            if (result == null || !isAdded()) {
                return;
            }
            for (Vehicle vehicleStatus : result) {
                for (Vehicle vehicle : vehicleList) {
                    // Each status goes to the first vehicle with the same user id, and the break
                    // stops the scan there; statuses whose id is not in the list are ignored.
                    if (vehicleStatus.getUserId() == vehicle.getUserId()) {
                        vehicle.setSpeed(vehicleStatus.getSpeed());
                        vehicle.setLat(vehicleStatus.getLat());
                        vehicle.setLon(vehicleStatus.getLon());
                        vehicle.setDistance(vehicleStatus.getDistance());
                        vehicle.setAltitude(vehicleStatus.getAltitude());
                        vehicle.setCurrentLocation(vehicleStatus.getCurrentLocation());
                        vehicle.setHeading(vehicleStatus.getHeading());
                        vehicle.setTrackPointTimestamp(vehicleStatus.getTrackPointTimestamp());
                        // Messages and events are refilled in the existing lists rather than
                        // replaced.
                        vehicle.getMessages().clear();
                        vehicle.getMessages().addAll(vehicleStatus.getMessages());
                        vehicle.getEvent().clear();
                        vehicle.getEvent().addAll(vehicleStatus.getEvent());
                        vehicle.setTimeAgo(vehicleStatus.getTimeAgo());
                        // The time stamp takes the track point time as well, so the two always
                        // hold the same value after a merge.
                        vehicle.setTimeStamp(vehicleStatus.getTrackPointTimestamp());
                        vehicle.setOnlineStatus(vehicleStatus.getOnlineStatus());
                        vehicle.setConnectionTimestamp(vehicleStatus.getConnectionTimeStamp());
                        break;
                    }
                }
            }
            // Cleared for every vehicle, including those missing from the reply, so no row keeps
            // its spinner after a successful poll.
            for (Vehicle vehicle : vehicleList) {
                vehicle.setLoadingStatusBoolean(false);
            }
            ((ApplicationLoader) mActivity.getApplication()).setVehicleList(vehicleList);
            mAdapter.notifyDataSetChanged();
        }
    }
}
