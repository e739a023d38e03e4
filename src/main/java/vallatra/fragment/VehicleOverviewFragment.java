/*
 * Shows a fleet on a map: vehicles are clustered with truck icons, polled for live status every 6
 * seconds, and drawn with a floating name label and a short red trail, while floating buttons
 * overlay incident and camera markers and a search box offers a vehicle drop-down. The lifecycle
 * drives the flow: onAttach keeps the activity, onCreateView builds dialogs, buttons and the image
 * loader, onActivityCreated starts GetVehicleList, and onResume calls initMap and starts the poll.
 * GetVehicleList fills vehicleList and then runs GetVehicleStatusList, which merges fresh
 * positions into that same list and redraws labels and trails. vehicleList, polylines,
 * markerArray, the marker maps and the firstLoad flag are shared by the tasks, map callbacks and
 * the zoom receiver. Status results dereference googleMap and mClusterManager, which exist only
 * after the map callback set up in initMap has run.
 */
package vallatra.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.vallatra.fleetmanager.R;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import vallatra.APIService.APIRetrieval;
import vallatra.APIService.APIRetrievalHandler;
import vallatra.APIService.APIRetrieval_;
import vallatra.activity.MainDrawerActivity;
import vallatra.activity.TabbedActivity;
import vallatra.classes.Camera;
import vallatra.classes.CameraGroup;
import vallatra.classes.Incident;
import vallatra.classes.IncidentGroup;
import vallatra.classes.Vehicle;
import vallatra.classes.VehicleMessages;
import vallatra.utils.CenteringHorizontalScrollView;
import vallatra.utils.Constants;
import vallatra.utils.WebAPI;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.ApplicationLoader;

import timber.log.Timber;

@EFragment
public class VehicleOverviewFragment extends Fragment {


    /**
     * Assigned only inside onMapReady, so it is null until the first map callback; the status
     * task, the camera and incident tasks and userViewSelected all dereference it.
     */
    private GoogleMap googleMap;
    private SupportMapFragment myMAPF;
    /**
     * Replaced on every onMapReady; the previous manager is cleared and re-clustered first so its
     * markers leave the map before the new one takes over.
     */
    private ClusterManager<Vehicle> mClusterManager;
    /**
     * Handler and runnable form a 10 s watchdog for the first GetVehicleList;
     * GetVehicleList.onPostExecute removes the runnable when the load finishes in time.
     */
    private Handler getVehicleListHandler;
    private Runnable getVehicleListRunnable;

