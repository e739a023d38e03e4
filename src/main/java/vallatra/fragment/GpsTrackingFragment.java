/*
 * Settings screen that starts and stops SelfHostedGPSTrackerService. It shows the device id as a
 * read-only user name and lets the user pick an upload interval and website. State is kept in the
 * "com.websmithing.gpstracker.prefs" shared preferences. onCreateView seeds an appID on first run
 * and reads currentlyTracking, onResume copies the stored interval and website back into the
 * views, and trackLocation validates, saves and flips the tracking flag. Two receivers write to
 * the log text: a local one for "location_send_event" fixes and an activity-level one that shows
 * the service's last server response. mActivity, set in onAttach, serves as the context
 * throughout.
 */
package vallatra.fragment;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.vallatra.fleetmanager.R;

import java.util.UUID;

import vallatra.activity.MainDrawerActivity;
import vallatra.gpstracking.SelfHostedGPSTrackerService;

public class GpsTrackingFragment extends Fragment {

    private TextView gpsLog;
    private Button trackingButton;
    private EditText txtUserName;
    private EditText txtWebsite;
    private RadioGroup intervalRadioGroup;
    /**
     * Overwritten in displayUserSettings with the stored value, which defaults to 1 there.
     */
    private int intervalInMinutes = 10;

    private AlarmManager alarmManager;
    private Intent gpsTrackerIntent;
    private PendingIntent pendingIntent;

    /**
     * Mirrors the "currentlyTracking" preference: read in onCreateView, toggled in trackLocation,
     * and used to choose the button's look.
     */
    private boolean currentlyTracking;
    private String defaultUploadWebsite;

    Activity mActivity;

    /**
     * Returns the telephony device id, which onCreateView shows as the user name.
     */
    public String getIMEI(Activity activity) {
        TelephonyManager telephonyManager = (TelephonyManager) activity
                .getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getDeviceId();
    }

