/*
 * Shows the user's jobs for one chosen day as a map with a swipeable card strip, plus separate
 * ongoing and completed lists, with a calendar dialog for choosing dates. Calendar callbacks, the
 * map becoming ready and the calendar view being built set the date fields and getAllMonth, then
 * call getJobAPI. On a background thread, getJobAPI fetches a single day or a whole month from the
 * server, merges the result into the local job database by dispatch job id, and deletes local jobs
 * of the shown day that the server no longer returned. postGetJobAPI then rebuilds every list from
 * the database for the shown day, redraws map markers and repaints the calendar on the UI thread.
 * Push handlers store newly assigned jobs in the same database. Both postGetJobAPI and
 * zoomToLocation use mGoogleMap, which is only set in the map-ready callback.
 */
package vallatra.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.astuetz.PagerSlidingTabStrip;
import com.disegnator.robotocalendar.RobotoCalendarView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.vallatra.fleetmanager.R;
import com.lsjwzh.widget.recyclerviewpager.RecyclerViewPager;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import vallatra.APIService.APIRetrievalHandler;
import vallatra.activity.MainDrawerActivity;
import vallatra.adapter.JobNewAdapter;
import vallatra.adapter.JobNewVerticalAdapter;
import vallatra.classes.Job;
import vallatra.database.DatabaseHandlerJobs;
import vallatra.utils.GPSTracker;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;

import timber.log.Timber;

/**
 * The AndroidAnnotations annotation generates a subclass that runs getJobAPI on a background
 * thread and posts preGetJobAPI and postGetJobAPI to the UI thread. The fragment keeps its view
 * root, calendar dialog and database handle as fields, and these are shared by the callbacks, the
 * fetch and the UI refresh.
 */
@EFragment
public class JobNewFragment extends Fragment {
    //region Private fields
    private Toolbar mToolbar;
    private EditText et;
    private ViewPager pager;
    private ViewPager mViewPager;
    private FrameLayout mWrapFl;
    private Toast mToast;
    private PagerSlidingTabStrip tabs;
    /**
     * Card strip over the ongoing jobs of the shown day; its current position is used as an index
     * into jobList in updateState.
     */
    private RecyclerViewPager horizontalRecyclerView;
    private RecyclerView verticalOnGoingRecyclerView, verticalCompleteRecyclerView;
    private MapView mMapView;
    private GoogleMap mGoogleMap;
    /**
     * Kept across onCreateView calls so the same view tree is reused when the fragment's view is
     * recreated.
     */
    private View mViewRoot;
    private ImageButton calendarButton;
    SharedPreferences settings;
    /**
     * Date currently highlighted in the calendar dialog; the listener repaints this date's
     * background before moving the highlight to a new one.
     */
    Date selectedDate;
    RadioGroup group;
    RelativeLayout verticalListLayout, verticalCompleteListLayout;
    RelativeLayout bottomLayout;
    /**
     * Progress dialog shown by preGetJobAPI and dismissed by postGetJobAPI, or by
     * dismissProgressDialog when the fetch fails.
     */
    SweetAlertDialog pd;

    /**
     * Reset to year, month and day before each query for the shown day, so every list, emptiness
     * check and prune uses the same day.
     */
    private Calendar cal;
    /**
     * day, month and year describe the shown day; month is zero-based, as Calendar.MONTH is, so
     * January is 0.
     */
    private int day;
    private int month;
    private int year;
    private final List<String> TITLES = new ArrayList<String>();
    private int currentMonthIndex;
    private Calendar currentCalendar;
    List<Fragment> fragments = new Vector<Fragment>();
    /**
     * Ongoing jobs of the shown day, filled by the same database query and sort as the horizontal
     * adapter, so list index i matches card position i.
     */
    List<Job> jobList = new ArrayList<>();

    /**
     * Name of the shared preferences file that getJobAPI reads the session values from.
     */
    final String PREFS_NAME = "MyPrefsFile";
    private SupportMapFragment myMAPF;
    private GPSTracker gps;
    DatabaseHandlerJobs dbUpdateJobs;
    /**
     * sortCol and sortOrder are passed to every ongoing and completed query and to the API. mult
     * is reset to 0 in onResume and receivedFromPushAndRefresh, and is sent to getJobList
     * unchanged.
     */
    int sortCol = 4, sortOrder = 1, mult = 0;
    boolean needReload;
    boolean endOfList;
    RobotoCalendarView calendarLayout;
    Calendar jobCalendar;
    /**
     * Comma-separated value sent as-is to the server. onCreateView sets "1,3"; every month fetch
     * overwrites it with "1,3,5", and later day fetches keep that value.
     */
    String jobStateId;
    /**
     * Text sent as the query argument of every getJobList call; nothing in this class changes it
     * from empty.
     */
    String query = "";
    /**
     * 0 selects the ongoing side in push handling and pruning; any other value selects the
     * completed side.
     */
    int selectedTab = 0;
    /**
     * Together with getAllMonth, decides in preGetJobAPI whether the progress dialog is shown.
     */
    boolean getJobFromSearchBoolean = false;
    /**
     * One-based month (1 to 12) for whole-month fetches. onCaldroidViewCreated sets it from month
     * + 1, and initMap sets it from the "MM" format.
     */
    int selectedCalendarMonth = 0;
    /**
     * Child fragments whose job lists are cleared or extended by the push handlers.
     */
    JobOngoingFragment jobOngoingFragment = new JobOngoingFragment();
    JobCompletedFragment jobCompletedFragment = new JobCompletedFragment();
    boolean receivedFromPushBoolean = false;
    /**
     * Dispatch job id of the last pushed job; postGetJobAPI flags the shown-day job with this id
     * as coming from a push.
     */
    int pushJobId = 0;
    /**
     * True after each onCreateView until the first calendar repaint in postGetJobAPI has
     * highlighted today.
     */
    boolean firstLoad;
    /**
     * true makes getJobAPI fetch the whole of selectedCalendarMonth in year; false makes it fetch
     * only the day given by year, month and day.
     */
    boolean getAllMonth = false;
    private Handler jobHandler;
    private Runnable jobRunnable;
    boolean viewCreatedBool=false;

    /**
     * Calendar dialog opened from the menu; its listener drives most fetches.
     */
    private CaldroidFragment dialogCaldroidFragment;
    private boolean mIosStyleIcon = false;

    /**
     * Tag under which the dialog is shown and under which its state is restored.
     */
    final String dialogTag = "CALDROID_DIALOG_FRAGMENT";

