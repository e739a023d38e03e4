/*
 * Lets the user place a job on a map, choose a worker and a time, and send it to the server.
 * onCreate reads an optional Job from the launching intent, wires the views and starts loading the
 * vehicle list; when a Job is supplied it also starts a reverse lookup of its start point. Address
 * searches and camera moves run background tasks that write coordinates and an address into the
 * shared job and into the address fields. The save button sends the description, chosen vehicle,
 * selected date, map-center coordinates and typed address. The vehicle load, the dispatch and the
 * initial reverse lookup each have a Handler runnable that cancels the task and closes its dialog
 * after a fixed delay, and each task removes that runnable when it finishes.
 */
package vallatra.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.vallatra.fleetmanager.R;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import vallatra.APIService.APIRetrieval;
import vallatra.APIService.APIRetrievalHandler;
import vallatra.APIService.APIRetrieval_;
import vallatra.classes.Job;
import vallatra.classes.Poi;
import vallatra.classes.PoiCategory;
import vallatra.classes.Vehicle;
import vallatra.switchbutton.SwitchButton;
import vallatra.utils.Constants;
import vallatra.utils.GPSTracker;
import vallatra.utils.WebAPI;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.telegram.messenger.ApplicationLoader;

import timber.log.Timber;

public class JobDispatchMapActivity extends AppCompatActivity implements GoogleMap.OnMarkerClickListener,GoogleMap.OnMapLongClickListener, AdapterView.OnItemSelectedListener,OnMapReadyCallback{
    EditText jobDescTextView;
    /**
     * tvPoi is only assigned when the map builds an info window, so code that updates it checks
     * for null first.
     */
    TextView tvPoi,poiAddTextView;
    ImageButton searchButton;
    EditText jobSearchAddEditText;
    ImageView jobImageMarker;
    Button saveButton;
    Spinner vehicleSpinner;
    SwitchButton autoDispatch;
    RelativeLayout searchAddressLayout;
    /**
     * Null until onMapReady runs; zoomToLocation and the save confirmation both dereference it.
     */
    private GoogleMap googleMap;
    private SupportMapFragment mapFragment;
    private boolean addPoiBoolean = false;
    /**
     * pd is shared by the dispatch, the address search and the initial reverse lookup, and each
     * task sets its own title before showing it; vehiclePd is used only by the vehicle-list load.
     * Both are non-cancelable, so the user waits for the task or its timeout.
     */
    SweetAlertDialog pd,vehiclePd;
    /**
     * Starts as the current time in onCreate and is replaced by the picker; CreateJobAPICall
     * formats it into the request.
     */
    Date selectedDate;
    /**
     * Comes from the intent's "job" parcelable or is a new Job. The geocoding tasks write start
     * coordinates and address into it, and the info window and navigate menu read its description.
     */
    private Job job;
    APIRetrieval apiRetrieval = new APIRetrieval_(this);
    boolean endOfList;
    List<PoiCategory> poiCat = new ArrayList<PoiCategory>();
    ArrayAdapter<String> adapter;
    String query;
    int mult;
    private static final int NO_OF_EVENTS = 1;
    Calendar cal;
    /**
     * Today's date parts, captured once in onCreate; day feeds dayString.
     */
    int day, month, year;
    EditText dateEditText;
    String dayString;
    String selectedLocAddress = "";
    /**
     * workerNameList and workerList are kept index-aligned, so the name at position i belongs to
     * the vehicle at position i. Both are refilled in GetVehicleList.onPostExecute.
     */
    List<String> workerNameList = new ArrayList<>();
    List<Vehicle> workerList = new ArrayList<>();
    /**
     * getLocation may return null when no fix is available, so every caller checks it before
     * reading coordinates.
     */
    public GPSTracker fusedLocationService;
    public boolean watch = true;
    /**
     * Counts spinner selection callbacks so that the first one, fired when the adapter is
     * installed, is ignored.
     */
    private int m_intSpinnerInitiCount= 0;
    /**
     * 0 means no worker is chosen, and the save button refuses to dispatch in that state. After
     * the list loads it holds the first vehicle's user id.
     */
    int selectedVehicleId = 0;
    /**
     * Camera target captured when the user confirms the dispatch; these are the coordinates that
     * are sent.
     */
    double selectedLat, selectedLon;
    boolean firstLoad = false;
    /**
     * Each Handler/Runnable pair below is a timeout: the runnable cancels its task and dismisses
     * the dialog, and the task's onPostExecute removes the runnable when the task finishes first.
     */
    private Handler reverserHandler;
    private Handler jobHandler;
    private Runnable reverseRunnable;
    private Runnable jobRunnable;
    /**
     * Shared preferences file from which the background tasks read the session id, application id,
     * server id and user id.
     */
    final String PREFS_NAME = "MyPrefsFile";
    private Handler getVehicleListHandler;
    private Runnable getVehicleListRunnable;