    public GpsTrackingFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onDestroy() {
        // Unregister since the activity is about to be closed.
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mMessageReceiver);
        // Removes the local receiver that onCreateView registered, before the parent teardown.
        super.onDestroy();
    }

    /**
     * Activity-level receiver, registered in onCreateView and removed in onDestroyView, so it only
     * updates the log while the view exists.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("org.example.selfhostedgpstracker")) {
                String url = intent.getStringExtra("org.example.selfhostedgpstracker");
                // The static response is shown as HTML only once the service has stored one;
                // earlier broadcasts leave the log text unchanged.
                if (SelfHostedGPSTrackerService.lastServerResponse != null) {
                    gpsLog.setText(Html.fromHtml(SelfHostedGPSTrackerService.lastServerResponse));
                }
            }
        }
    };

    /**
     * Location extras arrive as strings; a missing extra is printed as "null" by the string
     * concatenation.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String lat = intent.getStringExtra("lat");
            String lon = intent.getStringExtra("lon");
            String bearing = intent.getStringExtra("bearing");
            String speed = intent.getStringExtra("speed");
            String time = intent.getStringExtra("time");

            gpsLog.setText("GPS LOG -  lat:" + lat + " lon:" + lon + " bearing: " + bearing + " speed: " + speed + "time:" + time);
        }
    };

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Enables this fragment's menu and sets the toolbar title, which assumes the host is an
        // AppCompatActivity.
        setHasOptionsMenu(true);
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Tracking Settings");

        // Register for local service broadcast
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(mMessageReceiver,
                new IntentFilter("location_send_event"));
        View rootView = inflater.inflate(R.layout.activity_gpstracker, container, false);

        // Resource default for the website, used by displayUserSettings when nothing is stored.
        defaultUploadWebsite = getString(R.string.default_upload_website);

        txtWebsite = (EditText)rootView.findViewById(R.id.txtWebsite);
        txtUserName = (EditText)rootView.findViewById(R.id.txtUserName);

        gpsLog = (TextView) rootView.findViewById(R.id.logTextView);

        intervalRadioGroup = (RadioGroup)rootView.findViewById(R.id.intervalRadioGroup);
        trackingButton = (Button)rootView.findViewById(R.id.trackingButton);

        txtUserName.setImeOptions(EditorInfo.IME_ACTION_DONE);

        final SharedPreferences settings = mActivity.getSharedPreferences("com.websmithing.gpstracker.prefs", Context.MODE_PRIVATE);
        currentlyTracking = settings.getBoolean("currentlyTracking", false);

        // The key "firstTimeLoadindApp" starts out true, so a random appID is written only on the
        // first load. The flag is then stored as false, and the appID stays the same afterwards.
        if(settings.getBoolean("firstTimeLoadindApp", true)){

            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("firstTimeLoadindApp", false);
            editor.putString("appID", UUID.randomUUID().toString());
            editor.apply();
        }

        // The id is shown read-only: with no key listener, no cursor and no focus, validation
        // always sees the device id as the user name.
        txtUserName.setText(getIMEI(mActivity));
        txtUserName.setKeyListener(null);
        txtUserName.setCursorVisible(false);
        txtUserName.setPressed(false);
        txtUserName.setFocusable(false);

        // Each radio change saves the interval at once, without waiting for the tracking button.
        intervalRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                saveInterval();
            }
        });

        trackingButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {

                trackLocation(v);
            } });
        // Paired with the unregister in onDestroyView; registering twice without it would leak the
        // receiver.
        getActivity().registerReceiver(receiver, new IntentFilter("org.example.selfhostedgpstracker"));

        return rootView;
    }

    /**
     * Maps radio ids to minutes: i1 to 10, i5 to 30, i15 to 60. With no button checked, the stored
     * value is left unchanged. While tracking is on, a toast tells the user to restart tracking,
     * and the value is still saved.
     */
    private void saveInterval() {

        if(currentlyTracking){

            Toast.makeText(mActivity.getApplicationContext(), R.string.user_needs_to_restart_tracking, Toast.LENGTH_LONG).show();
        }

        SharedPreferences settings = mActivity.getSharedPreferences("com.websmithing.gpstracker.prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        switch(intervalRadioGroup.getCheckedRadioButtonId()){

            case R.id.i1:
                editor.putInt("intervalInMinutes", 10);
                break;
            case R.id.i5:
                editor.putInt("intervalInMinutes", 30);
                break;
            case R.id.i15:
                editor.putInt("intervalInMinutes", 60);
                break;
            default:
                break;
        }

        editor.apply();
    }

    /**
     * Starts the tracker service directly with startService; no alarm is scheduled here.
     */
    private void startAlarmManager() {

        Context context = mActivity.getBaseContext();
        Intent gpsTrackerIntent = new Intent(context, SelfHostedGPSTrackerService.class);
        context.startService(gpsTrackerIntent);
    }

    /**
     * Stops the same service that startAlarmManager started.
     */
    private void cancelAlarmManager() {

        Context context = mActivity.getBaseContext();
        Intent gpsTrackerIntent = new Intent(context, SelfHostedGPSTrackerService.class);
        context.stopService(gpsTrackerIntent);
    }

    /**
     * Settings are validated and saved first, then Google Play services are checked. If either
     * fails, the method returns with tracking unchanged. Otherwise it toggles tracking and writes
     * the new state.
     */
    protected void trackLocation(View view) {

        final SharedPreferences settings = mActivity.getSharedPreferences("com.websmithing.gpstracker.prefs", Context.MODE_PRIVATE);
        // The editor is opened before the checks, but nothing is applied on the early returns.
        SharedPreferences.Editor editor = settings.edit();

        if(!saveUserSettings()){
            return;
        }

        if(!checkIfGooglePlayEnabled()){
            return;
        }

        if(currentlyTracking){

            // Stopping clears sessionID to an empty string.
            cancelAlarmManager();
            currentlyTracking = false;

            editor.putBoolean("currentlyTracking", false);
            editor.putString("sessionID", "");
        }else{

            startAlarmManager();
            currentlyTracking = true;

            editor.putBoolean("currentlyTracking", true);
            // Starting resets the distance to 0, marks the next fix as the first one and issues a
            // fresh sessionID, all committed by the single apply below.
            editor.putFloat("totalDistanceInMeters", 0f);
            editor.putBoolean("firstTimeGettingPosition", true);
            editor.putString("sessionID", UUID.randomUUID().toString());
        }

        editor.apply();
        // The button is refreshed only after the flag changes, so its colour and text always match
        // currentlyTracking.
        setTrackingButtonState();
    }

    /**
     * Returns false, and saves nothing, when validation fails. Otherwise it stores the same
     * interval mapping as saveInterval plus the trimmed website.
     */
    private boolean saveUserSettings() {

        if(textFieldsAreEmptyOrHaveSpaces()){
            return false;
        }

        SharedPreferences settings = mActivity.getSharedPreferences("com.websmithing.gpstracker.prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        switch(intervalRadioGroup.getCheckedRadioButtonId()){

            case R.id.i1:
                editor.putInt("intervalInMinutes", 10);
                break;
            case R.id.i5:
                editor.putInt("intervalInMinutes", 30);
                break;
            case R.id.i15:
                editor.putInt("intervalInMinutes", 60);
                break;
            default:
                break;
        }

        editor.putString("defaultUploadWebsite", txtWebsite.getText().toString().trim());
        editor.apply();
        return true;
    }

    /**
     * Both fields are trimmed first. For example, " site.example " passes, but "my site" is
     * rejected with a toast.
     */
    private boolean textFieldsAreEmptyOrHaveSpaces() {
        String username = txtUserName.getText().toString().trim();
        String website = txtWebsite.getText().toString().trim();

        if (website.length() == 0 || hasSpaces(website) ||
                username.length() == 0 || hasSpaces(username)) {

            Toast.makeText(mActivity, R.string.textfields_empty_or_spaces, Toast.LENGTH_LONG).show();
            return true;
        }

        return false;
    }

    /**
     * After trimming, only an inner space splits the string. "a b" gives 2 parts and returns true,
     * while "ab" gives 1. Only the space character is checked, so tabs are not caught.
     */
    private boolean hasSpaces(String string) {
        String[] spaceArray = string.split(" ");

        return spaceArray.length > 1;
    }

    private void displayUserSettings() {

        SharedPreferences settings = mActivity.getSharedPreferences("com.websmithing.gpstracker.prefs", Context.MODE_PRIVATE);

        // The default of 1 matches no case, so no radio is checked until 10, 30 or 60 has been
        // saved.
        intervalInMinutes = settings.getInt("intervalInMinutes", 1);

        switch(intervalInMinutes){

            case 10:
                intervalRadioGroup.check(R.id.i1);
                break;
            case 30:
                intervalRadioGroup.check(R.id.i5);
                break;
            case 60:
                intervalRadioGroup.check(R.id.i15);
                break;
        }

        // Shows the stored website, or the resource default when none has been saved yet.
        txtWebsite.setText(settings.getString("defaultUploadWebsite", defaultUploadWebsite));
    }

    private boolean checkIfGooglePlayEnabled() {

        int isGooglePlayAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mActivity);

        // Any result other than SUCCESS shows a toast and returns false, which blocks the toggle
        // in trackLocation.
        if(isGooglePlayAvailable == ConnectionResult.SUCCESS){

            return true;
        }else{

            Toast.makeText(mActivity.getApplicationContext(), R.string.google_play_services_unavailable, Toast.LENGTH_LONG).show();
            return false;
        }
    }

    private void setTrackingButtonState() {

        if(currentlyTracking){

            trackingButton.setBackgroundResource(R.drawable.green_tracking_button);
            trackingButton.setTextColor(Color.BLACK);
            trackingButton.setText(R.string.tracking_is_on);
        }else{

            trackingButton.setBackgroundResource(R.drawable.red_tracking_button);
            trackingButton.setTextColor(Color.WHITE);
            trackingButton.setText(R.string.tracking_is_off);
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // Runs on every resume, so the views reflect the preferences even if they changed while
        // the fragment was hidden.
        displayUserSettings();
        setTrackingButtonState();
    }


    @Override
    public void onDestroyView() {
        // Unregisters the activity-level receiver before the parent tears the view down.
        getActivity().unregisterReceiver(receiver);
        super.onDestroyView();
    }

    @Override
    public void onStop() {

        super.onStop();
    }
}
