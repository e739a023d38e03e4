/*
 * Shows one vehicle as a marker on a Google map and lists that vehicle's camera videos in a grid
 * below it. onCreateView reads the vehicle from the arguments, hides the grid and starts loading
 * the map; onActivityCreated then builds the REST client and starts GetVideoList, whose result
 * fills the videos array that showAllVideos and regroupVideoGrid lay out. The vehicle field is
 * shared by the map callback and updatevehicleStatusFromPush: showVehicle draws whichever vehicle
 * is current, so a push that comes before the map is ready is drawn once the map arrives.
 */
package vallatra.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.vallatra.fleetmanager.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import vallatra.APIService.APIRetrieval;
import vallatra.APIService.APIRetrieval_;
import vallatra.adapter.VideoAdapter;
import vallatra.classes.Vehicle;
import vallatra.classes.Video;
import vallatra.utils.Constants;

import org.telegram.messenger.ApplicationLoader;

import timber.log.Timber;

/**
 * The "Map" tab of the vehicle detail screen: the vehicle as a marker on a map, followed as
 * updates arrive, and below it the vehicle's camera videos (GET /camera/GetForUser) in a grid.
 * Arguments: "vehicle" (Parcelable Vehicle) and "selectfromEvent" (boolean).
 */
public class MapFragment extends Fragment {

    /**
     * Name of the SharedPreferences file that GetVideoList reads the session id and server id
     * from.
     */
    final String PREFS_NAME = "MyPrefsFile";
    /**
     * Kept from onAttach and used as the context for the analytics tracker, the preferences and
     * every VideoAdapter.
     */
    Activity mActivity;
    Vehicle vehicle = null;
    boolean selectFromEvent = false;
    /**
     * The map child fragment, found again through the child FragmentManager when an earlier view
     * creation already added it.
     */
    SupportMapFragment myMAPF;
    GoogleMap googleMap;
    /**
     * Null until a map is ready; showVehicle adds the marker when this is null and moves the
     * existing marker otherwise.
     */
    Marker vehicleMarker;
    GridView videoGridView;
    APIRetrieval apiRetrieval;
    /**
     * Starts empty so showAllVideos and regroupVideoGrid can read its length before the first load
     * finishes.
     */
    Video[] videos = new Video[0];
    /** True while a single video fills the grid after a tap. */
    boolean singleVideoShown = false;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public MapFragment() {
    }

    /** Sets "position" and "title"; TabbedActivity then replaces the arguments with the vehicle's. */
    public static Fragment newInstance(int position, String title) {
        MapFragment f = new MapFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putString("title", title);
        f.setArguments(args);
        return f;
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
        t.setScreenName("Vehicle Map Screen");
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_vehicle_map, container, false);
        Bundle bundle = getArguments();
        // Sets the app's class loader so the Parcelable Vehicle can be unmarshalled from the
        // bundle.
        bundle.setClassLoader(getActivity().getClassLoader());
        vehicle = bundle.getParcelable("vehicle");
        // A missing key reads as false.
        selectFromEvent = bundle.getBoolean("selectfromEvent");

