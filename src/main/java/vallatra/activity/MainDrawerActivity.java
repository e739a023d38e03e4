/*
 * Runs the main screen of a fleet app: a navigation drawer whose items depend on "is_free" and
 * "is_admin" role flags in shared preferences, with the chosen item swapping a fragment into one
 * content frame. Startup requests runtime permissions, then runs a background login that loads the
 * user's applications and views, fills the account header and the view spinner, and only then
 * shows the screen remembered in positionEmptyViewId. A second background task syncs today's jobs
 * into a local database that feeds the job badge. Push broadcasts go either to the job fragment or
 * to a system notification, whose tap comes back through onNewIntent. Every network task is paired
 * with a Handler runnable that cancels it after a fixed delay.
 */
package vallatra.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.kobakei.ratethisapp.RateThisApp;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.accountswitcher.AccountHeader;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.SectionDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;
import com.mikepenz.materialdrawer.view.BezelImageView;
import com.rampo.updatechecker.UpdateChecker;
import com.wooplr.spotlight.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import vallatra.APIService.APIRetrievalHandler;
import vallatra.classes.Job;
import vallatra.classes.PoiCategory;
import vallatra.classes.UserApps;
import vallatra.classes.UserView;
import vallatra.database.DatabaseHandlerJobs;
import vallatra.fragment.APSGFragment;
import vallatra.fragment.AboutFragment;
import vallatra.fragment.CameraFragment;
import vallatra.fragment.GeofenceFragment;
import vallatra.fragment.GpsTrackingFragment;
import vallatra.fragment.IncidentFragment;
import vallatra.fragment.JobDispatchFragment;
import vallatra.fragment.JobFragment;
import vallatra.fragment.JobNewFragment;
import vallatra.fragment.ManagePoiFragment;
import vallatra.fragment.PoiFragment;
import vallatra.fragment.TollFragment;
import vallatra.fragment.VehicleListFragment;
import vallatra.fragment.VehicleOverviewFragment;
import vallatra.fragment.VehicleOverviewFragment_;
import vallatra.fragment.VehicleSummaryFragment;
import vallatra.gpstracking.SelfHostedGPSTrackerActivity;
import vallatra.utils.Constants;
import vallatra.utils.GPSTracker;
import vallatra.utils.MultiSelectionSpinner;
import vallatra.utils.Oauth;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.ui.LaunchActivity;

import timber.log.Timber;

/**
 * Implements the item-click interface only as a no-op; the category spinner's PoiCategoryListener
 * callback is what sends POI category choices back into the active POI fragment.
 */
