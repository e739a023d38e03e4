/*
 * Shows one vehicle's details: a map fragment in the main container, plus a sliding panel that
 * switches between status messages, alarms and a trip list. The vehicle arrives either as a
 * parcelled extra or, when that is absent, is rebuilt from string extras into a new Vehicle. While
 * resumed, a handler restarts loader 0 every 10 seconds; GetVehicleStatusList2 fetches fresh
 * status off the main thread, and onLoadFinished copies it into the title, badge, lists and known
 * fragments. The trip panel requests trips for a chosen day through restManager, and onRESTResult
 * fills trackList from the reply. Checked trips are then posted by GetTrackInfoAPICall, which
 * opens TracksMapActivity with the returned points.
 */
package vallatra.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.daldeto.httpService.RestManagerFactory;
import app.daldeto.httpService.exceptions.NoInternetConnectionException;
import app.daldeto.httpService.listeners.OnHttpEventListener;
import app.daldeto.httpService.listeners.OnRESTResultCallback;
import app.daldeto.httpService.model.HttpConnection;
import app.daldeto.httpService.services.RestManager;

import butterknife.Bind;
import butterknife.ButterKnife;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.crashlytics.android.Crashlytics;
import com.hollowsoft.library.fontdroid.CheckBox;
import com.vallatra.fleetmanager.R;
import com.mikepenz.actionitembadge.library.ActionItemBadge;
import com.wunderlist.slidinglayer.SlidingLayer;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import vallatra.APIService.APIRetrieval;
import vallatra.APIService.APIRetrievalHandler;
import vallatra.APIService.APIRetrieval_;
import vallatra.adapter.AlarmListAdapter;
import vallatra.adapter.TracksNewAdapter;
import vallatra.adapter.VehicleStatusNewAdapter;
import vallatra.classes.Event;
import vallatra.classes.Track_Fat_Points;
import vallatra.classes.Vehicle;
import vallatra.classes.VehicleMessages;
import vallatra.classes.VehicleTrack;
import vallatra.fragment.AlarmFragment;
import vallatra.fragment.MapFragment;
import vallatra.fragment.VehicleStatusFragment;
import vallatra.fragment.VehicleTrackFragment;
import vallatra.fragment.VehicleTrackFragment_;
import vallatra.switchbutton.SwitchButton;
import vallatra.utils.Constants;
import vallatra.utils.ExtendedString;
import vallatra.utils.GPSTracker;
import vallatra.utils.WebAPI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.ApplicationLoader;

import timber.log.Timber;

/**
 * Serves as the REST callback and HTTP event listener for the trip request, and as the callbacks
 * for loader 0, which refreshes vehicle status.
 */
public class TabbedActivity extends AppCompatActivity implements OnRESTResultCallback, OnHttpEventListener, LoaderManager.LoaderCallbacks<List<Vehicle>>{

	 @Nullable @Bind(R.id.toolbar) Toolbar toolbar;
	 /**
	  * Shows the vehicle name, followed by " - " and the driver name when a DriverName status
	  * message exists.
	  */
	 @Nullable @Bind(com.wooplr.spotlight.R.id.action_bar_title)TextView titleTextView;
     /**
      * Holds the alarm count as text; changeBubbleNumber decrements it, and "-" or an empty string
      * mean there is no count.
      */
     @Nullable @Bind(R.id.refreshText)TextView refreshText;
	
	/**
	 * Sends the trip request built by the get-track button; it is created in onCreate with this
	 * activity as HTTP event listener, so onRequestInit and onRequestFinish bracket each request.
	 */
	private RestManager restManager;
	HttpConnection connection;
	
	
	/**
	 * Panel holding the status, alarm and track layouts; the menu handlers keep only one of the
	 * three visible while it is open.
	 */
	private SlidingLayer mSlidingLayer;
	/**
	 * Dim background shown while the panel is open; touching it closes the panel.
	 */
	private LinearLayout overlayLayout;
	
	private RelativeLayout statusLayout;
	private RelativeLayout alarmLayout;
	public ListView statusListView;
	public ListView alarmListView;
	private RelativeLayout trackLayout;
	public ListView trackListView;
	private LinearLayout tripDetailsLayout;
	
	private TextView totalDistanceText;
	private TextView totalIdleTimeText;
	/**
	 * The handler and runnable form the one-minute timeout for GetTrackInfoAPICall; they are
	 * created on each draw-track click, and onPostExecute removes the runnable when the task
	 * finishes first.
	 */
	private Handler trackHandler;
	private Runnable trackRunnable;
	
	RelativeLayout selectAllLayout;
	public CheckBox tripCheckAllkBox;
	
	/**
	 * Shared by the AsyncTask requests, which set their session and consumer headers on it before
	 * calling.
	 */
	APIRetrieval apiRetrieval = new APIRetrieval_(this);
	private VehicleStatusNewAdapter mAdapter;
	private AlarmListAdapter alarmAdapter;
	private TracksNewAdapter trackAdapter;
	private Vehicle vehicle;
	private Menu menu;
	private TextView timeStampTextView;
	
	Context context;
	GPSTracker fusedLocationService;
	boolean firstLoad;
	/**
	 * Created on first use by onRequestInit or GetTrackAPICall and shared by every track request;
	 * GetTrackInfoAPICall shows it without a null check, so one of those must have run first.
	 */
	SweetAlertDialog progressDialog;
	/**
	 * Loading dialog shown at the end of onCreate and dismissed three seconds later.
	 */
	SweetAlertDialog pDialog;
	Dialog pd;
	Timer timer;
	
	 /**
	  * Every fragment this screen creates; refreshes walk it and push new vehicle data to each
	  * one, choosing the update method by class name.
	  */
	 List<Fragment> fragments = new Vector<>();
	private static ExecutorService FULL_TASK_EXECUTOR = Executors.newCachedThreadPool();
	 
	 /**
	  * Tab titles; onCreate appends Map, Tracks and Alarms, and MyPagerAdapter takes its page
	  * count and titles from this list.
	  */
	 private final List<String> TITLES = new ArrayList<>();
	 
	 /**
	  * Static so that the static loader GetVehicleStatusList2 can read the saved application,
	  * session and server ids without holding an activity; onCreate assigns it before initLoader
	  * runs.
	  */
	 static SharedPreferences userSettings;
	 /**
	  * Private preferences file holding application_id, session_id, server_id and user_id.
	  */
	 final String PREFS_NAME = "MyPrefsFile";
	
	 

	 /**
	  * Values read from string extras when no parcelled vehicle came; onCreate parses lat, lon and
	  * id only when they are non-empty.
	  */
	 String  vehicleName = "";
		String  vehicleLat = "";
		String  vehicleLon = "";
		String  vehicleLoc = "";
		
		boolean isOpen=false;

		/**
		 * Static, so any instance can overwrite it; onCreate sets it in both branches and then
		 * copies it into screenVehicleIds.
		 */
		static String vehicleIds = "";
		/**
		 * Static so the loader can send it; set from ApplicationLoader for a parcelled vehicle, or
		 * from the view_id extra otherwise.
		 */
		static int selectedViewid;
		// This screen's own vehicle id, kept apart from the shared static value.
		String screenVehicleIds = "";
		
		/**
		 * Backing lists for the status and alarm adapters; refreshes clear and refill them in
		 * place, so mAdapter keeps showing the same list object.
		 */
		List<VehicleMessages> vehicleMessageList = new ArrayList<VehicleMessages>();
		List<Event> eventList = new ArrayList<Event>();
		
		/**
		 * True when the screen was built from string extras rather than a parcelled vehicle.
		 */
		boolean fromPush;
		/**
		 * Vehicle id sent with the trip requests; set from vehicle.getUserId() in onCreate and
		 * again on each get-track click.
		 */
		int selectedVehicleId=0;
		
		/**
		 * Raised by changeSelectAllItem while it sets the check-all box, so the box's listener
		 * leaves the individual trips as they are.
		 */
		boolean fromCheckAllFunction =false;
		
		/**
		 * Trips in server order and the same trips reversed; both are cleared on each new trip
		 * result, and the adapter is built on trackList.
		 */
		List<VehicleTrack> trackList = new ArrayList<VehicleTrack>(); 
		List<VehicleTrack> trackListDescending = new ArrayList<VehicleTrack>();
		
		/**
		 * Set back to true whenever a new trip result arrives.
		 */
		boolean isAsec = true;
			
		//Date Time variables
		int selectedStartDay,selectedStartMonth,selectedStartYear,selectedEndDay,selectedEndMonth,selectedEndYear, startHour,startMin,endHour,endMin;

		/**
		 * Assigned later in onCreate; the date button hands it to each DatePickerDialog it opens.
		 */
		private DatePickerDialog.OnDateSetListener mDateSetListener;
		