    /**
     * Moves the camera instantly to latLng at zoom z, then animates it with a zoom-in step
     * followed by a two-second zoom to z. The address search calls it with zoom 17.
     */
    private void zoomToLocation(LatLng latLng,int z) {
       this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng,z));
        this.googleMap.animateCamera(CameraUpdateFactory.zoomIn());
        this.googleMap.animateCamera(CameraUpdateFactory.zoomTo(z), 2000, null);
    }
    @Override
    public boolean onMarkerClick(Marker marker) {
        Timber.d("marker position:"+marker.getPosition().latitude);
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Get tracker.
        Tracker t = ((ApplicationLoader) this.getApplication()).getDefaultTracker();

        // Set screen name.
        t.setScreenName("Job Dispatch Map Screen");

        // Send a screen view.
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onStop() {
        super.onStop();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set on every creation.
        firstLoad = true;
        // Points the injected API client at the configured server before any call is made.
        apiRetrieval.setRootUrl(Constants.GPS_GATE_SERVER);

        fusedLocationService = new GPSTracker(this);

        // The progress dialog for the dispatch, address search and initial lookup; non-cancelable
        // so back presses cannot hide it while a request runs.
        pd = new SweetAlertDialog(this,SweetAlertDialog.PROGRESS_TYPE);
        pd.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        pd.setTitleText("Dispatching Job...");
        pd.setCancelable(false);

        // Its title is replaced with "Getting Vehicle List..." in GetVehicleList.onPreExecute
        // before it is first shown.
        vehiclePd = new SweetAlertDialog(this,SweetAlertDialog.PROGRESS_TYPE);
        vehiclePd.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        vehiclePd.setTitleText("Dispatching Job...");
        vehiclePd.setCancelable(false);

        // The launching intent must carry an extras bundle. The "job" entry may be absent, which
        // leaves job null and leads to the new-job branch below.
        Bundle b = getIntent().getExtras();
        // Lets the bundle unparcel the Job with the app's class loader rather than the
        // framework's.
        b.setClassLoader(getClassLoader());
        job = (Job) b.getParcelable("job");

        cal = Calendar.getInstance();
        day = cal.get(Calendar.DAY_OF_MONTH);
        month = cal.get(Calendar.MONTH);
        year = cal.get(Calendar.YEAR);
        // Must run before any findViewById call below, or those lookups would return null.
        setContentView(R.layout.fragment_job_dispatch_map);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        searchAddressLayout = (RelativeLayout)findViewById(R.id.search_address_layout);
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // onMapReady arrives later on the main thread, so googleMap stays null for the rest of
        // onCreate.
        mapFragment.getMapAsync(this);
        vehicleSpinner = (Spinner)findViewById(R.id.vehicle_spinner);
        jobImageMarker = (ImageView)findViewById(R.id.jobImageMarker);
        autoDispatch = (SwitchButton)findViewById(R.id.autoDispatchToggle);
        // This adapter is backed directly by workerNameList, so clearing the adapter also empties
        // that list.
        adapter = new ArrayAdapter<String>(this,android.R.layout.simple_dropdown_item_1line,workerNameList);
        poiAddTextView = (TextView)findViewById(R.id.addressText);
        jobDescTextView = (EditText) findViewById((R.id.descText));
        jobSearchAddEditText = (EditText)findViewById(R.id.addressEditText);
        jobSearchAddEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Search action on the keyboard looks up the typed address
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    // Runs the same forward lookup as the search button, reading the address
                    // field's current text.
                    new ReverseGeocodingFromAddressTask(getBaseContext()).execute();

                    return true;
                }
                return false;
            }
        });
        searchButton = (ImageButton)findViewById(R.id.searchButton);
        saveButton = (Button)findViewById(R.id.saveButton);
        // Save stays disabled until a ReverseGeocodingTask completes and enables it.
        saveButton.setEnabled(false);
        dateEditText =(EditText)findViewById(R.id.dateEditText);
        dateEditText.requestFocus();
        // Pads single-digit days, so day 7 becomes "07" and day 15 stays "15".
        if (day < 10) {
            dayString ="0"+String.valueOf(day);
        }else {
            dayString = String.valueOf(day);
        }
        // Display format: two-digit day, month, four-digit year, a 12-hour clock and an AM/PM
        // marker.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy hh:mm aa");
        try{
            String dateString = sdf.format(new Date());
            dateEditText.setText(dateString);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        // The default dispatch time is the moment the screen opened, matching the text just shown.
        selectedDate = new Date();
        // The center marker image stays hidden until a camera move with a non-empty address field
        // shows it.
        jobImageMarker.setVisibility(View.GONE);
        dateEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker always opens at the current time rather than at the previously chosen
                // selectedDate.
                new SlideDateTimePicker.Builder(getSupportFragmentManager())
                        .setListener(listener)
                        .setInitialDate(new Date())
                        .build()
                        .show();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: worker first, then description. The confirmation dialog
                // appears only when both pass.
                if (selectedVehicleId == 0){
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(JobDispatchMapActivity.this, android.R.style.Theme_DeviceDefault_Dialog));
                    builder.setTitle("Error").setMessage("Please select a worker.")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                }else if (jobDescTextView.getText().length() == 0){
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(JobDispatchMapActivity.this, android.R.style.Theme_DeviceDefault_Dialog));
                    builder.setTitle("Error").setMessage("Job Description cannot be empty")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                }else{
                new SweetAlertDialog(JobDispatchMapActivity.this, SweetAlertDialog.WARNING_TYPE)
                        .setTitleText("Create Job" +jobDescTextView.getText().toString()+" ?")
                        .setConfirmText("Yes")
                        .setCancelText("Cancel")
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                sDialog.dismissWithAnimation();
                                // The job is placed at the current camera target, not at the
                                // coordinates the geocoding tasks stored in job.
                                LatLng mapCenter = googleMap.getCameraPosition().target;
                                 selectedLat = mapCenter.latitude;
                                selectedLon = mapCenter.longitude;
                                // If the timeout below cancels this task, AsyncTask skips
                                // onPostExecute, so no success or error dialog appears and only pd
                                // is closed.
                                final CreateJobAPICall createJobAPICall = new CreateJobAPICall();
                                createJobAPICall.execute();
                                jobHandler = new Handler();
                                jobRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        if (createJobAPICall.getStatus() == AsyncTask.Status.RUNNING) {
                                            createJobAPICall.cancel(true);
                                        }
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {

                                                if(pd.isShowing()){
                                                    pd.dismiss();
                                                }

                                            }
                                        });
                                    }
                                };
                                // The dispatch gets 30 seconds (30000 ms) before it is cancelled.
                                jobHandler.postDelayed(jobRunnable, 30000);
                            }
                        })
                        .show();
            }
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looks up the typed address; on success ReverseGeocodingFromAddressTask moves the
                // map to the result.
                new ReverseGeocodingFromAddressTask(getBaseContext()).execute();
            }
        });
        // With a supplied job, its start point is reverse-geocoded to fill the address fields and
        // enable save, with a 20-second timeout.
        if (job != null){
            final ReverseGeocodingTask reverseGeocodingTask = new ReverseGeocodingTask(getBaseContext());
            reverseGeocodingTask.execute(new LatLng(job.getStartLat(), job.getStartLon()));
            reverserHandler = new Handler();
            reverseRunnable = new Runnable() {
                @Override
                public void run() {
                    if (reverseGeocodingTask.getStatus() == AsyncTask.Status.RUNNING) {
                        reverseGeocodingTask.cancel(true);
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // pd is never shown by ReverseGeocodingTask, so this dismisses it only
                            // if another task left it open.
                            if(pd != null && pd.isShowing()){
                                pd.dismiss();
                            }

                        }
                    });
                }
            };
            reverserHandler.postDelayed(reverseRunnable, 20000);

        }else{
            jobSearchAddEditText.setHint("Please Key in an address...");
        }
        // Guarantees a Job object exists, because the geocoding tasks write into it without
        // creating one (except ReverseGeocodingTask's own guard).
        if (job == null){
            Timber.d("fused location service:" + fusedLocationService);
            Timber.d("fused location service:" + Constants.currentLocation);
            job = new Job();
        }
        // The vehicle list loads on every creation, with or without a supplied job. The timeout
        // below gives it 10 seconds.
        final GetVehicleList getVehicleList = new GetVehicleList();
        getVehicleList.execute();
        getVehicleListHandler = new Handler();
        getVehicleListRunnable = new Runnable() {
            @Override
            public void run() {
                if (getVehicleList.getStatus() == AsyncTask.Status.RUNNING) {
                    getVehicleList.cancel(true);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if(vehiclePd != null && vehiclePd.isShowing()){
                            vehiclePd.dismiss();
                        }

                    }
                });
            }
        };
        getVehicleListHandler.postDelayed(getVehicleListRunnable, 10000);
    }
    /**
     * Stores the picked time and shows it in the same 12-hour format used in onCreate. Cancelling
     * leaves the previous selection and text unchanged.
     */
    private SlideDateTimeListener listener = new SlideDateTimeListener(){

        @Override
        public void onDateTimeSet(Date date)
        {
            selectedDate = date;
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy hh:mm aa");
            try{
                String dateString = sdf.format(date);
                dateEditText.setText(dateString);
            }catch (Exception ex){
                ex.printStackTrace();
            }

        }
        // Optional cancel listener
        @Override
        public void onDateTimeCancel()

        {
        }
    };
    private Handler textHandler = new Handler();
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.poi_manage_map_menu,menu);
        // Both menu items are hidden, so their listeners only matter if the items are made
        // visible.
        MenuItem menuNavigate = (MenuItem)menu.findItem(R.id.menu_navigate);
        menuNavigate.setVisible(false);
        menuNavigate.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(JobDispatchMapActivity.this, android.R.style.Theme_DeviceDefault_Dialog));
                // Builds a "google.navigation:q=lat,lon" URI from the job's start coordinates and
                // opens it with ACTION_VIEW.
                builder.setTitle("Navigate").setMessage("Navigate to " + job.getDesc()+" ?")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                        Uri.parse("google.navigation:q="+job.getStartLat()+","+job.getStartLon()));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);

                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert).show();
                // Returning false lets the click also reach onOptionsItemSelected, which ignores
                // this item id.
                return false;
            }
        });
        MenuItem menuSave = (MenuItem)menu.findItem(R.id.menu_save);
        menuSave.setVisible(false);
        menuSave.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return false;
            }
        });
        return true;
    }
    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        // Shows the device-location layer; this requires location permission to be granted at
        // runtime.
        googleMap.setMyLocationEnabled(true);
        googleMap.setOnMarkerClickListener(this);
        // After the tiles load, centers on the device location at zoom 16, or on a fixed fallback
        // coordinate at zoom 10 when no fix exists.
        googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                if(googleMap!=null) {
                    googleMap.getMyLocation();
                    if (fusedLocationService.getLocation() != null) {
                        LatLng currentLocation = new LatLng(fusedLocationService.getLocation().getLatitude(), fusedLocationService.getLocation().getLongitude());
                        Timber.d("my location:" + currentLocation);
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, 16));
                    } else {
                        LatLng currentLocation = new LatLng(1.290270, 103.851959);
                        Timber.d("my location:" + currentLocation);
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, 10));
                    }
                }
            }
        });
        // Every camera change with text in the address field starts a new reverse lookup of the
        // map center without cancelling earlier ones, so their results are applied in the order
        // they complete.
        googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                //Only look up the map center when the jobSearchAddEditText is not empty
                if (jobSearchAddEditText.getText().length() > 0) {
                    jobImageMarker.setVisibility(View.VISIBLE);
                    poiAddTextView.setText("fetching location...");
                    LatLng mapCenter = googleMap.getCameraPosition().target;
                    new ReverseGeocodingTask(getBaseContext()).execute(mapCenter);
                }
            }
        });
        // Returning null from getInfoWindow keeps the default window frame and fills it with
        // getInfoContents, which shows the job description and hides the navigate icon.
        googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }
            @Override
            public View getInfoContents(final Marker marker) {
                View v  = getLayoutInflater().inflate(R.layout.info_window_poi_layout, null);
                marker.getPosition();
                tvPoi = (TextView) v.findViewById(R.id.poi_name);
                tvPoi.setText(job.getDesc());
                ImageButton navigatgeIcon = (ImageButton) v.findViewById(R.id.navigatgeIcon);
                navigatgeIcon.setVisibility(View.GONE);
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Timber.d("on click info window");
                    }
                });
                return v;
            }
        });
        // Tapping an info window starts navigation to that marker's position through the same URI
        // scheme as the navigate menu item.
        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse("google.navigation:q="+marker.getPosition().latitude+","+marker.getPosition().longitude));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        googleMap.setOnMapLongClickListener(this);
    }
    @Override
    public void onMapLongClick(LatLng latLng) {
    }
    /**
     * The activity is never registered as the spinner's listener; GetVehicleList installs its own
     * listener instead.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    }
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
    /**
     * Fetches the vehicles (workers) the user can dispatch to, fills the spinner, and selects the
     * first one by default.
     */
    class GetVehicleList extends AsyncTask<String, String, List<Vehicle>> {
        /**
         * Shows the progress dialog before loading the vehicle list
         */
        @Override
        protected void onPreExecute() {
            vehiclePd.setTitleText("Getting Vehicle List...");
            vehiclePd.show();

        }

        /**
         * Loads the vehicle list, passing the current location when known
         */
        protected List<Vehicle> doInBackground(String... args) {
            // Reads the session from the shared preferences file; a missing key yields an empty
            // string or 0, and that value is passed on as is.
            SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String appId = sharedPreferences.getString("application_id", "");
            String sessionId = sharedPreferences.getString("session_id", "");
            int serverId = sharedPreferences.getInt("server_id", 0);
                List<Vehicle> vehicles = null;
                try {
                    final WebAPI api = new WebAPI();
                    final APIRetrievalHandler apiRetrievalHandler = new APIRetrievalHandler(getBaseContext());
                    // With no location fix, 0 and 0 are passed as the coordinates. Any exception
                    // leaves vehicles null, which onPostExecute treats as nothing to show.
                    if (fusedLocationService.getLocation() == null) {
                        vehicles = apiRetrievalHandler.getVehicleList(sessionId,"",1000,mult,appId,4,0,String.valueOf(getSelectedViewId()),serverId,0,0,"");

                    }else{
                        vehicles = apiRetrievalHandler.getVehicleList(sessionId,"",1000,mult,appId,4,0,String.valueOf(getSelectedViewId()),serverId,fusedLocationService.getLocation().getLatitude(),fusedLocationService.getLocation().getLongitude(),"");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return vehicles;
        }
        /**
         * Reads the selected view id from the application object; it is passed to the request as a
         * string.
         */
        public int getSelectedViewId(){
            return ((ApplicationLoader) getApplication()).getSelectedViewId();
        }
        /**
         * Fills the worker spinner and dismisses the progress dialog
         * **/
        protected void onPostExecute(final List<Vehicle> vehicleList) {
            // Cancels the 10-second timeout now that the task has returned.
            getVehicleListHandler.removeCallbacks(getVehicleListRunnable);
               // On a null result the spinner and lists keep their previous contents, but the
               // dialog below is still dismissed.
               if (vehicleList != null) {
                    workerList.clear();
                    workerNameList.clear();
                    // Also empties workerNameList, which backs this adapter, before the loop
                    // refills it.
                    adapter.clear();
                    Timber.d("vehicle map result size:"+vehicleList.size());
                    for (int i = 0; i < vehicleList.size(); i++) {
                        Vehicle vehicle = vehicleList.get(i);
                        workerList.add(vehicle);
                        workerNameList.add(vehicle.getName());
                    }
                    // Copies the names into an array for the spinner's own adapter.
                    String vehicleStringList[] = new String[workerNameList.size()];
                    for (int i = 0;i <workerNameList.size();i++){
                        vehicleStringList[i] = workerNameList.get(i);
                    }
                    // Preselects the first worker so save works without touching the spinner. An
                    // empty list leaves selectedVehicleId unchanged, which is 0 on first load.
                    if (workerList.size() > 0) {
                        selectedVehicleId = workerList.get(0).getUserId();
                    }
                   ArrayAdapter<String> adapterSpinner = new ArrayAdapter<String>(JobDispatchMapActivity.this, android.R.layout.simple_spinner_item, vehicleStringList);
                    adapterSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    vehicleSpinner.setAdapter(adapterSpinner);
                    // The first callback comes from installing the adapter and only increments the
                    // counter. Later picks match the shown name against workerList ignoring case;
                    // the last match wins when names repeat, and no match leaves 0, which save
                    // rejects.
                    vehicleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            Timber.d("m init spinenr initi count:"+ m_intSpinnerInitiCount);
                            //ignore the first selection callback, fired when the adapter is set
                            if(m_intSpinnerInitiCount < 1){
                                m_intSpinnerInitiCount++;
                            }else{
                                Timber.d("vehicle spinner:"+vehicleSpinner.getSelectedItem().toString());
                                if (vehicleSpinner.getSelectedItem() == null){
                                    return ;
                                }
                                String vehicleName = vehicleSpinner.getSelectedItem().toString();
                                selectedVehicleId = 0;
                                for (int i = 0; i <workerList.size();i++){
                                    Vehicle vehicle = workerList.get(i);
                                    if (vehicle.getName().equalsIgnoreCase(vehicleName)){
                                        selectedVehicleId = workerList.get(i).getUserId();
                                    }
                                }
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                }
               // Runs whether or not the list arrived, so the dialog never stays open after the
               // task returns.
               vehiclePd.dismiss();


        }

    }
    /**
     * Sends the job request and reports the outcome. A successful result closes the activity once
     * the user confirms.
     */
    class CreateJobAPICall extends AsyncTask<String, String, String> {
        /**
         * Shows the progress dialog before dispatching the job
         */
        @Override
        protected void onPreExecute() {
            pd.setTitleText("Dispatching Job...");
            pd.show();
        }

        /**
         * Sends the new job to the server
         */
        protected String doInBackground(String... args) {
            // Takes the session values from the same preferences file as the vehicle load; user_id
            // is sent as the position id.
            SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            int serverId = sharedPreferences.getInt("server_id", 0);
            String sessionId = sharedPreferences.getString("session_id", "");
            String appId = sharedPreferences.getString("application_id", "");
            int positionId = sharedPreferences.getInt("user_id", 0);
            // The server receives a 24-hour "dd-MM-yyyy HH:mm" string, not the 12-hour text shown
            // in dateEditText.
            SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm");
            String formattedDate = df.format(selectedDate);
            Timber.d("create job api date:" + formattedDate);
                String result = null;
                try {
                    final WebAPI api = new WebAPI();
                    final APIRetrievalHandler apiRetrievalHandler = new APIRetrievalHandler(getBaseContext());
                        // The description, date and address are URL-encoded, while coordinates and
                        // the auto-dispatch flag are passed raw. Any exception leaves result null.
                        result = api.createJob(serverId, sessionId, appId, String.valueOf(positionId), String.valueOf(selectedVehicleId), URLEncoder.encode(jobDescTextView.getText().toString()), URLEncoder.encode(formattedDate), selectedLat, selectedLon, URLEncoder.encode(jobSearchAddEditText.getText().toString()), autoDispatch.isChecked());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return result;
        }

        /**
         * Dismisses the progress dialog and shows the result
         * **/
        protected void onPostExecute(final String result) {
            // Skips dismissing when the activity is finishing, and swallows any error from the
            // dismissal.
            if(pd != null && pd.isShowing()){
                try{
                    if(!isFinishing()) {
                        pd.dismiss();
                    }
                } catch (Exception e){
                }
            }
            // Removes the 30-second timeout so it cannot fire after the result has been shown.
            jobHandler.removeCallbacks(jobRunnable);
            // Any non-null result counts as success; the response content is not inspected.
            if (result == null) {
                new SweetAlertDialog(JobDispatchMapActivity.this, SweetAlertDialog.ERROR_TYPE)
                        .setTitleText("Job could not be added.")
                        .show();
                return;
            }
            new SweetAlertDialog(JobDispatchMapActivity.this, SweetAlertDialog.SUCCESS_TYPE)
                    .setTitleText("Successful!")
                    .setContentText("Job " + jobDescTextView.getText().toString() + " succesfully added.")
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismissWithAnimation();
                            finish();
                        }
                    })
                    .show();
        }

    }
    /**
     * Forward geocoding: turns the typed address into coordinates and an address, stores them in
     * job and moves the map there.
     */
    private class ReverseGeocodingFromAddressTask extends AsyncTask<String, Void,Poi> {
        Context mContext;
        public ReverseGeocodingFromAddressTask(Context context) {
            super();
            mContext = context;
        }
        // Finding the location of the typed address
        @Override
        protected void onPreExecute() {
            // Shares pd with the dispatch, so the title is reset on each search.
            pd.setTitleText("Getting Location...");
            pd.show();
        }
        @Override
        protected Poi doInBackground(String... params) {
            final WebAPI api = new WebAPI();
            final APIRetrievalHandler apiRetrievalHandler = new APIRetrievalHandler(getBaseContext());
            Poi poi = null;
            try {
                // Exceptions from the lookup leave poi null, which onPostExecute reports as
                // "Location not found".
                poi = api.getLocationFromString(jobSearchAddEditText.getText().toString());
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        return poi;
        }
        @Override
        protected void onPostExecute(Poi poi) {
            Timber.d("temp poi:" + poi);
            // A failed lookup leaves job and the fields unchanged.
            if (poi == null) {
                if (pd.isShowing() && !isFinishing()) {
                    pd.dismiss();
                }
                new SweetAlertDialog(JobDispatchMapActivity.this, SweetAlertDialog.ERROR_TYPE)
                        .setTitleText("Location not found")
                        .show();
                return;
            }
            // The lookup result overwrites the job's start coordinates and address.
            job.setStartLat(poi.getLat());
            job.setStartLon(poi.getLon());
            job.setStartLocation(poi.getAddress());
            Timber.d("job:" + poi);
            if(pd != null && pd.isShowing()){
                try{
                    if(!isFinishing()) {
                        pd.dismiss();
                    }
                } catch (Exception e){

                }
            }
            poiAddTextView.setText(job.getStartLocation());
            // The address field now holds the result, so the camera move from zoomToLocation below
            // triggers onCameraChange, which starts a ReverseGeocodingTask for the new map center.
            jobSearchAddEditText.setText(job.getStartLocation());
            if (tvPoi != null){
                tvPoi.setText(job.getStartLocation());
        }
            zoomToLocation(new LatLng(job.getStartLat(), job.getStartLon()), 17);
            searchButton.setEnabled(true);
        }
    }

    /**
     * Turns a coordinate into an address, stores it in job, fills the address fields and enables
     * save.
     */
    private class ReverseGeocodingTask extends AsyncTask<LatLng, Void, Poi> {
        Context mContext;
        public ReverseGeocodingTask(Context context) {
            super();
            mContext = context;
        }
        // Finding address using reverse geocoding
        @Override
        protected void onPreExecute() {
            // The placeholder makes the address field non-empty, so camera moves during the lookup
            // also trigger reverse lookups.
            jobSearchAddEditText.setText("Getting Location ... ");
            saveButton.setEnabled(false);
        }
        @Override
        protected Poi doInBackground(LatLng... params) {
            final WebAPI api = new WebAPI();
            final APIRetrievalHandler apiRetrievalHandler = new APIRetrievalHandler(getBaseContext());
            double latitude = params[0].latitude;
            double longitude = params[0].longitude;
            // Starts with an empty Poi, so on an exception onPostExecute reads that object's
            // values instead of a null.
            Poi poi = new Poi();
            try {
                poi = api.getStringFromLocation(latitude, longitude);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return poi;
        }
        @Override
        protected void onPostExecute(Poi poi) {
            // reverserHandler is only created when a job was supplied, so lookups started by
            // camera moves skip this step on a new job.
            if (reverserHandler != null) {
                reverserHandler.removeCallbacks(reverseRunnable);
            }
            if (job == null){
            job = new Job();}
            job.setStartLat(poi.getLat());
            job.setStartLon(poi.getLon());
            job.setStartLocation(poi.getAddress());
            if(pd != null && pd.isShowing()){
                try{
                    if(!isFinishing()) {
                        pd.dismiss();
                    }
                } catch (Exception e){

                }
            }
            // The address always comes from the lookup, but when a location fix exists the start
            // coordinates are replaced by the device position.
            if (fusedLocationService.getLocation() == null){
                job.setStartLat(poi.getLat());
                job.setStartLon(poi.getLon());
            }else{
                job.setStartLat(fusedLocationService.getLocation().getLatitude());
                job.setStartLon(fusedLocationService.getLocation().getLongitude());
            }

            if (tvPoi != null){
                tvPoi.setText(job.getDesc());
            }
            poiAddTextView.setText(job.getStartLocation());
            // An empty address clears the field and shows a hint instead of the placeholder text.
            if (job.getStartLocation().length() != 0) {
                jobSearchAddEditText.setText(job.getStartLocation());
            }else{
                jobSearchAddEditText.setText("");
                jobSearchAddEditText.setHint("Type a Location");
            }
            // Save is off while a reverse lookup runs, so its placeholder is never sent as the
            // address. For a new job the first lookup needs text typed into the address field
            // before the map moves.
            saveButton.setEnabled(true);
        }
    }
}