public class MainDrawerActivity extends AppCompatActivity implements AdapterView.OnItemClickListener,
	MultiSelectionSpinner.PoiCategoryListener {
	
	private static final int PROFILE_SETTING = 1;
	/**
	 * Request codes for the profile photo flow, matched in onActivityResult: a camera result
	 * (IMAGE_CAPTURE) leads to a crop (PIC_CROP), while a gallery result (IMAGE_PICK) is used
	 * directly.
	 */
	public final static int IMAGE_PICK = 0;
	public final static int IMAGE_CAPTURE = 2;
	public final static int PIC_CROP = 3;


	/**
	 * Starting JPEG quality for the size-limiting loop in convertUriToByteArray, which lowers it
	 * by 10 on each pass.
	 */
	private static final int IMAGE_QUALITY = 80;
	/**
	 * Largest width or height, in pixels, decoded without subsampling; bigger images get an
	 * inSampleSize taken from their ratio to this value.
	 */
	private static final int MAX_IMAGE_DIMENSION = 400;
	/**
	 * Byte count the compressed profile image must stay below, that is 22 × 1024 bytes.
	 */
	private static final int LIMIT_IMAGE_SIZE = 22528;

	static int adminMenuNum = -1;
	static int driverMenuNum = -1;

	/**
	 * Post-increment returns the old value, so ADMIN_USER_NAME is -1 and adminMenuNum is 0
	 * afterwards.
	 */
	public static final int ADMIN_USER_NAME = adminMenuNum++;
	/**
	 * These values equal the withIdentifier arguments of the admin drawer items. Identifiers 7 and
	 * 11 are skipped where the two section headers sit, so identifier minus one is the item's
	 * index in getDrawerItems, which selectItem uses to fetch the title. Values above 100 have no
	 * item in the admin drawer built in setMenuDrawer, but selectItem still has branches for them.
	 */
	public static final int ADMIN_VEHICLE_SUMMARY = 1;
	public static final int ADMIN_VEHICLE_LIST = 2;
	public static final int ADMIN_VEHICLE_OVERVIEW = 3;
	public static final int ADMIN_GEOFENCE = 4;
	public static final int ADMIN_POI = 5;
	public static final int ADMIN_JOB = 6;
	public static final int ADMIN_INCIDENT = 8;
	public static final int ADMIN_CAMERA = 9;
	public static final int ADMIN_ERP = 10;
	public static final int ADMIN_DISPATCH = 12;
	public static final int ADMIN_MANAGE_POI = 13;
	public static final int ADMIN_ABOUT = 14;
	public static final int ADMIN_LOGOUT = 15;
	public static final int ADMIN_HELP = 101;
	public static final int ADMIN_TRACKING = 102;
	public static final int ADMIN_ACCOUNTS = 103;
	public static final int ADMIN_CHAT = 106;

	/**
	 * Driver identifiers skip 4 and 8 for the section headers, and About (10) comes after both
	 * headers at list index 8, which is why selectItem uses position - 2 for its title.
	 */
	public static final int DRIVER_USER_NAME = 0;
	public static final int DRIVER_GEOFENCE = 1;
	public static final int DRIVER_POI = 2;
	public static final int DRIVER_JOB = 3;
	public static final int DRIVER_INCIDENT = 5;
	public static final int DRIVER_CAMERA = 6;
	public static final int DRIVER_ERP = 7;
	public static final int DRIVER_ACCOUNTS = 9;
	public static final int DRIVER_ABOUT = 10;
	public static final int DRIVER_LOGOUT = 11;
	public static final int DRIVER_CHAT = 103;

	/**
	 * Free-user identifiers skip 2 and 6 for the "Traffic" and "Settings" headers, so identifier
	 * minus one is again the drawer list index.
	 */
	public static final int FREE_USER_NAME = 0;
	public static final int FREE_CHAT = 1;
	public static final int FREE_INCIDENT = 3;
	public static final int FREE_CAMERA = 4;
	public static final int FREE_ERP = 5;
	public static final int FREE_ABOUT = 7;
	public static final int FREE_LOGOUT = 8;

	/**
	 * Kept in sync with the action bar by the setTitle override.
	 */
	private CharSequence mTitle;

	Context mContext;

	/**
	 * Read from preferences in onCreate and again in setMenuDrawer; everywhere they are tested,
	 * isFree is checked before isAdmin, so a free flag takes precedence.
	 */
	boolean isAdmin = false;
	boolean isFree = false;
	/**
	 * Preferences file that holds the credentials, role flags, application_id, view_id, session_id
	 * and token state shared by every task in this class.
	 */
	final String PREFS_NAME = "MyPrefsFile";

	/**
	 * Used only by someMethod when it opens the overlay-permission settings screen;
	 * onActivityResult has no branch for it.
	 */
	public static int OVERLAY_PERMISSION_REQ_CODE = 1234;
	
	/**
	 * Permission request codes told apart in onRequestPermissionsResult: the startup bundle, the
	 * camera for the profile photo, and the microphone for chat.
	 */
	public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;
	public static final int REQUEST_ID_CAMERA_PERMISSIONS = 2;

	public static final int REQUEST_ID_RECORD_AUDIO_PERMISSIONS = 3;


	private NotificationManager mNotificationManager;
	/**
	 * Used both as the notification id and as the PendingIntent request code, so each new push
	 * replaces the previous notification and its extras.
	 */
	public static final int NOTIFICATION_ID = 1;
	NotificationCompat.Builder builder;

	/**
	 * Created only once location permission is granted, either in onCreate or after the permission
	 * dialog.
	 */
	public GPSTracker fusedLocationService;
	/**
	 * Zero means no user view is known yet; selectItem then only records the request, and
	 * LoginAPICall sets the real id.
	 */
	public int selectedViewId;

	AlertDialog dialog;
	@Nullable
	@Bind(R.id.action_bar_title) TextView actionBarTextView;
	@Nullable
	@Bind(com.vallatra.fleetmanager.R.id.view_spinner) Spinner viewSpinner;
	@Nullable
	@Bind(com.vallatra.fleetmanager.R.id.category_spinner) MultiSelectionSpinner categorySpinner;

	@Nullable
	@Bind(com.vallatra.fleetmanager.R.id.toolbar) Toolbar toolbar;

	/**
	 * Handler and runnable pairs form timeouts: the runnable cancels the still-running task and
	 * dismisses its dialog if the task has not finished by the delay.
	 */
	private Runnable loginRunnable;
	private Handler loginHandler;
	private Runnable logoutRunnable;
	private Handler logoutHandler;

	/**
	 * Extras of the launching intent, read only after a successful login so a push can be routed
	 * once views are known.
	 */
	Bundle pushExtras=null;

	private static final int NO_OF_EVENTS = 1;

	/**
	 * Photo file locations shared by the camera branch, onActivityResult, LoginAPICall and
	 * LogoutAPICall; onCreate sets the folder so it is known before any photo is taken.
	 */
	private static Uri fileUri;
	private static String imageFolderPath;
	private static String profileImageStorageLocation;

	/**
	 * Holds the last JPEG bytes produced by the size-limiting loop in convertUriToByteArray.
	 */
	byte[] arr;
	HashMap<String, List<String>> listDataChild;
	Bundle notificationExtras;

	/**
	 * Set whenever the user switches application; the next login result reloads or selects the
	 * vehicle list instead of positionEmptyViewId, then clears it.
	 */
	boolean applicationChangedBoolean = false;
	/**
	 * Identifier last passed to selectItem; -1 lets the very first call through the
	 * duplicate-selection guard.
	 */
	int currentSelection = -1;
	/**
	 * When true, the next selectItem call runs even if the position is unchanged, and clears the
	 * flag.
	 */
	boolean refreshButtonClicked = false;
	private Oauth oauth;

	private Handler jobHandler;
	private Runnable jobRunnable;

	/**
	 * pd is the general progress dialog (loading, logging out); pDialog is the "Signing In..."
	 * dialog that LoginAPICall shows.
	 */
	SweetAlertDialog pd;
	SweetAlertDialog pDialog;
	public boolean receivedFromPush = false;

	/**
	 * Both are built in setMenuDrawer and must exist before onSaveInstanceState, which saves their
	 * state.
	 */
	private AccountHeader.Result headerResult = null;
	private Drawer.Result result = null;
	/**
	 * The header's current-profile image view, found by resource name either on tap or after
	 * login.
	 */
	BezelImageView profilePhoto;
	private String imageName = null;
	private Uri picUri;

	DatabaseHandlerJobs dbUpdateJobs;

	/**
	 * One instance per fragment type lives as long as the activity and is reused on each drawer
	 * selection; vehicleFragment's timer is stopped before moving to most other screens.
	 */
	VehicleListFragment vehicleFragment = new VehicleListFragment();
	GeofenceFragment geofenceFragment = new GeofenceFragment();
	PoiFragment poiFragment = new PoiFragment();
	IncidentFragment incidentFragment = new IncidentFragment();
	CameraFragment cameraFragment = new CameraFragment();
	TollFragment tollFragment = new TollFragment();
	VehicleOverviewFragment vehicleOverviewFragment = new VehicleOverviewFragment_();
	JobFragment jobFragment = new JobFragment();
	JobDispatchFragment jobDispatchFragment = new JobDispatchFragment();
	ManagePoiFragment managePoiFragment = new ManagePoiFragment();
	AboutFragment aboutFragment = new AboutFragment();
	GpsTrackingFragment gpsTrackingFragment = new GpsTrackingFragment();
	JobNewFragment jobNewFragment = new JobNewFragment();
	APSGFragment apsgFragment = new APSGFragment();
	VehicleSummaryFragment vehicleSummaryFragment = new VehicleSummaryFragment();
	Fragment fragment3 = new VehicleListFragment();

	/**
	 * Routes category choices in callback(): true sends them to managePoiFragment, false to
	 * poiFragment. Manage POI and Dispatch Job set it true; POI, camera, toll and incident screens
	 * set it false.
	 */
	boolean managePoiSelectBool = false;

	/**
	 * Posts a system notification whose tap reopens this activity with the push fields as string
	 * extras; onNewIntent reads the same keys back.
	 */
	private void sendNotification(String title, String msg, String id, String viewId, String vehicleName, String pushType,
			String location, String jobStateId, String lat, String lon, String timestamp, String description) {
		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(this, MainDrawerActivity.class);

		intent.putExtra("object_id", id);
		intent.putExtra("view_id", viewId);
		intent.putExtra("vehicle_name", vehicleName);
		intent.putExtra("push_type", pushType);
		intent.putExtra("lat", lat);
		intent.putExtra("lon", lon);
		intent.putExtra("location", location);
		intent.putExtra("job_state_id", jobStateId);
		intent.putExtra("time_stamp", timestamp);
		intent.putExtra("desc", description);

		// FLAG_UPDATE_CURRENT with a fixed request code reuses one PendingIntent and overwrites
		// its extras, so only the newest push's data is delivered when the user taps.
		PendingIntent contentIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// Uses the device's default notification sound; auto-cancel removes the notification once
		// it is tapped.
		Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this).setSmallIcon(com.vallatra.fleetmanager.R.drawable.ic_notification)
				.setContentTitle(title)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
				.setAutoCancel(true).setSound(soundUri)
				.setContentText(msg);
		mBuilder.setContentIntent(contentIntent);
		// The fixed id replaces any earlier notification from this method rather than stacking a
		// new one.
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}

	String regid;

	@Override
	protected void onStart() {
		super.onStart();
		// Lets the rating library count this start before it checks its launch criteria.
		RateThisApp.onStart(this);
		// If the criteria for rating the app has been met, this will open the "rate this app" dialog;
		// otherwise, it will do nothing.
		RateThisApp.showRateDialogIfNeeded(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Pairs with the registerReceiver call in onResume; unregisterReceiver throws if the
		// receiver is not registered, which the empty catch absorbs.
		if (mReceiver!=null) {
			try {
				unregisterReceiver(mReceiver);
			}catch(Exception e){
			}
		}
	}

	@Override
	public void onPause() {
		// Unregistered before super.onPause to pair with the local registration made in onResume.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
		super.onPause();
		Timber.d("main drawer on pause");
	}

	/**
	 * Receives the ordered "com.vallatra.GOT_PUSH" broadcast registered in onResume. The payload
	 * is a HashMap in the "data" extra. pushType 0 is a vehicle alert; any other value is a job
	 * whose fields are copied into a Job. A job push is handed straight to jobFragment only while
	 * the job screen is showing and the id is not -1; every other case becomes a notification.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			Timber.d("push notification main drawer intent:"+intent.getExtras());

			HashMap<String, String> data = (HashMap<String, String>) intent
					.getSerializableExtra("data");

			String title = (String) data.get("title");

			Timber.i("GCM", "Received : ()  " + (String) data.get("title") + "push type:"+(String) data.get("pushType"));

			String pushId = (String) data.get("pushType");

			Timber.d("vehicleId in oush:"+(String) data.get("vehicleId"));

			String objectId;
			String body;
			String jobLat;
			String jobLon;
			String jobTimestamp = "";
			String jobDescription = "";
			String JobState = "";
			String location = "";

			Job newJob = new Job();

			// Integer.valueOf throws NumberFormatException when pushType is missing or not
			// numeric, so the payload must always carry it.
			int pushType = Integer.valueOf((String) data.get("pushType"));

			// Vehicle alerts build their body from the alert text and address, e.g. "Speeding" and
			// "Main Rd" give "Speeding at Main Rd".
			if (pushType==0){
				objectId = (String) data.get("vehicleId");
				body = (String) data.get("alert")+" at "+
						(String)data.get("address");
				jobLon = (String) data.get("lng");
				jobLat = (String) data.get("lat");
			}else{
				objectId = (String) data.get("jobId");

				location = (String) data.get("location");
				JobState = (String) data.get("jobStateId");
				jobLon = (String) data.get("lng");
				jobLat = (String) data.get("lat");
				jobTimestamp = (String) data.get("timestamp");
				jobDescription = (String) data.get("description");

				// jobId, jobStateId, lat and lng must all parse as numbers, or these conversions
				// throw before any routing happens.
				newJob.setDispatchJobId(Integer.valueOf(objectId));
				newJob.setStartLocation(location);
				newJob.setJobStateId(Integer.valueOf(JobState));
				newJob.setStartLat(Double.valueOf(jobLat));
				newJob.setStartLon(Double.valueOf(jobLon));
				newJob.setJobScheduledTime(jobTimestamp);
				newJob.setDescription(jobDescription);


				// The timestamp is read as UTC in yyyy-MM-dd'T'HH:mm:ss form and reformatted as
				// dd-MM-yyyy in the device zone, so a late-evening UTC time can fall on the next
				// local day.
				SimpleDateFormat df =new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				df.setTimeZone(TimeZone.getTimeZone("UTC"));

				try {
					Date parsedDate = df.parse(jobTimestamp);

					SimpleDateFormat date =new SimpleDateFormat("dd-MM-yyyy");

					newJob.setJobDate(date.format(parsedDate));

				} catch (ParseException e) {
					// On a parse failure the job date stays unset, but the job is still routed
					// below.
					e.printStackTrace();
				}

				body = (String) data.get("alert");
			}

			Timber.d("selected position:"+selectedPosition);

			// Admins compare against ADMIN_JOB and drivers against DRIVER_JOB; free users fall
			// into the driver branch because only isAdmin is tested here.
			if (isAdmin){
				if (selectedPosition == ADMIN_JOB) {
					// A vehicle alert never goes to the job list, even while it is on screen.
					if (pushId.equalsIgnoreCase("0")){
						Timber.d("push notification extras 33:");
						sendNotification(
								(String) data.get("title"),
								body,
								objectId,
								(String) data.get("viewId"),
								(String) data.get("vehicleName"),
								(String) data.get("pushType"),
								location, JobState, jobLat, jobLon, jobTimestamp, jobDescription);
					}else{
						Timber.d("push job id 00:" + objectId + "job fragment:" + jobFragment);
						// jobFragment is assigned at construction, so the -1 test is what decides
						// between the in-screen update and the notification.
						if (jobFragment != null && Integer.valueOf(objectId)!=-1) {
							jobFragment.receivedFromPush(newJob);
						}else if (Integer.valueOf(objectId)==-1){
							Timber.d("push notification extras 44:");
							sendNotification(
									(String) data.get("title"),
									body,
									objectId,
									(String) data.get("viewId"),
									(String) data.get("vehicleName"),
									(String) data.get("pushType"),
									location, JobState, jobLat, jobLon, jobTimestamp, jobDescription);
						}
					}
				}else{
					Timber.d("push notification extras 55:"+(String) data.get("title"));
					sendNotification(
							(String) data.get("title"),
							body,
							objectId,
							(String) data.get("viewId"),
							(String) data.get("vehicleName"),
							(String) data.get("pushType"),
							location, JobState, jobLat, jobLon, jobTimestamp, jobDescription);
					Timber.d("push notification extras:");
				}
			}else{
				if (selectedPosition==DRIVER_JOB) {
					if (pushId.equalsIgnoreCase("0")){
						Timber.d("push notification extras 66:");
						sendNotification(
								(String) data.get("title"),
								body,
								objectId,
								(String) data.get("viewId"),
								(String) data.get("vehicleName"),
								(String) data.get("pushType"),
								location, JobState, jobLat, jobLon, jobTimestamp, jobDescription);
						Timber.d("push notification extras:");
					}else{
						Timber.d("push job id:" + objectId + "job fragment:" + jobFragment);
						if (jobFragment != null && Integer.valueOf(objectId)!=-1) {
							jobFragment.receivedFromPush(newJob);
						}else if (Integer.valueOf(objectId)==-1){
							Timber.d("push notification extras 22:");
							sendNotification(
									(String) data.get("title"),
									body,
									objectId,
									(String) data.get("viewId"),
									(String) data.get("vehicleName"),
									(String) data.get("pushType"),
									location, JobState, jobLat, jobLon, jobTimestamp, jobDescription);
						}
					}
				}else{
					// Picks the id again from the push type; this gives the same value chosen in
					// the first branch above.
					int pushId0 = Integer.valueOf((String) data.get("pushType"));

					if (pushId0==0){
						objectId = (String) data.get("vehicleId");
					}else{
						objectId = (String) data.get("jobId");
					}

					Timber.d("push notification extras 11:");
					sendNotification(
							(String) data.get("title"),
							body,
							objectId,
							(String) data.get("viewId"),
							(String) data.get("vehicleName"),
							(String) data.get("pushType"),
							location, JobState, jobLat, jobLon, jobTimestamp, jobDescription);
				}
			}
			// Stops lower-priority receivers of the ordered broadcast from also handling this
			// push.
			abortBroadcast();
		}
	};

	File image;
	Bitmap srcBitmap;

	String profile_Path;

	boolean firstTimeSelect=false;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		//Add the values which need to be saved from the drawer to the bundle

		outState.putInt("selectedPosition", selectedPosition);

		Bundle accountHeader = result.saveInstanceState(outState);
		//add the values which need to be saved from the accountHeader to the bundle
		headerResult.saveInstanceState(accountHeader);
		Timber.d("01010101 on save state:"+ selectedPosition);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		//get the values which you might have saved in the bundle
		selectedPosition = savedInstanceState.getInt("selectedPosition");
		Timber.d("01010101 on restore state:"+ selectedPosition);
	}

	/**
	 * Installs home_layout as the custom action bar view and binds the spinners from it. It needs
	 * setSupportActionBar to have run, or getSupportActionBar returns null.
	 */
	private void setActionBar(){
		ActionBar bar = getSupportActionBar();

		bar.setDisplayShowCustomEnabled(true);
		View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(com.vallatra.fleetmanager.R.layout.home_layout, null);
		bar.setCustomView(view);

		ButterKnife.bind(this, view);

		// Makes this activity receive callback() when the category selection changes.
		categorySpinner.setTheListener(this);

		Timber.d("view spinner:"+ viewSpinner);
	}

	int selectedApplicationId;

	/**
	 * Builds the account header and drawer for the role read from preferences. Each branch also
	 * sets positionEmptyViewId to the screen that login later shows first: incidents for free
	 * users, vehicle list for admins, jobs for drivers.
	 */
	private void setMenuDrawer(Bundle savedInstanceState){

		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		isAdmin = settings.getBoolean("is_admin", false);
		isFree = settings.getBoolean("is_free", false);

		// Free users get a header without a profile list and a drawer with chat, traffic and
		// settings items only.
		if (isFree) {
			positionEmptyViewId = FREE_INCIDENT;
			headerResult = new AccountHeader()
					.withActivity(this)
					.withSelectionListEnabled(false)
					.withHeaderBackground(com.vallatra.fleetmanager.R.drawable.header)
					.withSavedInstance(savedInstanceState)
					.build();

			result = new Drawer()
					.withActivity(this)
					.withToolbar(toolbar)
					.withAccountHeader(headerResult)
					.addDrawerItems(
							new PrimaryDrawerItem().withName("Push To Talk").withIcon(com.vallatra.fleetmanager.R.drawable.chat_icon).withIdentifier(FREE_CHAT).withCheckable(false).withBadge("").withBadgeTextColor(Color.RED),
							new SectionDrawerItem().withName("Traffic"),
							new PrimaryDrawerItem().withName("Incidents").withIcon(com.vallatra.fleetmanager.R.drawable.incident_icon).withIdentifier(FREE_INCIDENT).withCheckable(false),
							new PrimaryDrawerItem().withName("Cameras").withIcon(com.vallatra.fleetmanager.R.drawable.camera_icon).withIdentifier(FREE_CAMERA).withCheckable(false),
							new PrimaryDrawerItem().withName("Erp").withIcon(com.vallatra.fleetmanager.R.drawable.erp_icon).withIdentifier(FREE_ERP).withCheckable(false),
							new SectionDrawerItem().withName("Settings"),
							new PrimaryDrawerItem().withName("About").withIcon(com.vallatra.fleetmanager.R.drawable.about_icon).withIdentifier(FREE_ABOUT).withCheckable(false),
							new PrimaryDrawerItem().withName("Logout").withIcon(com.vallatra.fleetmanager.R.drawable.logout_icon).withIdentifier(FREE_LOGOUT).withCheckable(false)
					)
					.withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id, IDrawerItem drawerItem) {
							// The selection is marked without firing listeners, and selectItem
							// then does the screen change using the item's identifier.
							if (drawerItem != null) {
								result.setSelectionByIdentifier(drawerItem.getIdentifier(), false);
								selectItem((int) drawerItem.getIdentifier());
							}
						}
					})
					.withOnDrawerListener(new Drawer.OnDrawerListener() {

						@Override
						public void onDrawerOpened(View drawerView) {
							// Refreshes the chat badge each time the drawer opens; an empty string
							// hides the badge when nothing is unread.
							int unreadCount= ((ApplicationLoader) getApplication()).getTotalUnreadCount();

							String unreadCountString="";

							if (unreadCount ==0){
								unreadCountString="";
							}else{
								unreadCountString = String.valueOf(unreadCount);
							}
							Timber.d("underad chat count:"+unreadCount);
							result.updateBadge(unreadCountString, result.getPositionFromIdentifier(FREE_CHAT));
						}

						@Override
						public void onDrawerClosed(View drawerView) {
						}

						@Override
						public void onDrawerSlide(View drawerView, float slideOffset) {
						}
					})
					.withShowDrawerOnFirstLaunch(false)
					.build();

			// Only a fresh start marks the default item; after recreation the drawer restores its
			// own selection.
			if (savedInstanceState == null) {
				result.setSelectionByIdentifier(FREE_CHAT,false);
			}

		} else if (isAdmin) {
			// Admins get a header whose profiles are the user's applications, added after login,
			// so picking a profile switches application.
			positionEmptyViewId = ADMIN_VEHICLE_LIST;

			String usrName = settings.getString("user_name", "");
			String serverName = settings.getString("server_name", "");
			Timber.d("usrName:" + usrName);

			headerResult = new AccountHeader()
					.withActivity(this)
					.withHeaderBackground(com.vallatra.fleetmanager.R.drawable.header)
					.addProfiles()
					.withOnAccountHeaderListener(new AccountHeader.OnAccountHeaderListener() {
						@Override
						public boolean onProfileChanged(View view,
								IProfile profile, boolean current) {
							// A RelativeLayout view means a profile row in the list was tapped;
							// any other view is one of the header images.
							Timber.d("account name:"+profile.getEmail()+"view class:"+view);
							// Walks the header's children and hides every view whose resource name
							// contains "account_header_drawer_small", the same rule LoginAPICall
							// applies after login.
							if (view instanceof RelativeLayout) {
								for (int i=0; i<((ViewGroup) headerResult.getView()).getChildCount();i++){
									View tempView = ((ViewGroup) headerResult.getView()).getChildAt(i);
									if (tempView instanceof RelativeLayout){
										ViewGroup innerRelativeLayout = (ViewGroup)tempView;
										for (int j=0;j<innerRelativeLayout.getChildCount();j++){

											View tempView2 = innerRelativeLayout.getChildAt(j);

											String imageResourceName = getResources()
													.getResourceName(tempView2.getId());
											String idString = imageResourceName.substring(
													imageResourceName.lastIndexOf("/") + 1);

											if (idString.contains("account_header_drawer_small")) {
												tempView2.setVisibility(View.GONE);
											}
										}

									}
								}

								// switch to the application chosen in the account header
								List<String> applicationNames = new ArrayList<>();
								// Profiles store the application name in their email field, so the
								// tapped profile is matched by name to find its application id;
								// with no match the previous id stays.
								for (int i = 0; i < ((ApplicationLoader) getApplication()).getuserApps().size(); i++) {
									applicationNames.add(((ApplicationLoader) getApplication()).getuserApps()
											.get(i).getApplicationName());
								}
								for (int i = 0; i < applicationNames.size(); i++) {
									if (profile.getEmail().equalsIgnoreCase(applicationNames.get(i))) {
										selectedApplicationId = ((ApplicationLoader) getApplication()).getuserApps()
												.get(i).getApplicationId();
									}
								}

								// Stops the vehicle list timer before the login reloads data for
								// the new application.
								vehicleFragment.shutDownTimer();

								// The new application id is saved before login because
								// LoginAPICall reads application_id from preferences. Resetting
								// the spinner counter makes the spinner's first event after
								// re-login count as initialisation.
								getSharedPreferences(PREFS_NAME, 0).edit().putString("application_id", String.valueOf(selectedApplicationId)).commit();
								applicationChangedBoolean = true;

								m_intSpinnerInitiCount = 0;

								Timber.d("Login Api Call 55");
								// Login runs in the background; the runnable posted below cancels
								// it if it is still running after 20 seconds and dismisses the
								// sign-in dialog.
								LoginAPICall loginAPICall = new LoginAPICall();
								loginAPICall.execute();
								loginHandler = new Handler();
								loginRunnable = new Runnable() {
									@Override
									public void run() {
										if (loginAPICall.getStatus() == AsyncTask.Status.RUNNING) {
											loginAPICall.cancel(true);
										}
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												pDialog.dismiss();
											}
										});
									}
								};

								loginHandler.postDelayed(loginRunnable, 20000);

							}else{
								String imageResourceName = getResources()
										.getResourceName(view.getId());
								String idString = imageResourceName.substring(
										imageResourceName.lastIndexOf("/") + 1);
								Timber.d("after id string 2:"+idString);

								// Only the current-profile image opens the photo picker; other
								// images do nothing here.
								if (idString.contains("account_header_drawer_current")) {
									profilePhoto = (BezelImageView) view;

									final String[] option = new String[] { "Take from camera",
											"Select from gallery" };
									ArrayAdapter<String> adapter = new ArrayAdapter<String>(
											MainDrawerActivity.this,
											android.R.layout.select_dialog_item, option);
									AlertDialog.Builder builder = new AlertDialog.Builder(
											MainDrawerActivity.this);
									builder.setTitle("Select Image");
									builder.setAdapter(adapter,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog,
														int which) {
													if (which == 0) {

														// Without camera permission the request is made with
														// REQUEST_ID_CAMERA_PERMISSIONS, and
														// onRequestPermissionsResult repeats the capture
														// setup below.
														int permissionCheck = ContextCompat.checkSelfPermission(
																MainDrawerActivity.this,
																Manifest.permission.CAMERA);
														
														List<String> listPermissionsNeeded = new ArrayList<>();

														if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
															listPermissionsNeeded.add(Manifest.permission.CAMERA);
														}else{
															profileImageStorageLocation = Environment.getExternalStorageDirectory().toString() + "/Profile";
															imageFolderPath = profileImageStorageLocation + "/saved_images";
															new File(imageFolderPath).mkdirs();
															String profile_user_name = settings.getString("user_name", "");
															imageName = profile_user_name + "_profile.jpg";
															image = new File(imageFolderPath, imageName);
															fileUri = Uri.fromFile(image);
															Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
															intent.putExtra(MediaStore.EXTRA_OUTPUT,
																	fileUri);
															startActivityForResult(intent,
																	IMAGE_CAPTURE);
														}

														if (!listPermissionsNeeded.isEmpty()) {
															ActivityCompat
																.requestPermissions(MainDrawerActivity.this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),
																	REQUEST_ID_CAMERA_PERMISSIONS);
														}
													} else {
														// The gallery result arrives as IMAGE_PICK and is
														// handled by imageFromGallery.
														Intent intent = new Intent(
																Intent.ACTION_PICK,
																MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
														intent.setType("image/*");
														startActivityForResult(
																Intent.createChooser(
																		intent,
																		"Choose a Photo"),
																IMAGE_PICK);
													}
												}
											});
									dialog = builder.create();
									dialog.show();
								}
							}
							// Returning false leaves the header library's own handling of the
							// click in place.
							return false;
						}
					})
					.withSavedInstance(savedInstanceState)
					.build();

			// The identifiers listed here must match the ADMIN_ constants, because selectItem
			// switches on them and indexes getDrawerItems with identifier minus one.
			result = new Drawer()
					.withActivity(this)
					.withToolbar(toolbar)
					.withAccountHeader(headerResult)
					.addDrawerItems(
							new PrimaryDrawerItem().withName("Dashboard").withIcon(GoogleMaterial.Icon.gmd_insert_chart).withIdentifier(1).withCheckable(false),
							new PrimaryDrawerItem().withName("Vehicle list").withIcon(com.vallatra.fleetmanager.R.drawable.vehicle_list_icon).withIdentifier(2).withCheckable(false),
							new PrimaryDrawerItem().withName("Vehicle Map Overview").withIcon(com.vallatra.fleetmanager.R.drawable.vehicle_map_overview_icon).withIdentifier(3).withCheckable(false),
							new PrimaryDrawerItem().withName("Geofence").withIcon(com.vallatra.fleetmanager.R.drawable.geofence_icon).withIdentifier(4).withCheckable(false),
							new PrimaryDrawerItem().withName("Poi").withIcon(com.vallatra.fleetmanager.R.drawable.poi_icon).withIdentifier(5).withCheckable(false),
							new PrimaryDrawerItem().withName("Job").withIcon(com.vallatra.fleetmanager.R.drawable.job_icon).withIdentifier(6).withCheckable(false).withBadge("").withBadgeTextColor(Color.RED),
							new SectionDrawerItem().withName("Traffic"),
							new PrimaryDrawerItem().withName("Incidents").withIcon(com.vallatra.fleetmanager.R.drawable.incident_icon).withIdentifier(8).withCheckable(false),
							new PrimaryDrawerItem().withName("Cameras").withIcon(com.vallatra.fleetmanager.R.drawable.camera_icon).withIdentifier(9).withCheckable(false),
							new PrimaryDrawerItem().withName("Erp").withIcon(com.vallatra.fleetmanager.R.drawable.erp_icon).withIdentifier(10).withCheckable(false),
							new SectionDrawerItem().withName("Settings"),
							new PrimaryDrawerItem().withName("Dispatch Job").withIcon(com.vallatra.fleetmanager.R.drawable.job_dispatch_icon).withIdentifier(12).withCheckable(false),
							new PrimaryDrawerItem().withName("Manage Poi").withIcon(com.vallatra.fleetmanager.R.drawable.poi_manage_icon).withIdentifier(13).withCheckable(false),
							new PrimaryDrawerItem().withName("About").withIcon(com.vallatra.fleetmanager.R.drawable.about_icon).withIdentifier(14).withCheckable(false),
							new PrimaryDrawerItem().withName("Logout").withIcon(com.vallatra.fleetmanager.R.drawable.logout_icon).withIdentifier(15).withCheckable(false)
					)
					.withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id, IDrawerItem drawerItem) {
							if (drawerItem != null) {
								result.setSelectionByIdentifier(drawerItem.getIdentifier(), false);
								selectItem((int) drawerItem.getIdentifier());
							}
						}
					})
					.withOnDrawerListener(new Drawer.OnDrawerListener() {

						@Override
						public void onDrawerOpened(View drawerView) {
							int unreadCount= ((ApplicationLoader) getApplication()).getTotalUnreadCount();

							String unreadCountString="";

							if (unreadCount ==0){
								unreadCountString="";
							}else{
								unreadCountString = String.valueOf(unreadCount);
							}
							Timber.d("underad chat count:"+unreadCount);

							// Counts today's jobs in the local database, using the same date
							// format and arguments as GetJobsAPICall's sync, and shows the count
							// as the Job badge; zero shows no badge.
							Calendar calendar = Calendar.getInstance();
							SimpleDateFormat dbFormat = new SimpleDateFormat("dd-MM-yyyy");
							dbFormat.setTimeZone(TimeZone.getDefault());
							Timber.d("database ongoing job:"+dbUpdateJobs.getOnGoingJob(dbFormat.format(calendar.getTime()), 4, 1).size());

							int pendingSize = dbUpdateJobs.getOnGoingJob(dbFormat.format(calendar.getTime()), 4, 1).size();

							String pendingJobBadge="";
							if (pendingSize==0){
								pendingJobBadge="";
							}else{
								pendingJobBadge=String.valueOf(pendingSize);
							}

							if (isAdmin) {
								result.updateBadge(pendingJobBadge, result.getPositionFromIdentifier(ADMIN_JOB));
							}
						}

						@Override
						public void onDrawerClosed(View drawerView) {
						}

						@Override
						public void onDrawerSlide(View drawerView, float slideOffset) {
						}
					})
					.withShowDrawerOnFirstLaunch(false)
					.build();

			// Admins start with Vehicle list highlighted, matching positionEmptyViewId.
			if (savedInstanceState == null) {
				result.setSelectionByIdentifier(ADMIN_VEHICLE_LIST,false);
			}

		} else {
			// Drivers get geofence, POI and job items with no account switching in the header.
			positionEmptyViewId = DRIVER_JOB;
			String usrName = settings.getString("user_name", "");
			String serverName = settings.getString("server_name", "");

			Timber.d("usrName:" + usrName);

			headerResult = new AccountHeader()
					.withActivity(this)
					.withSelectionListEnabled(false)
					.withHeaderBackground(com.vallatra.fleetmanager.R.drawable.header)
					.withSavedInstance(savedInstanceState)
					.build();

			result = new Drawer()
					.withActivity(this)
					.withToolbar(toolbar)
					.withAccountHeader(headerResult)
					.addDrawerItems(
							new PrimaryDrawerItem().withName("Geofence").withIcon(com.vallatra.fleetmanager.R.drawable.geofence_icon).withIdentifier(DRIVER_GEOFENCE).withCheckable(false),
							new PrimaryDrawerItem().withName("Poi").withIcon(com.vallatra.fleetmanager.R.drawable.poi_icon).withIdentifier(DRIVER_POI).withCheckable(false),
							new PrimaryDrawerItem().withName("Job").withIcon(com.vallatra.fleetmanager.R.drawable.job_icon).withIdentifier(DRIVER_JOB).withCheckable(false).withBadge("").withBadgeTextColor(Color.RED),
							new SectionDrawerItem().withName("Traffic"),
							new PrimaryDrawerItem().withName("Incidents").withIcon(com.vallatra.fleetmanager.R.drawable.incident_icon).withIdentifier(DRIVER_INCIDENT).withCheckable(false),
							new PrimaryDrawerItem().withName("Cameras").withIcon(com.vallatra.fleetmanager.R.drawable.camera_icon).withIdentifier(DRIVER_CAMERA).withCheckable(false),
							new PrimaryDrawerItem().withName("Erp").withIcon(com.vallatra.fleetmanager.R.drawable.erp_icon).withIdentifier(DRIVER_ERP).withCheckable(false),
							new SectionDrawerItem().withName("Settings"),
							new PrimaryDrawerItem().withName("About").withIcon(com.vallatra.fleetmanager.R.drawable.about_icon).withIdentifier(DRIVER_ABOUT).withCheckable(false),
							new PrimaryDrawerItem().withName("Logout").withIcon(com.vallatra.fleetmanager.R.drawable.logout_icon).withIdentifier(DRIVER_LOGOUT).withCheckable(false)
					)
					.withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id, IDrawerItem drawerItem) {
							if (drawerItem != null) {
								result.setSelectionByIdentifier(drawerItem.getIdentifier(), false);
								selectItem((int) drawerItem.getIdentifier());
							}
						}
					})
					.withOnDrawerListener(new Drawer.OnDrawerListener() {

						@Override
						public void onDrawerOpened(View drawerView) {
							int unreadCount= ((ApplicationLoader) getApplication()).getTotalUnreadCount();

							String unreadCountString="";

							if (unreadCount ==0){
								unreadCountString="";
							}else{
								unreadCountString = String.valueOf(unreadCount);
							}
							Timber.d("underad chat count:"+unreadCount);

							Calendar calendar = Calendar.getInstance();
							SimpleDateFormat dbFormat = new SimpleDateFormat("dd-MM-yyyy");
							dbFormat.setTimeZone(TimeZone.getDefault());
							Timber.d("database ongoing job:"+dbUpdateJobs.getOnGoingJob(dbFormat.format(calendar.getTime()), 4, 1).size());

							int pendingSize = dbUpdateJobs.getOnGoingJob(dbFormat.format(calendar.getTime()), 4, 1).size();

							String pendingJobBadge="";
							if (pendingSize==0){
								pendingJobBadge="";
							}else{
								pendingJobBadge=String.valueOf(pendingSize);
							}

							result.updateBadge(unreadCountString,result.getPositionFromIdentifier(DRIVER_CHAT));
							// The job badge is refreshed from today's stored jobs whenever the
							// drawer opens.
							result.updateBadge(pendingJobBadge, result.getPositionFromIdentifier(DRIVER_JOB));
						}

						@Override
						public void onDrawerClosed(View drawerView) {
						}

						@Override
						public void onDrawerSlide(View drawerView, float slideOffset) {
						}
					})
					.withShowDrawerOnFirstLaunch(false)
					.build();

			if (savedInstanceState == null) {
				// Drivers start with Job highlighted, matching positionEmptyViewId.
				result.setSelectionByIdentifier(DRIVER_JOB,false);
			}
		}
	}

	/**
	 * The screen actually shown last; it is saved across recreation and read by the push receiver,
	 * onResume and the view spinner.
	 */
	private int selectedPosition = 0;

	@Override
	public void onResume() {
		super.onResume();

		LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
				new IntentFilter("registrationComplete"));

		// Priority 2 places this receiver ahead of lower-priority receivers of the ordered push
		// broadcast, which abortBroadcast then stops.
		IntentFilter filter = new IntentFilter("com.vallatra.GOT_PUSH");
		filter.setPriority(2);
		registerReceiver(mReceiver, filter);

		getSharedPreferences(PREFS_NAME, 0);

		if (isFree) {
			actionBarTextView.setVisibility(View.GONE);
			viewSpinner.setVisibility(View.GONE);
			categorySpinner.setVisibility(View.GONE);
		}else if (isAdmin) {
			// Only admin vehicle list and overview show the view spinner; only the admin POI
			// screens show the category spinner; everything else hides all three widgets.
			switch (selectedPosition) {
				case ADMIN_VEHICLE_SUMMARY:
					actionBarTextView.setVisibility(View.GONE);
					viewSpinner.setVisibility(View.GONE);
					categorySpinner.setVisibility(View.GONE);
					break;
				case ADMIN_VEHICLE_LIST:
					actionBarTextView.setVisibility(View.GONE);
					viewSpinner.setVisibility(View.VISIBLE);
					categorySpinner.setVisibility(View.GONE);
					break;
				case ADMIN_VEHICLE_OVERVIEW:
					actionBarTextView.setVisibility(View.GONE);
					viewSpinner.setVisibility(View.VISIBLE);
					categorySpinner.setVisibility(View.GONE);
					break;
				case ADMIN_POI:
					actionBarTextView.setVisibility(View.GONE);
					viewSpinner.setVisibility(View.GONE);
					categorySpinner.setVisibility(View.VISIBLE);
					break;
				case ADMIN_MANAGE_POI:
					actionBarTextView.setVisibility(View.GONE);
					viewSpinner.setVisibility(View.GONE);
					categorySpinner.setVisibility(View.VISIBLE);
					break;
				default:
					actionBarTextView.setVisibility(View.GONE);
					viewSpinner.setVisibility(View.GONE);
					categorySpinner.setVisibility(View.GONE);
					break;
			}
		}else {
			actionBarTextView.setVisibility(View.GONE);
			viewSpinner.setVisibility(View.GONE);
			categorySpinner.setVisibility(View.GONE);
		}
		
		Timber.d("received from push :"+receivedFromPush);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		Timber.d("on activity result:"+"\u2248"+data);

		if (resultCode == RESULT_OK && (requestCode == IMAGE_PICK
				|| requestCode == IMAGE_CAPTURE || requestCode == PIC_CROP)) {

			switch (requestCode) {
				// A gallery image is also written to the saved profile path by storeImage, so
				// LoginAPICall can show it after a restart.
				case IMAGE_PICK:

					imageFromGallery(resultCode, data);

					if (srcBitmap != null) {
						encodeTobase64(srcBitmap);

						storeImage(srcBitmap);

						profilePhoto.setImageBitmap(Bitmap
								.createScaledBitmap(srcBitmap, 626, 626, false));
					}
					break;
				// The crop was written back to picUri, so this reads and downsizes that file;
				// srcBitmap keeps its previous value if reading fails.
				case PIC_CROP:
					Timber.d("profile photo:"+profilePhoto+"picUri:"+ picUri);
					convertUriToByteArray(picUri,profilePhoto);
					if (srcBitmap != null) {
						encodeTobase64(srcBitmap);

						Timber.d("profile photo:"+profilePhoto+"bitmap:"+ srcBitmap);
						profilePhoto.setImageBitmap(Bitmap
								.createScaledBitmap(srcBitmap, 626, 626, false));
					}

					File dir = new File(imageFolderPath);
					Timber.d("dir camera image 1:"+dir+"is dir:"+dir.isDirectory());

					if (dir.isDirectory()) {
						int len = dir.list().length;
					}
					break;
				case IMAGE_CAPTURE:

					// picUri takes the capture target so performCrop can read it and write its
					// output back to the same file.
					picUri = fileUri;

					performCrop();

					break;
				default:
					break;
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_ID_MULTIPLE_PERMISSIONS:

				// Once every startup permission is granted, this repeats what onCreate skipped:
				// location tracking, the login with a 20 second timeout and the job sync with a 30
				// second timeout.
				if (grantResults.length > 0) {
					Timber.d("grant result:" + grantResults.length + "grantResults[0]: " + grantResults[0]);

					boolean allAccepted = true;
					for (int grantResult : grantResults) {
						if (grantResult != PackageManager.PERMISSION_GRANTED) {
							allAccepted = false;
						}
					}

					if (allAccepted) {
						fusedLocationService = new GPSTracker(this);

						Timber.d("can get location:" + fusedLocationService.canGetLocation());

						if (!fusedLocationService.canGetLocation()) {
							fusedLocationService.showSettingsAlert();
						}

						LoginAPICall loginAPICall = new LoginAPICall();
						loginAPICall.execute();
						loginHandler = new Handler();
						loginRunnable = new Runnable() {
							@Override
							public void run() {
								if (loginAPICall.getStatus() == AsyncTask.Status.RUNNING) {
									loginAPICall.cancel(true);
								}
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (pd != null && pd.isShowing()) {
											try {
												pd.dismiss();
												actionBarTextView.setVisibility(View.GONE);
												viewSpinner.setVisibility(View.GONE);
												categorySpinner.setVisibility(View.GONE);
											} catch (Exception e) {
											}
										}
									}
								});

							}
						};

						loginHandler.postDelayed(loginRunnable, 20000);

						GetJobsAPICall getJobsAPICall = new GetJobsAPICall();
						getJobsAPICall.execute();
						jobHandler = new Handler();
						jobRunnable = new Runnable() {
							@Override
							public void run() {
								if (getJobsAPICall.getStatus() == AsyncTask.Status.RUNNING) {
									getJobsAPICall.cancel(true);
								}
								runOnUiThread(new Runnable() {
									@Override
									public void run() {

									}
								});
							}
						};
						jobHandler.postDelayed(jobRunnable, 30000);
					} else {
						// On denial, the first permission for which the system still allows a
						// rationale gets a dialog whose OK asks for all four again; if none
						// qualifies, nothing more happens and login does not start.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
								showMessageOKCancel("You need to allow access to all the permissions",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
													requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
															REQUEST_ID_MULTIPLE_PERMISSIONS);
												}
											}
										});
								return;
							}
							if (shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
								showMessageOKCancel("You need to allow access to all the permissions",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
													requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
															REQUEST_ID_MULTIPLE_PERMISSIONS);
												}
											}
										});
								return;
							}
							if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
								showMessageOKCancel("You need to allow access to all the permissions",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
													requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
															REQUEST_ID_MULTIPLE_PERMISSIONS);
												}
											}
										});
								return;
							}
							if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
								showMessageOKCancel("You need to allow access to all the permissions",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
													requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
															REQUEST_ID_MULTIPLE_PERMISSIONS);
												}
											}
										});
								return;
							}
						}
					}
				}

				break;
			case REQUEST_ID_CAMERA_PERMISSIONS:
				// Repeats the capture setup from the header dialog with the same file path and
				// starts the camera.
				SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);

				profileImageStorageLocation = Environment.getExternalStorageDirectory().toString() + "/Profile";
				imageFolderPath = profileImageStorageLocation + "/saved_images";
				new File(imageFolderPath).mkdirs();
				String profile_user_name = settings.getString("user_name", "");
				imageName = profile_user_name + "_profile.jpg";
				image = new File(imageFolderPath, imageName);
				fileUri = Uri.fromFile(image);
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT,
						fileUri);
				startActivityForResult(intent,
						IMAGE_CAPTURE);
				break;
			case REQUEST_ID_RECORD_AUDIO_PERMISSIONS:

				// Opens the chat screen after stopping the vehicle timer and hiding the action bar
				// widgets, as the chat branch of selectItem does.
				vehicleFragment.shutDownTimer();
				actionBarTextView.setVisibility(View.GONE);
				viewSpinner.setVisibility(View.GONE);
				categorySpinner.setVisibility(View.GONE);
				Intent pttIntent = new Intent(this, LaunchActivity.class);
				startActivity(pttIntent);
				break;

			default:
				break;
		}
	}

	/**
	 * A non-cancelable dialog with only an OK button, so the user can leave it only through the
	 * given listener.
	 */
	private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton("OK", okListener)
				.create()
				.show();
	}
	
	/**
	 * On API levels above 22, opens the system overlay-permission screen for this package when
	 * drawing over other apps is not allowed; any exception is ignored.
	 */
	public void someMethod() {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
			try {
				if (!Settings.canDrawOverlays(this)) {
					startActivityForResult(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + getPackageName())), OVERLAY_PERMISSION_REQ_CODE);
				}
			} catch(Exception e){
			}
		}
	}


	/**
	 * Below API 21 this reports true; otherwise it asks Settings.canDrawOverlays and, where that
	 * method is missing and throws NoSuchMethodError, falls back to reflection.
	 */
	public static boolean canDrawOverlayViews(Context c) 
	{
		if (Build.VERSION.SDK_INT < 21) return true;
		try
		{
			return Settings.canDrawOverlays(c);
		}
		catch(NoSuchMethodError e)
		{
			return canDrawOverlaysUsingReflection(c);
		}
	}

	/**
	 * Opens the overlay-permission settings screen for the activity's package with the caller's
	 * request code.
	 */
	public static void requestOverlayDrawPermission(Activity activity, int reqCode)
	{
		activity.startActivityForResult(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + activity.getPackageName())), reqCode);
	}

	/**
	 * Calls the hidden checkOp(op, uid, package) by reflection and reports true only for
	 * MODE_ALLOWED; any failure gives false.
	 */
	public static boolean canDrawOverlaysUsingReflection(Context context) 
	{
		try
		{
			AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
			Class clazz = AppOpsManager.class;
			Method dispatchMethod = clazz.getMethod("checkOp", new Class[]{ int.class, int.class, String.class });
			//AppOpsManager.OP_SYSTEM_ALERT_WINDOW = 24
			int mode = (Integer) dispatchMethod.invoke(manager, new Object[]{ 24, Binder.getCallingUid(), context.getApplicationContext().getPackageName() });
			return AppOpsManager.MODE_ALLOWED == mode;
		}
		catch(Exception ignored)
		{
			return false;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Window features must be requested before content is added, so this precedes
		// setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);

		//Setup the menu according to the user roles
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		isAdmin = settings.getBoolean("is_admin", false);
		isFree = settings.getBoolean("is_free", false);
		
		int locationPermission = ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION);
		int phoneStatePermission = ContextCompat.checkSelfPermission(this,
				Manifest.permission.READ_PHONE_STATE);
		int storageWritePermission  = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int storageReadPermission  = ContextCompat.checkSelfPermission(this,
				Manifest.permission.READ_EXTERNAL_STORAGE);
		int internetStatePermission  = ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_NETWORK_STATE);
		int wifiAccessStatePermission  = ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_WIFI_STATE);

		// Collects every missing permission so they can be requested in one dialog under
		// REQUEST_ID_MULTIPLE_PERMISSIONS.
		List<String> listPermissionsNeeded = new ArrayList<>();

		if (internetStatePermission != PackageManager.PERMISSION_GRANTED) {
			listPermissionsNeeded.add(Manifest.permission.ACCESS_NETWORK_STATE);
		}
		if (wifiAccessStatePermission != PackageManager.PERMISSION_GRANTED) {
			listPermissionsNeeded.add(Manifest.permission.ACCESS_WIFI_STATE);
		}
		
		if (locationPermission != PackageManager.PERMISSION_GRANTED) {
			listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
		}else{
			// With location already granted, tracking starts now; if location services are off,
			// the tracker's settings alert is shown.
			fusedLocationService = new GPSTracker(this);

			if (!fusedLocationService.canGetLocation()){
				fusedLocationService.showSettingsAlert();
			}
		}
		if (phoneStatePermission != PackageManager.PERMISSION_GRANTED) {
			listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
		}if (storageWritePermission != PackageManager.PERMISSION_GRANTED) {
			listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}if (storageReadPermission != PackageManager.PERMISSION_GRANTED) {
			listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		}

		Timber.d("list permission needed:"+listPermissionsNeeded);

		// A non-empty list defers login and job sync to onRequestPermissionsResult.
		if (!listPermissionsNeeded.isEmpty()) {
			ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),
					REQUEST_ID_MULTIPLE_PERMISSIONS);
		}

		Log.i("", "firebase token available:"+ (FirebaseInstanceId.getInstance().getToken() != null));

		// Handles the local "registrationComplete" broadcast: when the token is marked as sent,
		// non-free users log in again and re-sync jobs so the server gets the current token.
		mRegistrationBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				boolean sentToken = settings.getBoolean("sentTokenToServer", false);

				regid = settings.getString("gcmToken", "");

				Timber.d("new registration id received, sent token:"+sentToken);

				if (sentToken) {
					settings.edit().putBoolean("sentTokenToServer", true).commit();
					if (!isFree) {
						try {
							if (pd != null && pd.isShowing()) {
								pd.dismiss();
							}
						} catch (Exception e) {
						}

						Timber.d("Login Api Call 00");
						LoginAPICall loginAPICall = new LoginAPICall();
						loginAPICall.execute();
						loginHandler = new Handler();
						loginRunnable = new Runnable() {
							@Override
							public void run() {

								if (loginAPICall.getStatus() == AsyncTask.Status.RUNNING) {
									loginAPICall.cancel(true);
								}
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										if (pd != null && pd.isShowing()) {
											try {
												pd.dismiss();
												actionBarTextView.setVisibility(View.GONE);
												viewSpinner.setVisibility(View.GONE);
												categorySpinner.setVisibility(View.GONE);
											} catch (Exception e) {
											}
										}
									}
								});

							}
						};

						loginHandler.postDelayed(loginRunnable, 20000);

						GetJobsAPICall getJobsAPICall = new GetJobsAPICall();
						getJobsAPICall.execute();
						jobHandler = new Handler();
						jobRunnable = new Runnable() {
							@Override
							public void run() {

								if (getJobsAPICall.getStatus() == AsyncTask.Status.RUNNING) {
									getJobsAPICall.cancel(true);
								}
								runOnUiThread(new Runnable() {

									@Override
									public void run() {


									}
								});

							}
						};

						jobHandler.postDelayed(jobRunnable, 30000);
					}
				}
			}
		};

		// Sets the photo folder up front so the login result and the crop result can find the
		// saved photo even when the camera branch has not run.
		profileImageStorageLocation = Environment.getExternalStorageDirectory().toString() + "/Profile";
		imageFolderPath = profileImageStorageLocation + "/saved_images";

		pd = new SweetAlertDialog(MainDrawerActivity.this, SweetAlertDialog.PROGRESS_TYPE);
		pd.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
		pd.setCancelable(false);

		pDialog = new SweetAlertDialog(MainDrawerActivity.this, SweetAlertDialog.PROGRESS_TYPE);
		pDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
		pDialog.setCancelable(false);

		mContext= this;
		dbUpdateJobs = new DatabaseHandlerJobs(this);
		// When the UpdatedJobs table or its route_job_label column is missing, onUpgrade is called
		// by hand with the current version plus one to rebuild the schema.
		boolean isTableExist = dbUpdateJobs.isTableExists("UpdatedJobs", true);

		if (!dbUpdateJobs.existsColumnInTable("route_job_label") || !isTableExist){
			Timber.d("db column:"+ dbUpdateJobs.existsColumnInTable("route_job_label"));
			//Upgrade Database
			int currentVersion = dbUpdateJobs.getWritableDatabase().getVersion();
			int nextVersion = currentVersion+1;
			dbUpdateJobs.onUpgrade(dbUpdateJobs.getWritableDatabase(),currentVersion,nextVersion);
		}

		// The layout must be set before ButterKnife.bind so the toolbar and other views exist to
		// be bound.
		setContentView(com.vallatra.fleetmanager.R.layout.drawer_main);
		ButterKnife.bind(this);

		mTitle = getTitle();
		Log.i("", "toolbar child count:"+ toolbar.getChildCount());
		Log.i("", "toolbar menu:"+ toolbar.getMenu().hasVisibleItems());
		// Sends toolbar menu clicks through onOptionsItemSelected, as action bar items would be.
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Log.i("", "tool bar on meni item click:"+ item.getItemId());
				return onOptionsItemSelected(item);
			}
		});
		// The support action bar must be set before setMenuDrawer and setActionBar, which both use
		// it.
		setSupportActionBar(toolbar);

		int unreadCount= ((ApplicationLoader) getApplication()).getTotalUnreadCount();

		String unreadCountString="";

		if (unreadCount ==0){
			unreadCountString="";
		}else{
			unreadCountString = String.valueOf(unreadCount);
		}

		setMenuDrawer(savedInstanceState);

		setActionBar();

		if (getIntent()!=null) {
			// Extras are kept so that, after a successful login, LoginAPICall can route a push
			// that launched the activity.
			Bundle pushBundle = getIntent().getExtras();
			pushExtras = pushBundle;
			Timber.d("on create main drawer get action:"+getIntent().getAction()+"extras:"+pushExtras);
		}else{
			pushExtras = null;
		}

		if (savedInstanceState==null){
			firstTimeSelect = true;
		}

		if (pd == null) {
			pd = new SweetAlertDialog(MainDrawerActivity.this, SweetAlertDialog.PROGRESS_TYPE);
			pd.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
			pd.setCancelable(false);
		}

		pd.setTitleText("Loading");

		// Free users do not wait for a view id, so their first screen is chosen here rather than
		// after login.
		if (isFree){
			selectItem(FREE_CHAT);
		}

		UpdateChecker checker = new UpdateChecker(this);
		// One successful update check is enough for the update checker to report.
		checker.setSuccessfulChecksRequired(1);

		UpdateChecker.start();

		invalidateOptionsMenu();

		// All permissions are already granted, so login (20 second timeout) and job sync (30
		// second timeout) start immediately.
		if (listPermissionsNeeded.size() == 0) {
			LoginAPICall loginAPICall = new LoginAPICall();
			loginAPICall.execute();
			loginHandler = new Handler();
			loginRunnable = new Runnable() {
				@Override
				public void run() {
					if (loginAPICall.getStatus() == AsyncTask.Status.RUNNING) {
						loginAPICall.cancel(true);
					}
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (pd != null && pd.isShowing()) {
								try {
									pd.dismiss();
									actionBarTextView.setVisibility(View.GONE);
									viewSpinner.setVisibility(View.GONE);
									categorySpinner.setVisibility(View.GONE);
								} catch (Exception e) {
								}
							}
						}
					});

				}
			};

			loginHandler.postDelayed(loginRunnable, 20000);

			GetJobsAPICall getJobsAPICall = new GetJobsAPICall();
			getJobsAPICall.execute();
			jobHandler = new Handler();
			jobRunnable = new Runnable() {
				@Override
				public void run() {
					if (getJobsAPICall.getStatus() == AsyncTask.Status.RUNNING) {
						getJobsAPICall.cancel(true);
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {

						}
					});
				}
			};
			jobHandler.postDelayed(jobRunnable, 30000);
		}
	}

	/**
	 * Returns external/Profile/saved_images/<user>_profile.jpg, the same path the camera writes,
	 * LoginAPICall reads and LogoutAPICall deletes; null if the folder cannot be created.
	 */
	public File getOutputMediaFile(){
		File mediaStorageDir = new File(Environment.getExternalStorageDirectory().toString() + "/Profile/saved_images");

		// Create the storage directory if it does not exist
		if (! mediaStorageDir.exists()){
			if (! mediaStorageDir.mkdirs()){
				return null;
			}
		}
		String timeStamp = new SimpleDateFormat("ddMMyyyy_HHmm").format(new Date());
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);

		return new File(mediaStorageDir.getPath() + File.separator +
				settings.getString("user_name", "") + "_profile" + ".jpg");
	}

	/**
	 * Writes the bitmap to the profile path; a null path or an I/O error is only logged, and the
	 * header image is still updated by the caller.
	 */
	private void storeImage(Bitmap image) {
		File pictureFile = getOutputMediaFile();

		Timber.d("pictureFile:"+pictureFile);
		if (pictureFile == null) {
			Timber.d("Error creating media file, check storage permissions: "
			);
			return;
		}
		try {
			FileOutputStream fos = new FileOutputStream(pictureFile);
			// PNG is lossless and ignores the quality value; BitmapFactory decodes by content, so
			// the .jpg name does not stop the login step from reading it back.
			image.compress(Bitmap.CompressFormat.PNG, 90, fos);
			fos.close();
		} catch (FileNotFoundException e) {
			Timber.d("File not found: " + e.getMessage());
		} catch (IOException e) {
			Timber.d("Error accessing file: " + e.getMessage());
		}
	}

	/**
	 * Encodes the bitmap as JPEG at the given quality into memory and returns the bytes.
	 */
	private byte[] compressImage(final Bitmap originalBitmap, final int quality)
			throws IOException {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		originalBitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		baos.close();

		return baos.toByteArray();
	}

		
	/**
	 * Returns rotation in degrees: content URIs read the media store's orientation column (0 if
	 * the query gives no cursor, -1 if it does not return exactly one row); file URIs read EXIF
	 * from the captured image field, mapping only 90 and 270; any other scheme gives -1.
	 */
	private int getOrientation(Uri photoUri) {
		if(photoUri.toString().contains("content:")){
			Cursor cursor = getContentResolver().query(photoUri,
					new String[] { MediaStore.Images.ImageColumns.ORIENTATION },null,null, null);

			if (cursor == null) {
				return 0;
			}

			if (cursor.getCount() != 1) {
				cursor.close();
				return -1;
			}
			
			cursor.moveToFirst();
			int contentOrientation = cursor.getInt(0);
			cursor.close();
			return contentOrientation;
		}else if (photoUri.toString().contains("file:")){

			ExifInterface ei = null;
			try {
				// Reads EXIF from the captured file held in the image field rather than from
				// photoUri, so this branch relies on the camera flow having set that field.
				ei = new ExifInterface(image.getAbsolutePath());
			} catch (IOException e) {
				return 0;
			}
			int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_UNDEFINED);

			int rotate=0;
			switch(orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotate=90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotate=270;
					break;
			}

			return rotate;

		}else {
			return -1;
		}
	}

	/**
	 * Decodes the image at imgUri downsized to about MAX_IMAGE_DIMENSION, rotates it upright into
	 * srcBitmap, and shrinks its JPEG form under LIMIT_IMAGE_SIZE into arr. It returns false on
	 * any exception; the profileImage argument is not read.
	 */
	public boolean convertUriToByteArray(Uri imgUri,ImageView profileImage) {
		try {

			InputStream input = this.getContentResolver().openInputStream(
					imgUri);

			Timber.d("profile photo is:" + input);

			BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
			// The first pass reads only the dimensions, so no pixel memory is allocated to size
			// the sample.
			onlyBoundsOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
			input.close();

			int originalWidth, originalHeight;

			int orientation = getOrientation(imgUri);

			// For 90 or 270 degree photos, width and height are swapped so the limits apply to the
			// upright image.
			if (orientation == 90 || orientation == 270)
			{
				originalWidth = onlyBoundsOptions.outHeight;
				originalHeight = onlyBoundsOptions.outWidth;
			}
			else
			{
				originalWidth = onlyBoundsOptions.outWidth;
				originalHeight = onlyBoundsOptions.outHeight;
			}

			// The stream is opened again because the bounds-only decode consumed the first one.
			input = this.getContentResolver().openInputStream(imgUri);

			if ((originalWidth > MAX_IMAGE_DIMENSION)
					|| (originalHeight > MAX_IMAGE_DIMENSION)) {
				final float widthRatio = (float) originalWidth
						/ (float) MAX_IMAGE_DIMENSION;
				final float heightRatio = (float) originalHeight
						/ (float) MAX_IMAGE_DIMENSION;

				// The larger ratio, truncated to an int, becomes inSampleSize: a 1000 × 800 image
				// gives ratios 2.5 and 2.0, so inSampleSize is 2 and the decode is about 500 ×
				// 400.
				final float ratio = Math.max(widthRatio, heightRatio);

				final BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

				bitmapOptions.inSampleSize = (int) ratio;
				srcBitmap = BitmapFactory.decodeStream(input, null,
						bitmapOptions);
			} else {
				srcBitmap = BitmapFactory.decodeStream(input);
			}
			input.close();

			// Both 0 and -1 from getOrientation leave the bitmap unrotated.
			if (orientation > 0) {
				android.graphics.Matrix matrix = new android.graphics.Matrix();
				matrix.postRotate(orientation);
				srcBitmap = Bitmap.createBitmap(srcBitmap, 0, 0,
					srcBitmap.getWidth(), srcBitmap.getHeight(),
					matrix, true);
			}

			int selectedOutputSize = IMAGE_QUALITY;

			// lower the quality until the image fits the size limit
			arr = null;
			// Quality goes 80, 70, 60, and so on, re-encoding each time until the result is under
			// LIMIT_IMAGE_SIZE bytes.
			while (true) {
				arr = compressImage(srcBitmap,
						selectedOutputSize);
				if (arr.length < LIMIT_IMAGE_SIZE)
					break;

				selectedOutputSize -= 10;
			}

            return true;

		} catch (Exception e) {
            return false;
		}
	}

	/**
	 * Encodes the bitmap as JPEG at quality 100 and returns it as Base64; the DEFAULT flag inserts
	 * line breaks in the output.
	 */
	public static String encodeTobase64(Bitmap image) {
		Bitmap immagex = image;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		immagex.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		String imageEncoded = Base64.encodeToString(baos.toByteArray(),
				Base64.DEFAULT);
		Timber.d("image encoded:"+ imageEncoded);
		Log.e("LOOK", imageEncoded);
		return imageEncoded;
	}

	/**
	 * Asks an external crop activity for a 1:1, 256 × 256 crop written back over picUri; its
	 * result arrives as PIC_CROP.
	 */
	private void performCrop() {
		// take care of exceptions
		try {
			// call the standard crop action intent (the user device may not
			// support it)
			Intent cropIntent = new Intent("com.android.camera.action.CROP");
			// indicate image type and Uri
			cropIntent.setDataAndType(picUri, "image/*");
			// set crop properties
			cropIntent.putExtra("crop", "true");
			cropIntent.putExtra("aspectX", 1);
			cropIntent.putExtra("aspectY", 1);
			// indicate output X and Y
			cropIntent.putExtra("outputX", 256);
			cropIntent.putExtra("outputY", 256);
			// retrieve data on return
			cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, picUri);
			cropIntent.putExtra("return-data", true);
			// start the activity - we handle returning in onActivityResult
			startActivityForResult(cropIntent, PIC_CROP);
		}
		// respond to users whose devices do not support the crop action
		catch (ActivityNotFoundException anfe) {
			// display an error message
			String errorMessage = "Whoops - your device doesn't support the crop action!";
			Toast toast = Toast
					.makeText(MainDrawerActivity.this, errorMessage, Toast.LENGTH_SHORT);
			toast.show();
		}
	}
	
	/**
	 * Resolves the picked image's file path through the media store DATA column, decodes it and
	 * rotates it upright into srcBitmap; a null path sets srcBitmap to null so onActivityResult
	 * skips the update.
	 */
	private void imageFromGallery(int resultCode, Intent data){
		Uri selectedImage = data.getData();
		String[] filePath = { MediaStore.Images.Media.DATA };

		Cursor c = this.getContentResolver().query(selectedImage, filePath,
				null, null, null);
		c.moveToFirst();
		int columnIndex = c.getColumnIndex(filePath[0]);
		profile_Path = c.getString(columnIndex);
		c.close();

		if (profile_Path == null) {
			srcBitmap = null;
			return;
		}

		Timber.d("profile path:"+ profile_Path);

		Bitmap bitmap = (BitmapFactory.decodeFile(profile_Path));

		ExifInterface ei = null;
		try {
			ei = new ExifInterface(profile_Path);
			int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);

			android.graphics.Matrix matrix = new android.graphics.Matrix();

			// EXIF orientation codes 6, 3 and 8 become rotations of 90, 180 and 270 degrees; other
			// codes leave the identity matrix, which copies the bitmap unchanged.
			if (orientation == 6) {
				matrix.postRotate(90);
			} else if (orientation == 3) {
				matrix.postRotate(180);
			} else if (orientation == 8) {
				matrix.postRotate(270);
			}
			bitmap = Bitmap.createBitmap(bitmap, 0, 0,
					bitmap.getWidth(), bitmap.getHeight(), matrix, true); // rotating bitmap
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		srcBitmap = bitmap;
	}
	
	/**
	 * Clears stored jobs, then runs the logout call with a 10 second timeout; LogoutAPICall's
	 * onPostExecute removes the timeout runnable once it finishes.
	 */
	public void logout(){
		dbUpdateJobs.deleteAllData();
		LogoutAPICall logoutAPICall = new LogoutAPICall();
        logoutAPICall.execute();
        logoutHandler = new Handler();
        logoutRunnable = new Runnable() {
            @Override
            public void run() {
                if (logoutAPICall.getStatus() == AsyncTask.Status.RUNNING) {
                    logoutAPICall.cancel(true);
                }
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (pd != null && pd.isShowing()) {
                            try {
                                pd.dismiss();
                            } catch (Exception e) {
                            }
                        }
                    }
                });

            }
        };

        logoutHandler.postDelayed(logoutRunnable, 10000);
	}

	private List<UserView> userViewList = new ArrayList<>();
	private List<PoiCategory> poiCategoryList = new ArrayList<>();
	/**
	 * Counts the one selection event a spinner fires when its adapter and selection are first set,
	 * so that event is not taken as a user choice; it is reset to 0 whenever login runs again.
	 */
	private int m_intSpinnerInitiCount = 0;
	
	/**
	 * Fills the view spinner with view names and installs a listener that maps later selections
	 * back to a view id, saves it as view_id, and tells the visible vehicle fragment.
	 */
	public void setSpinnerValue(List<UserView>  userViewList, int selectedIndex){
		
		this.userViewList = userViewList;
		
		String[] result = new String[userViewList.size()];
		for(int i=0;i<userViewList.size();i++){
			result[i] = userViewList.get(i).getViewName();
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, result);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		viewSpinner.setAdapter(adapter);

		viewSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Timber.d("m init spinenr initi count:"+m_intSpinnerInitiCount);
				// the first selection comes from initializing the spinner
				if (m_intSpinnerInitiCount<1){
					m_intSpinnerInitiCount++;
				}else{
					String viewName = viewSpinner.getSelectedItem().toString();
					selectedViewId=0;

					// Names are compared case-insensitively and the last match wins; with no match
					// the id stays 0.
					for(int i=0;i<userViewList.size();i++){
						if (userViewList.get(i).getViewName().equalsIgnoreCase(viewName)){
							selectedViewId = userViewList.get(i).getViewId();
						}
					}

                    SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
					settings.edit().putInt("view_id",selectedViewId).commit();
					((ApplicationLoader) getApplication()).setSelectedViewId(selectedViewId);

					Timber.d("user viuew selected position:"+selectedPosition);
					// Off the vehicle list, the overview fragment is told; on the vehicle list, a
					// false return from vehicleFragment makes the whole activity reload.
					if (selectedPosition!=ADMIN_VEHICLE_LIST) {
						vehicleOverviewFragment.userViewSelected(selectedViewId);
					}else{
						if (!vehicleFragment.userViewSelected(selectedViewId)){
							reloadActivity();
						}
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		Timber.d("view spinner selection:"+selectedIndex); 
		// Selects the initial view; this fires the first listener event, which the counter above
		// treats as initialisation.
		viewSpinner.setSelection(selectedIndex);
		
	}  

	/**
	 * Admins only: keeps the categories for callback() to map indices to ids, fills the category
	 * spinner, and hides it when there are no categories.
	 */
	public void setCategorySpinnerValue(List<PoiCategory>  poiCategory){

		if (isAdmin) {
			this.poiCategoryList = poiCategory;

			Timber.d("poi cat list size 00:" + poiCategory.size());

			if (poiCategory.size() == 0) {
				categorySpinner.setVisibility(View.GONE);
			} else {
				String[] result = new String[this.poiCategoryList.size()];
				for (int i = 0; i < this.poiCategoryList.size(); i++) {
					result[i] = poiCategoryList.get(i).getName();
				}

				categorySpinner.setItems(result);
				for (int i = 0; i < result.length; i++) {
					categorySpinner.setSelection(result);
				}

				categorySpinner.setTextOnSpinner();
				Timber.d("poi cat list size 11:" + result.length);
				if (result.length == 0) {
					categorySpinner.setVisibility(View.GONE);
				} else {
					categorySpinner.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	/**
	 * Restarts the activity with its own intent and no transition animation;
	 * overridePendingTransition(0, 0) around finish and startActivity suppresses both the exit and
	 * the enter animation.
	 */
	public void reloadActivity(){
		Intent intent = getIntent();
		overridePendingTransition(0, 0);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		finish();

		overridePendingTransition(0, 0);
		startActivity(intent);
	}

	/**
	 * Screen to show once login supplies a view id; set per role in setMenuDrawer and replaced
	 * whenever selectItem is called before a view id exists.
	 */
	private int positionEmptyViewId = 1;


	/**
	 * Switches the content frame for a drawer identifier. For non-free users it skips an
	 * identifier equal to currentSelection (unless forced), and while selectedViewId is 0 it only
	 * remembers the identifier in positionEmptyViewId. Each case sets selectedPosition, the action
	 * bar widgets and the title, and replaces the fragment.
	 */
	private void selectItem(int position){

		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		FragmentManager frgManager;

		frgManager = getSupportFragmentManager();
		// One transaction is created up front and committed once after the switch; cases that only
		// show a dialog or start an activity commit it empty.
		FragmentTransaction fragment = getSupportFragmentManager().beginTransaction();

		Log.i("", "current selection:" + currentSelection + "position:" + position);
		Timber.d("current selection:" + currentSelection + "position:" + position);

		if (!isFree) {

			// chat and logout are handled again even when already selected
			boolean shouldSelected = false;

			if (isAdmin) {
				if (position==ADMIN_CHAT || position==ADMIN_LOGOUT){
					shouldSelected = true;
				}
			}else{
				if (position==DRIVER_CHAT || position==DRIVER_LOGOUT){
					shouldSelected = true;
				}
			}

			// A refresh forces the current screen to be rebuilt once.
			if (refreshButtonClicked){
				refreshButtonClicked = false;
				shouldSelected = true;
			}

			if (currentSelection != position || shouldSelected) {
				currentSelection = position;
				// Before login has chosen a view, the requested screen is only remembered;
				// LoginAPICall later calls selectItem with it.
				if (selectedViewId == 0) {
					positionEmptyViewId = position;
				} else {
					Timber.d("drawer position:" + position);
					Timber.d("spinner missing 33");
					if (isAdmin) {

						switch (position) {
							case ADMIN_VEHICLE_SUMMARY:
								selectedPosition = position;

								actionBarTextView.setVisibility(View.GONE);
								viewSpinner.setVisibility(View.GONE);
								categorySpinner.setVisibility(View.GONE);

								// Pops one back stack entry first so a detail screen pushed by the
								// previous fragment does not stay on top of the new one.
								if (frgManager.getBackStackEntryCount() > 0) {
									getSupportFragmentManager().popBackStackImmediate();
								}

								fragment.replace(getContentFrame(), vehicleSummaryFragment);
								// Titles come from the drawer list at identifier minus one:
								// ADMIN_VEHICLE_SUMMARY (1) reads index 0, "Dashboard".
								setTitle(((PrimaryDrawerItem) result.getDrawerItems().get(position - 1)).getName());
								break;

							case ADMIN_VEHICLE_LIST:

								Timber.d("refresh button visible 11");

								selectedPosition = position;

								actionBarTextView.setVisibility(View.GONE);
								viewSpinner.setVisibility(View.VISIBLE);
								categorySpinner.setVisibility(View.GONE);

								if (frgManager.getBackStackEntryCount() > 0) {
									getSupportFragmentManager().popBackStackImmediate();
								}

								fragment.replace(getContentFrame(), vehicleFragment);
								setTitle(((PrimaryDrawerItem) result.getDrawerItems().get(position - 1)).getName());

								break;

							case ADMIN_VEHICLE_OVERVIEW:

								selectedPosition = position;

								actionBarTextView.setVisibility(View.GONE);
								viewSpinner.setVisibility(View.VISIBLE);
								categorySpinner.setVisibility(View.GONE);

								if (frgManager.getBackStackEntryCount() > 0) {
									getSupportFragmentManager().popBackStackImmediate();
								}

								fragment.replace(getContentFrame(), vehicleOverviewFragment);
								setTitle(((PrimaryDrawerItem) result.getDrawerItems().get(position - 1)).getName());
								break;

							case ADMIN_JOB:
								selectedPosition = position;

								// Stops the vehicle list timer when leaving for a screen that does
								// not use it.
								vehicleFragment.shutDownTimer();

								actionBarTextView.setVisibility(View.GONE);
								viewSpinner.setVisibility(View.GONE);
								categorySpinner.setVisibility(View.GONE);

								if (frgManager.getBackStackEntryCount() > 0) {
									getSupportFragmentManager().popBackStackImmediate();
								}

								fragment.replace(getContentFrame(), jobFragment);
								setTitle(((PrimaryDrawerItem) result.getDrawerItems().get(position - 1)).getName());
								break;

							case ADMIN_POI:
								selectedPosition = position;
								managePoiSelectBool = false;

								vehicleFragment.shutDownTimer();
								actionBarTextView.setVisibility(View.GONE);
								viewSpinner.setVisibility(View.GONE);

								categorySpinner.setVisibility(View.VISIBLE);

								if (frgManager.getBackStackEntryCount() > 0) {
									getSupportFragmentManager().popBackStackImmediate();
								}

								fragment.replace(getContentFrame(), poiFragment);
								setTitle(((PrimaryDrawerItem) result.getDrawerItems().get(position - 1)).getName());
								break;

							case ADMIN_CAMERA:

								selectedPosition = position;

								managePoiSelectBool = false;

								vehicleFragment.shutDownTimer();
								actionBarTextView.setVisibility(View.GONE);
								viewSpinner.setVisibility(View.GONE);
								categorySpinner.setVisibility(View.GONE);

								if (frgManager.getBackStackEntryCount() > 0) {
									getSupportFragmentManager().popBackStackImmediate();
								}

								fragment.replace(getContentFrame(), cameraFragment);
								setTitle(((PrimaryDrawerItem) result.getDrawerItems().get(position - 1)).getName());
								break;

							case ADMIN_ERP:

								selectedPosition = position;

								managePoiSelectBool = false;

								vehicleFragment.shutDownTimer();
								actionBarTextView.setVisibility(View.GONE);
								viewSpinner.setVisibility(View.GONE);
								categorySpinner.setVisibility(View.GONE);

								if (frgManager.getBackStackEntryCount() > 0) {
									getSupportFragmentManager().popBackStackImmediate();
								}

								fragment.replace(getContentFrame(), tollFragment);
								setTitle(((PrimaryDrawerItem) result.getDrawerItems().get(position - 1)).getName());
								break;

							case ADMIN_GEOFENCE:
								selectedPosition = position;

								vehicleFragment.shutDownTimer();

								actionBarTextView.setVisibility(View.GONE);
								viewSpinner.setVisibility(View.GONE);
								categorySpinner.setVisibility(View.GONE);

								if (frgManager.getBackStackEntryCount() > 0) {
									getSupportFragmentManager().popBackStackImmediate();
								}
								Timber.d("result.getDrawerItems().get(position)).getDescription()" + ((PrimaryDrawerItem) result.getDrawerItems().get(position)).getName());
								fragment.replace(getContentFrame(), geofenceFragment);
								setTitle(((PrimaryDrawerItem) result.getDrawerItems().get(position - 1)).getName());
								break;

							case ADMIN_INCIDENT:
								selectedPosition = position;
								managePoiSelectBool = false;
								vehicleFragment.shutDownTimer();

								actionBarTextView.setVisibility(View.GONE);
								viewSpinner.setVisibility(View.GONE);
								categorySpinner.setVisibility(View.GONE);

								if (frgManager.getBackStackEntryCount() > 0) {
									getSupportFragmentManager().popBackStackImmediate();
								}
								fragment.replace(getContentFrame(), incidentFragment);
								setTitle(((PrimaryDrawerItem) result.getDrawerItems().get(position - 1)).getName());
								break;
							case ADMIN_ABOUT:
								Log.i("", "current selection 22:" + currentSelection + "position:" + position);

								selectedPosition = position;

								vehicleFragment.shutDownTimer();

								actionBarTextView.setVisibility(View.GONE);
								viewSpinner.setVisibility(View.GONE);
								categorySpinner.setVisibility(View.GONE);

								if (frgManager.getBackStackEntryCount() > 0) {
									getSupportFragmentManager().popBackStackImmediate();
								}
								fragment.replace(getContentFrame(), aboutFragment);
								setTitle(((PrimaryDrawerItem) result.getDrawerItems().get(position - 1)).getName());

								break;

							case ADMIN_DISPATCH:
								selectedPosition = position;
								// Dispatch Job sets the flag so category choices from the spinner
								// go to managePoiFragment in callback().
								managePoiSelectBool = true;

								vehicleFragment.shutDownTimer();

								actionBarTextView.setVisibility(View.GONE);
								viewSpinner.setVisibility(View.GONE);
								categorySpinner.setVisibility(View.GONE);

								if (frgManager.getBackStackEntryCount() > 0) {
									getSupportFragmentManager().popBackStackImmediate();
								}

								fragment.replace(getContentFrame(), jobDispatchFragment);
								setTitle(((PrimaryDrawerItem) result.getDrawerItems().get(position - 1)).getName());
								break;

							case ADMIN_MANAGE_POI:
								selectedPosition = position;
								managePoiSelectBool = true;

								vehicleFragment.shutDownTimer();

								actionBarTextView.setVisibility(View.GONE);
								viewSpinner.setVisibility(View.GONE);
								categorySpinner.setVisibility(View.VISIBLE);

								if (frgManager.getBackStackEntryCount() > 0) {
									getSupportFragmentManager().popBackStackImmediate();
								}

								fragment.replace(getContentFrame(), managePoiFragment);
								setTitle(((PrimaryDrawerItem) result.getDrawerItems().get(position - 1)).getName());
								break;

							// Asks for confirmation; Yes clears stored jobs and logs out with a 10
							// second timeout, as logout() does; No only closes the dialog.
							case ADMIN_LOGOUT:

								final String userName = settings.getString("user_name", "");
								final SweetAlertDialog tempAlert = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
								tempAlert.setTitleText("Logout");
								tempAlert.setContentText("Are you sure you want to logout as " + userName);
								tempAlert.setCancelText("No");
								tempAlert.setConfirmText("Yes");
								tempAlert.showCancelButton(true);
								tempAlert.setConfirmClickListener(
										new SweetAlertDialog.OnSweetClickListener() {
											@Override
											public void onClick(SweetAlertDialog sDialog) {
												tempAlert.dismiss();

												dbUpdateJobs.deleteAllData();

												LogoutAPICall logoutAPICall = new LogoutAPICall();
												logoutAPICall.execute();
												logoutHandler = new Handler();
												logoutRunnable = new Runnable() {
													@Override
													public void run() {
														if (logoutAPICall.getStatus() == AsyncTask.Status.RUNNING) {
															logoutAPICall.cancel(true);
														}
														runOnUiThread(new Runnable() {

															@Override
															public void run() {
																if (pd != null && pd.isShowing()) {
																	try {
																		pd.dismiss();
																	} catch (Exception e) {
																	}
																}
															}
														});

													}
												};

												logoutHandler.postDelayed(logoutRunnable, 10000);
											}
										});

								tempAlert.setCancelClickListener(
										new SweetAlertDialog.OnSweetClickListener() {
											@Override
											public void onClick(SweetAlertDialog sDialog) {
												sDialog.cancel();
											}
										});

								tempAlert.show();

								break;

							case ADMIN_HELP:

								Intent login = new Intent(this, LoginActivity.class);

								startActivity(login);
								break;

							case ADMIN_TRACKING:

								vehicleFragment.shutDownTimer();

								actionBarTextView.setVisibility(View.GONE);
								viewSpinner.setVisibility(View.GONE);
								categorySpinner.setVisibility(View.GONE);

								Intent trackingIntent = new Intent(this,SelfHostedGPSTrackerActivity.class);
								startActivity(trackingIntent);
								break;
							case ADMIN_CHAT:
								// Chat needs the microphone; without it the permission is
								// requested and onRequestPermissionsResult opens chat once
								// answered.
								int requestCode = ContextCompat.checkSelfPermission(this,
										Manifest.permission.RECORD_AUDIO);

								List<String> mPermissionsNeeded = new ArrayList<>();

								if (requestCode != PackageManager.PERMISSION_GRANTED) {
									mPermissionsNeeded.add(Manifest.permission.RECORD_AUDIO);
								}else {
									vehicleFragment.shutDownTimer();

									actionBarTextView.setVisibility(View.GONE);
									viewSpinner.setVisibility(View.GONE);
									categorySpinner.setVisibility(View.GONE);

									Intent pttIntent = new Intent(this, LaunchActivity.class);
									startActivity(pttIntent);
								}

								if (!mPermissionsNeeded.isEmpty()) {
									ActivityCompat.requestPermissions(
											this,
											mPermissionsNeeded.toArray(new String[mPermissionsNeeded.size()]),
											REQUEST_ID_RECORD_AUDIO_PERMISSIONS);
								}

								break;
							case ADMIN_ACCOUNTS:

								// Integer.valueOf needs a numeric application_id in preferences;
								// the loop finds that application's index to preselect it in the
								// dialog.
								selectedApplicationId = Integer.valueOf(settings.getString("application_id", ""));
								final List<String> applicationList = new ArrayList<String>();
								int selectedApplicationIndex = 0;
								for (int i = 0; i < ((ApplicationLoader) getApplication()).getuserApps().size(); i++) {
									if (selectedApplicationId == (int) ((ApplicationLoader) this.getApplication()).getuserApps()
											.get(i).getApplicationId()) {
										selectedApplicationIndex = i;
									}
									applicationList.add(((ApplicationLoader) this.getApplication()).getuserApps()
											.get(i).getApplicationName());
								}

								/* application pivot dialog */
								CharSequence[] cs = applicationList.toArray(new CharSequence[applicationList.size()]);

								AlertDialog.Builder builder = new AlertDialog.Builder(this);
								// Tapping a row only updates the field; the choice is saved and
								// login rerun only on OK, while CANCEL leaves the stored
								// application_id unchanged.
								builder.setTitle("Applications").setSingleChoiceItems(cs, (int) selectedApplicationIndex, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int item) {
										selectedApplicationId = ((ApplicationLoader) getApplication()).getuserApps().get(item).getApplicationId();
									}
								});
								builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {

										vehicleFragment.shutDownTimer();

										settings.edit().putString("application_id", String.valueOf(selectedApplicationId)).commit();
										applicationChangedBoolean = true;

										m_intSpinnerInitiCount = 0;

										Timber.d("Login Api Call 22");
										LoginAPICall loginAPICall = new LoginAPICall();
										loginAPICall.execute();
										loginHandler = new Handler();
										loginRunnable = new Runnable() {
											@Override
											public void run() {
												if (loginAPICall.getStatus() == AsyncTask.Status.RUNNING) {
													loginAPICall.cancel(true);
												}
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														pDialog.dismiss();
													}
												});
											}
										};

										loginHandler.postDelayed(loginRunnable, 20000);

									}
								});
								builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {

									}
								});
								builder.create().show();
								break;
							default:
								break;
						}
					} else {
						Timber.d("position:" + position);
						switch (position) {
							case DRIVER_GEOFENCE:
								selectedPosition = position;
								actionBarTextView.setVisibility(View.GONE);
								viewSpinner.setVisibility(View.GONE);
								categorySpinner.setVisibility(View.GONE);

								fragment.replace(getContentFrame(), geofenceFragment);
								setTitle(((PrimaryDrawerItem) result.getDrawerItems().get(position - 1)).getName());
								break;

							case DRIVER_POI:
								selectedPosition = position;

								actionBarTextView.setVisibility(View.GONE);
								viewSpinner.setVisibility(View.GONE);

								// In this driver branch isAdmin is false, so the category spinner
								// is hidden.
								if (isAdmin){
									categorySpinner.setVisibility(View.VISIBLE);
								}else{
									categorySpinner.setVisibility(View.GONE);
								}

								fragment.replace(getContentFrame(), poiFragment);
								setTitle(((PrimaryDrawerItem) result.getDrawerItems().get(position - 1)).getName());

								break;

							case DRIVER_JOB:
								selectedPosition = position;

								vehicleFragment.shutDownTimer();

								// Null checks let this case run even when the action bar views are
								// not bound.
								if (actionBarTextView != null) {
									actionBarTextView.setVisibility(View.GONE);
								}
								if (viewSpinner != null) {
									viewSpinner.setVisibility(View.GONE);
								}
								if (categorySpinner != null) {
									categorySpinner.setVisibility(View.GONE);
								}

								if (frgManager.getBackStackEntryCount() > 0) {
									getSupportFragmentManager().popBackStackImmediate();
								}

								fragment.replace(getContentFrame(), jobFragment);
								setTitle(((PrimaryDrawerItem) result.getDrawerItems().get(position - 1)).getName());
								break;

							case DRIVER_CHAT:
								vehicleFragment.shutDownTimer();

								actionBarTextView.setVisibility(View.GONE);
								viewSpinner.setVisibility(View.GONE);
								categorySpinner.setVisibility(View.GONE);

								Intent pttIntent = new Intent(this, LaunchActivity.class);
								startActivity(pttIntent);
								break;
							case DRIVER_INCIDENT:

								selectedPosition = position;
								managePoiSelectBool = false;

								actionBarTextView.setVisibility(View.GONE);
								viewSpinner.setVisibility(View.GONE);
								categorySpinner.setVisibility(View.GONE);

								vehicleFragment.shutDownTimer();

								if (frgManager.getBackStackEntryCount() > 0) {
									getSupportFragmentManager().popBackStackImmediate();
								}

								fragment.replace(getContentFrame(), incidentFragment);
								setTitle(((PrimaryDrawerItem) result.getDrawerItems().get(position - 1)).getName());
								break;
							case DRIVER_CAMERA:
								selectedPosition = position;
								managePoiSelectBool = false;
								vehicleFragment.shutDownTimer();
								actionBarTextView.setVisibility(View.GONE);
								viewSpinner.setVisibility(View.GONE);
								categorySpinner.setVisibility(View.GONE);

								if (frgManager.getBackStackEntryCount() > 0) {
									getSupportFragmentManager().popBackStackImmediate();
								}

								fragment.replace(getContentFrame(), cameraFragment);
								setTitle(((PrimaryDrawerItem) result.getDrawerItems().get(position - 1)).getName());
								break;
							case DRIVER_ERP:
								selectedPosition = position;
								managePoiSelectBool = false;
								vehicleFragment.shutDownTimer();
								actionBarTextView.setVisibility(View.GONE);
								viewSpinner.setVisibility(View.GONE);
								categorySpinner.setVisibility(View.GONE);

								if (frgManager.getBackStackEntryCount() > 0) {
									getSupportFragmentManager().popBackStackImmediate();
								}

								fragment.replace(getContentFrame(), tollFragment);
								setTitle(((PrimaryDrawerItem) result.getDrawerItems().get(position - 1)).getName());
								break;
							case DRIVER_ACCOUNTS:

								selectedPosition = position;
								selectedApplicationId = Integer.valueOf(settings.getString("application_id", ""));
								final List<String> applicationList0 = new ArrayList<String>();
								int selectedApplicationIndex0 = 0;
								for (int i = 0; i < ((ApplicationLoader) getApplication()).getuserApps().size(); i++) {
									if (selectedApplicationId == (int) ((ApplicationLoader) this.getApplication()).getuserApps()
											.get(i).getApplicationId()) {
										selectedApplicationIndex0 = i;
									}
									applicationList0.add(((ApplicationLoader) this.getApplication()).getuserApps()
											.get(i).getApplicationName());
								}

								/* application pivot dialog */
								CharSequence[] cs0 = applicationList0.toArray(new CharSequence[applicationList0.size()]);

								AlertDialog.Builder builder0 = new AlertDialog.Builder(this);
								builder0.setTitle("Applications").setSingleChoiceItems(cs0, (int) selectedApplicationIndex0, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int item) {
										selectedApplicationId = ((ApplicationLoader) getApplication()).getuserApps().get(item).getApplicationId();
									}
								});
								builder0.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {

										settings.edit().putString("application_id", String.valueOf(selectedApplicationId)).commit();
										applicationChangedBoolean = true;

										m_intSpinnerInitiCount = 0;

										Timber.d("Login Api Call 33");
										LoginAPICall loginAPICall = new LoginAPICall();
										loginAPICall.execute();
										loginHandler = new Handler();
										loginRunnable = new Runnable() {
											@Override
											public void run() {
												if (loginAPICall.getStatus() == AsyncTask.Status.RUNNING) {
													loginAPICall.cancel(true);
												}
												runOnUiThread(new Runnable() {

													@Override
													public void run() {
														if (pd != null && pd.isShowing()) {
															try {
																pd.dismiss();
															} catch (Exception e) {
															}
														}
													}
												});

											}
										};

										loginHandler.postDelayed(loginRunnable, 20000);
									}
								});
								builder0.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {

									}
								});
								builder0.create().show();
								break;
							case DRIVER_ABOUT:
								selectedPosition = position;
								actionBarTextView.setVisibility(View.GONE);
								viewSpinner.setVisibility(View.GONE);
								categorySpinner.setVisibility(View.GONE);

								Timber.d("manager getbackstack entry 00:" + frgManager.getBackStackEntryCount());
								if (frgManager.getBackStackEntryCount() > 0) {

									boolean isDone = getSupportFragmentManager().popBackStackImmediate();

									Timber.d("manager getbackstack entry 11:" + frgManager.getBackStackEntryCount() + "done:" + isDone);
								}

								Timber.d("manager getbackstack entry 22:" + frgManager.getBackStackEntryCount());
								fragment.replace(getContentFrame(), aboutFragment);

								// Driver About (10) sits after both section headers at index 8,
								// hence position - 2.
								setTitle(((PrimaryDrawerItem) result.getDrawerItems().get(position - 2)).getName());

								break;
							case DRIVER_LOGOUT:

								final String userName2 = settings.getString("user_name", "");
								final SweetAlertDialog tempAlert2 = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
								tempAlert2.setTitleText("Logout");
								tempAlert2.setContentText("Are you sure you want to logout as " + userName2);
								tempAlert2.setCancelText("No");
								tempAlert2.setConfirmText("Yes");
								tempAlert2.showCancelButton(true);
								tempAlert2.setConfirmClickListener(
										new SweetAlertDialog.OnSweetClickListener() {
											@Override
											public void onClick(SweetAlertDialog sDialog) {
												tempAlert2.dismiss();

												dbUpdateJobs.deleteAllData();

												LogoutAPICall logoutAPICall = new LogoutAPICall();
												logoutAPICall.execute();
												logoutHandler = new Handler();
												logoutRunnable = new Runnable() {
													@Override
													public void run() {
														if (logoutAPICall.getStatus() == AsyncTask.Status.RUNNING) {
															logoutAPICall.cancel(true);
														}
														runOnUiThread(new Runnable() {

															@Override
															public void run() {
																if (pd != null && pd.isShowing()) {
																	try {
																		pd.dismiss();
																	} catch (Exception e) {
																	}
																}
															}
														});

													}
												};

												logoutHandler.postDelayed(logoutRunnable, 10000);
											}
										});

								tempAlert2.setCancelClickListener(
										new SweetAlertDialog.OnSweetClickListener() {
											@Override
											public void onClick(SweetAlertDialog sDialog) {
												sDialog.cancel();
											}
										});

								tempAlert2.show();

								break;
							default:
								break;
						}
					}
					
					// commitAllowingStateLoss avoids an exception when a selection arrives after
					// state has been saved, and is skipped entirely while finishing.
					if (!isFinishing()) {
						fragment.commitAllowingStateLoss();
					}
				}
			}
		}else{
			// Free users have no view-id gate and no duplicate-selection guard, so every call runs
			// its case.
			Timber.d("position:" + position);
			switch (position) {
				case FREE_CHAT:
					// Chat is not offered to free users; the call only shows an information alert.
					final SweetAlertDialog tempAlert2 = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
					tempAlert2.setTitleText("Alert");
					tempAlert2.setContentText("This feature currently unavalable. We are working on it and release an update soon.");
					tempAlert2.setConfirmText("OK");
					tempAlert2.showCancelButton(false);
					tempAlert2.setConfirmClickListener(
							new SweetAlertDialog.OnSweetClickListener() {
								@Override
								public void onClick(SweetAlertDialog sDialog) {
									tempAlert2.dismiss();
								}
							});

					tempAlert2.show();
					break;
				case FREE_INCIDENT:

					selectedPosition = position;
					managePoiSelectBool = false;

					vehicleFragment.shutDownTimer();

					actionBarTextView.setVisibility(View.GONE);
					viewSpinner.setVisibility(View.GONE);
					categorySpinner.setVisibility(View.GONE);

					if (frgManager.getBackStackEntryCount() > 0) {
						getSupportFragmentManager().popBackStackImmediate();
					}

					fragment.replace(getContentFrame(), incidentFragment);
					setTitle(((PrimaryDrawerItem) result.getDrawerItems().get(position - 1)).getName());
					break;
				case FREE_CAMERA:
					selectedPosition = position;
					managePoiSelectBool = false;
					vehicleFragment.shutDownTimer();
					actionBarTextView.setVisibility(View.GONE);
					viewSpinner.setVisibility(View.GONE);
					categorySpinner.setVisibility(View.GONE);

					if (frgManager.getBackStackEntryCount() > 0) {
						getSupportFragmentManager().popBackStackImmediate();
					}

					fragment.replace(getContentFrame(), cameraFragment);
					setTitle(((PrimaryDrawerItem) result.getDrawerItems().get(position - 1)).getName());
					break;

				case FREE_ERP:
					selectedPosition = position;
					managePoiSelectBool = false;
					vehicleFragment.shutDownTimer();
					actionBarTextView.setVisibility(View.GONE);
					viewSpinner.setVisibility(View.GONE);
					categorySpinner.setVisibility(View.GONE);

					if (frgManager.getBackStackEntryCount() > 0) {
						getSupportFragmentManager().popBackStackImmediate();
					}

					fragment.replace(getContentFrame(), tollFragment);
					setTitle(((PrimaryDrawerItem) result.getDrawerItems().get(position - 1)).getName());
					break;
				case FREE_ABOUT:
					selectedPosition = position;
					actionBarTextView.setVisibility(View.GONE);
					viewSpinner.setVisibility(View.GONE);
					categorySpinner.setVisibility(View.GONE);

					Timber.d("manager getbackstack entry 00:" + frgManager.getBackStackEntryCount());
					if (frgManager.getBackStackEntryCount() > 0) {

						boolean isDone = getSupportFragmentManager().popBackStackImmediate();

						Timber.d("manager getbackstack entry 11:" + frgManager.getBackStackEntryCount() + "done:" + isDone);
					}

					Timber.d("manager getbackstack entry 22:" + frgManager.getBackStackEntryCount());
					fragment.replace(getContentFrame(), aboutFragment);

					setTitle(((PrimaryDrawerItem) result.getDrawerItems().get(position - 1)).getName());

					break;
				case FREE_LOGOUT:
					final String userName2 = settings.getString("user_name", "");
					final SweetAlertDialog tempAlert = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
					tempAlert.setTitleText("Logout");
					tempAlert.setContentText("Are you sure you want to logout as " + userName2);
					tempAlert.setCancelText("No");
					tempAlert.setConfirmText("Yes");
					tempAlert.showCancelButton(true);
					tempAlert.setConfirmClickListener(
							new SweetAlertDialog.OnSweetClickListener() {
								@Override
								public void onClick(SweetAlertDialog sDialog) {
									tempAlert.dismiss();

									dbUpdateJobs.deleteAllData();

									LogoutAPICall logoutAPICall = new LogoutAPICall();
									logoutAPICall.execute();
									logoutHandler = new Handler();
									logoutRunnable = new Runnable() {
										@Override
										public void run() {
											if (logoutAPICall.getStatus() == AsyncTask.Status.RUNNING) {
												logoutAPICall.cancel(true);
											}
											runOnUiThread(new Runnable() {

												@Override
												public void run() {
													if (pd != null && pd.isShowing()) {
														try {
															pd.dismiss();
														} catch (Exception e) {
														}
													}
												}
											});

										}
									};

									logoutHandler.postDelayed(logoutRunnable, 10000);
								}
							});

					tempAlert.setCancelClickListener(
							new SweetAlertDialog.OnSweetClickListener() {
								@Override
								public void onClick(SweetAlertDialog sDialog) {
									sDialog.cancel();
								}
							});

					tempAlert.show();

					break;
				default:
					break;
			}

			if (!isFinishing()) {
				fragment.commitAllowingStateLoss();
			}

		}

	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    }
	
	@Override
	public void setTitle(CharSequence title) {
		// Stores the title and sets it on the support action bar, so fragment switches update the
		// toolbar text.
		mTitle = title;
		getSupportActionBar().setTitle(mTitle);
	}

	@Override
	public void callback() {
		if (isAdmin) {
			categorySpinner.setTextOnSpinner();
			Timber.d("poi cat dialog dismiss" + categorySpinner.getSelectedIndicies());

			// comma separated ids of the selected poi categories
			String categoryIds = "";
			for (int i = 0; i < categorySpinner.getSelectedIndicies().size(); i++) {
				int index = (Integer) categorySpinner.getSelectedIndicies().get(i);
				PoiCategory category = poiCategoryList.get(index);
				Timber.d("selected indices:" + index + " poi name:" + category.getName() + " poi cat id:"
						+ category.getCategoryId());
				if (i == categorySpinner.getSelectedIndicies().size() - 1) {
					categoryIds = categoryIds + category.getCategoryId();
				} else {
					categoryIds = categoryIds + category.getCategoryId() + ",";
				}
			}

			if (managePoiSelectBool) {
				managePoiFragment.poiCategorySelected(categoryIds);
			} else {
				poiFragment.poiCategorySelected(categoryIds);
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Bundle extras = intent.getExtras();
		Timber.d("on new intent main drawer get action:" + intent.getAction());

		if (extras != null) {
			Timber.d("on new intent contains extras:" + extras);
		}

		if (extras != null) {
			Timber.d("on new intent contains extras contains key:" + extras.containsKey("push_type"));

			Bundle allExtras = intent.getExtras();
			if (allExtras != null) {
				for (String key : allExtras.keySet()) {
					Timber.d("bundle extras: [" + key + "=" + allExtras.get(key) + "]");
				}
			}

			if (extras.containsKey("push_type")) {
				Timber.d("push type Id new intent 00:" + extras.getString("push_type"));
				int pushType = Integer.valueOf(extras.getString("push_type"));
				Timber.d("push type Id new intent 11:" + pushType);

				if (pushType == 0) {
					if (isAdmin) {
						selectItem(ADMIN_VEHICLE_LIST);
					}
					receivedFromPush = true;
					String vehicleId = extras.getString("object_id");
					String viewId = extras.getString("view_id");
					String vehicleName = extras.getString("vehicle_name");
					String lat = extras.getString("lat");
					String lon = extras.getString("lon");
					String location = extras.getString("location");

					Timber.d("Tabbed activity 11");
					Timber.d("vehicle Id on new intent:" + vehicleId);

					// sendNotification always sets these keys, but each must hold a non-empty
					// string; missing data is logged to Crashlytics instead of opening the detail
					// screen.
					if (vehicleId.length() != 0 && vehicleName.length() != 0 && lat.length() != 0 && lon.length() != 0) {
						Intent tabbedIntent = new Intent().setClass(this, TabbedActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("vehicle_id", vehicleId);
						bundle.putString("view_id", viewId);
						bundle.putString("vehicle_name", vehicleName);
						bundle.putString("vehicle_lat", lat);
						bundle.putString("vehicle_lon", lon);
						bundle.putString("vehicle_loc", location);
						tabbedIntent.putExtras(bundle);
						startActivity(tabbedIntent);
						overridePendingTransition(com.vallatra.fleetmanager.R.anim.open_next, com.vallatra.fleetmanager.R.anim.close_main);
					} else {
						Crashlytics.log(Log.ERROR,
								"Push Notification Main Drawer",
								"Vehicle id:" + vehicleId + " Vehicle Lat:" + lat + " Vehicle Lon:" + lon);
					}
				} else {
					Timber.d("push job id:" + extras.getString("object_id") + "job fragment:" + jobFragment
							+ "is admin:" + isAdmin + "selectedPosition:" + selectedPosition);

					Job newJob = new Job();
					String jobId = extras.getString("object_id");
					String location = extras.getString("location");
					String jobStateId = extras.getString("job_state_id");
					String lon = extras.getString("lon");
					String lat = extras.getString("lat");
					String timestamp = extras.getString("time_stamp");
					String description = extras.getString("desc");

					// The id, state and coordinates must parse as numbers; the date is derived as
					// in the push receiver.
					newJob.setDispatchJobId(Integer.valueOf(jobId));
					newJob.setStartLocation(location);
					newJob.setJobStateId(Integer.valueOf(jobStateId));
					newJob.setStartLat(Double.valueOf(lat));
					newJob.setStartLon(Double.valueOf(lon));
					newJob.setJobScheduledTime(timestamp);
					newJob.setDescription(description);

					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
					df.setTimeZone(TimeZone.getTimeZone("UTC"));

					try {
						Date parsedDate = df.parse(timestamp);
						newJob.setJobDate(new SimpleDateFormat("dd-MM-yyyy").format(parsedDate));
					} catch (ParseException e) {
						e.printStackTrace();
					}

					Timber.d("new job:" + newJob);

					// On the job screen the full job is passed; elsewhere only its id is passed
					// before switching to the job screen.
					if (isAdmin) {
						if (selectedPosition == ADMIN_JOB) {
							jobFragment.receivedFromPush(newJob);
						} else {
							jobFragment.receivedFromPush(newJob.getDispatchJobId());
							selectItem(ADMIN_JOB);
						}
					} else if (selectedPosition == DRIVER_JOB) {
						jobFragment.receivedFromPush(newJob);
					} else {
						jobFragment.receivedFromPush(newJob.getDispatchJobId());
						selectItem(DRIVER_JOB);
					}
				}
			} else {
				// Intents with extras but no push_type go to the chat LaunchActivity with the same
				// action.
				Intent launchIntent = new Intent(this, LaunchActivity.class);
				launchIntent.putExtras(extras);
				launchIntent.setAction(intent.getAction());
				startActivity(launchIntent);
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Log.i("", "on prepare option menu:" + menu.findItem(android.R.id.home));
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Closes the drawer only when it is open, so callers can use it at any time.
	 */
	public void closeDrawer() {
		if (result != null && result.isDrawerOpen()) {
			result.closeDrawer();
		}
	}
    
    @Override
    public void onBackPressed() {
    	// Back closes an open drawer first and only otherwise does the default back handling.
    	if (result!=null && result.isDrawerOpen()) {
    		result.closeDrawer();
    	} else {
    		super.onBackPressed();
    	}
    }

	/**
	 * Returns the device id from the telephony service; READ_PHONE_STATE is among the permissions
	 * requested in onCreate.
	 */
	public String getIMEI(Activity activity) {
		TelephonyManager telephonyManager = ((TelephonyManager)activity
				.getSystemService(Context.TELEPHONY_SERVICE));
		return telephonyManager.getDeviceId();
	}

	/**
	 * The container every drawer selection replaces with commitAllowingStateLoss.
	 */
	public int getContentFrame() {
		return com.vallatra.fleetmanager.R.id.frame_container;
	}

	public int getSpinnerId() {
		return com.vallatra.fleetmanager.R.id.view_spinner;
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}

	public void selectAllItem(){
		
	}

	private BroadcastReceiver mRegistrationBroadcastReceiver;

	/**
	 * Fetches the user's jobs for today in the background and, on the main thread, makes the local
	 * database match the list for today's date.
	 */
	class GetJobsAPICall extends AsyncTask<String, String, List<Job>> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected List<Job> doInBackground(String... params) {

			SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
			String appId = settings.getString("application_id", "");
			String sessionId = settings.getString("session_id", "");
			int serverId = settings.getInt("server_id", 0);
			int userId = settings.getInt("user_id",0);

			List<Job> productionList = null;
			Calendar c = Calendar.getInstance();
			// Today's date at midnight in the device zone, formatted as dd-MM-yyyy for both the
			// request and the database.
			c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH),0,0,0);
			SimpleDateFormat dbFormat = new SimpleDateFormat("dd-MM-yyyy");
			dbFormat.setTimeZone(TimeZone.getDefault());

			try {

				APIRetrievalHandler apiHandler = new APIRetrievalHandler(mContext);

				// Sends the stored application, user, server and session ids with the current
				// coordinates; any exception leaves the result null.
				productionList = apiHandler.getJobList(appId, String.valueOf(userId)
						, "1,3", serverId, sessionId, "", 0, 0, 1, Constants.current_lat, Constants.current_lon,
						dbFormat.format(c.getTime()), "",false);

			} catch (Exception e) {
				e.printStackTrace();
			}

			return productionList;
		}

		@Override
		protected void onPostExecute(List<Job> jobs) {

			Calendar c = Calendar.getInstance();
			SimpleDateFormat dbFormat = new SimpleDateFormat("dd-MM-yyyy");
			dbFormat.setTimeZone(TimeZone.getDefault());

			// A null result skips the sync entirely, so stored jobs survive a failed request.
			if (jobs != null) {

				// add or update the fetched jobs in the local database
				for (int i = 0; i < jobs.size(); i++) {

					Job localJob = jobs.get(i);

					// Today's stored jobs are re-read for each fetched job; a matching dispatch
					// job id updates the row, otherwise the job is added.
					List<Job> dbJobs = dbUpdateJobs.getOnGoingJob(dbFormat.format(c.getTime()), 4,1);
					Timber.d("database job 33:" + dbJobs.size());

					boolean localExists = false;
					if (dbJobs != null && dbJobs.size() > 0) {
						for (Job dbJob : dbJobs) {
							if (dbJob != null && dbJob.getDispatchJobId() == (localJob.getDispatchJobId())) {
								localExists = true;
								break;
							}
						}
					}

					if (localExists) {
						dbUpdateJobs.updateJob(localJob);
					} else {
						dbUpdateJobs.addJob(localJob);
					}
				}

				Timber.d("", "db update jobs 00:"+dbUpdateJobs);

				// remove local jobs that are no longer returned by the server
				List<Job> storedJobs = dbUpdateJobs.getOnGoingJob(dbFormat.format(c.getTime()),4,1);
				for (int i=0;i< storedJobs.size();i++){
					Job dbJob = storedJobs.get(i);
					boolean isFound = false;
					if (jobs != null && jobs.size() > 0) {
						for (Job job : jobs) {
							if (job != null && job.getDispatchJobId() == dbJob.getDispatchJobId()) {
								isFound = true;
								break;
							}
						}
					}
					if (!isFound) {
						boolean isDeleted = dbUpdateJobs.deleteEntryByKEY_ID(String.valueOf(dbJob.getDispatchJobId())) > 0;
						Timber.d("db delete job 33:" + isDeleted);
					}
				}
			}
		}

	}

	/**
	 * Logs in with the stored credentials in the background, then rebuilds the header profiles,
	 * the profile photo and the view spinner from the response and decides which screen to show.
	 */
	class LoginAPICall extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			Timber.d("login api call");

			// The sign-in dialog is not shown once the activity is finishing, since showing a
			// dialog then can fail.
			pDialog.setTitleText("Signing In...");
			if (!MainDrawerActivity.this.isFinishing()) {
				pDialog.show();
			}
		}

		@Override
		protected String doInBackground(String... params) {

			SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);

			String username = settings.getString("user_name", "");
			String password = settings.getString("password", "");
			int serverId = settings.getInt("server_id",0);
			int viewPosition = 0;
			String applicationId  = settings.getString("application_id", "");

			// With no saved view the server is sent -1.
			if (settings.contains("view_id")){
				viewPosition = settings.getInt("view_id",0);
			}else{
				viewPosition = -1;
			}
			oauth = Oauth.getInstance(MainDrawerActivity.this);
			String loginResult = "";

			// Sends the current messaging token and device id with the login, and stores the
			// device id as "imei".
			String registrationId = FirebaseInstanceId.getInstance().getToken();
			String imei = getIMEI(MainDrawerActivity.this);

			SharedPreferences.Editor edit = settings.edit();
			edit.putString("imei", imei);
			edit.commit();

			Timber.d("010101 application id:"+applicationId);

			Log.i("", "registration id available:"+(registrationId != null));

			try {
				// application_id must already hold a number here; a JSON error leaves the result
				// empty.
				loginResult = oauth.login(username, password, serverId, registrationId, Integer.valueOf(applicationId),viewPosition, imei);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return loginResult;
		}

		@Override
		protected void onPostExecute(String result) {
			Timber.d("result login length:"+(result != null ? result.length() : 0));
			if (pDialog != null && pDialog.isShowing()) {
				try {
					pDialog.dismiss();
				} catch (Exception e) {
					Log.i("", "pd exception:"+e);
				}
			}

			if (pd != null && pd.isShowing()) {
				try {
					pd.dismiss();
				} catch (Exception e) {
					Log.i("", "pd exception:"+e);
				}
			}

			if (result != null && result.length()>0) {
				Timber.d("login result received");

				final SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);

				JSONArray userApps = null;
				JSONArray userViews=null;

				String logoutValue="";
				String sessionId = "";
				int selectedViewPosition = 0;
				try {
					JSONObject jObject = new JSONObject(result);

					JSONObject jsonObject2 = jObject.getJSONObject("Data");
					sessionId = jsonObject2.getString("SessionId");

					logoutValue = jObject.getString("Status");

					boolean isImmobilizerAllowed = jsonObject2.getBoolean("IsImmobilizerAllowed");
					settings.edit().putBoolean("is_immobilizer_allowed", isImmobilizerAllowed).commit();

					userApps = jsonObject2.getJSONArray("UserApps");

					Timber.d("user apps array:" + userApps);

					List<UserApps> itemList = new ArrayList<UserApps>();
					if (userApps.length()!=0) {
						for (int i = 0; i < userApps.length(); i++) {
							JSONObject e = userApps.getJSONObject(i);
							UserApps taku = new UserApps(e);
							itemList.add(taku);
							Timber.d("user apps jso:" + e);
						}

						Timber.d("appId:"+String.valueOf(itemList.get(0).getApplicationId()));
					}
					((ApplicationLoader) getApplication()).setUserApps(itemList);

					String username = settings.getString("user_name", "");
					String servername = settings.getString("server_name", "");

					// add a header profile for every application not shown yet
					List<IProfile> profileArrayList = new ArrayList<IProfile>();
					int activeProfileIndex = 0;

					for (int idx = 0; idx < ((ApplicationLoader) getApplication()).getuserApps().size(); idx++) {

						boolean isAdded = false;

						// A profile counts as already added when its email matches the application
						// name, ignoring case, so repeated logins do not duplicate header entries.
						if (headerResult.getProfiles().size()!=0) {
							for (int k = 0; k < headerResult.getProfiles().size(); k++) {
								if (((IProfile) headerResult.getProfiles().get(k)).getEmail().equalsIgnoreCase(((ApplicationLoader) getApplication()).getuserApps().get(idx).getApplicationName())) {
									isAdded = true;
								}
							}
						}

						if (!isAdded) {
							ProfileDrawerItem selectedItem = new ProfileDrawerItem().withName((username + "   (" + servername + ")")).withEmail(((ApplicationLoader) getApplication()).getuserApps().get(idx).getApplicationName()).withIcon(getResources().getDrawable(com.vallatra.fleetmanager.R.drawable.user_new));
							profileArrayList.add(selectedItem);
							headerResult.addProfiles(selectedItem);

							// Remembers which newly added profile belongs to the stored
							// application_id so it can be made active.
							if (((ApplicationLoader) getApplication()).getuserApps().get(idx).getApplicationId() == Integer.valueOf(settings.getString("application_id", ""))) {
								activeProfileIndex = headerResult.getProfiles().size() - 1;
							}
						}
					}

					// The active profile is set only when more than one profile was added in this
					// pass.
					if (profileArrayList.size()>1) {
						headerResult.setActiveProfile(profileArrayList.get(activeProfileIndex));
					}

					// show the stored profile photo and hide the small account icons in the header
					for (int i = 0; i < ((ViewGroup) headerResult.getView()).getChildCount(); i++) {
						View tempView = ((ViewGroup) headerResult.getView()).getChildAt(i);
						if (tempView instanceof RelativeLayout) {
							for (int j = 0; j < ((ViewGroup) tempView).getChildCount(); j++) {
								View tempView2 = ((ViewGroup) tempView).getChildAt(j);
								String imageResourceName = getResources().getResourceName(tempView2.getId());
								String idString = imageResourceName.substring(imageResourceName.lastIndexOf("/") + 1);

								if (idString.contains("account_header_drawer_current")) {
									profilePhoto = (BezelImageView) tempView2;
									// Loads the saved photo from the path storeImage and the
									// camera use, rotates it by its EXIF code (6, 3, 8 to 90, 180,
									// 270) and shows it at 626 × 626.
									File file = new File(imageFolderPath + "/" + username + "_profile.jpg");
									if (file.exists()) {
										Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
										try {
											int orientation = new ExifInterface(file.getAbsolutePath())
													.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
											Matrix matrix = new Matrix();
											if (orientation == 6) {
												matrix.postRotate(90);
											} else if (orientation == 3) {
												matrix.postRotate(180);
											} else if (orientation == 8) {
												matrix.postRotate(270);
											}
											bitmap = Bitmap.createBitmap(bitmap, 0, 0,
													bitmap.getWidth(), bitmap.getHeight(), matrix, true);
										} catch (IOException e) {
											e.printStackTrace();
										}
										Timber.d("img file 22:" + bitmap);
										profilePhoto.setImageBitmap(Bitmap.createScaledBitmap(bitmap, 626, 626, false));
									}
								}
								if (idString.contains("account_header_drawer_small")) {
									tempView2.setVisibility(View.GONE);
								}
							}
						}
					}

					userViews = jsonObject2.getJSONArray("UserViews");
					userViewList.clear();

					Timber.d("settings contains view id:" + settings.contains("view_id"));
					int savedViewId;
					if (settings.contains("view_id")) {
						savedViewId = settings.getInt("view_id", 0);
					} else {
						savedViewId = 0;
					}
					Timber.d("settings view id:" + savedViewId);

					String firstViewName = "";
					int firstViewId = 0;
					boolean userViewFound = false;

					// Keeps the saved view if it is still listed, otherwise the first: views with
					// ids 7 and 12 and saved id 12 give position 1; a saved id of 30 falls back to
					// id 7 at position 0.
					for (int i = 0; i < userViews.length(); i++) {
						UserView userView = new UserView(userViews.getJSONObject(i));
						if (i == 0) {
							firstViewId = userView.getViewId();
							firstViewName = userView.getViewName();
							selectedViewPosition = i;
						}
						if (userView.getViewId() == savedViewId) {
							selectedViewId = userView.getViewId();
							((ApplicationLoader) getApplication()).setSelectedViewId(selectedViewId);
							getSupportActionBar().setTitle(userView.getViewName());
							Timber.d("selected view id:" + selectedViewId);
							selectedViewPosition = i;
							userViewFound = true;
						}
						userViewList.add(userView);
					}

					Timber.d("userViewFound:" + userViewFound + "selected view position:" + selectedViewPosition);
					// fall back to the first view when the saved one is gone
					if (!userViewFound) {
						selectedViewId = firstViewId;
						((ApplicationLoader) getApplication()).setSelectedViewId(selectedViewId);
						getSupportActionBar().setTitle(firstViewName);
					}

					// The chosen view id is saved so the next login sends it as viewPosition.
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("view_id", selectedViewId);
					editor.commit();

				} catch (JSONException e) {
					// On a JSON error logoutValue stays empty, so the flow continues as a
					// non-unauthorized login with whatever was parsed.
					e.printStackTrace();
				}

				// An UNAUTHORIZED status logs out, which clears stored jobs and returns to the
				// login screen once the logout call succeeds.
				if (logoutValue.equalsIgnoreCase("UNAUTHORIZED")) {

					logout();

				} else {

					settings.edit().putString("session_id", sessionId).commit();

					// With no views the screens cannot load, so the user is offered the
					// application picker; OK saves the choice and logs in again with a 20 second
					// timeout.
					if (userViewList.size()==0){
						AlertDialog.Builder ab = new AlertDialog.Builder(MainDrawerActivity.this);
						ab.setMessage("No Views detected for current account. Please switch to another account or contact Acme support for futher assistant.");
						ab.setTitle("Error");
						ab.setCancelable(true);
						ab.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();

								selectedApplicationId = Integer.valueOf(settings.getString("application_id", ""));
								final List<String> applicationList = new ArrayList<String>();
								int selectedApplicationIndex = 0;
								for (int i = 0; i < ((ApplicationLoader) getApplication()).getuserApps().size(); i++) {
									if (selectedApplicationId == (int) ((ApplicationLoader) getApplication()).getuserApps()
											.get(i).getApplicationId()) {
										selectedApplicationIndex = i;
									}
									applicationList.add(((ApplicationLoader) getApplication()).getuserApps()
											.get(i).getApplicationName());
								}

								/* application pivot dialog */
								CharSequence[] cs = applicationList.toArray(new CharSequence[applicationList.size()]);

								AlertDialog.Builder builder = new AlertDialog.Builder(MainDrawerActivity.this);
								builder.setTitle("Applications").setSingleChoiceItems(cs, (int) selectedApplicationIndex, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int item) {
										selectedApplicationId = ((ApplicationLoader) getApplication()).getuserApps().get(item).getApplicationId();
									}
								});
								builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {

										vehicleFragment.shutDownTimer();

										settings.edit().putString("application_id", String.valueOf(selectedApplicationId)).commit();

										applicationChangedBoolean = true;

										m_intSpinnerInitiCount = 0;

										Timber.d("Login Api Call 44");
										LoginAPICall loginAPICall = new LoginAPICall();
										loginAPICall.execute();
										loginHandler = new Handler();
										loginRunnable = new Runnable() {
											@Override
											public void run() {
												if (loginAPICall.getStatus() == AsyncTask.Status.RUNNING) {
													loginAPICall.cancel(true);
												}
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														if (pd != null && pd.isShowing()) {
															try {
																pd.dismiss();
															} catch (Exception e) {
															}
														}
													}
												});
											}
										};

										loginHandler.postDelayed(loginRunnable, 20000);

									}
								});
								builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {

									}
								});
								builder.create().show();
							}
						});
						AlertDialog alertDialog = ab.create();
						alertDialog.show();
					}else {

						// Filling the spinner fires its first selection, which
						// m_intSpinnerInitiCount marks as initialisation.
						setSpinnerValue(userViewList, selectedViewPosition);

						Timber.d("push extras value:" + pushExtras);
						if (pushExtras!=null){
							Timber.d("on new intent contains extras contains key:" + pushExtras.containsKey("push_type"));
							// A push that launched the activity is routed the same way as in
							// onNewIntent, except that a job push passes only its id before
							// switching to the job screen.
							if (pushExtras.containsKey("push_type")){

								if (isAdmin) {
									selectItem(ADMIN_VEHICLE_LIST);
								}

								Timber.d("push type Id new intent 00:" + pushExtras.getString("push_type"));
								int pushType = Integer.valueOf(pushExtras.getString("push_type"));

								Timber.d("push type Id new intent 11:" + pushType);
								if (pushType == 0) {
									receivedFromPush = true;
									String vehicleId = pushExtras.getString("object_id");
									String viewId = pushExtras.getString("view_id");
									String vehicleName = pushExtras.getString("vehicle_name");
									String lat = pushExtras.getString("lat");
									String lon = pushExtras.getString("lon");

									String location = pushExtras.getString("location");

									Timber.d("Tabbed activity 00");

									Timber.d("vehicle Id on new intent:" + vehicleId);
									if (vehicleId.length() != 0 && vehicleName.length() != 0 && lat.length() != 0 && lon.length() != 0) {
										Intent intent = new Intent().setClass(MainDrawerActivity.this, TabbedActivity.class);
										Timber.d("Tabbed activity 00 lat:" + lat + "lon:" + lon);

										Bundle bundle = new Bundle();
										bundle.putString("vehicle_id", vehicleId);
										bundle.putString("view_id", viewId);
										bundle.putString("vehicle_name", vehicleName);
										bundle.putString("vehicle_lat", lat);
										bundle.putString("vehicle_lon", lon);
										bundle.putString("vehicle_loc", location);
										intent.putExtras(bundle);
										startActivity(intent);
										overridePendingTransition(com.vallatra.fleetmanager.R.anim.open_next, com.vallatra.fleetmanager.R.anim.close_main);
									} else {
										Crashlytics.log(Log.ERROR,
												"Push Notification Main Drawer",
												"Vehicle id:" + vehicleId + " Vehicle Lat:" + lat + " Vehicle Lon:" + lon);
									}

								} else {
									String id = pushExtras.getString("object_id");
									Timber.d("push job id:" + id + "job fragment:" + jobFragment);
									if (jobFragment != null) {
										jobFragment.receivedFromPush(Integer.valueOf(id).intValue());
									}
									if (isAdmin){
										selectItem(ADMIN_JOB);
									}else{
										selectItem(DRIVER_JOB);
									}
								}
							}else{
								// Launch extras without push_type select the vehicle list and are
								// forwarded to the chat LaunchActivity with the original action.
								selectItem(ADMIN_VEHICLE_LIST);
								Intent driverIntent = new Intent(MainDrawerActivity.this,LaunchActivity.class);
								driverIntent.putExtras(pushExtras);
								driverIntent.setAction(getIntent().getAction());
								startActivity(driverIntent);
							}
						}else{

							// After an application switch the vehicle list is reloaded in place if
							// it is visible, or selected otherwise.
							if (applicationChangedBoolean) {

								applicationChangedBoolean = false;

								if (vehicleFragment.isVisible()) {
									Timber.d("vehicle fragment visible");
									vehicleFragment.reloadVehicleList();
								}else{
									Timber.d("select item 1");
									selectItem(ADMIN_VEHICLE_LIST);
								}
							} else {
								// A normal start shows the screen requested while no view was
								// known, or the role's default.
								selectItem(positionEmptyViewId);
							}

						}
					}
				}
			}
		}

	}

	/**
	 * Calls the logout API with the stored credentials and messaging token, then sends the user to
	 * the login screen unless the server answers UNAUTHORIZED.
	 */
	class LogoutAPICall extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			Timber.d("logout api call");
			// Creates the progress dialog when it does not exist yet, so the logout progress can
			// always be shown.
			if (pd == null) {
				pd = new SweetAlertDialog(MainDrawerActivity.this, SweetAlertDialog.PROGRESS_TYPE);
				pd.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
				pd.setCancelable(false);
			}

			pd.setTitleText("Logging out...");
			pd.show();
		}

		@Override
		protected String doInBackground(String... arg0) {
			String json = "";

			SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
			String usr_name = settings.getString("user_name", "");
			String usr_pwd = settings.getString("password", "");
			int serverId = settings.getInt("server_id", 0);
			String appId = settings.getString("application_id", "");
			oauth = Oauth.getInstance(MainDrawerActivity.this);
			String registrationId = ((ApplicationLoader)getApplication()).getRegistrationId();
			try {
				json = oauth.logout(usr_name, usr_pwd, serverId, registrationId);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return json;
		}

		@Override
		protected void onPostExecute(String result) {

			if (pd != null && pd.isShowing()) {
				try {
					pd.dismiss();
				} catch (Exception e) {
				}
			}

			// Removes the pending timeout so it cannot cancel or dismiss anything after the call
			// has finished.
			logoutHandler.removeCallbacks(logoutRunnable);

			// An empty result only dismisses the dialog and keeps the user on this screen.
			if (result != null && result.length()>0) {

			Timber.d("logout result:" + result);

			String logoutValue = "";
			try {
				JSONObject jObject = new JSONObject(result);
				logoutValue = jObject.getString("Status");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// UNAUTHORIZED here means the logout failed, so the user stays signed in and sees an
			// error.
			if (logoutValue.equalsIgnoreCase("UNAUTHORIZED")) {

				AlertDialog.Builder ab = new AlertDialog.Builder(MainDrawerActivity.this);
				ab.setMessage("Failed to logout. Please try again.");
				ab.setTitle("Error");
				ab.setCancelable(true);
				ab.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				AlertDialog alertDialog = ab.create();
				alertDialog.show();

			} else {

				// Clears the stored user name, starts the login screen as a new task that clears
				// the ones above it, deletes that user's saved profile photo and finishes this
				// activity.
				final SharedPreferences settings = getSharedPreferences("MyPrefsFile", 0);
				String userName = settings.getString("user_name", "");
				settings.edit().putString("user_name", "").commit();


				Intent loginPage = new Intent(MainDrawerActivity.this, LoginActivity.class);
				loginPage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				loginPage.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				loginPage.putExtra("EXIT", true);
				startActivity(loginPage);

				File file  = new File(imageFolderPath+"/"+userName+"_profile.jpg");

				if(file.exists()){
					if(file.delete()){
						System.out.println("file Deleted :" + file);
					}else{
						System.out.println("file not Deleted :" + file);
					}
				}


				finish();

			}

		}
		}

	}

	/**
	 * Forwards a list row click to selectItem with the row position after clearing the row
	 * background.
	 */
	private class DrawerItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			view.setBackgroundResource(com.vallatra.fleetmanager.R.color.transparent);
			
			selectItem(position);

		}
	}

	/**
	 * Drawable that draws a bitmap clipped to an oval filling its bounds, used for round avatar
	 * images.
	 */
	public class RoundImage extends Drawable {
		private final Bitmap mBitmap;
		private final Paint mPaint;
		private final RectF mRectF;
		private final int mBitmapWidth;
		private final int mBitmapHeight;

		public RoundImage(Bitmap bitmap) {
			mBitmap = bitmap;
			mRectF = new RectF();
			mPaint = new Paint();
			mPaint.setAntiAlias(true);
			mPaint.setDither(true);

			// The shader paints the bitmap from the origin; CLAMP repeats edge pixels when the
			// bounds exceed the bitmap.
			mPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP,
					Shader.TileMode.CLAMP));

			mBitmapWidth = mBitmap.getWidth();
			mBitmapHeight = mBitmap.getHeight();
		}

		@Override
		public void draw(Canvas canvas) {
			// Drawing an oval with the shader paint is what produces the round crop.
			canvas.drawOval(mRectF, mPaint);
		}

		@Override
		protected void onBoundsChange(Rect bounds) {
			super.onBoundsChange(bounds);
			// The oval follows the drawable's bounds, so the image is round only when the bounds
			// are square.
			mRectF.set(bounds);
		}

		@Override
		public void setAlpha(int alpha) {
			// Invalidates only when the alpha actually changes, avoiding redundant redraws.
			if (mPaint.getAlpha() != alpha) {
				mPaint.setAlpha(alpha);
				invalidateSelf();
			}
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
			mPaint.setColorFilter(cf);
		}

		@Override
		public int getOpacity() {
			// Reported as translucent because the area outside the oval is left transparent.
			return PixelFormat.TRANSLUCENT;
		}

		@Override
		public int getIntrinsicWidth() {
			// The intrinsic size is the bitmap's pixel size, so layouts using wrap_content get the
			// bitmap's dimensions.
			return mBitmapWidth;
		}

		@Override
		public int getIntrinsicHeight() {
			return mBitmapHeight;
		}

		public void setAntiAlias(boolean aa) {
			mPaint.setAntiAlias(aa);
			invalidateSelf();
		}

		@Override
		public void setFilterBitmap(boolean filter) {
			mPaint.setFilterBitmap(filter);
			invalidateSelf();
		}

		@Override
		public void setDither(boolean dither) {
			mPaint.setDither(dither);
			invalidateSelf();
		}

		public Bitmap getBitmap() {
			return mBitmap;
		}
	}

}