		/**
		 * Records which picker is open; only startDateBool is ever set true, by the date button,
		 * and mDateSetListener handles only that case.
		 */
		Boolean startDateBool, endDateBool, startTimeBool, endTimeBool;
		/**
		 * Main-thread handler that carries the refresh runnable; onPause and onBackPressed remove
		 * it from the queue.
		 */
		private Handler handler = new Handler();
		// Reloads the vehicle status every 10 seconds
		private Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					// restartLoader drops any load in progress and starts a new
					// GetVehicleStatusList2 through onCreateLoader; exceptions are swallowed so
					// the loop keeps running.
					getSupportLoaderManager().restartLoader(0, null, TabbedActivity.this);
	           } catch (Exception e) {
	         }
	          // Reposts itself, so a single run() starts the cycle and only removeCallbacks stops
	          // it.
	          handler.postDelayed(this, 10000);
	        }
	      };

	    /**
	     * Set by selectMapTab and copied into the map fragment's arguments as selectfromEvent when
	     * that fragment is created.
	     */
	    public boolean selectFromEventList = false;
	    public Event selectedEvent = null;
	      
			/**
			 * Cleared when GetVehicleStatusList finishes.
			 */
			boolean getVehicleStatusListBoolean = false;

	/**
	 * The first notification item carries the red alarm-count badge; the second is shown in its
	 * place when there are no alarms.
	 */
	MenuItem menuNotification;
	MenuItem menuNotification2;

	/**
	 * Shows the chosen day; it is enabled only while the custom radio is checked.
	 */
	Button selectedDateButton;
	
	/**
	 * Start and end of the trip window. Each radio or date pick sets both to the same day, with
	 * start at startHour:startMin and end at endHour:endMin, seconds and milliseconds zero. For
	 * example, yesterday gives 00:00:00.000 to 23:59:00.000 of that day.
	 */
	Calendar startCalendar, endCalendar;

	Button drawTrackButton;


	/**
	 * Broadcasts a launcher install-shortcut request named after the vehicle; the shortcut reopens
	 * MainDrawerActivity with the vehicle id, view id, zero coordinates and an empty location. The
	 * duplicate extra set to false asks the launcher not to add a second copy.
	 */
	private void ShortcutIcon() {

		Intent resultIntent = new Intent(this.getApplicationContext(),
				MainDrawerActivity.class);

		// NEW_TASK is needed because the shortcut starts the activity from outside the app;
		// CLEAR_TOP removes activities above an existing MainDrawerActivity.
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		resultIntent.putExtra("object_id", String.valueOf(vehicle.getUserId()));
		resultIntent.putExtra("view_id", String.valueOf(selectedViewid));
		resultIntent.putExtra("vehicle_name", vehicle.getName());
		resultIntent.putExtra("lat", "0");
		resultIntent.putExtra("lon", "0");
		resultIntent.putExtra("location", "");
		resultIntent.putExtra("push_type", "0");

		SharedPreferences settings = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);

		String application_id = settings.getString("application_id", "");

		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, resultIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, vehicle.getName());
		intent.putExtra("duplicate", false);

		Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource
				.fromContext(this.getApplicationContext(), R.drawable.ic_launcher);
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
		intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		getApplicationContext().sendBroadcast(intent);
	}
	
	
	/**
	 * Removes the alarm at pos from the alarm adapter; pos must be a valid index in its list.
	 */
	public void removeAlarm(int pos){
		alarmAdapter.remove(pos);
	}
	
	/**
	 * The three panel items follow one rule. If the panel is closed, show that item's layout and
	 * open it. If it is open on another layout, switch to this one and stay open. If it is already
	 * open on this layout, close it. Example: tapping info while alarms show swaps to status
	 * without closing.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		Log.i("","onoptionitem selected id:" + id);
		// Both notification items lead to the alarm layout, since only one of them is visible at a
		// time.
		if(id == R.id.menu_notification || id == R.id.menu_notification2){
			 if (mSlidingLayer.isClosed()) {
		        	// A visibility of 0 is View.VISIBLE.
		        	if (statusLayout.getVisibility() ==0 || trackLayout.getVisibility() == 0){
		        		statusLayout.setVisibility(View.GONE);
		        		trackLayout.setVisibility(View.GONE);
		        		alarmLayout.setVisibility(View.VISIBLE);
		        	}
		            mSlidingLayer.openLayer(true);
		        } else {
		        	if (statusLayout.getVisibility() ==0 || trackLayout.getVisibility() == 0){
		        		statusLayout.setVisibility(View.GONE);
		        		trackLayout.setVisibility(View.GONE);
		        		alarmLayout.setVisibility(View.VISIBLE);
		        	}
		        	else{
		        		 mSlidingLayer.closeLayer(true);
		        	}
		           
		        }
	        

	        // Only the notification branch returns here; the other branches fall through to super.
	        return true;
		}else if(id == R.id.menu_info){
			 if (mSlidingLayer.isClosed()) {
		        	if (alarmLayout.getVisibility() ==0 || trackLayout.getVisibility() == 0){
		        		alarmLayout.setVisibility(View.GONE);
		        		trackLayout.setVisibility(View.GONE);
		        		statusLayout.setVisibility(View.VISIBLE);
		        		
		        	}
		            mSlidingLayer.openLayer(true);
		        } else {
		        	if (alarmLayout.getVisibility() ==0 || trackLayout.getVisibility() == 0){
		        		alarmLayout.setVisibility(View.GONE);
		        		trackLayout.setVisibility(View.GONE);
		        		statusLayout.setVisibility(View.VISIBLE);
		        		
		        	}else{
		        		mSlidingLayer.closeLayer(true);
		        	}
		           
		        }
		}else if(id == R.id.menu_track){
			 if (mSlidingLayer.isClosed()) {
		        	if (statusLayout.getVisibility() ==0 || alarmLayout.getVisibility() == 0){
		        		statusLayout.setVisibility(View.GONE);
		        		alarmLayout.setVisibility(View.GONE);
		        		trackLayout.setVisibility(View.VISIBLE);
		        	}
		            mSlidingLayer.openLayer(true);
		        } else {
		        	if (statusLayout.getVisibility() ==0 || alarmLayout.getVisibility() == 0){
		        		statusLayout.setVisibility(View.GONE);
		        		alarmLayout.setVisibility(View.GONE);
		        		trackLayout.setVisibility(View.VISIBLE);
		        	}
		        	
		        	else{
		        		mSlidingLayer.closeLayer(true);
		        	}
		            
		        }
		}
		else if (item.getItemId() == android.R.id.home) {
			// Home goes through onBackPressed, so the refresh loop is stopped and the closing
			// animation plays.
			this.onBackPressed();
		}
		
		
		return super.onOptionsItemSelected(item);

	}
	
	
	
	
	/**
	 * Returns the current vehicle, which onLoadFinished replaces with the first result of each
	 * refresh.
	 */
	public Vehicle getVehicle(){
		return this.vehicle;
	}
	
	
	  /**
	   * Keeps the menu so later refreshes can update the badge. It shows the badged item with the
	   * event count when the vehicle has events, and the plain item otherwise. It needs vehicle to
	   * be set, which onCreate does in both branches.
	   */
	  @Override
	  public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.vehicle_details_menu, menu);
	    this.menu = menu;
	    
	    MenuItem menuInfo = menu.findItem(R.id.menu_info);
	    menuNotification = menu.findItem(R.id.menu_notification);
	    menuNotification2 = menu.findItem(R.id.menu_notification2);
	    
	    if(vehicle.getEvent().size()>0){
	    	menuNotification2.setVisible(false);
	    	ActionItemBadge.update(this, menu.findItem(R.id.menu_notification), getResources().getDrawable(R.drawable.ic_action_notification), ActionItemBadge.BadgeStyles.RED, vehicle.getEvent().size());
	    }else{
	    	menuNotification2.setVisible(true);
	    	ActionItemBadge.hide(menu.findItem(R.id.menu_notification));
	    }
	    
	    MenuItem menuTrack = menu.findItem(R.id.menu_track);
	    return true;
	  }

	/**
	 * Installs refresh_layout as the action bar's custom view and binds it into the fields, so
	 * refreshText points into that inflated view.
	 */
	private void setActionBar(){
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		LayoutInflater inflator = (LayoutInflater) this .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflator.inflate(R.layout.refresh_layout, null);
		ButterKnife.bind(this, v);
		refreshText.setText("-");
		// The count stays hidden; refreshes change only its text and keep it gone.
		refreshText.setVisibility(View.GONE);
		
		actionBar.setCustomView(v);
		
		// The tween animation runs on the count view even while it is hidden.
		final Animation animation = AnimationUtils.loadAnimation(this,R.anim.tween);
		refreshText.startAnimation(animation);
	}
	
	/**
	 * requestWindowFeature has to come before any content is set, so it runs before super.onCreate
	 * and setContentView. After that, onCreate reads the vehicle, wires the trip-panel controls,
	 * adds the map fragment, fills the adapters, and finally starts loader 0.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		
		
		this.context=this;
		// Passing this activity as the event listener makes onRequestInit and onRequestFinish show
		// and hide the progress dialog around each request.
		restManager = RestManagerFactory.createRestManagerWithHttpEventListener(context, this);
		// Stored in the static field before initLoader at the end of onCreate, because the loader
		// reads it.
		userSettings=getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		pDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        pDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        pDialog.setTitleText("Loading Vehicle Details");
        pDialog.setCancelable(false);
		
		// Location tracker
        fusedLocationService = new GPSTracker(this);
        firstLoad =true;
		
		setContentView(R.layout.activity_tabs);

		// Binds against the activity's own layout, filling toolbar before setSupportActionBar uses
		// it.
		ButterKnife.bind(this);
		
		setSupportActionBar(toolbar);
		
		//DateTime calculation
		startDateBool = false;
		endDateBool = false;
		startTimeBool = false;
		endTimeBool = false;
		
		// Both the start and end pickers begin at today.
		Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        selectedStartDay = day;
        selectedStartMonth = month;
        selectedStartYear = year;
        
        selectedEndDay = day;
        selectedEndMonth = month;
        selectedEndYear = year;
        
        // Whole-day window: 00:00 on the start day to 23:59 on the end day.
        startMin = 0;
        startHour = 0;
        endMin = 59;
        endHour = 23;
        
     // calendar instance
		startCalendar =Calendar.getInstance();
		endCalendar= Calendar.getInstance();
		
		FragmentManager fm = getSupportFragmentManager();
		// This single transaction receives the map fragment in whichever branch runs below.
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
	    
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);        
        // The built-in title is hidden; titleTextView is set with the vehicle name instead.
        actionBar.setDisplayShowTitleEnabled(false);
		
        // A missing bundle or a missing vehicle key leaves vehicle null, and that selects the
        // string-extras branch below.
        Bundle extras = getIntent().getExtras();
		if (extras != null) {
			vehicle = extras.getParcelable("vehicle");
		} else {
			vehicle = null;
		}
		
		Timber.d("vehicle 101010:" + vehicle);
		
		setActionBar();
		// The overlay and the views below belong to the sliding panel's content in activity_tabs.
		overlayLayout =(LinearLayout)findViewById(R.id.overlayBackground);
		//Initialization
		timeStampTextView = (TextView)findViewById(R.id.timeStamp);
		statusListView = (ListView) findViewById(R.id.gridView1);
		alarmListView = (ListView) findViewById(R.id.alarmList);
		statusLayout = (RelativeLayout) findViewById(R.id.statusLayout);
		alarmLayout = (RelativeLayout) findViewById(R.id.alarmLayout);
		trackLayout = (RelativeLayout) findViewById(R.id.trackLayout);
		trackListView = (ListView) findViewById(R.id.trackList);
		trackListView.setVisibility(View.GONE);
		// Multiple choice, so several trips can be checked for drawing at once.
		trackListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		totalDistanceText = (TextView) findViewById(R.id.totalDistanceText);
		totalIdleTimeText = (TextView) findViewById(R.id.totalIdleTimeText);
		selectedDateButton = (Button) findViewById(R.id.selectedDateTextView);
		tripDetailsLayout = (LinearLayout)findViewById(R.id.tripDetailLayout);
		
		drawTrackButton = (Button) findViewById(R.id.drawTrackButton);
		// Turns the checked trips into a JSON array and starts GetTrackInfoAPICall with a
		// one-minute timeout; if no trips are loaded it shows a message instead.
		drawTrackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean firstCheck = true;
				if (trackList.size() != 0){
					// JSON array of the checked trips
					String body="[";
					for (int i=0; i < trackList.size(); i++){
						
						if (trackList.get(i).getIsChecked()){
							// The first checked trip gets no leading comma. Example: trips A, B
							// and C with A and C checked give [A,C]; with none checked the body is
							// [].
							if (firstCheck == true){
								body+=trackList.get(i).toJSON();
								firstCheck =false;
							}else{
								body+=","+trackList.get(i).toJSON();
							}
							
							
						}
						
						 // The closing bracket is added at the last index whether or not that trip
						 // is checked, so the array is always closed.
						 if (i == trackList.size()-1){
							 body+="]";
						 }
					}
					// Final so the timeout runnable can check and cancel this same task.
					final GetTrackInfoAPICall getTrackInfoAPICall = new GetTrackInfoAPICall();
					Timber.d("track body:" + body);
					getTrackInfoAPICall.execute(body);
					
					// Gives up on the track info request after one minute
					trackHandler = new Handler();
					trackRunnable = new Runnable() {
					    @Override
					    public void run() {
					       // Cancels only a task that is still running; a finished task is left
					       // alone.
					       if (getTrackInfoAPICall.getStatus() == AsyncTask.Status.RUNNING)
					    	   getTrackInfoAPICall.cancel(true);
					       
					       // Dismisses the progress dialog on the UI thread, whether or not the
					       // task was cancelled.
					       TabbedActivity.this.runOnUiThread(new Runnable() {
					            @Override
					            public void run() {
					            	if (progressDialog.isShowing())
										progressDialog.dismiss();
					            }
					        });
					    }
					};
					// 60,000 ms. GetTrackInfoAPICall.onPostExecute removes this runnable if the
					// task completes first.
					trackHandler.postDelayed(trackRunnable, 1000 * 60);
					
				}else{
					// Shown when no trip list has been loaded; OK only closes the dialog.
					new AlertDialog.Builder(TabbedActivity.this)
				    .setTitle("Message")
				    .setMessage("No trip Found ")
				    .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int whichButton) {
				            
				        }})
				     .show();
					
				}

			}
		});

		//Check all checkbox listener 
		tripCheckAllkBox = (CheckBox) findViewById(R.id.tripAllCheck);
		// Checking or unchecking sets every trip to match and refreshes the list, and unchecking
		// also resets both totals to "-". The listener does nothing while fromCheckAllFunction is
		// raised by changeSelectAllItem.
		tripCheckAllkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Timber.d("from check all function 00:" + fromCheckAllFunction);
				if (fromCheckAllFunction == false){
					if (isChecked){
						for (int i=0; i < trackList.size(); i++){
							trackList.get(i).setChecked(true);
						}
						
					}else{
						for (int i=0; i < trackList.size(); i++){
							trackList.get(i).setChecked(false);
						}
						
						totalDistanceText.setText("-");
						totalIdleTimeText.setText("-");
					}
					if (trackAdapter!=null){
						trackAdapter.notifyDataSetChanged();
					}
				}
				
				// Lowered here as well, so the flag never covers more than the one change it was
				// raised for.
				fromCheckAllFunction = false;
				

			}
			
		});
		
		// Checks or clears every trip like the check-all box, but leaves the totals as they are.
		// It needs trackAdapter, which exists only after a trip list has loaded.
		SwitchButton toggleButton = (SwitchButton) findViewById(R.id.selectAllTrackToggle);
		toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	if (isChecked){
	        		for (int i=0; i < trackList.size(); i++){
	        			trackList.get(i).setChecked(true);
					}
	        	}else{
	        		for (int i=0; i < trackList.size(); i++){
	        			trackList.get(i).setChecked(false);
					}
	        	}
	        	trackAdapter.notifyDataSetChanged();
	        }
	    });
		
		
		selectAllLayout = (RelativeLayout) findViewById(R.id.selectAllTrackLayout);
		
		Calendar now = Calendar.getInstance();
		// Day, short month name and four-digit year, used for both today and yesterday.
		SimpleDateFormat s = new SimpleDateFormat("dd-MMM-yyyy");
		String todayDate = s.format(now.getTime());
		selectedDateButton.setText(todayDate);
		// Marks the start date as the value being picked and opens the picker at the last chosen
		// start day.
		selectedDateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startDateBool = true;
				endDateBool = false;
				startTimeBool = false;
				endTimeBool = false;
				DatePickerDialog d = new DatePickerDialog(TabbedActivity.this, mDateSetListener, selectedStartYear, selectedStartMonth, selectedStartDay);
				d.show();
			}
		});
		// Disabled because today is the default choice; the custom radio enables it.
		selectedDateButton.setEnabled(false);
		
		RadioButton todayRadio = (RadioButton) findViewById(R.id.todayRadio);
		// Moves both calendars to today's whole-day window; the button shows the date but stays
		// disabled.
		todayRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked){
					selectedDateButton.setEnabled(false);
					Calendar now = Calendar.getInstance();
					SimpleDateFormat s = new SimpleDateFormat("dd-MMM-yyyy");
					String todayDate = s.format(now.getTime());
					selectedDateButton.setText(todayDate);
					
					startCalendar.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
					startCalendar.set(Calendar.HOUR_OF_DAY, startHour);
					startCalendar.set(Calendar.MINUTE, startMin);
					startCalendar.set(Calendar.SECOND, 0);
					startCalendar.set(Calendar.MILLISECOND, 0);
					
					endCalendar.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
					endCalendar.set(Calendar.HOUR_OF_DAY, endHour);
					endCalendar.set(Calendar.MINUTE, endMin);
					endCalendar.set(Calendar.SECOND, 0);
					endCalendar.set(Calendar.MILLISECOND, 0);
					
				}
			}
			
		});
		
RadioButton yesterdayRadio = (RadioButton) findViewById(R.id.yesterdayRadio);
		yesterdayRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked){
					selectedDateButton.setEnabled(false);
					Calendar now = Calendar.getInstance();
					// Calendar.add rolls month and year, so on the first of a month this gives the
					// last day of the previous month.
					now.add(Calendar.DATE, -1);
					
					SimpleDateFormat s = new SimpleDateFormat("dd-MMM-yyyy");
					String todayDate = s.format(now.getTime());
					selectedDateButton.setText(todayDate);
					
					
					
					startCalendar.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
					startCalendar.set(Calendar.HOUR_OF_DAY, startHour);
					startCalendar.set(Calendar.MINUTE, startMin);
					startCalendar.set(Calendar.SECOND, 0);
					startCalendar.set(Calendar.MILLISECOND, 0);
					
					endCalendar.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
					endCalendar.set(Calendar.HOUR_OF_DAY, endHour);
					endCalendar.set(Calendar.MINUTE, endMin);
					endCalendar.set(Calendar.SECOND, 0);
					endCalendar.set(Calendar.MILLISECOND, 0);
				}
			}
			
		});

// Only makes picking possible; the calendars keep their previous window until a date is set in the
// picker.
RadioButton customRadio = (RadioButton) findViewById(R.id.customRadio);
		customRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked){
					selectedDateButton.setText("Choose a date");
					selectedDateButton.setEnabled(true);
				
				}
			}
			
		});
		// Builds a GET trips URL from the saved ids, the vehicle id and the window, which is
		// formatted in UTC and URL-encoded. It sends the request through restManager, and the
		// reply arrives in onRESTResult.
		Button getTrackButton = (Button) findViewById(R.id.getTrackButton);
		getTrackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Timber.d("track api call 00");
				
				Log.i("","start calendar 00 start hour:" + startHour + " start min:" + startMin);
				
				Timber.d("start calendar:" + startCalendar + " end Calendar:" + endCalendar);
				
				Timber.d("track api call 11");
				
				
				JSONObject obj = new JSONObject();
				
				
				SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
				
				String application_id = settings.getString("application_id", "");
				String session_id = settings.getString("session_id", "");
				int server_id = settings.getInt("server_id", 0);
				int user_id = settings.getInt("user_id", 0);
				// Refreshed from the current vehicle, which a status refresh may have replaced.
				selectedVehicleId = vehicle.getUserId();
				
				Date startDate = startCalendar.getTime();
				Date endDate = endCalendar.getTime();
				
				// The formatter runs in UTC with a numeric offset; SS prints milliseconds with at
				// least two digits. Example: local midnight at UTC+2 prints 22:00:00.00+0000 on
				// the previous day.
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSZ");

				df.setTimeZone(TimeZone.getTimeZone("UTC"));

				// Encoding turns the offset's '+' into %2B and escapes the colons, so the query
				// string carries them intact.
				String startCalendarString = URLEncoder.encode(df.format(startDate));
				  String endCalendarString = URLEncoder.encode(df.format(endDate));

				   
				// Placeholders are filled in order: appId, vehicleId, startDate, endDate,
				// serverId.
				String url = Constants.GPS_GATE_SERVER +
  					ExtendedString.getString("/track/GetTrips?appId=%s&vehicleId=%s&startDate=%s&endDate=%s&serverId=%s", new String[]{application_id,
  							String.valueOf(selectedVehicleId), startCalendarString, 
		                           endCalendarString, String.valueOf(server_id)});
				
				Hashtable<String, String> headers = new Hashtable<String, String>();
				headers.put("consumer_secret","YOUR_CONSUMER_SECRET");
				headers.put("sessionid",session_id);

				

				// These pairs are the headers actually attached: the fixed consumer_secret and
				// this user's saved session id.
				List<Pair<String, String>> headerList = new ArrayList<Pair<String, String>>();
				headerList.add(Pair.create("consumer_secret", "YOUR_CONSUMER_SECRET"));
				headerList.add(Pair.create("sessionid", session_id));
				// An empty JSON object is the body, and this activity receives the result
				// callbacks.
				connection = new HttpConnection(url,1,obj,TabbedActivity.this);
				connection.setHeaders(headerList);
				Timber.d("connection url:" + connection.getUrl().toString());
				
				// With no connection the request never starts, so onRequestFinish is called
				// directly to hide any dialog before the error alert appears.
				try {
				restManager.sendRequest(connection);
				} catch (NoInternetConnectionException e) {
				e.printStackTrace();
				onRequestFinish();
				new SweetAlertDialog(TabbedActivity.this, SweetAlertDialog.ERROR_TYPE)
						.setTitleText("No Internet Connection")
						.show();
				}
				
			}
		});
		
		// Acts only while the picker is on screen and the start date is being picked. It then
		// moves both calendars to that day's whole-day window and shows day-month-year with a
		// 1-based month. Example: day 4 of month index 2 shows "4-3-" followed by the year and a
		// space.
		mDateSetListener = new DatePickerDialog.OnDateSetListener() {
				    @Override
				    public void onDateSet(DatePicker view, int year, 
				                          int monthOfYear, int dayOfMonth) {
				    	
				    	if (view.isShown()) {
				    		
				    		if (startDateBool == true){
				    			selectedStartDay = dayOfMonth;
					    		selectedStartMonth = monthOfYear;
					    		selectedStartYear = year;
					    		
					    		selectedDateButton.setText(""+dayOfMonth+"-"+(monthOfYear+1)+"-"+year+" " );
					    		startCalendar.set(selectedStartYear, selectedStartMonth, selectedStartDay);
								startCalendar.set(Calendar.HOUR_OF_DAY, startHour);
								startCalendar.set(Calendar.MINUTE, startMin);
								startCalendar.set(Calendar.SECOND, 0);
								startCalendar.set(Calendar.MILLISECOND, 0);
								
								
								endCalendar.set(selectedStartYear, selectedStartMonth, selectedStartDay);
								endCalendar.set(Calendar.HOUR_OF_DAY, endHour);
								endCalendar.set(Calendar.MINUTE, endMin);
								endCalendar.set(Calendar.SECOND, 0);
								endCalendar.set(Calendar.MILLISECOND, 0);
								
								Timber.d("end calendar:" + endCalendar);
				    		}
					}
				    	
				    }
				};
				
				// The initial window is today, matching the date text already placed on the
				// button.
				startCalendar.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
				startCalendar.set(Calendar.HOUR_OF_DAY, startHour);
				startCalendar.set(Calendar.MINUTE, startMin);
				startCalendar.set(Calendar.SECOND, 0);
				startCalendar.set(Calendar.MILLISECOND, 0);
				
				endCalendar.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
				endCalendar.set(Calendar.HOUR_OF_DAY, endHour);
				endCalendar.set(Calendar.MINUTE, endMin);
				endCalendar.set(Calendar.SECOND, 0);
				endCalendar.set(Calendar.MILLISECOND, 0);
				
		// Returns false so the touch is not consumed after the panel starts closing.
		overlayLayout.setOnTouchListener(new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	        	mSlidingLayer.closeLayer(true);

	            return false;
	        }
	    });
		
		// Sliding and tap-to-toggle are turned off, so only the menu items and the overlay touch
		// move the panel.
		mSlidingLayer = (SlidingLayer) findViewById(R.id.slidingLayer1);
		mSlidingLayer.setChangeStateOnTap(false);
		mSlidingLayer.setSlidingEnabled(false);
		
		// Shows the overlay as soon as the panel starts opening and hides it as soon as it starts
		// closing; the other callbacks do nothing.
		mSlidingLayer.setOnInteractListener(new SlidingLayer.OnInteractListener() {
            @Override
            public void onOpen() {
            	overlayLayout.setVisibility(View.VISIBLE);
            }
            @Override
            public void onShowPreview() {
            }
            @Override
            public void onClose() {
            	overlayLayout.setVisibility(View.GONE);
            }
            @Override
            public void onOpened() {
            }
            @Override
            public void onPreviewShowed() {
            }
            @Override
            public void onClosed() {
            }
        	
        });		
		
		// Parcelled vehicle: the view id comes from ApplicationLoader and the id from the vehicle
		// itself.
		if (vehicle != null){
			fromPush = false;
			
			ApplicationLoader appLoader = ((ApplicationLoader) getApplication());
			selectedViewid = appLoader.getSelectedViewId();
			selectedVehicleId = vehicle.getUserId();
			// Published to the static vehicleIds, which screenVehicleIds copies once both branches
			// have run.
			vehicleIds =String.valueOf(selectedVehicleId);
			
			//Find vehicle driver name
			List<VehicleMessages>messages2 = vehicle.getMessages();
			boolean driverNameFound = false;
			// Looks for a message named DriverName, ignoring case and spaces, so "Driver Name"
			// also matches; a later match overwrites an earlier one in the title.
			for (int j = 0; j < messages2.size(); j++) {
				
				VehicleMessages messagemodel = messages2.get(j);
				Timber.d("vehicle message:"+ messagemodel.getMessageName() + "value:" + messagemodel.getValue());
				String messageName = messagemodel.getMessageName();
				messageName =messageName.replace(" ", "");
				Timber.d("driver name input:" + messageName);
				
				if(messageName.equalsIgnoreCase("DriverName")){
					titleTextView.setText(vehicle.getName() + " - " + messagemodel.getValue());
					driverNameFound = true;
				}
				
			}
			
			if (driverNameFound == false){
				titleTextView.setText(vehicle.getName());
			}
			
			
			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			int wdisplay = size.x;
			
					TITLES.add("Map");
					TITLES.add("Tracks");
					TITLES.add("Alarms");
				int indicatorWidth = wdisplay/3;
    	Timber.d("vehicle name:" + vehicle.getName());
			
			// The map fragment goes straight into the container and is recorded in fragments so
			// that refreshes reach it.
			Fragment fragment = MapFragment.newInstance(1, "Maps");
			
			Bundle bundle = new Bundle();
			bundle.putParcelable("vehicle", vehicle);
			bundle.putBoolean("selectfromEvent", selectFromEventList);
			fragment.setArguments(bundle);
			transaction.replace(R.id.fragmentContainer, fragment);
            fragments.add(fragment);
		
        // commitAllowingStateLoss lets the commit proceed even after state has been saved; it is
        // skipped once the activity is finishing.
        if (!TabbedActivity.this.isFinishing())
        { 
                transaction.commitAllowingStateLoss();
        }
		
		pDialog.show();
		// Hides the loading dialog after three seconds and ignores any error from dismissing it.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				if (pDialog != null) {
					if (pDialog.isShowing()) {
						try{
						pDialog.dismiss();
						}
						catch(Exception ex){
							
						}
					}
				}
			}
		}, 3000);
		
		
		Log.i("", "vehicle.get messages:" + vehicle.getMessages());
		// Seeds the status and alarm lists from the parcelled vehicle before the first refresh
		// arrives.
		vehicleMessageList.addAll(vehicle.getMessages());
		mAdapter = new VehicleStatusNewAdapter(this,
				R.layout.row_vehicle_status_new, vehicleMessageList, vehicle);
		statusListView.setAdapter(mAdapter);

		try {
			// formatDateToLocalTime can throw ParseException; the timestamp text then stays
			// unchanged.
			timeStampTextView.setText(((ApplicationLoader)getApplication()).formatDateToLocalTime(vehicle
							.getConnectionTimeStamp()));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		
		eventList.addAll(vehicle.getEvent());
		alarmAdapter = new AlarmListAdapter(this, R.layout.row_alarm_list,
				eventList);
		alarmListView.setAdapter(alarmAdapter);
	        	
        
		}else{
			
			// String-extras branch: builds a bare Vehicle from the values the intent carries.
			fromPush = true;
			Bundle pushExtras = getIntent().getExtras();
			if (pushExtras != null) {
				
				vehicleIds = pushExtras.getString("vehicle_id");
				// view_id must be an integer string, because Integer.valueOf throws on anything
				// else.
				selectedViewid = Integer.valueOf(pushExtras.getString("view_id"));
				vehicleName = pushExtras.getString("vehicle_name");
				vehicleLat = pushExtras.getString("vehicle_lat");
				vehicleLon = pushExtras.getString("vehicle_lon");
				vehicleLon = pushExtras.getString("vehicle_lon");
				vehicleLoc = pushExtras.getString("vehicle_loc");
				
			}
			
			vehicle = new Vehicle();
			Timber.d("extras. vehicle:" + vehicle + "vehicle lat:" + vehicleLat + "vehicle lon:" + vehicleLon + "vehicle id:"+vehicleIds);
			vehicle.setName(vehicleName);
			
			
			// Latitude, longitude and id are parsed only when non-empty, and each parsed value is
			// also logged to Crashlytics.
			if (vehicleLat.length() != 0){
				vehicle.setLat(Double.valueOf(vehicleLat));
				Crashlytics.log(Log.ERROR, "Push Notification Vehicle Details", "Vehicle Lat:" + vehicleLat);
			}
				
			if (vehicleIds.length() != 0){
				vehicle.setUserId(Integer.valueOf(vehicleIds));
				Crashlytics.log(Log.ERROR, "Push Notification Vehicle Details", "Vehicle id:" + vehicleIds);
			}
			if (vehicleLon.length() != 0){
					Crashlytics.log(Log.ERROR, "Push Notification Vehicle Details", "Vehicle Lon:" + vehicleLon);
				
				vehicle.setLon(Double.valueOf(vehicleLon));
				
			}
			
			vehicle.setCurrentLocation(vehicleLoc);
			titleTextView.setText(vehicle.getName());
			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			int wdisplay = size.x;
			
					TITLES.add("Map");
					TITLES.add("Tracks");
					TITLES.add("Alarms");
				int indicatorWidth = wdisplay/3;
	Timber.d("vehicle name:" + vehicle.getName());
			
			Fragment fragment = MapFragment.newInstance(1, "Maps");
			
			Bundle bundle = new Bundle();
			bundle.putParcelable("vehicle", vehicle);
			bundle.putBoolean("selectfromEvent", selectFromEventList);
			fragment.setArguments(bundle);
			transaction.replace(R.id.fragmentContainer, fragment);
            fragments.add(fragment);
		
        if (!TabbedActivity.this.isFinishing())
        { 
                transaction.commitAllowingStateLoss();
        }
		
		pDialog.show();
		// Hides the loading dialog after three seconds.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				pDialog.dismiss();
			}
		}, 3000);
		
		
		
		// Same adapter setup as the parcelled branch, fed from the bare vehicle.
		vehicleMessageList.addAll(vehicle.getMessages());
		mAdapter = new VehicleStatusNewAdapter(this,
				R.layout.row_vehicle_status_new, vehicleMessageList, vehicle);
		statusListView.setAdapter(mAdapter);

		try {
			timeStampTextView.setText(((ApplicationLoader) getApplication()).formatDateToLocalTime(vehicle
							.getConnectionTimeStamp()));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		
		eventList.addAll(vehicle.getEvent());
		alarmAdapter = new AlarmListAdapter(this, R.layout.row_alarm_list,
				eventList);
		alarmListView.setAdapter(alarmAdapter);
		}
		
		// Copied after both branches so this screen's loader keeps asking for its own vehicle even
		// if another instance later changes vehicleIds.
		screenVehicleIds = vehicleIds;
		// initLoader creates loader 0 through onCreateLoader and starts it; the refresh runnable
		// restarts it from then on.
		getSupportLoaderManager().initLoader(0, null, this);
		
	}
	
	  @Override
	  public void onResume() {
		
	    super.onResume();
	    // Starts the refresh loop at once instead of after a delay; onPause removes the callback
	    // again.
	    runnable.run();
	    
	  }
	  
	  @Override
	  public void onPause()
	  {
	      super.onPause();  // Always call the superclass method first
	      Timber.d("tabbed activity remove call back");
	      handler.removeCallbacks(runnable);
	      
	  }
	  
	  /**
	   * Only stores the event and raises the flag; it does not switch any tab by itself.
	   */
	  public void selectMapTab(Event event) 
	  {
		  selectedEvent = event;
		  selectFromEventList = true;
	  }
		
	  @Override
	  public void onBackPressed()
	  {
		// Removing the callback here stops the refresh loop even before onPause runs; the pending
		// transition sets the closing animation.
		super.onBackPressed();
		handler.removeCallbacks(runnable);
		this.overridePendingTransition(R.anim.open_main, R.anim.close_next);
	  }
	  
	  /**
	   * Decrements a numeric count, so "3" becomes "2" and "1" becomes "0"; an empty string or "-"
	   * becomes "-". Any other non-numeric text makes Integer.valueOf throw.
	   */
	  public void changeBubbleNumber(){
		  if (refreshText.getText().toString().length() == 0){
			  refreshText.setText("-");
		  }else{
			  if (refreshText.getText().toString().equalsIgnoreCase("-")){
				  refreshText.setText("-");
			  }else{
				  int number = Integer.valueOf(refreshText.getText().toString());
				  refreshText.setText(String.valueOf(number-1));
			  }
			  
		  }
	  }

	  /**
	   * Builds the tag FragmentPagerAdapter gives its pages, so viewId 7 and index 2 give
	   * "android:switcher:7:2", which findFragmentByTag can look up.
	   */
	  private static String makeFragmentName(int viewId, int index) {
		  return "android:switcher:" + viewId + ":" + index;
	  }
	  
	  /**
	   * Pager adapter over TITLES. getItem maps position 1 to the track fragment, 2 to alarms, 10
	   * to status and every other position to a map; each page gets the vehicle and is recorded in
	   * fragments.
	   */
	  public class MyPagerAdapter extends FragmentPagerAdapter {


    	  private Context mContext;
    	  
		    public MyPagerAdapter(FragmentManager fm, Context context) {
		        super(fm);
		        
		        mContext = context;
		    }

		    @Override
		    public CharSequence getPageTitle(int position) {
		        return TITLES.get(position);
		    }

		    @Override
		    public int getCount() {
		        return TITLES.size();
		    }

		    /**
		     * View-based overload that adds a plain 200-pixel-wide text label at index 0 of the
		     * pager and returns it.
		     */
		    @Override
		    public Object instantiateItem(View pager, int position) {
		    	TextView text = new TextView(mContext);
		    	
		    	Timber.d("v width:" + text.getWidth());
		        text.setWidth(200);
		        text.setText(TITLES.get(position));
		        ((ViewPager)pager).addView(text, 0);
		        return text;
		    }

		    @Override
			public Fragment getItem(int position) {	
		    	if(position == 10){
		    		
		    		Fragment fragment =  VehicleStatusFragment.newInstance(position, "Vehicle Status");
		    		Bundle bundle = new Bundle();
	            	bundle.putParcelable("vehicle", vehicle);
	            	fragment.setArguments(bundle);
	            	fragments.add(fragment);
	    				return fragment;
	    				
		    		}else{
		    			if (position == 2){
		    				
		    				Fragment fragment =  AlarmFragment.newInstance(position, "Alarms");
				    		Bundle bundle = new Bundle();
			            	bundle.putParcelable("vehicle", vehicle);
			            	fragment.setArguments(bundle);
			            	fragments.add(fragment);
			            	return fragment;
		    				
		    			}else if (position == 1){
		    				
		    				new VehicleTrackFragment_();
		    				Fragment fragment2 = VehicleTrackFragment.newInstance(position, "Vehicle Track");
			            	
			            	Bundle bundle = new Bundle();
			            	bundle.putParcelable("vehicle", vehicle);
			            	fragment2.setArguments(bundle);
			            	fragments.add(fragment2);
			            	return fragment2;
		    				
		    			}else{
		    			
			    			Fragment fragment =  MapFragment.newInstance(position, "Maps");
							
			            	Bundle bundle = new Bundle();
			            	bundle.putParcelable("vehicle", vehicle);
			            	bundle.putBoolean("selectfromEvent", selectFromEventList);
			            	fragment.setArguments(bundle);
			            	fragments.add(fragment);
			            	return fragment;
		    				
		    			}
		    			
		    		}
		        
		    }


		}

	/**
	 * Static, so it holds no reference to the activity. It reads the static userSettings and
	 * selectedViewid instead, and gets its vehicle id from onCreateLoader.
	 */
	public static class GetVehicleStatusList2 extends AsyncTaskLoader<List<Vehicle>> {
	     
		/**
		 * Result of this loader instance; it stays null when the request throws.
		 */
		List<Vehicle> mResult;
		/**
		 * Set by onCreateLoader to this screen's vehicle id before loading starts.
		 */
		String mVehicleIds = "";
		 
	    public GetVehicleStatusList2(Context context) {
	        super(context);
	    }

	    /**
	     * Forces a load on every start, so each start or restart sends a new request instead of
	     * reusing an earlier result.
	     */
	    @Override protected void onStartLoading() {
	        forceLoad();
	    }

	    @Override
	    public List<Vehicle> loadInBackground() {
	        
	    	
			String application_id = userSettings.getString("application_id", "");
			String session_id = userSettings.getString("session_id", "");
			int server_id = userSettings.getInt("server_id", 0);
			
			try {
				APIRetrievalHandler apiRetrievalHandler =new APIRetrievalHandler(getContext());
				
				 // Runs off the main thread and sends the saved ids, the static view id, this
				 // loader's vehicle id and the current position held in Constants.
				 mResult= apiRetrievalHandler.getVehicleInfoList(session_id, application_id, String.valueOf(selectedViewid),
						mVehicleIds, server_id, Constants.current_lat, Constants.current_lon, true);
				 Timber.d("result :" + mResult);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
	        
	        
	        return mResult;
	    }

	    /**
	     * Empty override, so a cancelled request is not interrupted; AsyncTaskLoader discards a
	     * cancelled load's result instead of delivering it.
	     */
	    @Override public void cancelLoadInBackground() {
	    }

	  
	}
	
	/**
	 * AsyncTask route for the same status request; it turns each entry of the reply's Data array
	 * into a Vehicle when Status is ok.
	 */
	class GetVehicleStatusList extends AsyncTask<String, String, List<Vehicle>> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected List<Vehicle> doInBackground(String...arg0) {

        	List<Vehicle> vehicleList=new ArrayList<Vehicle>();
        	SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			String application_id = settings.getString("application_id", "");
			String session_id = settings.getString("session_id", "");
			
			int server_id = settings.getInt("server_id", 0);
			
			// The headers are set on the shared apiRetrieval, so they stay in place for its later
			// calls.
			apiRetrieval.setHeader("sessionid", session_id);
			apiRetrieval.setHeader("consumer_secret",
					"YOUR_CONSUMER_SECRET");
			
			try {
				String result = apiRetrieval.getVehicleInfoList(
						String.valueOf(application_id), String.valueOf(selectedViewid),
						String.valueOf(vehicleIds), String.valueOf(server_id),
						String.valueOf(Constants.current_lat),
						String.valueOf(Constants.current_lon),
						true);
				if (result != null){
					try {
						try {
							JSONObject obj = new JSONObject(result);
					
							// Any Status other than "ok", compared case-insensitively, ends the
							// parse with null.
							if (!obj.getString("Status").equalsIgnoreCase("ok")) {
								return null;
							}
					
							if (!obj.isNull("Data")) {
								JSONArray array = obj.getJSONArray("Data");
				
								for (int i = 0; i < array.length(); i++) {
									JSONObject chatObj = (JSONObject) array.getJSONObject(i);
									Vehicle item = new Vehicle(chatObj);
									// Items built from the reply are marked as no longer loading.
									item.setLoadingStatusBoolean(false);
									vehicleList.add(item);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} catch (Exception ex) {
					}
				}
				
				Timber.d("result :" + null);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
	        
	        return null;
	
        }

        @Override
        protected void onPostExecute(List<Vehicle> vehicleList) {
        	// Clears the busy flag first, before the reply is applied.
        	getVehicleStatusListBoolean = false;
			
			Timber.d("result:" + vehicleList.size());
			if (vehicleList != null) {
				
			Timber.d("result:" + vehicleList.size());
			for (int i = 0; i < vehicleList.size(); i++){
				Vehicle resultVehicle = vehicleList.get(i);
				resultVehicle.setName(vehicle.getName());
				
				Timber.d("result: vehicle event:" + resultVehicle.getEvent().size() + "result vehicle:" + resultVehicle.getName());
				
				vehicle.getEvent().clear();
				
				vehicle.getMessages().clear();
				
				
				if (resultVehicle.getEvent().size()>0){
					
					if (menuNotification != null)
						menuNotification.setVisible(true);
					
					
					if (menuNotification2 != null)
						menuNotification2.setVisible(false);
					
					ActionItemBadge.update(TabbedActivity.this, menu.findItem(R.id.menu_notification), getResources().getDrawable(R.drawable.ic_action_notification), ActionItemBadge.BadgeStyles.RED, resultVehicle.getEvent().size());
				}else{
					if (menuNotification2 != null)
						menuNotification2.setVisible(true);
					ActionItemBadge.hide(menu.findItem(R.id.menu_notification));
				}
				
				if (resultVehicle.getEvent().size() == 0){
					refreshText.setVisibility(View.GONE);
					refreshText.setText("");
					
					titleTextView.setText(resultVehicle.getName());
					
				}else{
					
					refreshText.setVisibility(View.GONE);
					refreshText.setText(String.valueOf(resultVehicle.getEvent().size()));
					titleTextView.setVisibility(View.VISIBLE);
					titleTextView.setText(resultVehicle.getName());
				}
				vehicle = vehicleList.get(0);
				
				Timber.d("101010 vehicle lat:" + vehicle.getLat() + "vehicle lon:" + vehicle.getLon());
				for(int j=0;j<fragments.size();j++){
		    		
					if (fragments.get(j).getClass().getName().toString().equalsIgnoreCase("vallatra.fragment.AlarmFragment")){
						AlarmFragment fragment2 = (AlarmFragment) fragments.get(j);
						Timber.d(" 11 map fragment " + i + " name:" +fragments.get(j).getClass().getName());
						fragment2.updatevehicleStatusfromPush(vehicle);
					}else if (fragments.get(j).getClass().getName().toString().equalsIgnoreCase("vallatra.fragment.MapFragment")){
		    			Timber.d(" 22 map fragment " + j + " name:" +fragments.get(j).getClass().getName());
						((MapFragment) fragments.get(j)).updatevehicleStatusFromPush(vehicle);
		    			
		    		}
		    		else if (fragments.get(j).getClass().getName().toString().equalsIgnoreCase("vallatra.fragment.VehicleStatusFragment")){
		    			Timber.d(" 33 map fragment " + i + " name:" +fragments.get(j).getClass().getName());
		    			((VehicleStatusFragment) fragments.get(j)).updatevehicleStatusFromPush(vehicle);
		    			
		    		}
		    	}
				
				
			}
					
			}
			
			if (vehicle.getEvent().size() == 0){
				refreshText.setText("");
				refreshText.setVisibility(View.GONE);
			}
			
			vehicleMessageList.clear();
			vehicleMessageList.addAll(vehicle.getMessages());
			statusListView.setAdapter(mAdapter);

			try {
				timeStampTextView.setText(((ApplicationLoader) getApplication()).formatDateToLocalTime(vehicle
								.getConnectionTimeStamp()));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			eventList.clear();
			eventList.addAll(vehicle.getEvent());
			alarmAdapter = new AlarmListAdapter(TabbedActivity.this, R.layout.row_alarm_list, eventList);
			alarmListView.setAdapter(alarmAdapter);
		}

    }
	


/**
 * The loader id is ignored; every loader is a GetVehicleStatusList2 given screenVehicleIds,
 * because the static loader cannot read this instance's fields.
 */
@Override
public Loader<List<Vehicle>> onCreateLoader(int id, Bundle args) {

	GetVehicleStatusList2 loader = new GetVehicleStatusList2(this);
	loader.mVehicleIds = screenVehicleIds;
	return loader;
}



/**
 * Runs on the main thread. For each returned vehicle it keeps the name already shown, clears the
 * old vehicle's events and messages, updates badge, count text and title, makes the first result
 * current, and pushes the result to matching fragments. The status and alarm lists are then
 * refilled from the current vehicle, even when resultList is null.
 */
@Override
public void onLoadFinished(Loader<List<Vehicle>> loader, List<Vehicle> resultList) {
	
	if (resultList != null) {
			
	Timber.d("result:" + resultList.size());
	for (int i = 0; i < resultList.size(); i++){
		Vehicle resultVehicle = resultList.get(i);
		// The name from the server is replaced by the name this screen already shows.
		resultVehicle.setName(vehicle.getName());
		
		Timber.d("result: vehicle event:" + resultVehicle.getEvent().size() + "result vehicle:" + resultVehicle.getName());
		
		// The old vehicle's lists are cleared in place before it is replaced.
		vehicle.getEvent().clear();
		
		vehicle.getMessages().clear();
		
		
		if (resultVehicle.getEvent().size()>0){
			
			if (menuNotification != null)
				menuNotification.setVisible(true);
			
			
			if (menuNotification2 != null)
				menuNotification2.setVisible(false);
			// menu stays null until onCreateOptionsMenu has run, so badge updates wait for it.
			if (menu!= null)
				ActionItemBadge.update(this, menu.findItem(R.id.menu_notification), getResources().getDrawable(R.drawable.ic_action_notification), ActionItemBadge.BadgeStyles.RED, resultVehicle.getEvent().size());
		}else{
			if (menuNotification2 != null)
				menuNotification2.setVisible(true);
			if (menu != null)
				ActionItemBadge.hide(menu.findItem(R.id.menu_notification));
		}
		
		if (resultVehicle.getEvent().size() == 0){
			
			// The count is stored as text but kept hidden in both branches.
			refreshText.setVisibility(View.GONE);
			refreshText.setText("");
			
			
			List<VehicleMessages>messages2 = resultVehicle.getMessages();
			boolean driverNameFound = false;
			// Same DriverName match as in onCreate, applied to the fresh messages.
			for (int j = 0; j < messages2.size(); j++) {
				
				VehicleMessages messagemodel = messages2.get(j);
				Timber.d("vehicle message:"+ messagemodel.getMessageName() + "value:" + messagemodel.getValue());
				String messageName = messagemodel.getMessageName();
				messageName =messageName.replace(" ", "");
				Timber.d("driver name input:" + messageName);
				
				if(messageName.equalsIgnoreCase("DriverName")){
					titleTextView.setText(resultVehicle.getName() + " - " + messagemodel.getValue());
					driverNameFound = true;
				}
				
			}
			
			if (driverNameFound == false){
				titleTextView.setText(resultVehicle.getName());
			}
			
		}else{
			
			refreshText.setVisibility(View.GONE);
			refreshText.setText(String.valueOf(resultVehicle.getEvent().size()));
			titleTextView.setVisibility(View.VISIBLE);
			
			List<VehicleMessages>messages2 = resultVehicle.getMessages();
			boolean driverNameFound = false;
			for (int j = 0; j < messages2.size(); j++) {
				
				VehicleMessages messagemodel = messages2.get(j);
				Timber.d("vehicle message:"+ messagemodel.getMessageName() + "value:" + messagemodel.getValue());
				String messageName = messagemodel.getMessageName();
				messageName =messageName.replace(" ", "");
				Timber.d("driver name input:" + messageName);
				
				if(messageName.equalsIgnoreCase("DriverName")){
					titleTextView.setText(resultVehicle.getName() + " - " + messagemodel.getValue());
					driverNameFound = true;
				}
				
			}
			
			if (driverNameFound == false){
				titleTextView.setText(resultVehicle.getName());
			}
			
		}
		// The first result becomes the current vehicle for the list refill below.
		vehicle = resultList.get(0);
		
		Timber.d("101010 vehicle lat:" + resultVehicle.getLat() + "vehicle lon:" + resultVehicle.getLon() + "fragment size:" + fragments.size());
		for(int j=0;j<fragments.size();j++){
    		
			// Fragments are matched on their exact class name, ignoring case, so a subclass would
			// not match.
			if (fragments.get(j).getClass().getName().toString().equalsIgnoreCase("vallatra.fragment.AlarmFragment")){
				AlarmFragment fragment2 = (AlarmFragment) fragments.get(j);
				Timber.d(" 11 map fragment " + i + " name:" +fragments.get(j).getClass().getName());
				fragment2.updatevehicleStatusfromPush(resultVehicle);
			}else
				if (fragments.get(j).getClass().getName().toString().equalsIgnoreCase("vallatra.fragment.MapFragment")){
    			Timber.d(" 22 map fragment " + j + " name:" +fragments.get(j).getClass().getName());
				((MapFragment) fragments.get(j)).updatevehicleStatusFromPush(resultVehicle);
    			
    		}
    		else if (fragments.get(j).getClass().getName().toString().equalsIgnoreCase("vallatra.fragment.VehicleStatusFragment")){
    			Timber.d(" 33 map fragment " + i + " name:" +fragments.get(j).getClass().getName());
    			((VehicleStatusFragment) fragments.get(j)).updatevehicleStatusFromPush(resultVehicle);
    			
    		}
    	}
		
		
	}
			
	}
	
	Timber.d("vehicle messages:" + vehicle.getMessages());
	
	if (vehicle.getEvent().size() == 0){
		refreshText.setText("");
		refreshText.setVisibility(View.GONE);
	}
	
	// Refilled in place, so mAdapter, which holds this list, shows the new messages; setting the
	// adapter again redraws the list.
	vehicleMessageList.clear();
	vehicleMessageList.addAll(vehicle.getMessages());
	statusListView.setAdapter(mAdapter);

	try {
		timeStampTextView.setText(((ApplicationLoader)getApplication()).formatDateToLocalTime(vehicle
						.getConnectionTimeStamp()));
	} catch (ParseException e) {
		e.printStackTrace();
	}
	
	eventList.clear();
	eventList.addAll(vehicle.getEvent());
	// The alarm adapter is rebuilt over the refilled list on every refresh.
	alarmAdapter = new AlarmListAdapter(this, R.layout.row_alarm_list, eventList);
	alarmListView.setAdapter(alarmAdapter);
	
	
}


@Override
public void onLoaderReset(Loader<List<Vehicle>> arg0) {
	
}

/**
 * Called when a request starts. It creates the shared progress dialog once, then shows it with the
 * track-info title.
 */
@Override
public void onRequestInit() {
	if (progressDialog == null){
		progressDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        progressDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        progressDialog.setTitleText("Loading Tracks");
        progressDialog.setCancelable(false);
	}
	
	progressDialog.setTitleText("Getting Track Info...");
	progressDialog.show();
}

/**
 * Hides the dialog if it is showing; errors from dismissing it are ignored.
 */
@Override
public void onRequestFinish() {
	 
	 try  {
		 
		 if (progressDialog != null){
			 if (progressDialog.isShowing()){
				 progressDialog.dismiss();
				 
			 }
		 }
		 
		} catch (Exception ex){
			
		}
	
}

/**
 * Handles the trips reply by parsing Data into trackList. If any trips came back, it resets the
 * totals to "-" and shows the details row, the select-all row and a new adapter. A null response,
 * a parse failure or an empty list shows the No Trip Found alert and hides the list.
 */
@Override
public void onRESTResult(int code, int result, String response) {

	 isAsec =true;		
		trackList.clear();
		trackListDescending.clear();

		Timber.d("track result:" + response);
		
		if (response != null){
			try {
				
				JSONObject obj = new JSONObject(response);
				JSONArray array = obj.getJSONArray("Data");
				
				
				
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = (JSONObject) array.getJSONObject(i);
					VehicleTrack item = new VehicleTrack(o);
					trackList.add(item);
					
				}
			
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			
		}

		

		Timber.d("track result:" + response);
		
		if (trackList != null && trackList.size() > 0){
			
			totalDistanceText.setText("-");
			totalIdleTimeText.setText("-");
			
			
			tripDetailsLayout.setVisibility(View.VISIBLE);
			
			
			// The reversed copy is filled, but the adapter below is built on trackList in server
			// order.
			for (int i = trackList.size() - 1; i >=0; i--) {
				VehicleTrack item = trackList.get(i);
				trackListDescending.add(item);
				
			}

			if (trackListDescending.size() > 0) {
				selectAllLayout.setVisibility(View.VISIBLE);
				trackListView.setVisibility(View.VISIBLE);
				
				trackAdapter = new TracksNewAdapter(this,
						R.layout.row_new_track, trackList, selectedVehicleId, vehicle);
				
				trackListView.setAdapter(trackAdapter);

			}
			
			
		}else{
			SweetAlertDialog pDialog2 = new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE);
			pDialog2.setTitleText("No Trip Found")
					.show();

			trackListView.setVisibility(View.GONE);
		}
}

/**
 * Takes text that is already formatted; the check-all box sets both fields back to "-" when it is
 * unchecked.
 */
public void changeDistanceTime(String distance, String idleTime){
	totalDistanceText.setText(distance);
	totalIdleTimeText.setText(idleTime);
}

/**
 * Sets the check-all box without its listener changing every trip, because setChecked calls the
 * listener while the flag is raised.
 */
public void changeSelectAllItem(boolean isChecked){
	Timber.d("from check all function 11:" + fromCheckAllFunction);
	fromCheckAllFunction = true;
	tripCheckAllkBox.setChecked(isChecked);
	// Lowered again because setChecked fires no listener when the state does not change, and a
	// raised flag would then swallow the next real toggle.
	fromCheckAllFunction = false;
}


	/**
	 * Posts the checked-trip JSON and gets detailed track points back; a non-empty result is
	 * stored in ApplicationLoader, and TracksMapActivity opens to draw it.
	 */
	class GetTrackInfoAPICall extends AsyncTask<String , String, ArrayList<Track_Fat_Points>>{

		@Override
		protected void onPreExecute() {
			// progressDialog must already exist here, created by onRequestInit or GetTrackAPICall.
			progressDialog.setTitleText("Getting Track Info...");
			progressDialog.show();
		}

		@Override
		protected ArrayList<Track_Fat_Points> doInBackground(String... param) {
			String body = param[0].toString();
			
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			
			String applicationID = settings.getString("application_id", "");
			String sessionID = settings.getString("session_id", "");
			int serverID = settings.getInt("server_id", 0);
			int userID = settings.getInt("user_id", 0);
			
			ArrayList<Track_Fat_Points> result=new ArrayList<Track_Fat_Points>();
			WebAPI web = new WebAPI();
			APIRetrievalHandler apiRetrievalHandler =new APIRetrievalHandler(getBaseContext());
			try {
				// If the call throws, result stays an empty list, so no map screen opens.
				result =web.getTrackInfo(applicationID, serverID, sessionID, String.valueOf(selectedVehicleId), body);
			} catch (Exception e) {
				e.printStackTrace();
			}
			Timber.d("result track fat points:" + result);
			return result;
		}

		@Override
        protected void onPostExecute(ArrayList<Track_Fat_Points> result) {
          
			 progressDialog.dismiss();
			 // Cancels the one-minute timeout, since the task finished first.
			 trackHandler.removeCallbacks(trackRunnable);
			 if (result.size() > 0 ) {
				 Intent intent = new Intent().setClass(TabbedActivity.this, TracksMapActivity.class);
				 Bundle bundle = new Bundle();
				 bundle.putParcelable("vehicle", vehicle);
				 
				 intent.putExtras(bundle);
				 ((ApplicationLoader)getApplication()).setTrackFatPointList(result);
				 startActivity(intent);
				 TabbedActivity.this.overridePendingTransition(R.anim.open_next, R.anim.close_main);
			 }
			 
				
		 }
        
       
	}
	
	
	/**
	 * Fetches trips for the current window through WebAPI. A non-empty list replaces trackList and
	 * is shown as in onRESTResult; an empty or null list shows the No Trip Found alert.
	 */
	class GetTrackAPICall extends AsyncTask<String , String, List<VehicleTrack>>{

		@Override
		protected void onPreExecute() {
			if (progressDialog == null){
				progressDialog = new SweetAlertDialog(TabbedActivity.this, SweetAlertDialog.PROGRESS_TYPE);
		        progressDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
		        progressDialog.setTitleText("Loading Tracks");
		        progressDialog.setCancelable(false);
			}
			
			progressDialog.show();
		}

		@Override
		protected List<VehicleTrack> doInBackground(String... param) {
			
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			
			String applicationID = settings.getString("application_id", "");
			String sessionID = settings.getString("session_id", "");
			int serverID = settings.getInt("server_id", 0);
			int userID = settings.getInt("user_id", 0);
			
			Date startDate = startCalendar.getTime();
			Date endDate = endCalendar.getTime();
			
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSZ");


			df.setTimeZone(TimeZone.getTimeZone("UTC"));
			
			
			List<VehicleTrack> tracks = new ArrayList<VehicleTrack>();
			
			String startCalendarString = URLEncoder.encode(df.format(startDate));
			String endCalendarString = URLEncoder.encode(df.format(endDate));
			
			apiRetrieval.setHeader("sessionid", sessionID);
			apiRetrieval.setHeader("consumer_secret", "YOUR_CONSUMER_SECRET");
			WebAPI web = new WebAPI();
			try {
				tracks =web.getTrackList(applicationID, serverID, sessionID, String.valueOf(selectedVehicleId),df.format(startDate),df.format(endDate));
			} catch (Exception e) {
				e.printStackTrace();
				// null on failure leads to the No Trip Found branch in onPostExecute.
				tracks = null;
			}
			return tracks;
		}

		@Override
        protected void onPostExecute(List<VehicleTrack> result) {
            isAsec =true;		
			trackList.clear();
			trackListDescending.clear();
			try  {
				 
				 if (progressDialog != null){
					 if (progressDialog.isShowing()){
						 progressDialog.dismiss();
						 
					 }
				 }
				 
				} catch (Exception ex){
					
				}
			// Needs trackHandler to be set, which happens only after the draw-track button has
			// been pressed once.
			trackHandler.removeCallbacks(trackRunnable);

			Timber.d("track result:" + result);
			if (result != null && result.size() > 0){
				
				totalDistanceText.setText("-");
				totalIdleTimeText.setText("-");
				
				
				tripDetailsLayout.setVisibility(View.VISIBLE);
				
				
				// trackList now refers to the returned list, so the check-all loops and the
				// adapter act on the new trips.
				trackList=result;
				for (int i = trackList.size() - 1; i >=0; i--) {
					VehicleTrack item = trackList.get(i);
					trackListDescending.add(item);
					
				}

				if (trackListDescending.size() > 0) {
					selectAllLayout.setVisibility(View.VISIBLE);
					trackListView.setVisibility(View.VISIBLE);
					trackAdapter = new TracksNewAdapter(TabbedActivity.this,
							R.layout.row_new_track, trackList, selectedVehicleId, vehicle);
					
					trackListView.setAdapter(trackAdapter);

				}
				
				
			}else{
				SweetAlertDialog pDialog2 = new SweetAlertDialog(TabbedActivity.this, SweetAlertDialog.ERROR_TYPE);
				pDialog2.setTitleText("No Trip Found")
						.show();

				trackListView.setVisibility(View.GONE);
			}
				
		 }
        
       
	}
	
	
}