    /**
     * Lower-cased search text, set by textWatcher only when the box is non-empty, so clearing the
     * box keeps the last query; it is also sent as the filter of every vehicle list request.
     */
    String query = "";
    /**
     * Sort order and column are passed unchanged to the vehicle list request and never altered in
     * this class.
     */
    int sortOrder = 1;
    int sortCol = 0;
    /**
     * Live mode flag flipped by the refresh menu item; when false the 6 s poll is stopped and
     * onResume does not restart it.
     */
    boolean isLive = true;
    /**
     * True after onCreateView and userViewSelected; the next status result then reloads the
     * cluster items and recenters the camera, after which it is set back to false.
     */
    boolean firstLoad = false;
    /**
     * Set by userViewSelected so that postGetVehicleList starts a status load right after the new
     * list arrives; reset once the status result has re-added the items.
     */
    boolean userViewChange = false;
    APIRetrieval apiRetrieval;
    SharedPreferences settings;
    Activity mActivity;
    MapView mMapView;
    /**
     * Master vehicle list; loaders replace its contents with clear and addAll rather than
     * assigning a new list, so code holding this reference keeps seeing the current vehicles.
     */
    List<Vehicle> vehicleList = new ArrayList<Vehicle>();
    List<Marker> markerList = new ArrayList<Marker>();
    /**
     * Incident markers (tag 2) created by GetIncidentsAPICall; removed whenever incidents are
     * reloaded or hidden.
     */
    List<Marker> incidentMarkerList = new ArrayList<Marker>();
    /**
     * Camera markers (tag 3) created by GetCamerasAPICall; removed whenever cameras are reloaded
     * or hidden.
     */
    List<Marker> cameraMarkerList = new ArrayList<Marker>();
    /**
     * When true the poll skips the status request but still reschedules itself.
     */
    boolean sessionIdExpired = false;
    boolean refreshButtonBoolean = false;
    List<IncidentGroup> incidentGroupList = new ArrayList<IncidentGroup>();
    FloatingActionMenu menu2;
    FloatingActionButton showIncidentButton, showCameraButton, showErpButton;
    /**
     * Drives the 6 s poll; onPause and the live toggle stop it with removeCallbacks(runnable).
     */
    private Handler handler = new Handler();
    private Handler incidentHandler, cameraHandler;
    // Periodically refreshes the vehicle statuses while the list is loaded and the session is valid
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                // An empty list (nothing loaded yet or a failed load) skips the request, so the
                // first polls after start-up only reschedule.
                if (vehicleList.size() > 0 && !sessionIdExpired) {
                    getVehicleStatusBoolean = true;
                    // Runs on the shared cached pool rather than the serial AsyncTask executor, so
                    // a poll is not queued behind the incident or vehicle loads; a poll slower
                    // than 6 s can overlap the next one.
                    new GetVehicleStatusList().executeOnExecutor(FULL_TASK_EXECUTOR);
                }
            } catch (Exception e) {
            }
            // Reposts itself even after an exception, because the catch above swallows everything;
            // a direct call to run() performs one poll now and starts such a chain.
            handler.postDelayed(this, 6000);
        }
    };
    private Runnable incidentRunnable, cameraRunnable;
    Polyline line = null;
    List<Polyline> polylines = new ArrayList<Polyline>();
    List<Marker> markerArray = new ArrayList<Marker>();
    List<CameraGroup> cameraGroupList = new ArrayList<CameraGroup>();
    /**
     * Set to true before each poll request.
     */
    boolean getVehicleStatusBoolean = false;
    /**
     * pd is shared by the incident load, the camera load and preGetVehicleList; vehiclePd belongs
     * to the initial vehicle load and is dismissed by the first status result.
     */
    SweetAlertDialog pd, vehiclePd;

    /**
     * Background for IconGenerator so the vehicle name labels are drawn as bare text without the
     * generator's default bubble.
     */
    private static final Drawable TRANSPARENT_DRAWABLE = new ColorDrawable(Color.TRANSPARENT);

    private EditText editsearch;
    PopupWindow popupWindowVehicleName;

    /**
     * Static, so every instance of this fragment shares one cached pool that creates threads on
     * demand and reuses idle ones.
     */
    private static ExecutorService FULL_TASK_EXECUTOR = Executors.newCachedThreadPool();
    LinearLayout imageGallery;
    DisplayImageOptions options;
    /**
     * Camera images show camera_icon while loading or for an empty URL, are cached in memory and
     * on disk, and decode as RGB_565, which uses 2 bytes per pixel against 4 for ARGB_8888.
     */
    DisplayImageOptions cameraOptions;

    /**
     * Map marker id to camera image URL, filled by GetCamerasAPICall and read by the camera info
     * window to pick the image.
     */
    private Hashtable<String, String> cameraMarkers;
    /**
     * Camera id (as a string) to map marker id, filled alongside cameraMarkers.
     */
    private Hashtable<String, String> cameraMarkersId;

    /**
     * Links each rendered vehicle marker to its Vehicle; filled by
     * MyClusterRenderer.onClusterItemRendered and read by the info window adapter and the info
     * window click listener.
     */
    private HashMap<Marker, Vehicle> eventMarkerMap;

    public VehicleOverviewFragment() {
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Shared API client aimed at the GPS server; the load tasks set the session headers on it
        // before each request.
        apiRetrieval = new APIRetrieval_(getActivity());
        apiRetrieval.setRootUrl(Constants.GPS_GATE_SERVER);
        // The selected view id comes from the application object and is sent as a string in every
        // vehicle list request; userViewSelected overwrites it.
        selectedViewId = ((ApplicationLoader) mActivity.getApplication()).getSelectedViewId();

        final GetVehicleList getVehicleList = new GetVehicleList();
        // Runs on the default serial AsyncTask executor; its onPostExecute starts the first status
        // load.
        getVehicleList.execute();
        getVehicleListHandler = new Handler();
        getVehicleListRunnable = new Runnable() {
            @Override
            public void run() {
                // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so after this
                // cancel no status load follows and vehicleList stays as it was.
                if (getVehicleList.getStatus() == AsyncTask.Status.RUNNING) {
                    getVehicleList.cancel(true);
                }
                // Both dialogs are closed because either may be showing when the watchdog fires.
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (pd != null && pd.isShowing()) {
                            pd.dismiss();
                        }
                        if (vehiclePd != null && vehiclePd.isShowing()) {
                            vehiclePd.dismiss();
                        }
                    }
                });
            }
        };
        // 10 s after the load starts; removed in GetVehicleList.onPostExecute when the load
        // completes first.
        getVehicleListHandler.postDelayed(getVehicleListRunnable, 10000);
    }

    /**
     * Runs on every resume. An existing map fragment in the child manager is reused, otherwise one
     * is created. Each getMapAsync callback rebuilds the cluster manager and listeners and starts
     * an incident load unless incidents are hidden.
     */
    public void initMap() {
        // Looks up an existing map fragment by container id so that each resume reuses it instead
        // of stacking a new map fragment.
        myMAPF = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapView);
        Timber.d("mymapf:" + String.valueOf(myMAPF));
        FragmentManager childFragmentManager = getChildFragmentManager();

        if (myMAPF == null) {
            myMAPF = SupportMapFragment.newInstance();
            // The transaction commits asynchronously; getMapAsync below still delivers the map
            // once the new fragment has created it.
            childFragmentManager.beginTransaction().replace(R.id.mapView, myMAPF).commit();
        }
        myMAPF.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                googleMap = map;
                // Enabling the my-location layer requires a granted location permission; the map
                // library throws a SecurityException without it.
                googleMap.setMyLocationEnabled(true);
                Animation anim = new AlphaAnimation(1.0f, 0.0f);
                anim.setDuration(1000); //You can manage the time of the blink with this parameter
                anim.setInterpolator(new LinearInterpolator());
                anim.setRepeatCount(Animation.INFINITE);
                anim.setRepeatMode(Animation.REVERSE);
                // Starts at a fixed centre and zoom 12; the first status result recentres on the
                // same point and animates the zoom.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(1.3667, 103.8), 12.0f));

                // Clearing and re-clustering the old manager removes its markers from the map
                // before a new manager is built on the same map.
                if (mClusterManager != null) {
                    mClusterManager.clearItems();
                    mClusterManager.cluster();
                }
                mClusterManager = new ClusterManager<Vehicle>(mActivity, googleMap);

                // The custom renderer supplies truck icons and titles and fills eventMarkerMap as
                // markers appear.
                mClusterManager.setRenderer(new MyClusterRenderer(mActivity, googleMap, mClusterManager));
                // Items are added from the current vehicleList, which is empty if the vehicle load
                // has not finished; the first status result then adds them.
                mClusterManager.addItems(vehicleList);
                mClusterManager.cluster();
                // The cluster manager re-clusters on every camera change, which also re-renders
                // item markers when zooming.
                googleMap.setOnCameraChangeListener(mClusterManager);

                // Returning null from getInfoWindow keeps the default window frame and asks
                // getInfoContents for the body; a null body falls back to the default title and
                // snippet.
                googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                    @Override
                    public View getInfoWindow(Marker arg0) {
                        return null;
                    }

                    @Override
                    public View getInfoContents(Marker marker) {
                        View view;
                        // Marker tags select the window: 2 = incident, 3 = camera, anything else =
                        // vehicle, label or an untagged cluster group.
                        if (Integer.valueOf(2).equals(marker.getTag())) {
                            view = getActivity().getLayoutInflater().inflate(R.layout.info_window_incident_layout, null);
                            LatLng latLng = marker.getPosition();
                            TextView tvLat = ((TextView) view.findViewById(R.id.incident_type));
                            TextView tvLng = ((TextView) view.findViewById(R.id.incident_message));

                            // Title and snippet hold the incident type and message set when
                            // GetIncidentsAPICall created the marker.
                            tvLat.setText(marker.getTitle().toString());
                            tvLng.setText(marker.getSnippet().toString());
                            return view;
                        } else if (Integer.valueOf(3).equals(marker.getTag())) {
                            view = getActivity().getLayoutInflater().inflate(R.layout.info_window_camera_layout, null);

                            Log.i("", "camera marker id:" + marker.getId() + " cameraMarkers:" + cameraMarkers + "camera markers item:" + cameraMarkers.get(marker.getId()));
                            String markerURl = null;
                            // markerURl stays null when the id is missing, and the image loader
                            // then shows camera_icon through showImageForEmptyUri instead of
                            // loading.
                            if (marker.getId() != null && cameraMarkers != null && cameraMarkers.size() > 0 && cameraMarkers.get(marker.getId()) != null && cameraMarkers.get(marker.getId()) != null) {
                                markerURl = cameraMarkers.get(marker.getId());
                            }

                            Log.i("", "camera url:" + markerURl);
                            final Marker markerF = marker;
                            String markerTitle = markerF.getTitle();
                            // The camera branch opens its own dialog with the image and returns
                            // null, so the map still shows a default info window behind it, which
                            // the dismiss listener hides.
                            final Dialog dialog = new Dialog(mActivity);
                            dialog.setContentView(R.layout.camera_image_alert);
                            dialog.setTitle(markerTitle);
                            imageGallery = (LinearLayout) dialog.findViewById(R.id.linearImage);

                            /**
                             * First get available screen size
                             */
                            Display display = mActivity.getWindowManager().getDefaultDisplay();
                            Point size = new Point();
                            // The image is a square half the screen width, e.g. a 1080 px wide
                            // screen gives 540 × 540.
                            display.getSize(size);
                            int screenWidth = size.x;
                            int screenHeight = size.y;
                            CenteringHorizontalScrollView mCenteredHorizontalScrollView = (CenteringHorizontalScrollView) dialog.findViewById(R.id.HSVImage);
                            mCenteredHorizontalScrollView.setFirstTimeBoolean(true);
                            mCenteredHorizontalScrollView.setFirstInitizlizedItem(0);
                            mCenteredHorizontalScrollView.setRequiredHeight(screenHeight);
                            mCenteredHorizontalScrollView.setRequiredWidth(screenWidth);

                            SimpleDateFormat dateFolderFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSZ");
                            dateFolderFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                            SimpleDateFormat utcFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                            int pictureIconWidth = (screenWidth / 2);
                            int pictureIconHeight = pictureIconWidth;
                            Timber.d("camera image 0000 image width:" + pictureIconWidth + "image height:" + pictureIconHeight);
                            RelativeLayout innerLayout = new RelativeLayout(mActivity);
                            ImageView imageView = new ImageView(mActivity);
                            imageView.setLayoutParams(new LinearLayout.LayoutParams(pictureIconWidth, pictureIconHeight));
                            // The millisecond clock truncated to int gives the image a view id
                            // used only as the anchor for the caption's BELOW rule inside this
                            // layout.
                            int id = (int) System.currentTimeMillis();
                            imageView.setId(id);
                            ImageLoader.getInstance().displayImage(markerURl, imageView, cameraOptions);
                            innerLayout.addView(imageView);

                            RelativeLayout.LayoutParams layoutParams =
                                    new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                            layoutParams.addRule(RelativeLayout.BELOW, imageView.getId());
                            // The caption gets a generated id so the timestamp line can be placed
                            // below it.
                            id = View.generateViewId();
                            TextView cameraNameTextView = new TextView(mActivity);
                            cameraNameTextView.setId(id);
                            LinearLayout.LayoutParams lpTextView = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                            lpTextView.weight = 1.0f;
                            cameraNameTextView.setLayoutParams(lpTextView);
                            cameraNameTextView.setText(markerTitle);
                            innerLayout.addView(cameraNameTextView, layoutParams);

                            layoutParams =
                                    new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            layoutParams.addRule(RelativeLayout.BELOW, cameraNameTextView.getId());
                            // The second line reuses the name cameraNameTextView but is a new
                            // view, placed below the caption.
                            cameraNameTextView = new TextView(mActivity);
                            cameraNameTextView.setLayoutParams(lpTextView);
                            cameraNameTextView.setGravity(Gravity.RIGHT);
                            // Shows the time the dialog was opened, in 12-hour form with an AM/PM
                            // marker, e.g. 14-03-2021 03:05 PM.
                            SimpleDateFormat formater = new SimpleDateFormat("dd-MM-yyyy hh:mm aa");
                            Date pastDate = new Date();

                            cameraNameTextView.setText("Updated at:" + formater.format(pastDate));
                            innerLayout.addView(cameraNameTextView, layoutParams);
                            imageGallery.addView(innerLayout);
                            dialog.show();

                            // The dismiss listener hides the map's default info window that opened
                            // with the dialog.
                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    markerF.hideInfoWindow();
                                }
                            });
                            return null;

                        } else {
                            // Null for markers not in eventMarkerMap, such as cluster group
                            // markers and the name labels added by the status task; such markers
                            // skip the vehicle fields.
                            final Vehicle vehicle = eventMarkerMap.get(marker);
                            view = (mActivity.getLayoutInflater().inflate(R.layout.info_window_vehicle_layout, null));
                            LatLng latLng = marker.getPosition();

                            TextView tvLat = ((TextView) view.findViewById(R.id.poi_name));
                            TextView tvLng = ((TextView) view.findViewById(R.id.driverName));
                            if (vehicle != null) {
                                List<VehicleMessages> vehicleMessages = vehicle.getMessages();
                                boolean driverNameAbsent = false;
                                // Message names are compared with spaces removed and case ignored,
                                // so "Driver Name" matches "DriverName"; when several messages
                                // match, the last one's value is shown.
                                for (int i = 0; i < vehicleMessages.size(); i++) {
                                    VehicleMessages vehicleMessages1 = vehicleMessages.get(i);
                                    Timber.d("vehicle message:" + vehicleMessages1.getMessageName() + "value:" + vehicleMessages1.getValue());
                                    String messageNameInput = vehicleMessages1.getMessageName();
                                    messageNameInput = messageNameInput.replace(" ", "");
                                    Timber.d("driver name input:" + messageNameInput);
                                    if (messageNameInput.equalsIgnoreCase("DriverName")) {
                                        tvLng.setVisibility(View.VISIBLE);
                                        tvLng.setText(vehicleMessages1.getValue());
                                        // driverNameAbsent becomes true when a driver name is
                                        // found; if it stays false the driver line is hidden
                                        // below.
                                        driverNameAbsent = true;
                                    }
                                }
                                if (driverNameAbsent == false) {
                                    tvLng.setVisibility(View.GONE);
                                }
                                tvLat.setText(marker.getTitle());
                                ImageButton infoIcon = (ImageButton) view.findViewById(R.id.infoIcon);
                                view.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Timber.d("on click info window");
                                    }
                                });
                            }
                            // Markers without a title, such as the name labels, return null and
                            // get the default contents.
                            if(marker.getTitle()!=null)
                                return view;
                            else
                                return null;
                        }
                    }
                });

                googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    public void onInfoWindowClick(Marker marker) {
                        Timber.d("on info window click title:" + marker.getTitle());
                        // Only markers registered by the renderer open the details screen; labels,
                        // incidents and cameras do nothing.
                        Vehicle vehicle = eventMarkerMap.get(marker);
                        if (vehicle != null) {
                            Intent intent = new Intent().setClass(
                                    mActivity, TabbedActivity.class);
                            Bundle args = new Bundle();
                            // The vehicle travels as a Parcelable under the key "vehicle" to
                            // TabbedActivity.
                            args.putParcelable("vehicle", vehicle);
                            intent.putExtras(args);
                            mActivity.startActivity(intent);
                            // overridePendingTransition must follow startActivity to apply to that
                            // transition.
                            mActivity.overridePendingTransition(R.anim.open_next, R.anim.close_main);
                        }
                    }
                });

                // Removes earlier incident markers and, unless incidents are hidden, loads
                // incidents once the map exists, with a 30 s watchdog that cancels the task
                // and dismisses pd. onPostExecute removes the watchdog when the load finishes in
                // time.
                for (int i = 0; i < incidentMarkerList.size(); i++) {
                    incidentMarkerList.get(i).remove();
                }
                incidentMarkerList.clear();
                // The button label holds the toggle state: while it reads "Show Incident"
                // incidents are hidden, so no load starts.
                if (showIncidentButton.getLabelText().equalsIgnoreCase("Show Incident")) {
                    return;
                }
                GetIncidentsAPICall getIncidentsAPICall = new GetIncidentsAPICall();
                Timber.d("Activity Started");
                getIncidentsAPICall.execute();
                incidentHandler = new Handler();
                // A final copy is needed so the watchdog can check and cancel this particular
                // task.
                final GetIncidentsAPICall finalGetIncidentsAPICall = getIncidentsAPICall;
                incidentRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (finalGetIncidentsAPICall.getStatus() == AsyncTask.Status.RUNNING) {
                            finalGetIncidentsAPICall.cancel(true);
                        }
                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                if (pd != null && pd.isShowing()) {
                                    pd.dismiss();
                                }
                            }
                        });
                    }
                };
                incidentHandler.postDelayed(incidentRunnable, 30000);
            }
        });
    }

    int selectedViewId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Recreating the view resets the flags so the next status result re-adds cluster items and
        // recentres the camera.
        firstLoad = true;
        userViewChange = false;
        pd = new SweetAlertDialog(mActivity, SweetAlertDialog.PROGRESS_TYPE);
        pd.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        pd.setTitleText("Loading All Vehicles");
        // Non-cancelable, so these dialogs close only through the tasks or the watchdogs.
        pd.setCancelable(false);

        vehiclePd = new SweetAlertDialog(mActivity, SweetAlertDialog.PROGRESS_TYPE);
        vehiclePd.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        vehiclePd.setTitleText("Loading All Vehicles");
        vehiclePd.setCancelable(false);
        setHasOptionsMenu(true);

        // The marker lookup tables are recreated with each view, dropping entries for markers of
        // an earlier view.
        eventMarkerMap = new HashMap<Marker, Vehicle>();
        cameraMarkers = new Hashtable<String, String>();
        cameraMarkersId = new Hashtable<String, String>();
        // Register to receive messages.
        // We are registering an observer (mMessageReceiver) to receive Intents
        // with actions named "map-zoom-change".
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mMessageReceiver,
                new IntentFilter("map-zoom-change"));

        View rootView = inflater.inflate(R.layout.fragment_vehicle_overview, container, false);

        menu2 = (FloatingActionMenu) rootView.findViewById(R.id.menu_down);
        showIncidentButton = (FloatingActionButton) rootView.findViewById(R.id.incidentButton);
        showCameraButton = (FloatingActionButton) rootView.findViewById(R.id.cameraButton);
        showErpButton = (FloatingActionButton) rootView.findViewById(R.id.showERPButton);


        showIncidentButton.setOnClickListener(clickListener);
        showCameraButton.setOnClickListener(clickListener);
        showErpButton.setOnClickListener(clickListener);
        // Private preferences holding application_id, session_id, server_id and view_id, which the
        // load tasks read before every request.
        settings = mActivity.getSharedPreferences(PREFS_NAME, 0);



        // The image loader is a process-wide singleton; later init calls on an already initialised
        // loader are ignored by the library, so the first configuration stays in effect. It keeps
        // a 2 MB memory cache, one size per image in memory, MD5 disk file names, and loads the
        // newest request first.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity())
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .memoryCacheSize(2 * 1024 * 1024)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        ImageLoader.getInstance().init(config);

        // configuration for image loading
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.incident_icon)          // show this image before starting the downloading
                .showImageForEmptyUri(R.drawable.incident_icon) // if the image is empty
                .cacheOnDisc()
                .imageScaleType(ImageScaleType.EXACTLY)
                .resetViewBeforeLoading()
                .build();

        cameraOptions = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.camera_icon)          // show this image before starting the downloading
                .showImageForEmptyUri(R.drawable.camera_icon) // if the image is empty
                .cacheInMemory()
                .cacheOnDisc()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        return rootView;
    }

    /**
     * Both overlay buttons use their label text as state: "Show ..." means the overlay is hidden,
     * so a click shows it, otherwise it hides it, swapping label and colour each time.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {


                case R.id.incidentButton:
                    // Reads into the field text, which both buttons share.
                    text = showIncidentButton.getLabelText();

                    if (text.equalsIgnoreCase("Show Incident")) {
                        // Old incident markers are removed and the list emptied before reloading
                        // so repeated shows do not stack duplicates.
                        for (int i = 0; i < incidentMarkerList.size(); i++) {

                            incidentMarkerList.get(i).remove();
                        }
                        incidentMarkerList.clear();
                        showIncidentButton.setLabelText("Hide Incident");
                        showIncidentButton.setColorNormal(Color.parseColor("#DA4336"));

                        // Same load-and-watchdog pattern as in initMap: the task runs on the
                        // serial executor and a 30 s runnable cancels it and dismisses pd unless
                        // onPostExecute removes it first.
                        final GetIncidentsAPICall getIncidentsAPICall = new GetIncidentsAPICall();
                        Timber.d("Activity Started");
                        getIncidentsAPICall.execute();
                        incidentHandler = new Handler();
                        incidentRunnable = new Runnable() {
                            @Override
                            public void run() {
                                if (getIncidentsAPICall.getStatus() == AsyncTask.Status.RUNNING) {
                                    getIncidentsAPICall.cancel(true);
                                }
                                mActivity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (pd != null && pd.isShowing()) {
                                            pd.dismiss();
                                        }
                                    }
                                });
                            }
                        };
                        incidentHandler.postDelayed(incidentRunnable, 30000);

                    } else {
                        // Hiding removes the markers from the map; the list itself is emptied the
                        // next time incidents are shown.
                        showIncidentButton.setColorNormal(Color.parseColor("#43A047"));
                        showIncidentButton.setLabelText("Show Incident");

                        for (int i = 0; i < incidentMarkerList.size(); i++) {
                            incidentMarkerList.get(i).remove();
                        }
                    }

                    break;
                case R.id.cameraButton:
                    text = showCameraButton.getLabelText();
                    if (text.equalsIgnoreCase("Show Camera")) {
                        // Old camera markers are removed and the list emptied before reloading so
                        // repeated shows do not stack duplicates.
                        for (int i = 0; i < cameraMarkerList.size(); i++) {
                            cameraMarkerList.get(i).remove();
                        }
                        cameraMarkerList.clear();

                        showCameraButton.setLabelText("Hide Camera");
                        showCameraButton.setColorNormal(Color.parseColor("#DA4336"));

                        // Load-and-watchdog pattern for cameras: the 30 s runnable cancels the
                        // task and dismisses pd unless onPostExecute removes it first.
                        final  GetCamerasAPICall getCamerasAPICall = new GetCamerasAPICall();
                        getCamerasAPICall.execute();
                        cameraHandler = new Handler();
                        cameraRunnable = new Runnable() {
                            @Override
                            public void run() {
                                if (getCamerasAPICall.getStatus() == AsyncTask.Status.RUNNING) {
                                    getCamerasAPICall.cancel(true);
                                }
                                mActivity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (pd != null && pd.isShowing()) {
                                            pd.dismiss();
                                        }
                                    }
                                });
                            }
                        };
                        cameraHandler.postDelayed(cameraRunnable, 30000);
                    } else {
                        // Hiding removes the camera markers from the map; the list is emptied on
                        // the next show, and cameraMarkers and cameraMarkersId keep their entries.
                        showCameraButton.setColorNormal(Color.parseColor("#43A047"));
                        showCameraButton.setLabelText("Show Camera");

                        for (int i = 0; i < cameraMarkerList.size(); i++) {
                            cameraMarkerList.get(i).remove();
                        }
                    }

                    break;
            }
            // The floating menu closes with animation after either button.
            menu2.close(true);

        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity reference is used throughout, including from background threads in the load
        // tasks.
        mActivity = activity;
    }

    /**
     * Starts polling at once when live mode is on and removes the old trails and labels, clearing
     * every vehicle's points so trails restart after the pause.
     */
    @Override
    public void onResume() {
        super.onResume();
        // initMap only requests the map; its callback runs later, after the cleanup below.
        initMap();
        if (isLive) {
            // Runs one poll at once and starts the 6 s chain; onPause removed any earlier chain.
            runnable.run();
        }
        // Trails and name labels are removed from the map; markerArray itself is cleared by the
        // next status result, which redraws both.
        for (Polyline polyline : polylines) {
            polyline.remove();
        }
        for (Marker marker : markerArray) {
            marker.remove();
        }
        // Emptying each vehicle's points makes the trails restart from the next position rather
        // than joining across the pause.
        for (int i = 0; i < vehicleList.size(); i++) {
            Vehicle vehicle = vehicleList.get(i);
            vehicle.getVehiclePoints().clear();
        }
        polylines.clear();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops polling while paused; onResume restarts it when live mode is on.
        handler.removeCallbacks(runnable);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregister since the activity is about to be closed.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sends one screen-view hit to analytics on every start.
        Tracker t = ((ApplicationLoader) mActivity.getApplication()).getDefaultTracker();
        t.setScreenName("Vehicle Overview Map Screen");
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }


    /**
     * Scratch holder for the overlay button label read in clickListener.
     */
    String text;

    /**
     * Fetches incident groups in the background and pins each incident on the map with an image
     * downloaded per incident.
     */
    class GetIncidentsAPICall extends AsyncTask<String, String, List<IncidentGroup>> {

        protected void onPreExecute() {
            // pd is shared with the camera load, so either task's result or watchdog may dismiss
            // it.
            pd.show();
        }

        protected List<IncidentGroup> doInBackground(String... params) {
            Log.d("doInBackGround", "doInBackground: ");
            // Local list holding incidents despite its name; stays null if the request throws.
            List<IncidentGroup> vehicleList = null;

            try {

                APIRetrievalHandler apiRetrievalHandler = new APIRetrievalHandler(getContext());
                vehicleList = apiRetrievalHandler.getIncidentList();

            } catch (Exception e) {
                e.printStackTrace();
            }
            return vehicleList;
        }

        protected void onPostExecute(List<IncidentGroup> result) {
            // Cancels the 30 s watchdog started by the caller, read from the shared fields set by
            // whichever start ran last.
            incidentHandler.removeCallbacks(incidentRunnable);
            if (pd != null && pd.isShowing()) {
                try {
                    if (!mActivity.isFinishing()) {
                        pd.dismiss();
                    }
                } catch (Exception e) {
                }
            }

            // A failed request yields an empty list, so no markers are added.
            incidentGroupList = result != null ? result : new ArrayList<IncidentGroup>();

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (int i = 0; i < incidentGroupList.size(); i++) {
                IncidentGroup incidentGroup = incidentGroupList.get(i);
                for (int j = 0; j < incidentGroup.getIncidents().size(); j++) {
                    final Incident incident = incidentGroup.getIncidents().get(j);
                    // Each incident pin image is loaded in the background and scaled to 60 × 60
                    // before the marker is added.
                    Ion.with(getActivity())
                            .load(incident.getImagePinPath())
                            .asBitmap()
                            .setCallback(new FutureCallback<Bitmap>() {
                                @Override
                                public void onCompleted(Exception e, Bitmap bitmap) {
                                    // A failed image download skips that incident, so it gets no
                                    // marker.
                                    if (e != null) {
                                        e.printStackTrace();
                                        return;
                                    }
                                    int image_width = 60;
                                    int image_height = 60;

                                    // Filtering off means nearest-neighbour scaling to 60 × 60 px
                                    // regardless of the source size.
                                    bitmap = Bitmap.createScaledBitmap(bitmap, image_width, image_height, false);
                                    Marker marker = googleMap.addMarker(new MarkerOptions().position(new LatLng(incident.getLat(), incident.getLon())).title(incident.getType()).snippet(incident.getMessage()).icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
                                    // Tag 2 routes this marker to the incident layout in the info
                                    // window adapter.
                                    marker.setTag(2);
                                    incidentMarkerList.add(marker);
                                }
                            });
                }
            }
        }
    }

    /**
     * Fetches camera groups from a separate server and pins each camera with a fixed icon,
     * recording its image URL for the info window.
     */
    class GetCamerasAPICall extends AsyncTask<String, String, List<CameraGroup>> {
        List<String> listDataHeader = new ArrayList<>();
        HashMap<String, List<Camera>> listDataChild = new HashMap<>();

        protected void onPreExecute() {
            pd.show();
        }

        protected List<CameraGroup> doInBackground(String... params) {
            List<CameraGroup> cameraList = new ArrayList<CameraGroup>();
            try {
                // A separate client is built here because the shared apiRetrieval stays aimed at
                // the GPS server; changing its root URL would affect the vehicle requests.
                APIRetrieval apiRetrieval = new APIRetrieval_(getActivity());
                apiRetrieval.setRootUrl(Constants.APPS_BUS_SERVER);
                String result = apiRetrieval.getCameraList();
                if (result != null) {
                    // The response must be a JSON array of camera groups; if an element fails to
                    // parse, the groups before it are kept, and any other failure leaves the list
                    // empty.
                    JSONArray dataArray = new JSONArray(result);
                    Timber.d("data array:" + dataArray);
                    try {
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject cameraObject = dataArray.getJSONObject(i);
                            CameraGroup camera = new CameraGroup(cameraObject);
                            cameraList.add(camera);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Always returns a list, possibly empty, never null.
            return cameraList;
        }

        protected void onPostExecute(List<CameraGroup> result) {
            cameraHandler.removeCallbacks(cameraRunnable);
            if (pd != null && pd.isShowing()) {
                try {
                    if (!mActivity.isFinishing()) {
                        pd.dismiss();
                    }
                } catch (Exception e) {
                }
            }

            // Safe to iterate without a null check because doInBackground always returns a list.
            cameraGroupList = result;

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (int i = 0; i < cameraGroupList.size(); i++) {
                CameraGroup cameraGroup = cameraGroupList.get(i);
                for (int j = 0; j < cameraGroup.getCameras().size(); j++) {
                    Camera camera = cameraGroup.getCameras().get(j);
                    // The snippet is the time the marker was created, not a time supplied by the
                    // server.
                    SimpleDateFormat formater = new SimpleDateFormat("dd-MM-yyyy hh:mm aa");
                    Date pastDate = new Date();
                    String markerSnippet = formater.format(pastDate);
                    Marker marker = googleMap.addMarker(new MarkerOptions().position(new LatLng(camera.getLat(), camera.getLon()))
                            .title(camera.getName()).snippet(markerSnippet).icon(BitmapDescriptorFactory.fromResource(R.drawable.camera_pin)));
                    // Tag 3 routes this marker to the camera dialog in the info window adapter.
                    marker.setTag(3);
                    cameraMarkerList.add(marker);
                    // Marker ids are the keys the info window uses to find the camera image.
                    cameraMarkers.put(marker.getId(), camera.getImageUrl());
                    cameraMarkersId.put(String.valueOf(camera.getCameraID()), marker.getId());

                    builder.include(marker.getPosition());
                }
            }
        }
    }

    // Our handler for received Intents. This will be called whenever an Intent
    // with an action named "map-zoom-change" is broadcasted.
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On a zoom-change broadcast the trails and labels are taken off the map; markerArray
            // is cleared and both are redrawn by the next status result.
            Timber.d("broadcast receive map zoom polylines:" + polylines.size() + "marker array size:" + markerArray.size());
            for (Polyline polyline : polylines) {
                polyline.remove();
            }
            for (Marker marker : markerArray) {
                marker.remove();
            }
            polylines.clear();
        }
    };
    /**
     * Background counterpart of GetVehicleList, used by userViewSelected; it sends the same
     * request and hands the result to postGetVehicleList.
     */
    @Background
    void getVehicleList() {
        // Posted to the UI thread through its @UiThread annotation, so the dialog shows while this
        // method continues.
        preGetVehicleList();
        Timber.d("mActivity:" + mActivity);
        List<Vehicle> vehicleList = null;

        if (mActivity != null) {
            // Missing preferences default to empty strings and server id 0.
            String application_id = settings.getString("application_id", "");
            String sessionId = settings.getString("session_id", "");
            int serverId = settings.getInt("server_id", 0);
            // Headers are set on the shared client before each request so the current session id
            // from preferences is used.
            apiRetrieval.setHeader("sessionid", sessionId);
            apiRetrieval.setHeader("consumer_secret", "YOUR_CONSUMER_SECRET");
            try {
                APIRetrievalHandler apiRetrievalHandler = new APIRetrievalHandler(getContext());
                // Uses the last known location from the host activity's location service, or 0.0,
                // 0.0 when none exists; the host must be a MainDrawerActivity, and any exception
                // leaves the list null.
                if (((MainDrawerActivity) mActivity).fusedLocationService.getLocation() == null) {
                    vehicleList = apiRetrievalHandler.getVehicleList(sessionId, query, 99999, 0, application_id, sortCol, sortOrder, String.valueOf(selectedViewId), serverId, 0.0, 0.0, "");
                } else {
                    vehicleList = apiRetrievalHandler.getVehicleList(sessionId, query, 99999, 0, application_id, sortCol, sortOrder, String.valueOf(selectedViewId), serverId, ((MainDrawerActivity) mActivity).fusedLocationService.getLocation().getLatitude(), ((MainDrawerActivity) mActivity).fusedLocationService.getLocation().getLongitude(), "");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Always called, with null when the request failed or no activity was attached.
        postGetVehicleList(vehicleList);
    }


    @UiThread
    void preGetVehicleList() {
        pd.show();
    }

    /**
     * Runs on the UI thread; a null result keeps the previous vehicles, and a view change then
     * triggers a status load on the shared pool.
     */
    @UiThread
    void postGetVehicleList(List<Vehicle> result) {
        Timber.d("Vehicle list result:" + result);
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
        // Hides the window's indeterminate progress indicator.
        mActivity.setProgressBarIndeterminateVisibility(Boolean.FALSE);
        if (result != null && mActivity != null) {
            vehicleList.clear();
            vehicleList.addAll(result);

        }
        if (userViewChange == true) {
            new GetVehicleStatusList().executeOnExecutor(FULL_TASK_EXECUTOR);
        }
    }

    /**
     * Draws a bold, centred text onto a mutable ARGB_8888 copy of a drawable, needed because
     * Canvas cannot draw on the immutable bitmap that decodeResource returns.
     */
    private Bitmap writeTextOnDrawable(int drawableId, String text) {
        Timber.d("drawable id:" + drawableId + "get application context resource:" + mActivity.getResources()
                + " decode resource:" + BitmapFactory.decodeResource(mActivity.getResources(), drawableId));
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inJustDecodeBounds = false;
        Bitmap bm = BitmapFactory.decodeResource(mActivity.getResources(), drawableId, bitmapOptions)
                .copy(Bitmap.Config.ARGB_8888, true);
        Typeface tf = Typeface.create("Helvetica", Typeface.BOLD);
        // The text starts at 11 dp; if its measured width is at least the bitmap width minus 4 px
        // it drops to 7 dp, e.g. a 48 px wide icon switches once the text reaches 44 px.
        int textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 11, mActivity.getResources().getDisplayMetrics());
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        paint.setTypeface(tf);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(textSize);
        Rect textRect = new Rect();
        paint.getTextBounds(text, 0, text.length(), textRect);
        Canvas canvas = new Canvas(bm);
        int smallTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, mActivity.getResources().getDisplayMetrics());
        // Use a smaller text size when the text does not fit the icon
        if (textRect.width() >= (canvas.getWidth() - 4)) {
            paint.setTextSize(smallTextSize);
        }
        int xPos = (canvas.getWidth() / 2) - 2;
        // Since ascent is negative, subtracting half of descent plus ascent centres the glyphs
        // vertically, e.g. height 60, ascent −20, descent 6 gives 30 + 7 = 37.
        int yPos = (int) ((canvas.getHeight() / 2) - ((paint.descent() + paint.ascent()) / 2));
        canvas.drawText(text, xPos, yPos, paint);
        return bm;
    }

    /**
     * First vehicle load: shows vehiclePd, fetches the list on the serial executor, then always
     * starts a status load.
     */
    class GetVehicleList extends AsyncTask<String, String, List<Vehicle>> {

        protected void onPreExecute() {
            vehiclePd.show();
        }

        protected List<Vehicle> doInBackground(String... params) {
            // Stays null when no activity is attached or the request throws.
            List<Vehicle> vehicleList = null;
            URLEncoder.encode(query);
            Timber.d("mActivity:" + mActivity);
            if (mActivity != null) {
                String application_id = settings.getString("application_id", "");
                String sessionId = settings.getString("session_id", "");
                int serverId = settings.getInt("server_id", 0);
                apiRetrieval.setHeader("sessionid", sessionId);
                apiRetrieval.setHeader("consumer_secret", "YOUR_CONSUMER_SECRET");
                try {
                    APIRetrievalHandler apiRetrievalHandler = new APIRetrievalHandler(getContext());
                    // No location sends 0.0, 0.0; the host must be a MainDrawerActivity, and a
                    // failed cast is caught like any other error.
                    if (((MainDrawerActivity) mActivity).fusedLocationService.getLocation() == null) {
                        vehicleList = apiRetrievalHandler.getVehicleList(sessionId, query, 99999, 0, application_id, sortCol, sortOrder, String.valueOf(selectedViewId), serverId, 0.0, 0.0, "");
                    } else {
                        vehicleList = apiRetrievalHandler.getVehicleList(sessionId, query, 99999, 0, application_id, sortCol, sortOrder, String.valueOf(selectedViewId), serverId, ((MainDrawerActivity) mActivity).fusedLocationService.getLocation().getLatitude(), ((MainDrawerActivity) mActivity).fusedLocationService.getLocation().getLongitude(), "");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return vehicleList;
        }

        /**
         * Returns the outer fragment's current selected view id.
         */
        public int getSelectedViewId() {
            return selectedViewId;
        }

        protected void onPostExecute(List<Vehicle> result) {
            mActivity.setProgressBarIndeterminateVisibility(Boolean.FALSE);
            // The load finished in time, so the 10 s watchdog is cancelled.
            getVehicleListHandler.removeCallbacks(getVehicleListRunnable);
            // On failure the previous contents stay, yet a status load still starts for whatever
            // vehicleList holds.
            if (result != null && mActivity != null) {
                vehicleList.clear();
                vehicleList.addAll(result);
            }
            GetVehicleStatusList getVehicleStatusList = new GetVehicleStatusList();
            getVehicleStatusList.execute();
        }
    }
    /**
     * Polls fresh status for every loaded vehicle, merges it into vehicleList by user id, then
     * redraws labels and trails and, on the first load, fills the cluster manager and recentres
     * the camera.
     */
    class GetVehicleStatusList extends AsyncTask<String, String, List<Vehicle>> {
        List<Vehicle> polledVehicles;

        protected void onPreExecute() {
            // Snapshotting on the UI thread lets doInBackground iterate without touching
            // vehicleList while the UI thread may replace its contents.
            polledVehicles = new ArrayList<Vehicle>(vehicleList);
        }

        protected List<Vehicle> doInBackground(String... params) {
            String application_id = settings.getString("application_id", "");
            String sessionId = settings.getString("session_id", "");
            int serverId = settings.getInt("server_id", 0);
            int userViewId = settings.getInt("view_id", 0);
            apiRetrieval.setHeader("sessionid", sessionId);
            apiRetrieval.setHeader("consumer_secret", "YOUR_CONSUMER_SECRET");
            String userIds = "";
            // Builds a comma-separated id list, e.g. ids 12, 34, 56 give "12,34,56"; null entries
            // add nothing, and an empty snapshot sends an empty string.
            if (polledVehicles.size() != 0) {
                for (int i = 0; i < polledVehicles.size(); i++) {
                    Vehicle selectedItem = polledVehicles.get(i);
                    if (i == 0) {
                        if (selectedItem != null) {
                            userIds = String.valueOf(selectedItem.getUserId());
                        }
                    } else {
                        if (selectedItem != null) {
                            userIds += "," + String.valueOf(selectedItem.getUserId());
                        }
                    }
                }
            }

            List<Vehicle> vehicleList = null;

            try {
                // The status request goes through WebAPI with the view id stored under "view_id"
                // in preferences, not selectedViewId.
                WebAPI apiRetrievalHandler = new WebAPI();
                new APIRetrievalHandler(getContext());
                if (((MainDrawerActivity) mActivity).fusedLocationService.getLocation() == null) {
                    vehicleList = apiRetrievalHandler.getVehicleInfoList(sessionId, application_id, String.valueOf(userViewId), userIds, serverId, 0.0, 0.0, false);
                } else {
                    vehicleList = apiRetrievalHandler.getVehicleInfoList(sessionId, application_id, String.valueOf(userViewId), userIds, serverId, ((MainDrawerActivity) mActivity).fusedLocationService.getLocation().getLatitude(), ((MainDrawerActivity) mActivity).fusedLocationService.getLocation().getLongitude(), false);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Null when the request throws, in which case onPostExecute changes nothing after
            // closing the dialog.
            return vehicleList;
        }

        protected void onPostExecute(List<Vehicle> result) {

            // The dialog is closed only if the activity is not finishing, and any error while
            // closing is ignored.
            if (vehiclePd != null && vehiclePd.isShowing()) {
                try {
                    if (!mActivity.isFinishing()) {
                        vehiclePd.dismiss();
                    }
                } catch (Exception e) {
                }
            }

            Timber.d("vehicle status on post: " + result);
            if (result != null) {
                for (int i = 0; i < result.size(); i++) {
                    Vehicle vehicleStatus = result.get(i);
                    // Each status updates the first vehicle with the same user id and stops;
                    // vehicles without a returned status keep their old values.
                    for (int j = 0; j < vehicleList.size(); j++) {
                        Vehicle vehicle = vehicleList.get(j);
                        if (vehicleStatus.getUserId() == vehicle.getUserId()) {
                            vehicle.setSpeed(vehicleStatus.getSpeed());
                            vehicle.setLat(vehicleStatus.getLat());
                            vehicle.setLon(vehicleStatus.getLon());
                            vehicle.setDistance(vehicleStatus.getDistance());
                            vehicle.setAltitude(vehicleStatus.getAltitude());
                            vehicle.setCurrentLocation(vehicleStatus.getCurrentLocation());
                            vehicle.setHeading(vehicleStatus.getHeading());
                            vehicle.setTrackPointTimestamp(vehicleStatus.getTrackPointTimestamp());
                            vehicle.getMessages().clear();
                            vehicle.getMessages().addAll(vehicleStatus.getMessages());
                            vehicle.getEvent().clear();
                            vehicle.getEvent().addAll(vehicleStatus.getEvent());
                            vehicle.setTimeAgo(vehicleStatus.getTimeAgo());
                            // The time stamp is filled from the track point time stamp of the
                            // status.
                            vehicle.setTimeStamp(vehicleStatus.getTrackPointTimestamp());
                            vehicle.setOnlineStatus(vehicleStatus.getOnlineStatus());
                            vehicle.setConnectionTimestamp(vehicleStatus.getConnectionTimeStamp());
                            break;
                        }
                    }
                }

                for (int i = 0; i < vehicleList.size(); i++) {
                    Vehicle vehicle = vehicleList.get(i);
                    // Every vehicle leaves the loading state, whether or not a status was returned
                    // for it.
                    vehicle.setLoadingStatusBoolean(false);
                }
                // On the first load the cluster items are dropped and re-added from vehicleList so
                // the manager holds the merged vehicles.
                if (firstLoad == true) {
                    mClusterManager.clearItems();
                }
                // All trails and labels are removed before being rebuilt below, so each result
                // draws them afresh.
                for (Polyline polyline : polylines) {
                    polyline.remove();
                }
                for (Marker marker : markerArray) {
                    marker.remove();
                }
                polylines.clear();
                markerArray.clear();
                if (firstLoad) {
                    Timber.d("vehicle status first load: " + firstLoad + "vehicle list:" + vehicleList.size() + "cluster manager:" + String.valueOf(mClusterManager));
                    mClusterManager.addItems(vehicleList);
                    userViewChange = false;
                }
                // The marker collection holds the individual vehicle markers currently rendered;
                // vehicles folded into a cluster marker get no label or trail this round. The copy
                // avoids iterating the live collection while markers are added.
                Collection<Marker> markers = mClusterManager.getMarkerCollection().getMarkers();
                ArrayList<Marker> result1 = new ArrayList<Marker>(markers);

                if (getContext() != null) {
                    for (Marker marker : result1) {

                        for (int j = 0; j < vehicleList.size(); j++) {

                            Vehicle vehicle = vehicleList.get(j);
                            // Markers are matched to vehicles by name, ignoring case; the renderer
                            // set each marker's title to its vehicle's name.
                            if (vehicle.getName().equalsIgnoreCase(marker.getTitle())) {
                                IconGenerator iconFactory = new IconGenerator(getContext());
                                iconFactory.setBackground(TRANSPARENT_DRAWABLE);
                                // The padded name becomes a text-only label; anchor 0.5, 2.0
                                // places its bottom one label height above the vehicle position,
                                // and the large z-index draws it over other markers.
                                Bitmap iconBitmap = iconFactory.makeIcon(" " + vehicle.getName() + " ");
                                Marker eventMarker = googleMap.addMarker(new MarkerOptions()
                                        .position(new LatLng(vehicle.getLat(), vehicle.getLon()))
                                        .icon(BitmapDescriptorFactory.fromBitmap(iconBitmap))
                                        .anchor(0.5f, 2.0f));
                                eventMarker.setTag(1);
                                eventMarker.setZIndex(100000f);
                                markerArray.add(eventMarker);
                                marker.setRotation((float) vehicle.getHeading());
                                marker.setAnchor(0.5f, 0.5f);
                                // A position of exactly 0.0 in either coordinate leaves the marker
                                // where it was.
                                if (vehicle.getLat() != 0.0 && vehicle.getLon() != 0.0) {
                                    marker.setPosition(new LatLng(vehicle.getLat(), vehicle.getLon()));
                                }
                                Timber.d("vehicle name = " + vehicle.getName() + " name:" + marker.getTitle() + "vehicle lat:" + vehicle.getLat() + "vehicle lon:" + vehicle.getLon());
                                if (googleMap != null) {
                                    // Caps the trail: with 11 points the oldest is dropped before
                                    // adding, so a trail holds at most 11 points.
                                    if (vehicle.getVehiclePoints().size() > 10) {
                                        vehicle.getVehiclePoints().remove(0);
                                    }
                                    vehicle.addVehiclePoints(new LatLng(vehicle.getLat(), vehicle.getLon()));
                                    // 7 px red line; geodesic makes each segment follow the
                                    // earth's curvature.
                                    PolylineOptions options = new PolylineOptions().width(7).color(Color.RED).geodesic(true);
                                    Timber.d("vehiclePoints size:" + vehicle.getVehiclePoints().size());
                                    for (int z = 0; z < vehicle.getVehiclePoints().size(); z++) {
                                        LatLng point = vehicle.getVehiclePoints().get(z);
                                        Timber.d("vehiclePoints point:" + point.latitude);
                                        options.add(point);
                                    }
                                    polylines.add(googleMap.addPolyline(options));
                                }
                            }
                        }
                    }
                    float googleMapZoom = googleMap.getCameraPosition().zoom;
                    Timber.d("google map zoom level:" + googleMapZoom);
                    CameraUpdate center = CameraUpdateFactory.newLatLng(new LatLng(1.3667, 103.8));
                    // On the first load the camera recentres on the fixed point and alternates
                    // zoom: 11 becomes 12, anything else becomes 11, so the zoom set in onMapReady
                    // (12) normally animates to 11.
                    if (firstLoad) {
                        firstLoad = false;
                        if (googleMapZoom == 11.0f) {
                            CameraUpdate zoom = CameraUpdateFactory.zoomTo(12.0f);
                            googleMap.moveCamera(center);
                            googleMap.animateCamera(zoom);
                        } else {
                            CameraUpdate zoom = CameraUpdateFactory.zoomTo(11.0f);
                            googleMap.moveCamera(center);
                            googleMap.animateCamera(zoom);
                        }
                    }
                }
            }
        }
    }

    /**
     * Renders each vehicle marker with the truck icon, the vehicle's name as title and its heading
     * as rotation, and records the marker in eventMarkerMap.
     */
    class MyClusterRenderer extends DefaultClusterRenderer<Vehicle> {
        public MyClusterRenderer(Context context, GoogleMap map, ClusterManager<Vehicle> clusterManager) {
            super(context, map, clusterManager);
        }

        @Override
        protected void onBeforeClusterItemRendered(Vehicle cluster, MarkerOptions markerOptions) {
            super.onBeforeClusterItemRendered(cluster, markerOptions);
            int height = 100;
            int width = 100;
            Bitmap gpsLogoResized = null;
            BitmapDrawable bitmapdraw = null;
            bitmapdraw = (BitmapDrawable) getResources().getDrawable(R.drawable.truck_map_icon);
            Bitmap b = bitmapdraw.getBitmap();
            gpsLogoResized = Bitmap.createScaledBitmap(b, width, height, false);
            // The icon is used at its decoded resource size.
            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.truck_map_icon);
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon)).title(cluster.getName());
            // The centred anchor makes the icon rotate about its middle, and the title is what the
            // status task and search later match on.
            markerOptions.rotation((float) cluster.getHeading());
            markerOptions.anchor(0.5f, 0.5f);
            Timber.d("on cluster item before rendered polylines count:" + polylines.size() + "marker array count:" + markerArray.size());
        }

        @Override
        protected void onClusterItemRendered(Vehicle cluster, Marker marker) {
            super.onClusterItemRendered(cluster, marker);
            // Tag 1 marks a vehicle marker; the marker-to-vehicle entry lets the info window and
            // click listener find the vehicle.
            marker.setTag(1);
            eventMarkerMap.put(marker, cluster);
        }
    }

    /**
     * Converts dp to pixels, rounding by adding 0.5 before truncation, e.g. 10 dp at density 2.625
     * gives 26.25 + 0.5 = 26.
     */
    public static int convertToPixels(Context context, int nDP) {

        final float conversionScale = context.getResources().getDisplayMetrics().density;

        return (int) ((nDP * conversionScale) + 0.5f);

    }

    /**
     * Switches to another view: clears every marker, label, trail and overlay from the map, stores
     * the id, sets both flags and reloads through the background getVehicleList, whose result
     * triggers a status load that re-adds items. Always returns true.
     */
    public boolean userViewSelected(int viewId) {
        mClusterManager.clearItems();
        googleMap.clear();
        selectedViewId = viewId;

        firstLoad = true;
        userViewChange = true;
        getVehicleList();
        return true;
    }

    /**
     * Debounces search: textRunnable runs 500 ms after the last keystroke.
     */
    private Handler textHandler = new Handler();
    String[] popUpSearchContent;

    /**
     * Builds a drop-down popup listing popUpSearchContent, as wide as the search field and only as
     * tall as its content.
     */
    public PopupWindow popupWindowVehicleName() {
        PopupWindow popupWindow = new PopupWindow(mActivity);

        // the drop down list is a list view
        ListView listView = new ListView(mActivity);
        listView.setAdapter(vehicleDropDownAdapter(popUpSearchContent));
        // set the item click listener
        listView.setOnItemClickListener(new VehicleDropdownOnItemClickListener());
        // some other visual settings
        popupWindow.setWidth(editsearch.getWidth());
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // set the list view as pop up window content
        popupWindow.setContentView(listView);
        return popupWindow;
    }

    /**
     * Items are "name::userId" strings; each row shows the name and keeps the id as its tag.
     */
    private ArrayAdapter<String> vehicleDropDownAdapter(String[] strings) {
        ArrayAdapter<String> eventDropDownAdapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_list_item_1, strings) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // e.g. "Truck 7::1042" shows "Truck 7" and tags the row with "1042".
                String[] vehicleFields = getItem(position).split("::");
                final String text = vehicleFields[0];
                String vehicleId = vehicleFields[1];
                TextView listItem = new TextView(mActivity);

                listItem.setText(text);
                listItem.setTag(vehicleId);
                listItem.setTextSize(22);
                listItem.setPadding(10, 10, 10, 10);
                listItem.setTextColor(Color.WHITE);
                listItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupWindowVehicleName.dismiss();
                        String vehicleId = v.getTag().toString();
                        String value_to_display = "Vehicle ID is: " + vehicleId;
                        Toast.makeText(getContext(), value_to_display, Toast.LENGTH_SHORT).show();
                        for (int j = 0; j < vehicleList.size(); j++) {
                            // Zooms to level 18 on the vehicle with this user id.
                            if (Integer.valueOf(vehicleId) == vehicleList.get(j).getUserId()) {
                                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(vehicleList.get(j).getLat(), vehicleList.get(j).getLon()), 18f), new GoogleMap.CancelableCallback() {
                                    @Override
                                    public void onFinish() {
                                        // 2 s after the camera stops, shows the info window of
                                        // every item marker whose title equals the selected name,
                                        // ignoring case; a vehicle still inside a cluster marker
                                        // gets none.
                                        Handler mainHandler = new Handler();
                                        mainHandler.postDelayed(new Runnable() {
                                            public void run() {
                                                List<Marker> markerList = new ArrayList<Marker>();
                                                for (Marker marker : mClusterManager.getMarkerCollection().getMarkers()) {
                                                    markerList.add(marker);
                                                }
                                                for (int i = 0; i < markerList.size(); i++) {
                                                    Timber.d("marker title:" + markerList.get(i).getTitle());
                                                    if (markerList.get(i).getTitle().equalsIgnoreCase(text)) {
                                                        markerList.get(i).showInfoWindow();
                                                    }
                                                }
                                            }
                                        }, 2000);

                                    }

                                    @Override
                                    public void onCancel() {

                                    }
                                });
                            }
                        }

                    }
                });
                return listItem;
            }
        };
        return eventDropDownAdapter;
    }

    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable arg0) {
            // Empty text is ignored, so the previous query and popup remain.
            String filterString = editsearch.getText().toString().toLowerCase(Locale.getDefault());
            if (filterString.length() > 0) {
                query = filterString;
                // Restarting the delay on each change means typing "t", "tr", "tru" within 500 ms
                // runs one search for "tru".
                textHandler.removeCallbacks(textRunnable);
                textHandler.postDelayed(textRunnable, 500);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
        }
    };

    /**
     * Case-insensitive substring test; LITERAL makes characters such as "." or "(" match
     * themselves. An empty search string matches everything, and a null or empty str matches
     * nothing.
     */
    public boolean containsIgnoreCase(String str, String searchStr) {
        if (searchStr.equals("")) {
            return true;
        } else if (str == null || searchStr == null || str.equals(""))
            return false;
        Pattern pattern = Pattern.compile(searchStr, Pattern.CASE_INSENSITIVE | Pattern.LITERAL);
        Matcher matcher = pattern.matcher(str);
        return matcher.find();
    }

    List<Vehicle> searchResultList = new ArrayList<Vehicle>();
    /**
     * Filters vehicleList by the current query into searchResultList and "name::userId" strings,
     * then replaces the popup; with no matches any open popup is closed and none is shown.
     */
    private Runnable textRunnable = new Runnable() {
        @Override
        public void run() {
            searchResultList.clear();
            List<String> searchContents = new ArrayList<String>();
            for (int i = 0; i < vehicleList.size(); i++) {
                String vehicleName = vehicleList.get(i).getName();
                Timber.d("vehice Name:" + vehicleName + "query:" + query);

                if (containsIgnoreCase(vehicleName, query)) {
                    System.out.println("Found " + query
                            + " within " + vehicleName + ".");
                    searchResultList.add(vehicleList.get(i));
                    String vehicleSearchContent = vehicleName + "::" + vehicleList.get(i).getUserId();
                    searchContents.add(vehicleSearchContent);
                }
            }

            // Copied into an array because the adapter is built from popUpSearchContent.
            popUpSearchContent = new String[searchContents.size()];
            searchContents.toArray(popUpSearchContent);

            Timber.d("edit search get root view:" + String.valueOf(editsearch));
            if (popupWindowVehicleName != null && popupWindowVehicleName.isShowing()) {
                popupWindowVehicleName.dismiss();
                if (popUpSearchContent.length != 0) {
                    popupWindowVehicleName = popupWindowVehicleName();
                    popupWindowVehicleName.showAsDropDown(editsearch, -5, 0);
                }
            } else {
                if (popUpSearchContent.length != 0) {
                    popupWindowVehicleName = popupWindowVehicleName();
                    popupWindowVehicleName.showAsDropDown(editsearch, -5, 0);
                }
            }

        }
    };

    final String PREFS_NAME = "MyPrefsFile";


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears existing items before inflating so repeated menu creation does not duplicate
        // them.
        menu.clear();
        inflater.inflate(R.menu.vehicle_overview_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);

        MenuItem searchMenuItem = menu.findItem(R.id.menu_search);
        View actionView = MenuItemCompat.getActionView(searchMenuItem);
        RelativeLayout cl = (RelativeLayout) actionView;
        editsearch = (EditText) cl.findViewById(R.id.searchEditText);
        editsearch.addTextChangedListener(textWatcher);
        editsearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search key is consumed without starting a search; results come only from the
                // text watcher.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    Timber.d("0000 searching editsearch");
                    return true;
                }
                return false;
            }

        });
        MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.menu_search),
                new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        return true; // Return true to collapse action view
                    }

                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        editsearch.requestFocus();
                        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        // Forces the soft keyboard open when the search view expands.
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                        return true; // Return true to expand action view
                    }
                });
        // The refresh item is the live toggle: turning live off stops the poll, turning it on
        // polls at once and restarts the 6 s chain. Returning false lets normal menu handling
        // continue.
        final MenuItem menuRefresh = menu.findItem(R.id.menu_refresh);
        menuRefresh.setIcon(getResources().getDrawable(R.drawable.live_icon));
        menuRefresh.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (isLive) {
                    menuRefresh.setIcon(getResources().getDrawable(R.drawable.live_off_icon));
                    handler.removeCallbacks(runnable);
                } else {
                    runnable.run();
                    menuRefresh.setIcon(getResources().getDrawable(R.drawable.live_icon));
                }
                isLive = !isLive;
                return false;
            }
        });

    }

    /**
     * Row click handler for the drop-down list: fades the row, closes the popup and toasts the
     * vehicle id stored in the row's tag.
     */
    public class VehicleDropdownOnItemClickListener implements AdapterView.OnItemClickListener {
        String TAG = "DogsDropdownOnItemClickListener.java";

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            Context context = view.getContext();

            // for improved animation
            Animation myFadeInAnimation = AnimationUtils.loadAnimation(view.getContext(), android.R.anim.fade_in);
            // A 10 ms fade so the row gives visible feedback before the popup closes.
            myFadeInAnimation.setDuration(10);
            view.startAnimation(myFadeInAnimation);

            // dismiss the pop up
            popupWindowVehicleName.dismiss();

            String selectedItemText = ((TextView) view).getTag().toString();
            String value_to_display = "Vehicle ID is: " + selectedItemText;
            Toast.makeText(context, value_to_display, Toast.LENGTH_SHORT).show();
        }
    }

}