    /**
     * Calendar callbacks. Selecting a date, changing month and creating the view each end by
     * starting getJobAPI; a long click only repaints and shows a toast.
     */
    final CaldroidListener listener = new CaldroidListener() {
        // Used only for the long-click toast text; onSelectDate declares its own formatter with
        // another pattern.
        final SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy");

        // Moves the highlight from the previous selectedDate to the tapped date, then loads that
        // single day. The old date returns to the event background if the local database has jobs
        // on it, and is cleared otherwise. The new date gets the selected-with-events background
        // or the plain selected background.
        @Override
        public void onSelectDate(Date date, View view) {
            // The database keys days as zero-padded dd-MM-yyyy strings, so both lookups format
            // with this pattern.
            final SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
            if (dbUpdateJobs.getJobsByDate(formatter.format(selectedDate)).size() > 0) {
                dialogCaldroidFragment.setBackgroundResourceForDate(R.drawable.calendar_event_bg, selectedDate);
            } else {
                dialogCaldroidFragment.clearBackgroundResourceForDate(selectedDate);
            }

            if (dbUpdateJobs.getJobsByDate(formatter.format(date)).size() > 0) {
                dialogCaldroidFragment.setBackgroundResourceForDate(R.drawable.calendar_selected_date_event, date);
            } else {
                dialogCaldroidFragment.setBackgroundResourceForDate(R.drawable.calendar_selected_date, date);
            }
            // Updated only after both repaints, so the next selection can restore this date's
            // background.
            selectedDate = date;
            dialogCaldroidFragment.refreshView();

            // Switches getJobAPI to a single-day fetch.
            getAllMonth = false;

            // The date is split into strings with DateFormat and the month converted to zero-based
            // for Calendar; "06" becomes 5.
            String month2 = (String) DateFormat.format("MM", date); //06
            String year2 = (String) DateFormat.format("yyyy", date);
            String day2 = (String) DateFormat.format("dd", date);

            year = Integer.valueOf(year2);
            month = Integer.valueOf(month2) - 1;
            day = Integer.valueOf(day2);


            getJobAPI();
        }

        // Switches to a whole-month fetch of the shown month. Only the year field changes here;
        // month and day keep the last chosen day, and the shown-day queries in getJobAPI and
        // postGetJobAPI combine all three.
        @Override
        public void onChangeMonth(int month2, int year) {
            String text = "month: " + month2 + " year: " + year;
            getAllMonth = true;
            selectedCalendarMonth = month2;
            // Qualified because the parameter named year shadows the field.
            JobNewFragment.this.year = year;

            getJobAPI();
        }

        // Makes the same highlight move as onSelectDate, but repaints the previous date with a
        // different event background and starts no fetch.
        @Override
        public void onLongClickDate(Date date, View view) {
            SimpleDateFormat dateFormatter = new SimpleDateFormat("dd-MM-yyyy");

            dateFormatter.setTimeZone(TimeZone.getDefault());
            if (dbUpdateJobs.getJobsByDate(dateFormatter.format(selectedDate)).size() > 0) {
                dialogCaldroidFragment.setBackgroundResourceForDate(R.drawable.calendar_event_select_bg, selectedDate);
            } else {
                dialogCaldroidFragment.clearBackgroundResourceForDate(selectedDate);
            }

            if (dbUpdateJobs.getJobsByDate(dateFormatter.format(date)).size() > 0) {
                dialogCaldroidFragment.setBackgroundResourceForDate(R.drawable.calendar_selected_date_event, date);
            } else {
                dialogCaldroidFragment.setBackgroundResourceForDate(R.drawable.calendar_selected_date, date);
            }
            selectedDate = date;

            dialogCaldroidFragment.refreshView();
            Toast.makeText(getActivity().getApplicationContext(),
                    "Long click " + formatter.format(date),
                    Toast.LENGTH_SHORT).show();
        }

        // When the dialog's view is built, loads the whole month of the current month field,
        // converted to one-based.
        @Override
        public void onCaldroidViewCreated() {
            getAllMonth = true;
            selectedCalendarMonth = month + 1;
            getJobAPI();
        }
    };
    /**
     * Saved bundle kept so the calendar dialog's state can be restored from it.
     */
    Bundle state;
    //endregion
private Activity mActivity;
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        Timber.d("on attach mactivity null:" + mActivity + "get activity:" + getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * Only resets fetch parameters; no fetch is started from here.
     */
    @Override
    public void onResume() {
        Timber.d("get jobs api call 11");
        mult = 0;
        needReload = true;
        super.onResume();
    }


    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        // Makes the next calendar repaint mark today.
        firstLoad = true;
        // Built against mActivity, so onAttach must already have run, as the fragment lifecycle
        // ensures.
        pd = new SweetAlertDialog(mActivity, SweetAlertDialog.PROGRESS_TYPE);
        pd.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        pd.setTitleText("Fetching Jobs");
        pd.setCancelable(false);

        gps = new GPSTracker(mActivity);
        // Initial server state filter for day fetches.
        jobStateId = "1,3";
        dbUpdateJobs = new DatabaseHandlerJobs(getActivity());
        Timber.d("dbUpdateJobs size 00:" + dbUpdateJobs.getAllJobs().size());

        settings = mActivity.getSharedPreferences(PREFS_NAME, 0);
        ((MainDrawerActivity) mActivity).getSupportActionBar().setTitle("Job");
        setHasOptionsMenu(true);
        // Inflated only once. A reused root is detached from its old parent first, because adding
        // a view that already has a parent throws IllegalStateException.
        if (mViewRoot == null) {
            mViewRoot = inflater.inflate(R.layout.job_new_fragment, container, false);
        } else {
            if (mViewRoot.getParent() != null) {
                ((ViewGroup) mViewRoot.getParent()).removeView(mViewRoot);
            }
        }

        verticalListLayout = (RelativeLayout) mViewRoot.findViewById(R.id.verticalListLayout);
        verticalCompleteListLayout = (RelativeLayout) mViewRoot.findViewById(R.id.verticalCompletedListLayout);


        // Read further down to restore the calendar dialog.
        this.state = savedInstanceState;


        // Three display modes: rb_left shows the map with the card strip, rb_center the ongoing
        // list, and rb_right the completed list. Each case restyles all three buttons so that only
        // the chosen one is highlighted, shows its view, and then hides any view whose database
        // query for the shown day is empty.
        group = (RadioGroup) mViewRoot.findViewById(R.id.rb_group);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (group.getCheckedRadioButtonId()) {
                    case R.id.rb_left:
                        RadioButton btnone = (RadioButton) group.findViewById(R.id.rb_left);
                        Drawable imgOn = mActivity.getResources().getDrawable(R.drawable.radio_map_on);
                        btnone.setCompoundDrawablesWithIntrinsicBounds(null, imgOn, null, null);
                        btnone.setTextColor(mActivity.getResources().getColor(R.color.green_dark));

                        RadioButton btntwo = (RadioButton) group.findViewById(R.id.rb_center);
                        Drawable imgOff = mActivity.getResources().getDrawable(R.drawable.radio_list);
                        btntwo.setCompoundDrawablesWithIntrinsicBounds(null, imgOff, null, null);
                        btntwo.setTextColor(mActivity.getResources().getColor(R.color.black));

                        RadioButton btnthree = (RadioButton) group.findViewById(R.id.rb_right);
                        Drawable imgOff2 = mActivity.getResources().getDrawable(R.drawable.radio_list);
                        btnthree.setCompoundDrawablesWithIntrinsicBounds(null, imgOff2, null, null);
                        btnthree.setTextColor(mActivity.getResources().getColor(R.color.black));


                        horizontalRecyclerView.setVisibility(View.VISIBLE);
                        verticalListLayout.setVisibility(View.GONE);
                        verticalCompleteListLayout.setVisibility(View.GONE);
                        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
                        formatter.setTimeZone(TimeZone.getDefault());

                        // cal holds the shown day, so these emptiness checks match what the
                        // adapters display. Before the first fetch, cal is today from
                        // onCreateView.
                        if (dbUpdateJobs.getOnGoingJob(formatter.format(cal.getTime()), sortCol, sortOrder).size() == 0) {
                            horizontalRecyclerView.setVisibility(View.GONE);
                            verticalListLayout.setVisibility(View.GONE);
                        }
                        if (dbUpdateJobs.getCompletedJob(formatter.format(cal.getTime()), sortCol, sortOrder).size() == 0) {
                            verticalCompleteListLayout.setVisibility(View.GONE);
                        }

                        break;
                    case R.id.rb_center:
                        RadioButton btnTwo2 = (RadioButton) group.findViewById(R.id.rb_left);
                        Drawable imgOff_ = mActivity.getResources().getDrawable(R.drawable.radio_map);
                        btnTwo2.setCompoundDrawablesWithIntrinsicBounds(null, imgOff_, null, null);
                        btnTwo2.setTextColor(mActivity.getResources().getColor(R.color.black));

                        RadioButton btnthree2 = (RadioButton) group.findViewById(R.id.rb_center);
                        Drawable imgOn2 = mActivity.getResources().getDrawable(R.drawable.radio_list_on);
                        btnthree2.setCompoundDrawablesWithIntrinsicBounds(null, imgOn2, null, null);
                        btnthree2.setTextColor(mActivity.getResources().getColor(R.color.green_dark));

                        RadioButton btnfour2 = (RadioButton) group.findViewById(R.id.rb_right);
                        Drawable imgOff2_ = mActivity.getResources().getDrawable(R.drawable.radio_list);
                        btnfour2.setCompoundDrawablesWithIntrinsicBounds(null, imgOff2_, null, null);
                        btnfour2.setTextColor(mActivity.getResources().getColor(R.color.black));

                        horizontalRecyclerView.setVisibility(View.GONE);
                        verticalListLayout.setVisibility(View.VISIBLE);
                        verticalCompleteListLayout.setVisibility(View.GONE);
                        SimpleDateFormat formatter2 = new SimpleDateFormat("dd-MM-yyyy");
                        formatter2.setTimeZone(TimeZone.getDefault());

                        if (dbUpdateJobs.getOnGoingJob(formatter2.format(cal.getTime()), sortCol, sortOrder).size() == 0) {
                            horizontalRecyclerView.setVisibility(View.GONE);
                            verticalListLayout.setVisibility(View.GONE);
                        }
                        if (dbUpdateJobs.getCompletedJob(formatter2.format(cal.getTime()), sortCol, sortOrder).size() == 0) {
                            verticalCompleteListLayout.setVisibility(View.GONE);
                        }

                        break;
                    case R.id.rb_right:
                        RadioButton btnone2 = (RadioButton) group.findViewById(R.id.rb_left);

                        final Drawable imgOn2_ = mActivity.getResources().getDrawable(R.drawable.radio_map);
                        btnone2.setTextColor(mActivity.getResources().getColor(R.color.black));

                        RadioButton btntwo2 = (RadioButton) group.findViewById(R.id.rb_center);
                        Drawable imgOff3 = mActivity.getResources().getDrawable(R.drawable.radio_list);
                        btntwo2.setCompoundDrawablesWithIntrinsicBounds(null, imgOff3, null, null);
                        btntwo2.setTextColor(mActivity.getResources().getColor(R.color.black));

                        RadioButton btnthree3 = (RadioButton) group.findViewById(R.id.rb_right);
                        Drawable imgOn4 = mActivity.getResources().getDrawable(R.drawable.radio_list_on);
                        btnthree3.setCompoundDrawablesWithIntrinsicBounds(null, imgOn4, null, null);
                        btnthree3.setTextColor(mActivity.getResources().getColor(R.color.green_dark));

                        btnone2.setCompoundDrawablesWithIntrinsicBounds(null, imgOn2_, null, null);
                        horizontalRecyclerView.setVisibility(View.GONE);
                        verticalListLayout.setVisibility(View.GONE);
                        verticalCompleteListLayout.setVisibility(View.VISIBLE);
                        SimpleDateFormat formatter3 = new SimpleDateFormat("dd-MM-yyyy");
                        formatter3.setTimeZone(TimeZone.getDefault());

                        if (dbUpdateJobs.getOnGoingJob(formatter3.format(cal.getTime()), sortCol, sortOrder).size() == 0) {
                            horizontalRecyclerView.setVisibility(View.GONE);
                            verticalListLayout.setVisibility(View.GONE);
                        }
                        if (dbUpdateJobs.getCompletedJob(formatter3.format(cal.getTime()), sortCol, sortOrder).size() == 0) {
                            verticalCompleteListLayout.setVisibility(View.GONE);
                        }

                        break;
                }
            }
        });

        // Both lists start hidden; the card strip keeps its layout visibility until a mode or
        // fetch changes it.
        verticalListLayout.setVisibility(View.GONE);
        verticalCompleteListLayout.setVisibility(View.GONE);

        currentMonthIndex = 0;
        // Captured at view creation. receivedFromPush(Job) compares pushed jobs against this date,
        // not against the shown day.
        currentCalendar = Calendar.getInstance(Locale.getDefault());
        selectedDate = currentCalendar.getTime();
        // One-based, matching what the month fetch in getJobAPI expects.
        selectedCalendarMonth = currentCalendar.get(Calendar.MONTH) + 1;


        Timber.d("selected Calendar Month:" + selectedCalendarMonth);
        // The shown day starts as today, so the first shown-day queries use today's date.
        cal = Calendar.getInstance();
        day = cal.get(Calendar.DATE);
        month = cal.get(Calendar.MONTH);
        year = cal.get(Calendar.YEAR);

        jobCalendar = Calendar.getInstance();

        // A new dialog is built on each onCreateView, and the listener is attached before any
        // state restore.
        dialogCaldroidFragment = new CaldroidFragment();
        dialogCaldroidFragment.setCaldroidListener(listener);

        // After recreation the dialog state is restored from the saved bundle, and an arguments
        // bundle is created if none came back.
        if (state != null) {
            dialogCaldroidFragment.restoreDialogStatesFromKey(
                    getActivity().getSupportFragmentManager(), state,
                    "DIALOG_CALDROID_SAVED_STATE", dialogTag);
            Bundle args = dialogCaldroidFragment.getArguments();
            if (args == null) {
                args = new Bundle();
                dialogCaldroidFragment.setArguments(args);
            }
        } else {
            Bundle args = new Bundle();

            dialogCaldroidFragment.setArguments(args);
        }


        return mViewRoot;
    }

    /**
     * Finds the map fragment in the child fragment manager, or creates one in R.id.mapView if it
     * is absent, so recreation does not stack a second map. When the map is ready it is stored in
     * mGoogleMap and the current month is loaded.
     */
    public void initMap() {
        myMAPF = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapView);
        Timber.d("mymapf:" + myMAPF);
        FragmentManager myFM = getChildFragmentManager();


        if (myMAPF == null) {
            myMAPF = SupportMapFragment.newInstance();
            myFM.beginTransaction().replace(R.id.mapView, myMAPF).commit();
        }

        myMAPF.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mGoogleMap = googleMap;

                mGoogleMap.setPadding(50, 0, 0, 0);
                mGoogleMap.getUiSettings().setMyLocationButtonEnabled(false);
                // Enabling the my-location layer requires location permission at runtime; without
                // it the maps library throws SecurityException.
                mGoogleMap.setMyLocationEnabled(true);

                // Fetches the current calendar month; "MM" gives a one-based month, so "06"
                // becomes 6. The year comes from the year field as it stands.
                getAllMonth = true;
                selectedCalendarMonth = Integer.valueOf((String) DateFormat.format("MM", new Date()));
                getJobAPI();


            }
        });
    }


    /**
     * Stores a pushed job id unless it is -1. It takes effect at the next postGetJobAPI, where the
     * matching card is flagged.
     */
    public void receivedFromPush(int pushJobId) {
        Timber.d("mactivity null:" + mActivity + "get activity:" + getActivity());
        if (pushJobId != -1) {
            this.pushJobId = pushJobId;
        }
    }

    /**
     * Clears the child fragment list of the current tab and the local jobList, and restarts mult
     * at 0. It starts no fetch itself.
     */
    public void receivedFromPushAndRefresh() {
        if (selectedTab == 0) {
            jobOngoingFragment.clearJobList();
        } else {
            jobCompletedFragment.clearJobList();
        }
        jobList.clear();
        mult = 0;
    }

    //Receive job from push notification, if job already dispatched to active user, will not add into list
    public void receivedFromPush(final Job job) {
        // Recorded even when the job is not added, so the next refresh flags it.
        this.pushJobId = job.getDispatchJobId();
        Timber.d("job mactivity null:" + mActivity + "get activity:" + getActivity());
        if (selectedTab == 0) {
            boolean existsInDb = false;
            if(mActivity != null){
                List<Job> checkExist = dbUpdateJobs.getAllJobs();
                Timber.d("database job 88:" + checkExist.size());
                // Linear scan by dispatch job id that stops at the first match; a found job is
                // neither re-added nor updated.
                if (checkExist != null && checkExist.size() > 0) {
                    for (Job jb : checkExist) {
                        if (jb != null && jb.getDispatchJobId() == job.getDispatchJobId()) {
                            Timber.d("jb assigned date:" + jb.getJobScheduledTime() + " job assignemd date:" + job.getJobScheduledTime());
                            Timber.d(" jb job name:" + jb.getDesc() + " jb job state id:" + jb.getJobStateId() + " job state id:" + job.getJobStateId());
                            int jbStateId = jb.getJobStateId();
                            int jbStateId2 = job.getJobStateId();

                            existsInDb = true;
                            break;
                        }
                    }
                }
                if (!existsInDb) {
                    // The scheduled time is parsed as UTC, but month and day are then formatted in
                    // the device's default zone. So a job at 23:30 UTC counts for the next local
                    // day in a zone ahead of UTC.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Date resultdate = null;
                    try {
                        resultdate = formatter.parse(job.getJobScheduledTime());
                        String month2 = (String) DateFormat.format("MM", resultdate); //06
                        String day2 = (String) DateFormat.format("dd", resultdate);

                        int currentMonth = currentCalendar.get(Calendar.MONTH) + 1;
                        int currentDay = currentCalendar.get(Calendar.DAY_OF_MONTH);

                        Timber.d("date: " + resultdate + "day: " + currentDay + " int day:" + day2);
                        // Only month and day are compared with currentCalendar; the year is not
                        // checked. A matching job goes into both jobList and the ongoing child
                        // fragment.
                        if (Integer.valueOf(month2) == currentMonth) {

                            if (Integer.valueOf(day2) == currentDay) {
                                jobList.add(job);
                                jobOngoingFragment.invalidateJobListFromPush(job);
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    final Calendar jobCalendarDate = DateToCalendar(resultdate);
                    final Calendar jobCalendarDate2 = DateToCalendar(resultdate);

                    Timber.d("db add job 11");
                    dbUpdateJobs.addJob(job);

                }
            }
        }


        // runOnUiThread runs the toast at once when already on the UI thread and posts it
        // otherwise. It is shown for every pushed job, whatever the tab or whether the job was
        // new, and any exception is swallowed.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(mActivity.getApplicationContext(), "New job " + job.getDesc() + " had been assigned to you.", Toast.LENGTH_SHORT).show();
                } catch (Exception ex) {

                }
            }
        });

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Toast centred on screen, created once per view.
        mToast = Toast.makeText(getActivity(), "", Toast.LENGTH_SHORT);
        mToast.setGravity(Gravity.CENTER, 0, 0);


        // The card strip scrolls horizontally; fixed size lets RecyclerView skip relayout when
        // adapter contents change.
        horizontalRecyclerView = (RecyclerViewPager) view.findViewById(R.id.horizontalList);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);


        horizontalRecyclerView.setLayoutManager(llm);
        horizontalRecyclerView.setHasFixedSize(true);
        horizontalRecyclerView.setLongClickable(true);

        verticalOnGoingRecyclerView = (RecyclerView) view.findViewById(R.id.verticalList);
        LinearLayoutManager vllm = new LinearLayoutManager(getActivity());
        verticalOnGoingRecyclerView.setLayoutManager(vllm);



        verticalCompleteRecyclerView = (RecyclerView) view.findViewById(R.id.verticalCompletedList);
        LinearLayoutManager vllm2 = new LinearLayoutManager(getActivity());
        verticalCompleteRecyclerView.setLayoutManager(vllm2);


        // Zooms to the current card only if jobList already holds jobs.
        updateState(RecyclerView.SCROLL_STATE_IDLE);

        // Zooms the map to the job under the current card when scrolling settles.
        horizontalRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                updateState(newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                final int c = horizontalRecyclerView.getChildCount();
                final int mostLeftIndex = 0;


                // The first child's width stands in for every card's width in the centre
                // calculation.
                final View child = horizontalRecyclerView.getChildAt(mostLeftIndex);
                final int childWidth = child.getWidth();

                // scale the side items down to 90% depending on their distance from the center slot
                final int recyclerViewCenterX = (horizontalRecyclerView.getWidth() - childWidth) / 2;
                for (int i = 0; i < c; i++) {
                    final View view = recyclerView.getChildAt(i);
                    final int viewLeft = view.getLeft();

                    if (viewLeft <= recyclerViewCenterX) {
                        float coeff = 1f;
                        if (viewLeft >= (recyclerViewCenterX - view.getWidth())) {
                            coeff = (recyclerViewCenterX - viewLeft) * 1f / view.getWidth();
                        }
                        coeff *= 0.1f;
                        view.setScaleY(1f - coeff);
                        view.setScaleX(1f - coeff);
                    } else if (viewLeft <= recyclerView.getWidth() - recyclerViewCenterX) {
                        float coeff = 0f;
                        coeff = (recyclerView.getWidth() - recyclerViewCenterX - viewLeft) * 1f / view.getWidth();
                        coeff *= 0.1f;
                        view.setScaleY(0.9f + coeff);
                        view.setScaleX(0.9f + coeff);
                    } else {
                        view.setScaleY(0.9f);
                        view.setScaleX(0.9f);
                    }
                }

            }
        });

        // Sets the resting 0.9 scale on side cards after each layout. With fewer than three
        // children, the neighbour is the second child when the strip is at position 0 and the
        // first child otherwise. With three or more, the first and third children are treated as
        // neighbours of the middle one.
        horizontalRecyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (horizontalRecyclerView.getChildCount() < 3) {
                    if (horizontalRecyclerView.getChildAt(1) != null) {
                        if (horizontalRecyclerView.getCurrentPosition() == 0) {
                            View v1 = horizontalRecyclerView.getChildAt(1);
                            v1.setScaleY(0.9f);
                            v1.setScaleX(0.9f);
                        } else {
                            View v1 = horizontalRecyclerView.getChildAt(0);
                            v1.setScaleY(0.9f);
                            v1.setScaleX(0.9f);
                        }
                    }
                } else {
                    if (horizontalRecyclerView.getChildAt(0) != null) {
                        View v1 = horizontalRecyclerView.getChildAt(0);
                        v1.setScaleY(0.9f);
                        v1.setScaleX(0.9f);
                    }

                    if (horizontalRecyclerView.getChildAt(2) != null) {
                        View v1 = horizontalRecyclerView.getChildAt(2);
                        v1.setScaleY(0.9f);
                        v1.setScaleX(0.9f);
                    }
                }
            }
        });

        // Runs after the recycler views exist, since the map-ready callback starts a fetch whose
        // result fills them.
        initMap();
    }


    @Override
    public void onCreateOptionsMenu(
            Menu menu,
            MenuInflater inflater) {
        // Clears items added by others before inflating this fragment's menu.
        menu.clear();
        inflater.inflate(R.menu.job_new_menu,
                menu);


        super.onCreateOptionsMenu(menu,
                inflater);
        menu.findItem(R.id.menu_calendar).setOnMenuItemClickListener(
                new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Returning false does not consume the click, so normal menu handling
                        // still runs after the dialog is shown.
                        dialogCaldroidFragment.show(getActivity().getSupportFragmentManager(),
                                dialogTag);
                        return false;
                    }
                });
    }


    /**
     * On idle, moves the map to the job at the strip's current position. This relies on jobList
     * and the strip adapter coming from the same query, so the position is a valid index.
     */
    private void updateState(int state) {
        switch (state) {
            case RecyclerView.SCROLL_STATE_IDLE:
                Timber.d("current position:" + horizontalRecyclerView.getCurrentPosition());
                Timber.d("job list:" + jobList.size());

                if(jobList.size() > 0){
                    zoomToLocation(jobList.get(horizontalRecyclerView.getCurrentPosition()));
                }

                break;
            default:
                break;
        }
    }


    /**
     * Customize layout manager so we can measure properly
     */
    public class MyLinearLayoutManager extends LinearLayoutManager {
        private int[] mMeasuredDimension = new int[2];

        public MyLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        @Override
        public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state,
                              int widthSpec, int heightSpec) {
            final int widthMode = View.MeasureSpec.getMode(widthSpec);
            final int heightMode = View.MeasureSpec.getMode(heightSpec);
            final int widthSize = View.MeasureSpec.getSize(widthSpec);
            final int heightSize = View.MeasureSpec.getSize(heightSpec);

            int width = 0;
            int height = 0;
            for (int i = 0; i < getItemCount(); i++) {
                measureScrapChild(recycler, i,
                        View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED),
                        mMeasuredDimension);

                if (getOrientation() == HORIZONTAL) {
                    width = width + mMeasuredDimension[0];
                    if (i == 0) {
                        height = mMeasuredDimension[1];
                    }
                } else {
                    height = height + mMeasuredDimension[1];
                    if (i == 0) {
                        width = mMeasuredDimension[0];
                    }
                }
            }
            switch (widthMode) {
                case View.MeasureSpec.EXACTLY:
                    width = widthSize;
                case View.MeasureSpec.AT_MOST:
                case View.MeasureSpec.UNSPECIFIED:
            }

            switch (heightMode) {
                case View.MeasureSpec.EXACTLY:
                    height = heightSize;
                case View.MeasureSpec.AT_MOST:
                case View.MeasureSpec.UNSPECIFIED:
            }

            setMeasuredDimension(width, height);
        }

        /**
         * Takes a view for the position from the recycler, measures it against the parent spec
         * less padding, and writes its size including margins into measuredDimension. It then
         * hands the view back to the recycler. For a null view the array keeps the values from the
         * previous position.
         */
        private void measureScrapChild(RecyclerView.Recycler recycler, int position, int widthSpec,
                                       int heightSpec, int[] measuredDimension) {
            View view = recycler.getViewForPosition(position);

            if (view != null) {
                RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) view.getLayoutParams();
                int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,
                        getPaddingLeft() + getPaddingRight(), p.width);
                int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec,
                        getPaddingTop() + getPaddingBottom(), p.height);
                view.measure(childWidthSpec, childHeightSpec);
                measuredDimension[0] = view.getMeasuredWidth() + p.leftMargin + p.rightMargin;
                measuredDimension[1] = view.getMeasuredHeight() + p.bottomMargin + p.topMargin;
                recycler.recycleView(view);
            }
        }
    }

    /**
     * Fetches jobs, syncs them into the local database, prunes the shown day and hands the fetched
     * list to postGetJobAPI. Any exception from the API call dismisses the dialog and returns
     * before the database or lists are touched.
     */
    @Background
    void getJobAPI() {

        // As a UI-thread method it is posted, so the fetch does not wait for the dialog to appear.
        preGetJobAPI();


        // Missing preferences are sent as an empty string or 0.
        SharedPreferences settings = mActivity.getSharedPreferences(PREFS_NAME, 0);
        String applicationId = settings.getString("application_id", "");
        String sessionID = settings.getString("session_id", "");
        int serverID = settings.getInt("server_id", 0);
        int userId = settings.getInt("user_id", 0);

        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
        formatter.setTimeZone(TimeZone.getDefault());

        List<Job> data = null;

        if (getAllMonth) {
            Timber.d("jobCalendar current month:" + selectedCalendarMonth);
            // The month range starts on day 1 of selectedCalendarMonth and ends on day 1 of the
            // next month. For 6 this gives Calendar months 5 and 6, formatted as 01-06-yyyy and
            // 01-07-yyyy. For 12, a lenient Calendar rolls month index 12 into January of the
            // following year.
            jobCalendar.set(year, selectedCalendarMonth-1,1,0,0,0);

            Calendar jobCalender_= Calendar.getInstance();
            // set() here does not clear milliseconds from getInstance(); the day formatter drops
            // them anyway.
            jobCalender_.set(year, selectedCalendarMonth,1,0,0,0);

            Timber.d("jobCalendar start date:" + jobCalendar.getTime());
            Timber.d("jobCalendar end date:" + jobCalender_.getTime());

            // Month fetches widen the state filter, and the field keeps the wider value
            // afterwards.
            jobStateId = "1,3,5";
            try {
                APIRetrievalHandler api = new APIRetrievalHandler(getContext());
                // The location comes from the host activity's service; when it is null, 0 and 0
                // are sent as coordinates.
                if (((MainDrawerActivity) mActivity).fusedLocationService.getLocation() != null) {
                    data = api.getJobList(applicationId, String.valueOf(userId), jobStateId, serverID, sessionID,
                            query, mult, sortCol, sortOrder,
                            ((MainDrawerActivity) mActivity).fusedLocationService.getLocation().getLatitude(), ((MainDrawerActivity) mActivity).fusedLocationService.getLocation().getLongitude(), formatter.format(jobCalendar.getTime()),formatter.format(jobCalender_.getTime()), getAllMonth);
                } else {
                    data = api.getJobList(applicationId, String.valueOf(userId), jobStateId, serverID, sessionID,
                            query, mult, sortCol, sortOrder,
                            0, 0, formatter.format(jobCalendar.getTime()),formatter.format(jobCalender_.getTime()), getAllMonth);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                dismissProgressDialog();
                return;
            }
            Timber.d("database job 11:"+data.size());
        } else {
            // A day fetch sends only a start date and an empty end date.
            jobCalendar.set(year, month, day, 0, 0, 0);

            try {
                APIRetrievalHandler api = new APIRetrievalHandler(getContext());
                if (((MainDrawerActivity) mActivity).fusedLocationService.getLocation() == null) {

                    data = api.getJobList(applicationId, String.valueOf(userId), jobStateId, serverID, sessionID,
                            query, mult, sortCol, sortOrder,
                            0, 0, formatter.format(jobCalendar.getTime()), "", getAllMonth);
                } else {

                    data = api.getJobList(applicationId, String.valueOf(userId), jobStateId, serverID, sessionID,
                            query, mult, sortCol, sortOrder,
                            ((MainDrawerActivity) mActivity).fusedLocationService.getLocation().getLatitude(), ((MainDrawerActivity) mActivity).fusedLocationService.getLocation().getLongitude(), formatter.format(jobCalendar.getTime()), "", getAllMonth);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                dismissProgressDialog();
                return;
            }
        }
        Timber.d("database job 11:"+data.size());
        Timber.d("dbUpdateJobs size 11:" + dbUpdateJobs.getAllJobs().size());
        // The whole table is reloaded for each fetched job, so a job added earlier in this loop is
        // found again. A duplicate in data is therefore updated, not inserted twice; existing ids
        // are updated and new ones added.
        for (int i = 0; i < data.size(); i++) {
            Job job = data.get(i);
            List<Job> checkExist = dbUpdateJobs.getAllJobs();
            boolean existsInDb = false;
            boolean sameJobState = false;
            if (checkExist != null && checkExist.size() > 0) {
                for (Job jb : checkExist) {
                    if (jb != null && jb.getDispatchJobId() == job.getDispatchJobId()) {
                        int jbStateId = jb.getJobStateId() ;
                        int jbStateId2 = job.getJobStateId() ;
                        if (jbStateId == jbStateId2) {
                            sameJobState = true;
                        }
                        existsInDb = true;
                        break;
                    }
                }
            }
            if (existsInDb) {
                // Parsed without a time zone set, so in the device's default zone.
                SimpleDateFormat formatter_ = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                Date resultdate = null;
                try {
                    resultdate = formatter_.parse(job.getJobScheduledTime());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                final Calendar jobCalendarDate = DateToCalendar(resultdate);
                final Calendar jobCalendarDate2 = DateToCalendar(resultdate);
                if (sameJobState) {
                    dbUpdateJobs.updateJob(job);
                } else {
                    dbUpdateJobs.updateJob(job);
                }
            } else {
                SimpleDateFormat formatter_ = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                Date resultdate = null;
                try {
                    resultdate = formatter_.parse(job.getJobScheduledTime());

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                final Calendar jobCalendarDate = DateToCalendar(resultdate);
                final Calendar jobCalendarDate2 = DateToCalendar(resultdate);
                Timber.d("db add job 00");
                dbUpdateJobs.addJob(job);

            }
        }

        Timber.d("dbUpdateJobs size 88:" + dbUpdateJobs.getAllJobs().size());

        // drop local jobs of the shown day that the server no longer returns
        cal.set(year, month, day);
        // A day fetch always covers the shown day. A month fetch covers it only when the one-based
        // selectedCalendarMonth equals the zero-based month plus one, for example 6 and 5; the
        // year is not compared.
        boolean shownDayFetched = !getAllMonth || selectedCalendarMonth - 1 == month;
        // The ongoing tab prunes only ongoing jobs of the shown day, and any other tab only
        // completed ones. If the server returned nothing, every such local job is deleted.
        if(shownDayFetched && selectedTab == 0) {
            // The query is re-run on each pass because deletions shrink its result. j-- makes the
            // job that moved into slot j get checked: with [A, B, C], deleting A sets j back so B,
            // now at slot 0, is checked next.
            for (int j = 0; j < dbUpdateJobs.getOnGoingJob(formatter.format(cal.getTime()), sortCol, sortOrder).size(); j++) {
                Job job = dbUpdateJobs.getOnGoingJob(formatter.format(cal.getTime()), sortCol, sortOrder).get(j);
                boolean foundSync = false;
                if (data != null && data.size() > 0) {
                    for (Job dataSync : data) {
                        if (dataSync != null && dataSync.getDispatchJobId() == job.getDispatchJobId()) {
                            foundSync = true;
                            break;
                        }
                    }
                }
                if (!foundSync) {
                    SimpleDateFormat formatter_ = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    Date resultdate = null;
                    try {
                        resultdate = formatter_.parse(job.getJobScheduledTime());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    final Calendar jobCalendarDate = DateToCalendar(resultdate);
                    final Calendar jobCalendarDate2 = DateToCalendar(resultdate);
                    dbUpdateJobs.deleteEntryByKEY_ID(String.valueOf(job.getDispatchJobId()));
                    j--;
                }
            }
        } else if (shownDayFetched) {
            for (int j = 0; j < dbUpdateJobs.getCompletedJob(formatter.format(cal.getTime()), sortCol, sortOrder).size(); j++) {
                Job job = dbUpdateJobs.getCompletedJob(formatter.format(cal.getTime()), sortCol, sortOrder).get(j);
                boolean foundSync = false;
                if (data != null && data.size() > 0) {
                    for (Job dataSync : data) {
                        if (dataSync != null && dataSync.getDispatchJobId() == job.getDispatchJobId()) {
                            foundSync = true;
                            break;
                        }
                    }
                }
                if (!foundSync) {
                    dbUpdateJobs.deleteEntryByKEY_ID(String.valueOf(job.getDispatchJobId()));
                    j--;
                }
            }
        }

        // Posted to the UI thread with the fetched list, which is used only for map markers; the
        // lists are rebuilt from the database.
        postGetJobAPI(data);
    }

    @UiThread
    void preGetJobAPI() {
        Timber.d("get job from search boolean:" + getJobFromSearchBoolean + "view created bool:"+viewCreatedBool);
        if (!getJobFromSearchBoolean || (getJobFromSearchBoolean && getAllMonth)) {

            pd.show();
        }

        viewCreatedBool = false;
    }

    /**
     * Used on the failure path of the background fetch, so the dismissal is posted to the UI
     * thread. It is skipped once the activity is finishing.
     */
    private void dismissProgressDialog() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (pd != null && pd.isShowing() && !mActivity.isFinishing()) {
                    pd.dismiss();
                }
            }
        });
    }

    @UiThread
    void postGetJobAPI(List<Job> data) {
        if (pd != null && pd.isShowing()) {
            try {
                if (!mActivity.isFinishing()) {
                    pd.dismiss();
                }
            } catch (Exception ex) {

            }
        }

        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }

        mActivity.setProgressBarIndeterminateVisibility(Boolean.FALSE);

        // jobList is emptied here and replaced further down by the ongoing query.
        endOfList = false;
        jobList.clear();


        // Resets cal to the shown day; each following query formats this date.
        cal.set(year, month, day);
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
        formatter.setTimeZone(TimeZone.getDefault());
        Timber.d("database job 222222:"+data.size());
        // Sets the from-push flag on the shown-day job matching pushJobId and clears it on all
        // others in this result.
        List<Job> allDataSet = dbUpdateJobs.getJobsByDate(formatter.format(cal.getTime()));
        for (int i = 0; i < allDataSet.size(); i++) {
            if (pushJobId == allDataSet.get(i).getDispatchJobId()) {
                allDataSet.get(i).setIsFromPush(true);
            } else {
                allDataSet.get(i).setIsFromPush(false);
            }
        }


        // Every adapter is rebuilt from a fresh database query for the shown day, with this
        // fragment passed in.
        horizontalRecyclerView.setAdapter(
                new JobNewAdapter(mActivity,
                        horizontalRecyclerView,
                        dbUpdateJobs.getOnGoingJob(formatter.format(cal.getTime()), sortCol, sortOrder),
                        this));


        verticalOnGoingRecyclerView.setAdapter(new JobNewVerticalAdapter(
                mActivity,
                verticalOnGoingRecyclerView,
                dbUpdateJobs.getOnGoingJob(formatter.format(cal.getTime()), sortCol, sortOrder),
                this));

        verticalCompleteRecyclerView.setAdapter(new JobNewVerticalAdapter(
                mActivity,
                verticalCompleteRecyclerView,
                dbUpdateJobs.getCompletedJob(formatter.format(cal.getTime()), sortCol, sortOrder),
                this));

        // Visibility follows the checked button: rb_center shows the ongoing list, rb_right the
        // completed list, and rb_left or no selection shows the card strip. Empty ongoing or
        // completed results then hide their views, so rb_center with no ongoing jobs shows
        // neither.
        int checkedMode = group.getCheckedRadioButtonId();
        horizontalRecyclerView.setVisibility(checkedMode == R.id.rb_center || checkedMode == R.id.rb_right ? View.GONE : View.VISIBLE);
        verticalListLayout.setVisibility(checkedMode == R.id.rb_center ? View.VISIBLE : View.GONE);
        verticalCompleteListLayout.setVisibility(checkedMode == R.id.rb_right ? View.VISIBLE : View.GONE);
        if (dbUpdateJobs.getOnGoingJob(formatter.format(cal.getTime()), sortCol, sortOrder).size() == 0) {
            horizontalRecyclerView.setVisibility(View.GONE);
            verticalListLayout.setVisibility(View.GONE);
        }
        if (dbUpdateJobs.getCompletedJob(formatter.format(cal.getTime()), sortCol, sortOrder).size() == 0) {
            verticalCompleteListLayout.setVisibility(View.GONE);
        }


        // Same query and sort as the card strip adapter, keeping list indices aligned with card
        // positions.
        jobList = dbUpdateJobs.getOnGoingJob(formatter.format(cal.getTime()), sortCol, sortOrder);


        //add map marker
        mGoogleMap.clear();
        // Markers come from the fetched data, not the shown day, so a month fetch puts a marker at
        // the start point of every job returned for that month.
        for (int i = 0; i < data.size(); i++) {
            Job job = data.get(i);
            mGoogleMap.addMarker(
                    new MarkerOptions()
                            .position(new LatLng(job.getStartLat(), job.getStartLon()))
                            .title(job.getDesc())
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.poi)));

        }

        // Moves the map to the job on the current card after the refresh.
        updateState(RecyclerView.SCROLL_STATE_IDLE);

        Timber.d("dialogCaldroidFragment:" + dialogCaldroidFragment);
        Timber.d("dialogCaldroidFragment is visible:" + dialogCaldroidFragment.isVisible());
        // Runs only while the dialog is on screen. It parses the dialog's "MMM yyyy" title in the
        // default locale and marks every stored job date whose month equals the title month; the
        // year is not compared. Job dates are read as dd-MM-yyyy, and a job date that fails to
        // parse is skipped.
        if (dialogCaldroidFragment != null && dialogCaldroidFragment.isVisible()) {
            SimpleDateFormat formatter2 = new SimpleDateFormat("MMM yyyy");
            try {
                List<Job> allJobList = dbUpdateJobs.getAllJobs();;
                Timber.d("allJobList:"+allJobList);
                Date date = formatter2.parse(dialogCaldroidFragment.getMonthTitleTextView().getText().toString());
                SimpleDateFormat sdf = new SimpleDateFormat("MM");
                Date dateJobCalendar = new Date();

                for (int i = 0; i < allJobList.size(); i++) {
                    Job jb = allJobList.get(i);
                    SimpleDateFormat formatter3 = new SimpleDateFormat("dd-MM-yyyy");
                    Date jobDate = new Date();
                    try {
                        jobDate = formatter3.parse(jb.getJobDate());
                        String month3 = (String) DateFormat.format("MM", jobDate); //06
                        int month_ = Integer.valueOf(sdf.format(date));
                        Timber.d("jobCalendar update calendar current month 00:" + month_);
                        Timber.d("jobCalendar update calendar current month 11:" + jobDate);
                        Timber.d("jobCalendar update calendar current month 22:" + month3);
                        if (Integer.valueOf(month3) == month_) {
                            dialogCaldroidFragment.setBackgroundResourceForDate(R.drawable.calendar_selector, jobDate);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }


                // Only the first repaint after the view was created highlights today, with the
                // event background when today has stored jobs.
                if (firstLoad) {
                    firstLoad = false;
                    SimpleDateFormat sdf_ = new SimpleDateFormat("dd-MM-yyyy");
                    if (dbUpdateJobs.getJobsByDate(sdf_.format(new Date())).size() > 0) {
                        dialogCaldroidFragment.setBackgroundResourceForDate(R.drawable.calendar_selected_date_event, new Date());
                    } else {
                        dialogCaldroidFragment.setBackgroundResourceForDate(R.drawable.calendar_selected_date, new Date());
                    }
                }

                dialogCaldroidFragment.refreshView();

            } catch (ParseException e) {
                e.printStackTrace();
            }

        }
    }


    /**
     * Wraps a Date in a Calendar for the default zone and locale; a null date makes setTime throw
     * NullPointerException.
     */
    public Calendar DateToCalendar(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        return cal;
    }

    /**
     * If a list is showing, switches to map mode first. Checking rb_left fires the radio listener,
     * and the lines after it force the card strip visible even when the listener hid it. The strip
     * then scrolls to the job's index in jobList, or to 0 when the id is not found. Finally the
     * camera jumps to the job's start point at zoom 15 before the animations.
     */
    public void zoomToLocation(Job job) {
        if(verticalListLayout.getVisibility() == View.VISIBLE  || verticalCompleteListLayout.getVisibility() == View.VISIBLE){
            group.check(R.id.rb_left);
            verticalListLayout.setVisibility(View.GONE);
            verticalCompleteListLayout.setVisibility(View.GONE);
            horizontalRecyclerView.setVisibility(View.VISIBLE);
            int index= 0;
            // Matched by dispatch job id; index stays 0 when no job matches.
            for(int i = 0 ; i < jobList.size() ; i++){
                if(jobList.get(i).getDispatchJobId()== job.getDispatchJobId()){
                    index = i;
                    break;
                }
            }
            horizontalRecyclerView.scrollToPosition(index);
        }

        LatLng currentLocation = new LatLng(job.getStartLat(), job.getStartLon());
        Timber.d("current location:" + currentLocation);
        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, 15));
        // Zoom in, animating the camera.
        mGoogleMap.animateCamera(CameraUpdateFactory.zoomIn());
        // Zoom out to zoom level 15, animating with a duration of 2 seconds.
        mGoogleMap.animateCamera(CameraUpdateFactory.zoomTo(15), 2000, null);
    }
}