        videoGridView = (GridView) v.findViewById(R.id.videoGridView);
        // The grid stays hidden until the video list arrives; showAllVideos decides whether to
        // show it.
        videoGridView.setVisibility(View.GONE);
        initMap();
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onActivityCreated runs after onCreateView, and the client must exist before GetVideoList
        // uses it in doInBackground.
        apiRetrieval = new APIRetrieval_(getActivity());
        apiRetrieval.setRootUrl(Constants.GPS_GATE_SERVER);
        new GetVideoList().execute();
    }

    public void initMap() {
        FragmentManager childFragmentManager = getChildFragmentManager();
        myMAPF = (SupportMapFragment) childFragmentManager.findFragmentById(R.id.mapView);
        // Reusing a map fragment found by id avoids adding a second map into the same container.
        if (myMAPF == null) {
            myMAPF = SupportMapFragment.newInstance();
            childFragmentManager.beginTransaction().replace(R.id.mapView, myMAPF).commit();
        }
        // The callback can come after onCreateView returns, so every drawing waits on googleMap
        // being set here.
        myMAPF.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                googleMap = map;
                // A new map has none of an earlier map's markers, so the old reference is dropped
                // and showVehicle adds a fresh marker.
                vehicleMarker = null;
                showVehicle();
            }
        });
    }

    /**
     * Puts the marker at the vehicle, or moves it there. A 0.0 latitude or longitude counts as no
     * fix: the marker stays where it is (or is not drawn yet).
     */
    private void showVehicle() {
        // Returning while googleMap is null loses nothing: onMapReady calls showVehicle again with
        // the vehicle current at that point.
        if (googleMap == null || vehicle.getLat() == 0.0 || vehicle.getLon() == 0.0) {
            return;
        }
        LatLng position = new LatLng(vehicle.getLat(), vehicle.getLon());
        if (vehicleMarker == null) {
            // First drawing: the truck icon is anchored at its centre so the heading rotates it in
            // place, and the camera jumps to the vehicle at zoom 15.
            vehicleMarker = googleMap.addMarker(new MarkerOptions()
                    .position(position)
                    .title(vehicle.getName())
                    .snippet(vehicle.getCurrentLocation())
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.truck_map_icon))
                    .rotation((float) vehicle.getHeading())
                    .anchor(0.5f, 0.5f));
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15.0f));
        } else {
            // Later positions keep the user's zoom: newLatLng only recentres, and the move is
            // animated.
            vehicleMarker.setPosition(position);
            vehicleMarker.setRotation((float) vehicle.getHeading());
            googleMap.animateCamera(CameraUpdateFactory.newLatLng(position));
        }
    }

    /** Called by TabbedActivity with each refreshed vehicle: the marker follows it. */
    public void updatevehicleStatusFromPush(Vehicle vehicle) {
        Timber.d("map fragment vehicle update lat:" + vehicle.getLat() + " lon:" + vehicle.getLon());
        this.vehicle = vehicle;
        showVehicle();
    }

    /**
     * A tap on a video cell: from the grid of all videos, shows only the tapped one, full width;
     * a tap on that single video brings the whole grid back.
     */
    public void regroupVideoGrid(int position) {
        // Only a grid of more than one video collapses; with one video, or while the single view
        // is shown, a tap redraws the full grid. E.g. with 3 videos, a tap on position 2 shows
        // videos[2] in one column, and the next tap brings back all 3 in two columns.
        if (!singleVideoShown && videos.length > 1) {
            singleVideoShown = true;
            videoGridView.setNumColumns(1);
            videoGridView.setAdapter(new VideoAdapter(mActivity, new Video[]{videos[position]}, this, mActivity));
        } else {
            showAllVideos();
        }
    }

    private void showAllVideos() {
        singleVideoShown = false;
        if (videos.length == 0) {
            videoGridView.setVisibility(View.GONE);
            return;
        }
        videoGridView.setVisibility(View.VISIBLE);
        // Two columns for two or more videos, one for a single video.
        videoGridView.setNumColumns(videos.length > 1 ? 2 : 1);
        videoGridView.setAdapter(new VideoAdapter(mActivity, videos, this, mActivity));
    }

    /** Loads the cameras of this vehicle ({"Status":..,"Data":[Video..]}). */
    class GetVideoList extends AsyncTask<String, String, List<Video>> {

        /**
         * Runs off the UI thread; any failure, such as a network error or a reply without "Data",
         * is printed and the videos parsed so far are returned.
         */
        protected List<Video> doInBackground(String... params) {
            List<Video> result = new ArrayList<Video>();
            SharedPreferences settings = mActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // The headers are set on the client before each call; the session id is "" when none
            // is stored.
            apiRetrieval.setHeader("sessionid", settings.getString("session_id", ""));
            apiRetrieval.setHeader("consumer_secret", "YOUR_CONSUMER_SECRET");
            try {
                // The server id defaults to 0 when absent; the vehicle's user id selects its
                // cameras.
                String response = apiRetrieval.getVideoList(String.valueOf(settings.getInt("server_id", 0)), String.valueOf(vehicle.getUserId()));
                Timber.d("video list response:" + response);
                JSONArray data = new JSONObject(response).getJSONArray("Data");
                for (int i = 0; i < data.length(); i++) {
                    result.add(new Video(data.getJSONObject(i)));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        protected void onPostExecute(List<Video> result) {
            // The fragment may have been detached while the request ran, and its views and
            // activity are then not used.
            if (!isAdded()) {
                return;
            }
            // Replaces the whole set; showAllVideos also leaves the single-video view.
            videos = result.toArray(new Video[0]);
            showAllVideos();
        }
    }
}
