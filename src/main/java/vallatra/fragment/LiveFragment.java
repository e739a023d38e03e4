/*
 * Shows live vehicle counts for the APSG geofence group from two HTTP feeds. One feed is a current
 * snapshot, which becomes a total and one progress bar per geofence. The other is today's hourly
 * counts, which become a peak hour and its vehicle count. Requests go out through a RestManager
 * with this fragment as listener, and results come back to onRESTResult, which parses the JSON,
 * fills the views and passes totals to the parent APSGFragment. A Handler repeats both requests
 * every five minutes while the fragment is resumed, and the raw responses are kept so a recreated
 * view can redraw from saved state.
 */
package vallatra.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.daldeto.httpService.RestManagerFactory;
import app.daldeto.httpService.exceptions.NoInternetConnectionException;
import app.daldeto.httpService.listeners.OnHttpEventListener;
import app.daldeto.httpService.listeners.OnRESTResultCallback;
import app.daldeto.httpService.model.HttpConnection;
import app.daldeto.httpService.services.RestManager;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.vallatra.fleetmanager.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import vallatra.adapter.LiveAdapter;
import vallatra.classes.APSGGeofence;
import vallatra.utils.VerticalScrollview;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveFragment extends Fragment implements OnRESTResultCallback,OnHttpEventListener{
    /**
     * Host activity captured in onAttach; onCreateView and the result callbacks use it as the
     * Context, and the fragment lifecycle runs onAttach before onCreateView.
     */
    Activity mActivity;
    /**
     * Request for the current snapshot, built once in onCreateView and reused by every poll and
     * refresh; it is null until then, so the poll runnable depends on the view having been
     * created.
     */
    HttpConnection connection;
    /**
     * Request for the hourly feed of one day; its date query is fixed when the object is built.
     */
    HttpConnection connection2;
    /**
     * Progress dialog opened by onRequestInit and dismissed only when an hourly result arrives.
     */
    SweetAlertDialog pd;
    ListView geofenceListView;
    TextView emptyText;
    private LiveAdapter mAdapter;
    private RestManager restManager;
    private Boolean waitingForHttpRequest;
    final String PREFS_NAME = "MyPrefsFile";
    boolean endOfList = false;
    int sortCol = 0;
    int sortOrder = 1;
    ViewGroup geofencesLayout;
    /**
     * Rows to draw, rebuilt on each current-feed parse: every geofence except the APSG total and
     * the JETTY entries, followed by one combined SC JETTY row.
     */
    List<APSGGeofence> geofenceList = new ArrayList<>();
    /**
     * Raw JSON of the last current (result1) and hourly (result2) responses, saved in
     * onSaveInstanceState and reparsed in onCreateView.
     */
    String result1,result2;
    VerticalScrollview scrollView;
    TextView updatedTime,txtAdd,txtName,txtLastActiity,txtSpeed,totalVehicle;
    private GridView gridView;
    /**
     * Total taken from the APSG entry of the current feed; it is the share text and the maximum of
     * every bar.
     */
    int apsgCount = 0;
    /**
     * When true, the next onRequestInit opens the progress dialog and clears the flag, so only the
     * first of the paired requests opens it.
     */
    private boolean firstLoad;
    int deviceWidth = 0;
    int deviceHeight = 0;
    MenuItem menuSearch;
    TextView peakHour,peakHourVehicleNumber;
    /**
     * Schedules the poll runnable; onPause removes its pending runs.
     */
    private Handler handler = new Handler();
    private Runnable runnable;
    private Handler geofenceHandler;
    private Runnable geofenceRunnable;
    /**
     * Builds a fragment with the position and title stored under those keys in its arguments.
     */
    public static LiveFragment newInstance(int sectionNumber, String sectionTitle) {
        LiveFragment fragment = new LiveFragment();
        Bundle args = new Bundle();
        args.putInt("position", sectionNumber);
        args.putString("title", sectionTitle);
        fragment.setArguments(args);
        return fragment;
    }
    AlertDialog alert;
    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Only prepares the poll runnable; nothing is sent until onResume runs it.
     */
    public LiveFragment(){

        // Each run replaces the hourly request, so polling past midnight asks for the new day's
        // hours, then sends both requests and reposts itself for 300000 ms (five minutes) later.
        this.runnable = new Runnable(){
            public void run(){
                // Rest Manager
                Log.i("","121212 rest manager 00");
                connection2 = new HttpConnection("http://api.fleetfeed.example/v1/ApsgFeed/GetHourly?date=" + new SimpleDateFormat("dd-MM-yyyy").format(new Date()),1,null,LiveFragment.this);
                try {
                    restManager.sendRequestWithReturn(1, connection);
                    restManager.sendRequestWithReturn(2,connection2);
                } catch (NoInternetConnectionException e) {
                    e.printStackTrace();
                }
                // Reposting after the catch keeps polling alive through periods without internet,
                // since a failed send only prints a stack trace.
                handler.postDelayed(this, 300000);
            }

        };
    }
    /**
     * Setting firstLoad lets the progress dialog open for this refresh; a missing connection is
     * only logged here, while the refresh button shows a toast.
     */
    public void refreshContent(){
        firstLoad = true;
        Log.i("","restManager:"+restManager + "connection:"+connection+"connection2:"+connection2);
        try {
            restManager.sendRequestWithReturn(1, connection);
            restManager.sendRequestWithReturn(2,connection2);
        } catch (NoInternetConnectionException e) {
            e.printStackTrace();
        }
}
    /**
     * Saves the raw responses so restoring needs only the JSON parse in onCreateView; updatedTime
     * is null if the view was never created, so its text is saved only when present.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.i("","result1:"+result1);
        Log.i("","result2:"+result2);
        outState.putString("result_1",result1);
        outState.putString("result_2",result2);
        if (updatedTime != null) {
            outState.putString("updated_time", updatedTime.getText().toString());
        }
    }
    @Override
    public void onStop() {
        super.onStop();

    }

    /**
     * Builds the view, the RestManager and both requests, then either redraws from saved responses
     * or, on a fresh start, sends both requests at once.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        final DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);

        wm.getDefaultDisplay().getMetrics(displayMetrics);

        // Screen width becomes the width of each progress bar drawn in the restore path.
        deviceWidth = displayMetrics.widthPixels;

        deviceHeight = displayMetrics.heightPixels;

        // The fragment is both the HTTP event listener here and the result callback on each
        // HttpConnection, so onRequestInit and onRESTResult both land in this class.
        restManager = RestManagerFactory.createRestManagerWithHttpEventListener(mActivity, this);
        pd = new SweetAlertDialog(mActivity, SweetAlertDialog.PROGRESS_TYPE);
        pd.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        pd.setTitleText("Loading Geofence");
        pd.setCancelable(false);
        final View view = inflater.inflate(R.layout.fragment_live_list, container, false);
        geofenceListView = (ListView) view.findViewById(R.id.geofenceList);
        scrollView = (VerticalScrollview) view.findViewById(com.wooplr.spotlight.R.id.scrollView);
        updatedTime = (TextView) view.findViewById(R.id.updatedTime);
        totalVehicle = (TextView)view.findViewById(R.id.totalVehicle);
        peakHour = (TextView)view.findViewById(R.id.peakHour);
        peakHourVehicleNumber = (TextView)view.findViewById(R.id.peakHourVehicles);

        geofencesLayout = (ViewGroup)view.findViewById(R.id.geofencesLayout);
        emptyText = (TextView) view.findViewById(R.id.empty);

        emptyText.setVisibility(View.GONE);
        setHasOptionsMenu(true);

        firstLoad = true;
        gridView = (GridView)view.findViewById(R.id.gridView1);



        // Rest Manager
        connection = new HttpConnection("http://api.fleetfeed.example/v1/ApsgFeed/GetCurrent",1,null,this);
        // Rest Manager
        SimpleDateFormat df2 = new SimpleDateFormat("dd-MM-yyyy");
        // The date is formatted when the view is created. Each poll rebuilds this connection with
        // the current date, and refresh reuses the latest one.
        connection2 = new HttpConnection("http://api.fleetfeed.example/v1/ApsgFeed/GetHourly?date=" +df2.format(new Date()),1,null,this);

        final FloatingActionsMenu floatingMenu = (FloatingActionsMenu)view.findViewById(R.id.multiple_actions_down);
        setHasOptionsMenu(true);

        final FloatingActionButton refreshButton = (FloatingActionButton)view.findViewById(R.id.refreshButton);

        // Collapses the floating menu, then resends both requests with the dialog re-enabled.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                floatingMenu.collapse();
                firstLoad = true;
                try {
                    restManager.sendRequestWithReturn(1, connection);
                    restManager.sendRequestWithReturn(2,connection2);
                } catch (NoInternetConnectionException e) {
                    Toast.makeText(mActivity, "No internet connection", Toast.LENGTH_SHORT).show();
                }
            }
        });
        final FloatingActionButton shareButton = (FloatingActionButton)view.findViewById(R.id.shareButton);
        // Shares the last parsed APSG total as plain text through a chooser; before any
        // current-feed result it is 0.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                floatingMenu.collapse();
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Total Vehicles in APSG now");
                String shareBody = String.valueOf(apsgCount) +". \n\nFor more detailed information, download APSG from \nhttps://play.google.com/store/apps/details?id=com.vallatra.fleetmanager";
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent, "How do you want to share?"));
            }
        });
        Log.i("", "121212 live savedInstanceState:" + savedInstanceState);

        // Rest Manager
        if (savedInstanceState != null) {
            //Restore the fragment's state here
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            // Restoring: firstLoad is cleared so the poll started by onResume opens no dialog, and
            // orientation is left to the sensor since no initial load is pending.
            firstLoad = false;
            result2 = savedInstanceState.getString("result_2");
            result1 = savedInstanceState.getString("result_1");

            Log.i("", "121212 return code 1 string 121212:" + result2);
            Log.i("", "121212 return code 2 string 121212:" + result1);
            if(result2!= null) {
                try {


                    JSONObject jsonRootObject = new JSONObject(result2);

                    //Get the instance of JSONArray that contains JSONObjects
                    JSONArray jsonArray = jsonRootObject.getJSONArray("Feed");
                    // Only APSG entries count; a strictly greater count replaces the peak, so ties
                    // keep the earlier hour in array order. Hours 8, 9, 10 with 40, 55, 55 give
                    // hour 9 with 55; no APSG entry or all counts 0 leave hour 0 with 0.
                    int maxCount = 0;
                    int peakHourTemp = 0 ;
                    //Find the hour with the highest APSG count
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        APSGGeofence geofence = new APSGGeofence(jsonObject);
                        if (geofence.getGeofenceName().equalsIgnoreCase("APSG")){
                            if (geofence.getCount() > maxCount){
                                maxCount = geofence.getCount();
                                peakHourTemp = geofence.getHour();
                            }


                        }
                    }
                    // The hour goes through a 24-hour parse and a 12-hour format: 14 becomes 14:00
                    // and shows as 02:00 PM, 0 shows as 12:00 AM.
                    String hourTime = String.format("%02d",peakHourTemp)+":00";
                    try {
                        SimpleDateFormat displayFormat = new SimpleDateFormat("HH:mm");
                        Date date = displayFormat.parse(hourTime);
                        SimpleDateFormat newFormat = new SimpleDateFormat("hh:mm a");
                        String ampmhourTime = newFormat.format(date);
                        peakHour.setText(ampmhourTime);
                        peakHourVehicleNumber.setText(String.valueOf(maxCount));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }




                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (result1 != null) {

                geofenceList.clear();
                int jettycount = 0;
                apsgCount = 0;
                SimpleDateFormat df = new SimpleDateFormat("hh:mm a");
                // Shows the time of the saved response, falling back to the current time only when
                // none was saved.
                updatedTime.setText(savedInstanceState.getString("updated_time", "Last Updated Time:"+df.format(new Date())));
                Log.i("","result:"+result2);
                try {

                    // The saved snapshot is regrouped as in onRESTResult, but the bars below use
                    // the row_geofence layout rather than row_apsg_geofence.
                    JSONArray jsonarray = new JSONArray(result1);
                    for (int i = 0; i < jsonarray.length(); i++) {
                        JSONObject jsonobject = jsonarray.getJSONObject(i);
                        APSGGeofence geofence = new APSGGeofence(jsonobject);
                        if (geofence.getGeofenceName().equalsIgnoreCase("APSG")){
                            apsgCount = geofence.getCount();
                        }else if(geofence.getGeofenceName().contains("JETTY")){
                            jettycount = jettycount + geofence.getCount();
                        }else {
                            geofenceList.add(geofence);
                        }
                    }
                    APSGGeofence sc_jetty = new APSGGeofence();
                    sc_jetty.setGeofenceName("SC JETTY");
                    sc_jetty.setCount(jettycount);
                    geofenceList.add(sc_jetty);


                } catch (JSONException e) {
                    e.printStackTrace();
                }

                totalVehicle.setText(String.valueOf(apsgCount));
                Log.i("","apsf count:"+apsgCount);


                // The rows are drawn 100 ms later from geofenceList as it stands at that moment.
                new Handler().postDelayed(new Runnable() {
                    public void run() {

                        geofencesLayout.removeAllViews();
                        RoundCornerProgressBar progress1;
                        TextView geofenceName;
                        TextView geofenceCount;
                        for (int i = 0; i < geofenceList.size(); i++) {

                            final APSGGeofence geofence = geofenceList.get(i);
                            View child1 = LayoutInflater.from(mActivity).inflate (R.layout.row_geofence, null);

                                geofenceName = (TextView) child1.findViewById(R.id.geofenceName);
                                geofenceCount = (TextView) child1.findViewById(R.id.geofenceCount);
                                progress1 = (RoundCornerProgressBar) child1.findViewById(R.id.progress);
                                ViewGroup.LayoutParams lp = progress1.getLayoutParams();
                                lp.width = displayMetrics.widthPixels;
                                progress1.setLayoutParams(lp);

                            // Progress is reset to 0 before the maximum changes, then set to the
                            // count, so each bar shows its count as a share of the APSG total, for
                            // example 30 of 120 fills a quarter.
                            progress1.setProgress(0);
                            progress1.setMax(apsgCount);
                            progress1.setProgress(geofence.getCount());
                            progress1.invalidate();
                            geofenceName.setText(geofence.getGeofenceName());
                                geofenceCount.setText(String.valueOf(geofence.getCount()));

                            Log.i("","child1 progress:"+progress1.getProgress());
                            Log.i("","child1 max:"+progress1.getMax());


                                geofencesLayout.addView(child1);


                        }


                    }
                }, 100);


            }
        } else {
            // On a fresh start the orientation is held fixed until the hourly result arrives or no
            // connection is found, then released to the sensor.
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
            Log.i("", "121212 rest manager 00");
            firstLoad = true;
            try {
                restManager.sendRequestWithReturn(1, connection);
                restManager.sendRequestWithReturn(2,connection2);
            } catch (NoInternetConnectionException e) {
                // Releases the orientation lock here because no result will arrive to release it.
                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                Toast.makeText(mActivity, "No internet connection", Toast.LENGTH_SHORT).show();
            }

        }
        return view;
    }
    /**
     * The home item is consumed without action; any other item goes to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onPause() {

        handler.removeCallbacks(runnable); //stop handler when activity not visible
        super.onPause();
    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        super.setUserVisibleHint(isVisibleToUser);

    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mActivity = activity;

    }
    /**
     * Runs as a request starts; because it clears firstLoad, a refresh that sends two requests
     * opens one dialog, and later polls open none.
     */
    @Override
    public void onRequestInit() {
        if (firstLoad) {
            firstLoad = false;
            Log.i("","121212 pd show 00:"+pd);
            pd.show();
        }
    }

    @Override
    public void onRequestFinish() {

    }

    /**
     * Requests are sent with id 1 for the current feed and 2 for the hourly feed; code 2 takes the
     * hourly branch and any other code the current branch. Both branches write to views and cast
     * the parent, so the view must exist and the fragment must be a child of APSGFragment.
     */
    @Override
    public void onRESTResult(int code, int whichConnection, String result) {
        if (code == 2) {
            // Stored before parsing, so onSaveInstanceState keeps even a response that fails to
            // parse.
            result2 = result;
            ((APSGFragment) getParentFragment()).setHourVehcleData(result);
            Log.i("", "return code 1 string:" + result);
            try {


                JSONObject jsonRootObject = new JSONObject(result);

                JSONArray jsonArray = jsonRootObject.getJSONArray("Feed");
                int maxCount = 0;
                int peakHourTemp = 0 ;
                //Find the hour with the highest APSG count
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    APSGGeofence geofence = new APSGGeofence(jsonObject);
                    if (geofence.getGeofenceName().equalsIgnoreCase("APSG")){
                        if (geofence.getCount() > maxCount){
                            maxCount = geofence.getCount();
                            peakHourTemp = geofence.getHour();
                        }


                    }
                }
                String hourTime = String.format("%02d",peakHourTemp)+":00";
                try {
                    SimpleDateFormat displayFormat = new SimpleDateFormat("HH:mm");
                    Date date = displayFormat.parse(hourTime);
                    SimpleDateFormat newFormat = new SimpleDateFormat("hh:mm a");
                    String ampmhourTime = newFormat.format(date);
                    peakHour.setText(ampmhourTime);
                    peakHourVehicleNumber.setText(String.valueOf(maxCount));
                } catch (ParseException e) {
                    e.printStackTrace();
                }




            } catch (JSONException e) {
                e.printStackTrace();
            }
                // The dialog is closed only in this hourly branch, and only while the activity is
                // not finishing; any exception from dismissing is ignored.
                if (pd != null && pd.isShowing()) {
                    try {
                        if (!mActivity.isFinishing()) {
                            pd.dismiss();
                        }
                    } catch (Exception ex) {
                    }
            }
            // Ends the orientation lock from a fresh start; it runs even when parsing failed.
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }else {
            result1 = result;
            if (result1 != null) {

                geofenceList.clear();
                int jettycount = 0;
                apsgCount = 0;
                SimpleDateFormat df = new SimpleDateFormat("hh:mm a");
                // The update time is when this response was handled, in 12-hour form.
                updatedTime.setText("Last Updated Time:"+df.format(new Date()));
                Log.i("","result:"+result);
                try {

                    // The feed is a top-level JSON array. An APSG entry, matched
                    // case-insensitively, sets the total, and a later one overwrites it. Names
                    // containing JETTY, matched case-sensitively, are summed, and the rest become
                    // rows. APSG 120, NORTH JETTY 5, SOUTH JETTY 7 and GATE A 30 give a total of
                    // 120 and rows GATE A 30 and SC JETTY 12.
                    JSONArray jsonarray = new JSONArray(result);
                    for (int i = 0; i < jsonarray.length(); i++) {
                        JSONObject jsonobject = jsonarray.getJSONObject(i);
                        APSGGeofence geofence = new APSGGeofence(jsonobject);
                        if (geofence.getGeofenceName().equalsIgnoreCase("APSG")){
                            apsgCount = geofence.getCount();
                        }else if(geofence.getGeofenceName().contains("JETTY")){
                            jettycount = jettycount + geofence.getCount();
                        }else {
                            geofenceList.add(geofence);
                        }
                    }
                    // The combined jetty row is added even at count 0, but a parse error skips it
                    // and leaves only the rows read so far.
                    APSGGeofence sc_jetty = new APSGGeofence();
                    sc_jetty.setGeofenceName("SC JETTY");
                    sc_jetty.setCount(jettycount);
                    geofenceList.add(sc_jetty);


                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ((APSGFragment) getParentFragment()).setTotalVehicle(String.valueOf(apsgCount));
                totalVehicle.setText(String.valueOf(apsgCount));
                geofencesLayout.removeAllViews();
                RoundCornerProgressBar progress1;
                for (int i = 0; i < geofenceList.size(); i++) {

                    final APSGGeofence geofence = geofenceList.get(i);
                    View child1 = LayoutInflater.from(mActivity).inflate(R.layout.row_apsg_geofence, null);
                    TextView geofenceName = (TextView) child1.findViewById(R.id.geofenceName);
                    TextView geofenceCount = (TextView) child1.findViewById(R.id.geofenceCount);
                    progress1 = (RoundCornerProgressBar)child1.findViewById(R.id.progress);
                    // Every bar takes the APSG total as its maximum, so a total of 0 gives every
                    // bar a maximum of 0.
                    progress1.setMax(Float.parseFloat(String.valueOf(apsgCount)));
                    // Display width is read again for each row and becomes that bar's width.
                    WindowManager wm = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    wm.getDefaultDisplay().getMetrics(displayMetrics);
                    ViewGroup.LayoutParams lp = progress1.getLayoutParams();
                    lp.width = displayMetrics.widthPixels;
                    progress1.setLayoutParams(lp);
                    progress1.setProgress(geofence.getCount());
                    geofenceName.setText(geofence.getGeofenceName());
                    geofenceCount.setText(String.valueOf(geofence.getCount()));
                    Log.i("","child1:"+child1);
                    progress1.invalidate();
                    geofencesLayout.addView(child1);



                }


            }

        }
    }

    /**
     * Sizes a ListView to show every row at once by measuring each adapter view and adding divider
     * heights. No adapter, or at most one item, leaves the height unchanged. Each getView call
     * reuses the previous view as convertView. Three rows of 40 px with 2 px dividers give 40·3 +
     * 2·2 = 124 px.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();

        if (listAdapter == null) {
            // pre-condition
            return;
        }
        if (listAdapter.getCount() <= 1) {
            // pre-condition
            return;
        }

        int totalHeight = 0;
        View view = null;

        // Width is capped at the list's current width, while height is unconstrained so each row
        // reports its full height.
        int measureSpecWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
        Log.i("","list adapter get count:"+listAdapter.getCount());
        for (int i = 0; i < listAdapter.getCount(); i++) {
            view = listAdapter.getView(i, view, listView);

            view.measure(measureSpecWidth, View.MeasureSpec.UNSPECIFIED);

            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));

        listView.setLayoutParams(params);

        listView.requestLayout();
    }


    /**
     * Running the runnable directly sends both requests at once and starts the five-minute chain
     * that onPause stops.
     */
    @Override
    public void onResume() {
        Log.i("", "on resume");
        super.onResume();
        runnable.run();

    }
    /**
     * Clears any existing items before inflating this fragment's menu. Both listeners return
     * false, so the click is not consumed and still reaches onOptionsItemSelected.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.apsg_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem menuRefresh = menu.findItem(R.id.menu_refresh);
        menuRefresh.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                refreshContent();
                return false;
            }
        });
        MenuItem menuShare = menu.findItem(R.id.menu_share);
        // The menu share goes to the parent fragment, while the floating share button builds its
        // own text in this class.
        menuShare.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                ((APSGFragment)getParentFragment()).shareWithFriends();
                return false;
            }
        });

    }
}
