/*
 * Shows the user's jobs in two pager tabs, ongoing and completed, under a month calendar that can
 * fold open, and keeps a local job store in step with the server. Resume, tab changes, search,
 * sorting, day taps, month arrows, refresh and a confirmed push each start a new GetJobsAPICall
 * and arm a 30-second runnable that cancels a call still running and closes the progress dialog.
 * The call reads session values from shared preferences and asks the web API for one day or a
 * whole month. onPostExecute then adds or updates each returned job in the store, deletes the open
 * tab's stored rows for the selected day that the server no longer lists, and hands that day's
 * stored list to the tab fragment. It finishes by redrawing the calendar marks and the tab counts.
 * Shared fields such as year, month, day, selecedCalendarMonth, calendarYear, getAllMonth,
 * needReload, mult, query, sortCol and sortOrder carry each trigger's request into the task, so a
 * trigger sets them before it calls execute.
 */
package vallatra.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.astuetz.PagerSlidingTabStrip;
import com.disegnator.robotocalendar.RobotoCalendarView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.vallatra.fleetmanager.R;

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
import vallatra.classes.Job;
import vallatra.database.DatabaseHandlerJobs;
import vallatra.utils.GPSTracker;
import vallatra.utils.WebAPI;

import org.telegram.messenger.ApplicationLoader;

import timber.log.Timber;

/**
 * Receives RobotoCalendarView callbacks through the three listener methods below: a day tap starts
 * a one-day fetch and each month arrow starts a whole-month fetch. doInBackground reads the
 * request fields on a worker thread, so a fetch uses the values current when the worker reads
 * them, not those current when execute was called.
 */
public class JobFragment extends Fragment implements RobotoCalendarView.RobotoCalendarListener {


    /**
     * Titles of the two pager tabs. getCount and getPageTitle read this list, so onViewCreated
     * clears and refills it before setAdapter, which keeps the count at two when the view is
     * rebuilt.
     */
    private final List<String> TITLES = new ArrayList<>();
    /**
     * getItem appends a tab fragment here whenever it is asked for one that is not yet added to a
     * manager.
     */
    List<Fragment> fragments = new Vector<Fragment>();
    /**
     * Latest list returned by the server, replaced in onPostExecute. The pruning step compares
     * stored rows against it by dispatch id. Refresh and receivedFromPushAndRefresh empty it.
     */
    List<Job> jobList = new ArrayList<>();
    private PagerSlidingTabStrip tabs;
    private ViewPager pager;
    private MyPagerAdapter adapter;

    /**
     * Name of the shared preferences file that holds the saved sort choices and the session values
     * doInBackground sends with every request.
     */
    final String PREFS_NAME = "MyPrefsFile";

    private ImageButton calendarButton;
    AlertDialog alert;
    Menu actionBarMenu;
    /**
     * Sort column passed both to the server and to the store queries. The sort dialog writes only
     * 2 or 4. The search paths reload it from preferences and fall back to 0 when nothing was
     * saved.
     */
    int sortCol = 4;
    RelativeLayout bottomLayout;

    RobotoCalendarView calendarLayout;

    /**
     * Month offset from today's month for the drawn calendar. It is 0 on creation, rises by one
     * per right arrow and falls by one per left arrow, so after two right taps and one left tap
     * updateCalendar draws next month.
     */
    private int currentMonthIndex;
    private Calendar currentCalendar;
    /**
     * Device-local calendar set to the selected day in onPostExecute. Its dd-MM-yyyy text keys
     * every getOnGoingJob and getCompletedJob query, so tab counts and pruning follow the selected
     * day, not the browsed month.
     */
    private Calendar cal;
    /**
     * Selected day, month and year used by one-day fetches. month is 0-based as in Calendar, so
     * January is 0.
     */
    private int day;
    private int month;
    private int year;
    // year of the month shown in the calendar (the arrows move it, not the selected day's year)
    private int calendarYear;

    private EditText et;

    /**
     * Reused holder for a fetch's start date. The push dialog also points it at the pushed job's
     * day before marking that day.
     */
    Calendar jobCalendar;

    //declare a SharedPreferences object
    SharedPreferences settings;

    EditText editsearch;

    /**
     * Search text sent with each fetch. The text watcher and the search key set it, and it is
     * emptied when the search view collapses or a sort is applied.
     */
    String query = "";

    /**
     * Sort direction. The dialog stores 0 when Ascending is checked and 1 otherwise, and 1 is the
     * default when nothing is saved.
     */
    int sortOrder = 1;

    /**
     * When true, the next result reaches the open tab even for a month fetch and also prunes the
     * selected day. Resume, tab changes, the search key and sorting set it, and every successful
     * result clears it.
     */
    boolean needReload;

    /**
     * Paging value sent to the server. Most triggers reset it to 0, while reloadJobList sets it
     * from its argument. For the completed tab, whether it is 0 is what onPostExecute passes to
     * that tab's reloadJobList.
     */
    int mult = 0;

    /**
     * Reset to false before each search and after each result, then handed to the tab's
     * reloadJobList.
     */
    boolean endOfList;

    /**
     * Open tab: 0 for ongoing, 1 for completed. It chooses which tab fragment is cleared, which
     * store query is pruned and shown, and whether clearAndRefreshJobList fetches.
     */
    int selectedTab = 0;

    /**
     * True from onViewCreated until the first result arrives, so the pager's initial page callback
     * does not start a second fetch beside the one from onResume.
     */
    boolean firstLoad;

    DatabaseHandlerJobs dbUpdateJobs;

    /**
     * Target height for bottomLayout when the calendar is open: the height with the calendar
     * closed, minus the calendar's height.
     */
    float resizeHeight;

    /**
     * Day drawn as selected. updateCalendar marks it again after each redraw when its month number
     * equals the drawn month's.
     */
    Date selectedDate;

    /**
     * Set false in onCreateView and true in onViewCreated. While true, each opening tap of the
     * calendar item records the current bottomLayout height as viewHeight.
     */
    boolean firstCalendarTap;

    /**
     * Height of bottomLayout with the calendar closed. Closing the calendar or picking a day
     * animates back to it.
     */
    float viewHeight;

    /**
     * Comma-separated job state ids sent to the server: "1,3" for the ongoing tab, "5" for
     * completed, and "1,3,5" written by every month fetch.
     */
    String jobStateId;

    /**
     * True while the search view is expanded. onPreExecute then does not show the progress dialog,
     * which is not cancelable.
     */
    boolean getJobFromSearchBoolean = false;

    /**
     * 1-based month for month fetches, stepped by the arrows together with calendarYear. It starts
     * at today's month plus one, so a device in March starts at 3.
     */
    int selecedCalendarMonth = 0;

    JobOngoingFragment jobOngoingFragment = new JobOngoingFragment();

    JobCompletedFragment jobCompletedFragment = new JobCompletedFragment();

    boolean receivedFromPushBoolean = false;

    /**
     * Dispatch id of the most recent pushed job. The matching row of the shown list is flagged
     * isFromPush, and a second push for the same id shows no dialog. 0 means no push yet.
     */
    int pushJobId = 0;

    /**
     * When true, the next fetch asks for the whole month of calendarYear and selecedCalendarMonth
     * in every state. When false, it asks for the single selected day. onPostExecute resets it to
     * false.
     */
    boolean getAllMonth = false;

    boolean viewCreatedBool = false;

    private Activity mActivity;

    /**
     * Progress dialog built in onCreateView. onPreExecute shows it unless search is expanded, and
     * a result or the 30-second timeout closes it.
     */
    SweetAlertDialog pd;

    private GPSTracker gps;

    /**
     * Timeout for the latest fetch. Every fetch start replaces both fields, and onPostExecute
     * removes the runnable held here from the handler held here.
     */
    private Handler jobHandler;
    private Runnable jobRunnable;

    /**
     * Debounce for typed search. textRunnable is posted 500 ms after a change, and each change
     * first removes the pending post. Typing three letters 200 ms apart therefore starts one
     * search, 500 ms after the third letter.
     */
    private Handler textHandler = new Handler();
    private TextWatcher textWatcher;
    private Runnable textRunnable;

    /**
     * Whether the calendar is shown above the list. The calendar menu item flips it as its
     * animation starts, and picking a day sets it false.
     */
    boolean calendarOpen = false;

    /**
     * True while the search view is expanded. A tab change then switches the filter and clears the
     * list without fetching.
     */
    boolean searchBool = false;

    /**
     * True for arrow-triggered fetches. The result then re-fits bottomLayout to the calendar's
     * height once the new month is drawn. Most other triggers set it false before starting.
     */
    boolean calButtonPressed = false;

    /**
     * Registered for local "job-received" broadcasts in onCreateView and unregistered in
     * onDestroy.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    /**
     * Builds the search text watcher and its debounced runnable. Both use editsearch, settings and
     * mActivity, which onCreateOptionsMenu, onCreateView and onAttach set later, so they can run
     * only once the menu exists.
     */
    public JobFragment() {
        textWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text is lowercased with the default locale before it becomes the query; the
                // search-key path sends the text as typed.
                String text = editsearch.getText().toString().toLowerCase(Locale.getDefault());
                Timber.d("text watcher aafter text change:" + text);
                // An empty box neither posts nor cancels a search. After the last letter is
                // deleted, query keeps the previous text, and a search already posted for it still
                // runs.
                if (text.length() > 0) {
                    query = text;

                    // remove all previous callbacks
                    textHandler.removeCallbacks(textRunnable);

                    // add a new callback
                    textHandler.postDelayed(textRunnable, 500);
                }
            }
        };

        textRunnable = new Runnable() {
            @Override
            public void run() {
                Timber.d("0000 searching text runnable");
                mActivity.setProgressBarIndeterminateVisibility(true);

                // Starts a fresh search from page 0 with the saved sort, after clearing the open
                // tab. needReload is left as it is, so the ongoing tab receives its current value.
                mult = 0;
                endOfList = false;
                // The saved sort values are reloaded because the dialog writes them. Without saved
                // values this path uses column 0 and order 1, not the field's initial column 4.
                if (settings.contains("sort_column")) {
                    sortCol = settings.getInt("sort_column", 0);
                } else {
                    sortCol = 0;
                }

                if (settings.contains("sort_order")) {
                    sortOrder = settings.getInt("sort_order", 0);
                } else {
                    sortOrder = 1;
                }

                if (selectedTab == 0) {
                    jobOngoingFragment.clearJobList();
                } else
                    jobCompletedFragment.clearJobList();
                Timber.d("get jobs api call 33");
                calButtonPressed = false;
                // An AsyncTask runs only once, so each fetch builds a new GetJobsAPICall. The
                // handler is created on the main thread and the runnable fires after 30000 ms. If
                // the task is still running, cancel(true) interrupts it so onPostExecute is
                // skipped and no list update happens, and the dialog is closed on the UI thread.
                // Every fetch start below repeats this pattern.
                final GetJobsAPICall getJobsAPICall = new GetJobsAPICall();
                getJobsAPICall.execute();
                jobHandler = new Handler();
                jobRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (getJobsAPICall.getStatus() == AsyncTask.Status.RUNNING) {
                            getJobsAPICall.cancel(true);
                        }

                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (pd != null && pd.isShowing()) {
                                    pd.dismiss();
                                }
                            }
                        });
                    }
                };

                jobHandler.postDelayed(jobRunnable, 30000);
            }
        };
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = getActivity();
        Timber.d("on attach mactivity null:" + mActivity + "get activity:" + getActivity());
    }


    /**
     * Records a pushed job id without a dialog or fetch. -1 keeps the previous id, so the dialog
     * check in receivedFromPush(Job) still compares against that id.
     */
    public void receivedFromPush(int pushJobId) {
        Timber.d("mactivity null:" + mActivity + "get activity:" + getActivity());
        if (pushJobId != -1) {
            this.pushJobId = pushJobId;
        }
    }

    /**
     * Empties the open tab, jobList and paging so the next fetch starts from page 0; it starts no
     * fetch itself.
     */
    public void receivedFromPushAndRefresh() {
        if (selectedTab == 0) {
            jobOngoingFragment.clearJobList();
        } else
            jobCompletedFragment.clearJobList();
        jobList.clear();
        mult = 0;
    }


    /**
     * Shows a confirm dialog once per new dispatch id. The id is stored before the dialog appears,
     * so a repeat push for the same job is ignored whether or not the user has answered.
     */
    public void receivedFromPush(final Job job) {
        Timber.d("received from push job id:" + job.getDispatchJobId() + "push job id:" + pushJobId);
        if (pushJobId != job.getDispatchJobId()) {
            pushJobId = job.getDispatchJobId();

            new SweetAlertDialog(mActivity, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText("New Job")
                    .setContentText(job.getDescription() + " at " + job.getStartLocation() + "." + "Refresh job list?")
                    .setConfirmText("Yes")
                    .setCancelText("No")
                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.dismissWithAnimation();
                        }
                    })
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.dismissWithAnimation();

                            // The scheduled time is read as UTC and split in the device zone, so
                            // the selected day is the device-local day. For example, 23:30 UTC is
                            // the next day on a device two hours ahead of UTC.
                            SimpleDateFormat simpleDate =  new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                            simpleDate.setTimeZone(TimeZone.getTimeZone("UTC"));

                            try {
                                Date df = simpleDate.parse(job.getJobScheduledTime());
                                Calendar calendar1 = Calendar.getInstance();
                                calendar1.setTime(df);
                                year = calendar1.get(Calendar.YEAR);
                                month = calendar1.get(Calendar.MONTH);
                                day = calendar1.get(Calendar.DAY_OF_MONTH);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            Timber.d("received from push job scedhuled date:" + job.getJobScheduledTime() + "job year:" + year + "month:" + month + "day:" + day);
                            // jobCalendar drives the day mark in the widget. cal catches up only
                            // when onPostExecute sets it from year, month and day.
                            jobCalendar.set(year, month, day, 0, 0, 0);

                            calendarLayout.markDayAsCurrentDay(jobCalendar.getTime());
                            selectedDate = jobCalendar.getTime();

                            // A one-day fetch for the pushed job's day. mult and the shown list
                            // keep their values.
                            getAllMonth = false;

                            final GetJobsAPICall getJobsAPICall = new GetJobsAPICall();
                            getJobsAPICall.execute();
                            jobHandler = new Handler();
                            jobRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    if (getJobsAPICall.getStatus() == AsyncTask.Status.RUNNING) {
                                        getJobsAPICall.cancel(true);
                                    }

                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (pd != null && pd.isShowing()) {
                                                pd.dismiss();
                                            }
                                        }
                                    });
                                }
                            };

                            jobHandler.postDelayed(jobRunnable, 30000);
                        }
                    })
                    .show();
        }
    }

    /**
     * Refreshes the tab counts from the store for the selected day and starts a fetch only when
     * the ongoing tab is open. It then redraws the calendar marks from the store at once, before
     * that fetch returns.
     */
    public void clearAndRefreshJobList(Job job, int cOngoing, int cCompleted) {
        Timber.d("job fragment selected job:" + job.getJobStateId());

        // the store's job_date is the device-local day, and so is cal's
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
        // updateJob takes the ongoing count first and the completed count second, both for cal's
        // day in the current sort.
        tabs.updateJob(dbUpdateJobs.getOnGoingJob(df.format(cal.getTime()), sortCol, sortOrder).size(), dbUpdateJobs.getCompletedJob(df.format(cal.getTime()), sortCol, sortOrder).size());

        if (selectedTab == 0) {
            final GetJobsAPICall getJobsAPICall = new GetJobsAPICall();
            getJobsAPICall.execute();
            jobHandler = new Handler();
            jobRunnable = new Runnable() {
                @Override
                public void run() {
                    if (getJobsAPICall.getStatus() == AsyncTask.Status.RUNNING) {
                        getJobsAPICall.cancel(true);
                    }

                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (pd != null && pd.isShowing()) {
                                pd.dismiss();
                            }
                        }
                    });
                }
            };

            jobHandler.postDelayed(jobRunnable, 30000);

        }

        updateCalendar();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 is handled, and neither result changes any state of this fragment.
        switch (requestCode) {
            case 1: {
                if (resultCode == Activity.RESULT_OK) {
                    data.getExtras();

                } else if (resultCode == Activity.RESULT_CANCELED) {
                    System.out.println("RESULT CANCELLED");
                }
            }
        }
    }

    /**
     * Builds the view and the state every fetch relies on, in this order. The progress dialog and
     * GPS helper need mActivity from onAttach, and settings must exist before any fetch or search.
     * updateCalendar needs the store, calendarLayout, selectedDate and currentMonthIndex, all set
     * above it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        pd = new SweetAlertDialog(mActivity, SweetAlertDialog.PROGRESS_TYPE);
        pd.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        pd.setTitleText("Fetching Jobs");
        pd.setCancelable(false);

        gps = new GPSTracker(mActivity);

        // The ongoing tab opens first, so the state filter starts at ongoing.
        jobStateId = "1,3";

        dbUpdateJobs = new DatabaseHandlerJobs(getActivity());

        firstCalendarTap = false;

        Timber.d("dbUpdateJobs size 00:" + dbUpdateJobs.getAllJobs().size());

        //get your preferences
        settings = mActivity.getSharedPreferences(PREFS_NAME, 0);

        ((MainDrawerActivity) mActivity).getSupportActionBar().setTitle("Job");
        // Lets onCreateOptionsMenu run for this fragment, which wires up search, refresh, calendar
        // and sort.
        setHasOptionsMenu(true);

        View rootView = inflater.inflate(R.layout.activity_job_tabs, container, false);

        calendarButton = (ImageButton) rootView.findViewById(R.id.imageButton1);

        bottomLayout = (RelativeLayout) rootView.findViewById(R.id.bottomLayout);
        calendarLayout = (RobotoCalendarView) rootView.findViewById(R.id.robotoCalendarPicker);

        // Routes day taps and arrow taps to onDateSelected and the two button methods below.
        calendarLayout.setRobotoCalendarListener(this);

        currentMonthIndex = 0;

        currentCalendar = Calendar.getInstance(Locale.getDefault());

        calendarLayout.markDayAsCurrentDay(currentCalendar.getTime());

        selectedDate = currentCalendar.getTime();

        // Calendar.MONTH is 0-based, so one is added to match the 1-based month that the arrows
        // step.
        selecedCalendarMonth = currentCalendar.get(Calendar.MONTH) + 1;

        Timber.d("selected Calendar Month:" + selecedCalendarMonth);

        cal = Calendar.getInstance();

        day = cal.get(Calendar.DAY_OF_MONTH);
        month = cal.get(Calendar.MONTH);
        year = cal.get(Calendar.YEAR);
        // calendarYear starts at the selected year, and after that only the arrows change it.
        calendarYear = year;

        et = (EditText) rootView.findViewById(R.id.editText);

        jobCalendar = Calendar.getInstance();

        // Draws today's month, with marks from jobs already in the store, before any network
        // result.
        updateCalendar();

        // Registered here and unregistered in onDestroy. Search collapse calls onDestroy directly
        // before its fragment transaction.
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(mMessageReceiver,
                new IntentFilter("job-received"));
        return rootView;
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    /**
     * Reports a screen view to the app's analytics tracker each time the fragment starts.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Get tracker.
        Tracker t = ((ApplicationLoader) mActivity.getApplication()).getDefaultTracker();

        // set screen name
        t.setScreenName("Job Screen");

        // send screen view
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Sets up the pager and tab strip once the view exists and primes the first fetch. getAllMonth
     * true makes the fetch that onResume starts ask for today's whole month. needReload true lets
     * that month result still reach the open tab and prune today's rows.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        firstCalendarTap = true;

        needReload = true;

        firstLoad = true;

        // Initialize the ViewPager and set an adapter
        tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
        pager = (ViewPager) view.findViewById(R.id.pager);

        getAllMonth = true;

        TITLES.clear();

        TITLES.add("ON GOING");
        TITLES.add("COMPLETED");

        Display display = mActivity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;

        // Half the screen width, one share per tab, is passed with the pager to the tab strip. On
        // a screen 1080 pixels wide that is 540.
        width /= 2;

        // Uses the child fragment manager, so the two tab fragments belong to this fragment.
        adapter = new MyPagerAdapter(getChildFragmentManager(), mActivity);

        pager.setAdapter(adapter);

        // 8 dp converted to pixels for the current density; at density 2 this is 16 pixels.
        final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        pager.setPageMargin(pageMargin);

        pager.requestDisallowInterceptTouchEvent(true);

        Timber.d("screen width:" + width);
        Timber.d("width final:" + (width - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, (float) 50, getResources().getDisplayMetrics())));

        tabs.setViewPager(pager, width);

        // A tab change switches the state filter and empties the new tab's list. It then fetches
        // one day for that tab, unless search is expanded or the first result has not yet arrived.
        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectedTab = position;

                needReload = true;

                mult = 0;

                if (position == 0) {
                    jobOngoingFragment.clearJobList();
                    jobStateId = "1,3";
                } else {
                    jobCompletedFragment.clearJobList();
                    jobStateId = "5";
                }

                Timber.d("get jobs api call 00:" + position + "searhbool:" + searchBool);
                if (!searchBool && !firstLoad) {
                    calButtonPressed = false;
                    final GetJobsAPICall getJobsAPICall = new GetJobsAPICall();
                    getJobsAPICall.execute();
                    jobHandler = new Handler();
                    jobRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (getJobsAPICall.getStatus() == AsyncTask.Status.RUNNING) {
                                getJobsAPICall.cancel(true);
                            }

                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (pd != null && pd.isShowing()) {
                                        pd.dismiss();
                                    }
                                }
                            });
                        }
                    };

                    jobHandler.postDelayed(jobRunnable, 30000);
                }


            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
    }

    /**
     * Every resume fetches from page 0 with needReload set, so returning to the screen resyncs the
     * store and the open tab. The kind of fetch follows getAllMonth, which is true from
     * onViewCreated until the first result.
     */
    @Override
    public void onResume() {
        Timber.d("get jobs api call 11");
        mult = 0;

        needReload = true;
        calButtonPressed = false;
        final GetJobsAPICall getJobsAPICall = new GetJobsAPICall();
        getJobsAPICall.execute();
        jobHandler = new Handler();
        jobRunnable = new Runnable() {
            @Override
            public void run() {
                if (getJobsAPICall.getStatus() == AsyncTask.Status.RUNNING) {
                    getJobsAPICall.cancel(true);
                }

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (pd != null && pd.isShowing()) {
                            pd.dismiss();
                        }
                    }
                });
            }
        };

        jobHandler.postDelayed(jobRunnable, 30000);

        super.onResume();
    }

    /**
     * Fetches with mult set to the given value and leaves query, needReload and the shown list
     * untouched, so only the paging value changes. With the completed tab open, a value other than
     * 0 makes onPostExecute pass false as that tab's second reloadJobList argument.
     */
    public void reloadJobList(int multiply) {
        mult = multiply;
        Timber.d("get jobs api call 22");
        calButtonPressed = false;
        final GetJobsAPICall getJobsAPICall = new GetJobsAPICall();
        getJobsAPICall.execute();
        jobHandler = new Handler();
        jobRunnable = new Runnable() {
            @Override
            public void run() {
                if (getJobsAPICall.getStatus() == AsyncTask.Status.RUNNING) {
                    getJobsAPICall.cancel(true);
                }

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (pd != null && pd.isShowing()) {
                            pd.dismiss();
                        }
                    }
                });
            }
        };

        jobHandler.postDelayed(jobRunnable, 30000);
    }

    /**
     * menu.clear drops items already present, so the job menu is the only set. The search field is
     * found here, so the text watcher and the search key work only after this runs.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // clear menu items
        menu.clear();

        // load the XML menu we created
        inflater.inflate(R.menu.job_list_menu, menu);

        super.onCreateOptionsMenu(menu, inflater);

        actionBarMenu = menu;

        RelativeLayout searchLayout = (RelativeLayout) MenuItemCompat.getActionView(menu.findItem(R.id.menu_search));

        editsearch = (EditText) searchLayout.findViewById(R.id.searchEditText);

        editsearch.addTextChangedListener(textWatcher);

        editsearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search key starts a search at once with the raw text. It resets paging and
                // end-of-list, reloads the saved sort and sets needReload so the ongoing tab takes
                // the new list as a reload. Returning true consumes the key; other actions return
                // false and go to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    Timber.d("0000 searching editsearch");
                    mult = 0;
                    endOfList = false;
                    if (settings.contains("sort_column")) {
                        sortCol = settings.getInt("sort_column", 0);
                    } else sortCol = 0;


                    query = editsearch.getText().toString();

                    if (settings.contains("sort_order")) {
                        sortOrder = settings.getInt("sort_order", 0);
                    } else sortOrder = 1;

                    needReload = true;
                    if (selectedTab == 0) {
                        jobOngoingFragment.clearJobList();
                    } else
                        jobCompletedFragment.clearJobList();

                    Timber.d("get jobs api call 44");
                    calButtonPressed = false;
                    final GetJobsAPICall getJobsAPICall = new GetJobsAPICall();
                    getJobsAPICall.execute();
                    jobHandler = new Handler();
                    jobRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (getJobsAPICall.getStatus() == AsyncTask.Status.RUNNING) {
                                getJobsAPICall.cancel(true);
                            }

                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (pd != null && pd.isShowing()) {
                                        pd.dismiss();
                                    }
                                }
                            });
                        }
                    };

                    jobHandler.postDelayed(jobRunnable, 30000);
                    return true;
                } else {
                    return false;
                }
            }
        });


        MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.menu_search),
                new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        // Expanding the search view keeps the progress dialog hidden during
                        // fetches and stops tab changes from fetching. It then forces the soft
                        // keyboard up for the focused field.
                        getJobFromSearchBoolean = true;
                        editsearch.requestFocus();

                        searchBool = true;

                        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                        return true; // Return true to expand action view
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        // Collapsing clears the search state first. setText("") reaches the text
                        // watcher with empty text, which posts nothing.
                        getJobFromSearchBoolean = false;
                        searchBool = false;
                        editsearch.setText("");
                        query = "";
                        ((MainDrawerActivity) mActivity).closeDrawer();
                        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(editsearch.getWindowToken(), 0);

                        // Removes the fragment and puts it back in the activity's content frame in
                        // one transaction added to the back stack. onDestroy is called first, so
                        // the broadcast receiver is unregistered before any later onCreateView
                        // registers it again.
                        FragmentTransaction ft = ((FragmentActivity) mActivity).getSupportFragmentManager().beginTransaction();
                        JobFragment jobFragment = JobFragment.this;
                        JobFragment.this.onDestroy();
                        ft.remove(JobFragment.this);
                        ft.replace(((MainDrawerActivity) mActivity).getContentFrame(), jobFragment);
                        ft.addToBackStack(null);
                        ft.commit();
                        return true; // Return true to collapse action view
                    }
                });

        // Refresh empties the open tab, jobList and paging, then fetches with the current day or
        // month mode and the current search. Returning false passes the click on to the normal
        // menu handling.
        final MenuItem refreshButton = menu.findItem(R.id.menu_refresh);
        refreshButton.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (selectedTab == 0) {
                    jobOngoingFragment.clearJobList();
                } else
                    jobCompletedFragment.clearJobList();

                jobList.clear();

                mult = 0;

                Timber.d("get jobs api call 22");
                final GetJobsAPICall getJobsAPICall = new GetJobsAPICall();
                getJobsAPICall.execute();
                jobHandler = new Handler();
                jobRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (getJobsAPICall.getStatus() == AsyncTask.Status.RUNNING) {
                            getJobsAPICall.cancel(true);
                        }

                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (pd != null && pd.isShowing()) {
                                    pd.dismiss();
                                }
                            }
                        });
                    }
                };

                jobHandler.postDelayed(jobRunnable, 30000);
                return false;
            }
        });

        // Opening shrinks bottomLayout by the calendar's height and closing grows it back to
        // viewHeight, both over 600 ms. With bottomLayout at 1200 pixels and the calendar at 500,
        // opening animates to 700 and closing back to 1200.
        menu.findItem(R.id.menu_calendar).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                if (!calendarOpen) {
                    if (firstCalendarTap)
                        viewHeight = bottomLayout.getHeight();

                    resizeHeight = bottomLayout.getHeight() - calendarLayout.getHeight();

                    Log.i("", "bottom layout height 00:" + bottomLayout.getHeight() + "calendar layout height:" + calendarLayout.getHeight());
                    ResizeAnimation resizeAnimation = new ResizeAnimation(bottomLayout, bottomLayout.getWidth(), bottomLayout.getHeight(), bottomLayout.getWidth(), resizeHeight);
                    resizeAnimation.setDuration(600);
                    bottomLayout.startAnimation(resizeAnimation);
                } else {

                    Log.i("", "bottom layout height 11:" + bottomLayout.getHeight() + "calendar layout height:" + calendarLayout.getHeight());
                    ResizeAnimation resizeAnimation = new ResizeAnimation(bottomLayout, bottomLayout.getWidth(), bottomLayout.getHeight(), bottomLayout.getWidth(), viewHeight);
                    resizeAnimation.setDuration(600);
                    bottomLayout.startAnimation(resizeAnimation);
                }

                // The flag flips as the animation starts, so a second tap during the animation
                // starts from the partly changed height.
                calendarOpen = !calendarOpen;

                return false;
            }
        });

        // Builds a new sort dialog on each tap. The spinner opens at position 0 when the column is
        // 2 and at 1 otherwise. On Sort, position 0 saves column 2 and every other position saves
        // column 4.
        menu.findItem(R.id.menu_sort).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                View alertLayout = mActivity.getLayoutInflater().inflate(R.layout.alert_sort_job, null);

                final Spinner spinner = (Spinner) alertLayout.findViewById(R.id.sort_spinner);

                final RadioButton asecRadioButton = (RadioButton) alertLayout.findViewById(R.id.radioAces);
                final RadioButton descRadioButton = (RadioButton) alertLayout.findViewById(R.id.radioDesc);

                Button sortButton = (Button) alertLayout.findViewById(R.id.sort);

                if (sortCol == 2) {
                    spinner.setSelection(0);
                } else {
                    spinner.setSelection(1);
                }

                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                        // Position 3 only relabels the two radio buttons to ON and OFF; the saved
                        // order still comes from which button is checked.
                        if (position == 3) {
                            asecRadioButton.setText("ON");
                            descRadioButton.setText("OFF");
                        } else {
                            asecRadioButton.setText("Ascending");
                            descRadioButton.setText("Descending");
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parentView) {
                    }

                });

                sortButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (spinner.getSelectedItemPosition() == 0) {
                            sortCol = 2;
                        } else {
                            sortCol = 4;
                        }

                        SharedPreferences.Editor editSortSpinner = settings.edit();

                        // Order is 0 only when Ascending is checked; Descending or no choice gives
                        // 1.
                        if (asecRadioButton.isChecked()) {
                            sortOrder = 0;
                        } else {
                            sortOrder = 1;
                        }

                        editSortSpinner.putInt("sort_column", sortCol);
                        editSortSpinner.putInt("sort_order", sortOrder);
                        // commit writes synchronously, so the search paths that reload these keys
                        // see the new values.
                        editSortSpinner.commit();

                        alert.dismiss();

                        // A sort restarts the list: page 0, no query, needReload set, and the open
                        // tab emptied before the fetch.
                        mult = 0;
                        query = "";

                        endOfList = false;
                        needReload = true;

                        if (selectedTab == 0) {
                            jobOngoingFragment.clearJobList();
                        } else
                            jobCompletedFragment.clearJobList();

                        // sort column 2 needs the current location
                        if (sortCol != 2 || gps.canGetLocation()) {
                            Timber.d("get jobs api call 55");
                            calButtonPressed = false;
                            final GetJobsAPICall getJobsAPICall = new GetJobsAPICall();
                            getJobsAPICall.execute();
                            jobHandler = new Handler();
                            jobRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    if (getJobsAPICall.getStatus() == AsyncTask.Status.RUNNING) {
                                        getJobsAPICall.cancel(true);
                                    }

                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (pd != null && pd.isShowing()) {
                                                pd.dismiss();
                                            }
                                        }
                                    });
                                }
                            };

                            jobHandler.postDelayed(jobRunnable, 30000);
                        } else {
                            // Column 2 without a location shows the location settings prompt and
                            // runs no fetch, so the emptied tab stays empty until another trigger
                            // fetches.
                            gps.showSettingsAlert();
                        }


                    }
                });

                Button cancelButton = (Button) alertLayout.findViewById(R.id.cancel);

                cancelButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        alert.dismiss();
                    }
                });


                // The dialog is kept in alert so that the Sort and Cancel buttons wired above can
                // close it.
                AlertDialog.Builder alertDialogBuilder2 = new AlertDialog.Builder(mActivity);
                // this is set the view from XML inside AlertDialog
                alertDialogBuilder2.setView(alertLayout);


                alert = alertDialogBuilder2.create();

                alert.show();

                return false;
            }
        });


    }

    /**
     * A day tap selects and marks that day, empties the open tab, closes the calendar back to
     * viewHeight and starts a one-day fetch. mult and needReload keep their values, and cal moves
     * to the new day only when the result arrives.
     */
    @Override
    public void onDateSelected(Date date) {

        getAllMonth = false;

        selectedDate = date;

        calendarLayout.markDayAsSelectedDay(date);

        String selectedMonthString = (String) DateFormat.format("MM", date);
        String selectedYearString = (String) DateFormat.format("yyyy", date);
        String selectedDayString = (String) DateFormat.format("dd", date);

        // The day is read back through its MM, yyyy and dd text. MM is 1-based, so "03" becomes
        // month 2 in Calendar terms.
        year = Integer.valueOf(selectedYearString);
        month = Integer.valueOf(selectedMonthString) - 1;
        day = Integer.valueOf(selectedDayString);

        if (selectedTab == 0) {
            jobOngoingFragment.clearJobList();
        } else {
            jobCompletedFragment.clearJobList();
        }

        calendarOpen = false;
        ResizeAnimation resizeAnimation = new ResizeAnimation(bottomLayout, bottomLayout.getWidth(), bottomLayout.getHeight(), bottomLayout.getWidth(), viewHeight);
        resizeAnimation.setDuration(600);
        bottomLayout.startAnimation(resizeAnimation);

        calButtonPressed = false;
        final GetJobsAPICall getJobsAPICall = new GetJobsAPICall();
        getJobsAPICall.execute();
        jobHandler = new Handler();
        jobRunnable = new Runnable() {
            @Override
            public void run() {
                if (getJobsAPICall.getStatus() == AsyncTask.Status.RUNNING) {
                    getJobsAPICall.cancel(true);
                }

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (pd != null && pd.isShowing()) {
                            pd.dismiss();
                        }
                    }
                });
            }
        };

        jobHandler.postDelayed(jobRunnable, 30000);
    }

    @Override
    public void onRightButtonClick() {
        currentMonthIndex++;

        // selecedCalendarMonth stays in 1..12 and carries into calendarYear. For example, 12 moves
        // to 1 with calendarYear + 1. currentMonthIndex counts the same steps as an offset from
        // today's month for updateCalendar.
        if (selecedCalendarMonth == 12) {
            selecedCalendarMonth = 1;
            calendarYear += 1;
        } else {
            selecedCalendarMonth += 1;
        }

        // With calButtonPressed and getAllMonth set, the result stores the new month's jobs and
        // redraws the calendar on currentMonthIndex's month. The open tab's list and pruning
        // change only when needReload is also pending. If the fetch fails, onPostExecute returns
        // before the redraw.
        calButtonPressed = true;

        getAllMonth = true;

        mult = 0;

        Timber.d("get jobs api call 22");
        final GetJobsAPICall getJobsAPICall = new GetJobsAPICall();
        getJobsAPICall.execute();
        jobHandler = new Handler();
        jobRunnable = new Runnable() {
            @Override
            public void run() {
                if (getJobsAPICall.getStatus() == AsyncTask.Status.RUNNING) {
                    getJobsAPICall.cancel(true);
                }

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (pd != null && pd.isShowing()) {
                            pd.dismiss();
                        }
                    }
                });
            }
        };

        jobHandler.postDelayed(jobRunnable, 30000);
    }

    @Override
    public void onLeftButtonClick() {
        currentMonthIndex--;

        // This mirrors the right arrow. 1 wraps to 12 and calendarYear drops by one, so the month
        // fetch and the displayed month stay aligned.
        if (selecedCalendarMonth == 1) {
            selecedCalendarMonth = 12;
            calendarYear -= 1;
        } else {
            selecedCalendarMonth -= 1;
        }

        // Same fetch setup as the right arrow, for the previous month.
        calButtonPressed = true;
        getAllMonth = true;

        mult = 0;

        Timber.d("get jobs api call 22");
        final GetJobsAPICall getJobsAPICall = new GetJobsAPICall();
        getJobsAPICall.execute();
        jobHandler = new Handler();
        jobRunnable = new Runnable() {
            @Override
            public void run() {
                if (getJobsAPICall.getStatus() == AsyncTask.Status.RUNNING) {
                    getJobsAPICall.cancel(true);
                }

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (pd != null && pd.isShowing()) {
                            pd.dismiss();
                        }
                    }
                });
            }
        };

        jobHandler.postDelayed(jobRunnable, 30000);
    }

    /**
     * Redraws the calendar on today's month moved by currentMonthIndex. It then walks every stored
     * job and circles each day of that month that has at least one job, in any state. The selected
     * day is marked after the circles.
     */
    private void updateCalendar() {
        currentCalendar = Calendar.getInstance(Locale.getDefault());
        currentCalendar.add(Calendar.MONTH, currentMonthIndex);
        calendarLayout.initializeCalendar(currentCalendar);


        // This local list shadows the field, so the server result is not touched here.
        List<Job> jobList = dbUpdateJobs.getAllJobs();

        boolean onGoingJob;

        boolean completedJob;

        // dateJobCompleted holds the day of the current run of same-day jobs, and firstJob makes
        // the month's first job open the first run.
        Date dateJobCompleted = new Date();

        boolean firstJob = true;

        onGoingJob = false;
        completedJob = false;

        // A mark is written when the day of month changes from one job to the next, and once more
        // after the loop. For stored jobs on days 3, 3 and 7, day 3 is circled when the day-7 job
        // is reached and day 7 after the loop.
        for (int i = 0; i < jobList.size(); i++) {
            Job job = jobList.get(i);

            Timber.d("update calendar job date:" + job.getJobDate());

            // Stored job_date text is dd-MM-yyyy in the device zone; a row that fails to parse is
            // skipped through the catch.
            SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
            Date date = new Date();
            try {
                date = df.parse(job.getJobDate());

                String jobMonth = (String) DateFormat.format("MM", date);

                int currentMonth = currentCalendar.get(Calendar.MONTH) + 1;

                Timber.d("jobCalendar update calendar current month 00:" + currentMonth);
                Timber.d("jobCalendar update calendar current month 11:" + date);
                Timber.d("jobCalendar update calendar current month 22:" + jobMonth);

                if (Integer.valueOf(jobMonth) == currentMonth) {

                    if (firstJob) {
                        dateJobCompleted = date;
                        firstJob = false;
                    } else {
                        String oldJobDay = (String) DateFormat.format("dd", dateJobCompleted);

                        String newJobDay = (String) DateFormat.format("dd", date);

                        Timber.d("jobCalendar old job day:" + oldJobDay + "new job day:" + newJobDay);

                        // a new day starts: mark the previous day if it had jobs
                        if (Integer.valueOf(oldJobDay) != Integer.valueOf(newJobDay)) {
                            // The three branches all draw BLUE_CIRCLE with the same arguments, so
                            // any day with a job gets the same mark, whatever its states.
                            if (completedJob && onGoingJob) {
                                calendarLayout.markDayWithStyle(RobotoCalendarView.BLUE_CIRCLE, dateJobCompleted, 0);
                            } else {
                                if (completedJob && !onGoingJob) {
                                    calendarLayout.markDayWithStyle(RobotoCalendarView.BLUE_CIRCLE, dateJobCompleted, 0);
                                } else if (onGoingJob && !completedJob) {
                                    calendarLayout.markDayWithStyle(RobotoCalendarView.BLUE_CIRCLE, dateJobCompleted, 0);
                                }
                            }

                            // The flags are cleared before the current job sets its own flag
                            // below, so they describe only the new day.
                            completedJob = false;
                            onGoingJob = false;


                            dateJobCompleted = date;
                        }
                    }

                    Timber.d("job.getJobStatus():" + job.getJobStateId() + "job name:" + job.getDesc() + "job date:" + job.getJobDate());

                    if (job.getJobStateId() == 5) {
                        completedJob = true;
                    } else {
                        onGoingJob = true;
                    }
                }

            } catch (ParseException e) {
                e.printStackTrace();
            }
            System.out.println(date);
        }

        // Marks the last run, which no later day change closes. When no job fell in the month,
        // both flags are false and nothing is marked.
        if (completedJob && onGoingJob) {
            calendarLayout.markDayWithStyle(RobotoCalendarView.BLUE_CIRCLE, dateJobCompleted, 0);
        } else {
            if (completedJob && !onGoingJob) {
                calendarLayout.markDayWithStyle(RobotoCalendarView.BLUE_CIRCLE, dateJobCompleted, 0);
            } else if (onGoingJob && !completedJob) {
                calendarLayout.markDayWithStyle(RobotoCalendarView.BLUE_CIRCLE, dateJobCompleted, 0);
            }
        }

        String selectedMonthString = (String) DateFormat.format("MM", selectedDate);

        int currentMonth = currentCalendar.get(Calendar.MONTH) + 1;

        // selectedDate is marked only when its month number equals the drawn month's.
        if (Integer.valueOf(selectedMonthString) == currentMonth) {
            calendarLayout.markDayAsSelectedDay(selectedDate);
        }
    }

    /**
     * Wraps a Date in a Calendar for the device's default zone.
     */
    public Calendar DateToCalendar(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }

    /**
     * One fetch. onPreExecute and onPostExecute run on the main thread, and doInBackground calls
     * the web API on a worker thread. A null result means the request failed.
     */
    class GetJobsAPICall extends AsyncTask<String, String, List<Job>> {

        @Override
        protected void onPreExecute() {

            Timber.d("get job from search boolean:" + getJobFromSearchBoolean + "view created bool:" + viewCreatedBool);

            if (!getJobFromSearchBoolean) {
                pd.show();
            }

            viewCreatedBool = false;

        }

        @Override
        protected List<Job> doInBackground(String... args) {

            // Preferences are read again into a local that shadows the field. Missing session
            // values become empty text and 0.
            SharedPreferences settings = mActivity.getSharedPreferences(PREFS_NAME, 0);

            String appId = settings.getString("application_id", "");
            String sessionId = settings.getString("session_id", "");
            int serverId = settings.getInt("server_id", 0);
            int userId = settings.getInt("user_id", 0);

            List<Job> jobArrayList = null;
            WebAPI webAPI;

            // Dates are sent as dd-MM-yyyy in the device zone, the same form the store uses.
            SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
            df.setTimeZone(TimeZone.getDefault());

            // Month mode. The range runs from the 1st of the browsed month to the 1st of the next.
            // The state filter is widened to "1,3,5" so jobs for both tabs arrive in one request.
            if(getAllMonth) {
                Timber.d("jobCalendar current month:" + selecedCalendarMonth);
                jobCalendar.set(calendarYear, selecedCalendarMonth - 1, 1, 0, 0, 0);

                Calendar cal = Calendar.getInstance();
                // The end date reuses the 1-based value as a 0-based index, which lands on the 1st
                // of the following month. For example, 3 gives index 3, the 1st of April. For 12
                // the lenient Calendar rolls index 12 over to January of calendarYear + 1.
                cal.set(calendarYear, selecedCalendarMonth, 1, 0, 0, 0);
                Timber.d("jobCalendar start date:" + jobCalendar.getTime());
                Timber.d("jobCalendar end date:" + cal.getTime());

                jobStateId = "1,3,5";

                try {
                    webAPI = new WebAPI();

                    APIRetrievalHandler apiRetrievalHandler = new APIRetrievalHandler(getContext());

                    // Without a location from the activity's fusedLocationService, 0.0 and 0.0 are
                    // sent as latitude and longitude.
                    if (((MainDrawerActivity) mActivity).fusedLocationService.getLocation() == null) {

                        jobArrayList = webAPI.getJobList(appId, String.valueOf(userId), jobStateId, serverId, sessionId, query, mult, sortCol, sortOrder, 0.0, 0.0, df.format(jobCalendar.getTime()), df.format(cal.getTime()), getAllMonth);
                    } else {
                        jobArrayList = webAPI.getJobList(appId, String.valueOf(userId), jobStateId, serverId, sessionId, query, mult, sortCol, sortOrder, ((MainDrawerActivity) mActivity).fusedLocationService.getLocation().getLatitude(), ((MainDrawerActivity) mActivity).fusedLocationService.getLocation().getLongitude(), df.format(jobCalendar.getTime()), df.format(cal.getTime()), getAllMonth);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }

                Timber.d("database job 11:" + jobArrayList.size());
                Timber.d("dbUpdateJobs size 11:" + dbUpdateJobs.getAllJobs().size());

                return jobArrayList;
            } else {

                // Day mode sends the selected day as the start date and empty text as the end
                // date, with the tab's current state filter.
                jobCalendar.set(year, month, day, 0, 0, 0);

                Timber.i("010101 job calendar :" + jobCalendar);

                Timber.i("010101 job calendar day:" + df.format(jobCalendar.getTime()));

                try {

                    webAPI = new WebAPI();

                    APIRetrievalHandler apiRetrievalHandler = new APIRetrievalHandler(getContext());

                    if (((MainDrawerActivity) mActivity).fusedLocationService.getLocation() == null) {

                        jobArrayList = webAPI.getJobList(appId, String.valueOf(userId), jobStateId, serverId, sessionId, query, mult, sortCol, sortOrder, 0.0, 0.0, df.format(jobCalendar.getTime()), "", getAllMonth);
                    } else {
                        jobArrayList = webAPI.getJobList(appId, String.valueOf(userId), jobStateId, serverId, sessionId, query, mult, sortCol, sortOrder, ((MainDrawerActivity) mActivity).fusedLocationService.getLocation().getLatitude(), ((MainDrawerActivity) mActivity).fusedLocationService.getLocation().getLongitude(), df.format(jobCalendar.getTime()), "", getAllMonth);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }

                Timber.d("database job 11:" + jobArrayList.size());
                Timber.d("dbUpdateJobs size 11:" + dbUpdateJobs.getAllJobs().size());

                return jobArrayList;
            }


        }

        /**
         * Applies a result in order. It clears the timeout, stores or updates every returned job,
         * prunes the open tab's rows for the selected day and hands that day's list to the tab.
         * Last it redraws the marks and counts and resets the one-shot flags. A null result only
         * closes the dialog and leaves the store, lists, calendar and flags as they were.
         */
        @Override
        protected void onPostExecute(List<Job> jList) {

            mActivity.setProgressBarIndeterminateVisibility(Boolean.FALSE);
            endOfList = false;

            // Removes the pending timeout held in jobRunnable, the one armed by the fetch started
            // last.
            jobHandler.removeCallbacks(jobRunnable);

            if (jList == null) {
                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                }
                return;
            }

            jobList = jList;

            // cal is set from the selected day even for a month fetch, so every store query below
            // is for that day. Its other fields keep earlier values, which dd-MM-yyyy does not
            // show.
            cal.set(year, month, day);

            // the store's job_date is the device-local day, and so is cal's
            SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");

            // The first dismiss is skipped while the activity is finishing, and any error from it
            // is ignored. The second check below closes the dialog if it is still showing.
            if (pd != null && pd.isShowing()) {
                try {
                    if (!mActivity.isFinishing()) {
                        pd.dismiss();
                    }
                } catch (Exception e) {

                }
            }

            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }


            Timber.d("database job 22:" + jobList.size());
            Timber.d("dbUpdateJobs size 22:" + dbUpdateJobs.getAllJobs().size());


            // Adds or updates by dispatch id: a returned job that is already stored is updated,
            // otherwise it is added. The whole store is read again for each returned job, so n
            // returned jobs cost n full reads.
            for (int i = 0; i < jobList.size(); i++) {
                Job job = jobList.get(i);

                Timber.d("job from server:" + job.getDesc() + "date:" + job.getJobScheduledTime());

                List<Job> jobListe = dbUpdateJobs.getAllJobs();

                for (Job jobe : jobListe) {
                    Timber.d("job from database:" + jobe.getDesc() + "date:" + jobe.getJobScheduledTime());
                }

                Timber.d("database job 88:" + jobListe.size());

                boolean isFound = false;

                boolean assignedDateSame = false;


                if (jobListe != null && jobListe.size() > 0) {
                    for (Job jb : jobListe) {
                        if (jb != null && jb.getDispatchJobId() == job.getDispatchJobId()) {
                            isFound = true;

                            Timber.d("jb assigned date:" + jb.getJobScheduledTime() + " job assignemd date:" + job.getJobScheduledTime());

                            Timber.d(" jb job name:" + jb.getDesc() + " jb job state id:" + jb.getJobStateId() + " job state id:" + job.getJobStateId());

                            // True when the stored and returned state ids match; both outcomes
                            // below call updateJob.
                            assignedDateSame = jb.getJobStateId() == job.getJobStateId();

                            break;
                        }
                    }
                }

                Timber.d("job is found:" + isFound + "is same:" + assignedDateSame);

                if (isFound) {
                    SimpleDateFormat dfr = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

                    Date date = null;
                    try {
                        date = dfr.parse(job.getJobScheduledTime());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Calendar calendarJOB = Calendar.getInstance();
                    calendarJOB = DateToCalendar(date);

                    Calendar selectedCalendar = Calendar.getInstance();
                    selectedCalendar = DateToCalendar(date);

                    if (!assignedDateSame) {
                        dbUpdateJobs.updateJob(job);
                    } else {
                        dbUpdateJobs.updateJob(job);
                    }
                } else {
                    SimpleDateFormat dfr = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

                    Date date = null;
                    try {
                        date = dfr.parse(job.getJobScheduledTime());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Calendar calendarJOB = DateToCalendar(date);

                    Calendar selectedCalendar = DateToCalendar(date);

                    Timber.d("db add job 00");
                    // A returned job not yet in the store is added.
                    dbUpdateJobs.addJob(job);

                }
            }

            // Pruning works on the open tab for the day in cal only. A stored job for that day
            // missing from the server response is deleted, so the list shows only what the server
            // returned. An empty response deletes every stored job of that tab and day. A month
            // fetch of another month (arrows, no reload pending) does not cover that day, so it
            // prunes nothing.
            boolean coversDay = !getAllMonth || needReload;
            // For example, the month fetch from the first resume has needReload set and prunes
            // today's rows, while an arrow fetch with nothing pending skips this block.
            if (coversDay && selectedTab == 0) {

                Timber.d("cal get time 00:" + df.format(cal.getTime()));
                Timber.d("dbUpdateJobs size 1010:" + dbUpdateJobs.getOnGoingJob(df.format(cal.getTime()), sortCol, sortOrder).size());


                // The day's list is queried again on every pass; after a delete the next row has
                // moved into place i, so i steps back.
                for (int i = 0; i < dbUpdateJobs.getOnGoingJob(df.format(cal.getTime()), sortCol, sortOrder).size(); i++) {
                    Job jobMain = dbUpdateJobs.getOnGoingJob(df.format(cal.getTime()), sortCol, sortOrder).get(i);

                    boolean isFound = false;

                    // An empty server list matches nothing, so every stored row of the day for
                    // this tab is deleted.
                    if (jobList != null && jobList.size() > 0) {
                        for (Job jb : jobList) {
                            if (jb != null) {
                                Timber.d("jb desc:" + jb.getDesc() + "job database desc:" + jobMain.getDesc());
                                if (jb.getDispatchJobId() == jobMain.getDispatchJobId()) {
                                    isFound = true;
                                    break;
                                }
                            }
                        }
                    }

                    Timber.d("is found:" + isFound);

                    if (!isFound) {
                        SimpleDateFormat dfr = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

                        Date date = null;
                        try {
                            date = dfr.parse(jobMain.getJobScheduledTime());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Calendar calendarJOB = DateToCalendar(date);

                        Calendar selectedCalendar = DateToCalendar(date);
                        int numDeletedRow = dbUpdateJobs.deleteEntryByKEY_ID(String.valueOf(jobMain.getDispatchJobId()));

                        Timber.d("numDeletedRow:" + numDeletedRow);
                        i--;
                    }
                }
            } else if (coversDay) {

                // Completed tab: the same pruning over getCompletedJob for the selected day,
                // stepping back after each delete.
                for (int i = 0; i < dbUpdateJobs.getCompletedJob(df.format(cal.getTime()), sortCol, sortOrder).size(); i++) {
                    Job jobMain = dbUpdateJobs.getCompletedJob(df.format(cal.getTime()), sortCol, sortOrder).get(i);

                    boolean isFound = false;

                    if (jobList != null && jobList.size() > 0) {
                        for (Job jb : jobList) {
                            if (jb != null && jb.getDispatchJobId() == jobMain.getDispatchJobId()) {
                                isFound = true;
                                break;
                            }
                        }
                    }
                    if (!isFound) {
                        int numDeletedRow = dbUpdateJobs.deleteEntryByKEY_ID(String.valueOf(jobMain.getDispatchJobId()));

                        Timber.d("db delete job 33:" + numDeletedRow);
                        i--;
                    }
                }

            }


            Timber.d("cal get time 00:" + df.format(cal.getTime()));
            // The open tab's stored jobs for the selected day in the current sort. The row whose
            // id equals pushJobId is flagged and every other row is unflagged, so only the latest
            // pushed job is marked.
            List<Job> dbJobList = selectedTab == 0 ? dbUpdateJobs.getOnGoingJob(df.format(cal.getTime()), sortCol, sortOrder) : dbUpdateJobs.getCompletedJob(df.format(cal.getTime()), sortCol, sortOrder);
            for (int i = 0; i < dbJobList.size(); i++) {
                Timber.d("job date:" + dbJobList.get(i).getJobDate());
                if (pushJobId == dbJobList.get(i).getDispatchJobId()) {
                    dbJobList.get(i).setIsFromPush(true);
                } else {
                    dbJobList.get(i).setIsFromPush(false);
                }
            }

            // Same condition as the pruning: a one-day fetch always reaches the open tab, a month
            // fetch only when needReload is set. The ongoing tab gets needReload as its second
            // argument and the completed tab gets whether mult is 0. The last argument is always
            // false.
            if (!getAllMonth || needReload) {
                Timber.d("getallmonth:" + getAllMonth + "first load:" + needReload);
                if (selectedTab == 0) {
                    jobOngoingFragment.reloadJobList(dbJobList, needReload, endOfList, false);
                } else {
                    jobCompletedFragment.reloadJobList(dbJobList, mult == 0, endOfList, false);
                }
            }

            // Marks and tab counts are redrawn from the updated store, with the counts taken for
            // the selected day.
            updateCalendar();

            tabs.updateJob(dbUpdateJobs.getOnGoingJob(df.format(cal.getTime()), sortCol, sortOrder).size(), dbUpdateJobs.getCompletedJob(df.format(cal.getTime()), sortCol, sortOrder).size());

            if (needReload) {
                needReload = false;
            }

            // Every completed fetch returns the mode to one day and clears the first-load guard.
            // Later triggers therefore fetch single days unless an arrow asks for a month again.
            getAllMonth = false;

            firstLoad = false;

            if (calButtonPressed) {
                calButtonPressed = false;
                // Posted to the calendar so the heights are read after it has laid out the new
                // month.
                calendarLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        // Both branches animate bottomLayout to resizeHeight, since h + (r - h)
                        // and h - (h - r) both equal r. For example, viewHeight 1200 and a new
                        // calendar height of 560 give 640, so a bottomLayout of 700 shrinks by 60.
                        resizeHeight = viewHeight - calendarLayout.getHeight();

                        Log.i("", "resize height:" + resizeHeight + "bottom layout height:" + bottomLayout.getHeight() + "calendar layout:" + calendarLayout.getHeight());

                        if (bottomLayout.getHeight() < resizeHeight) {
                            Log.i("", "bottom layout height:" + bottomLayout.getHeight() + "calendar layout height:" + calendarLayout.getHeight());
                            ResizeAnimation resizeAnimation = new ResizeAnimation(bottomLayout, bottomLayout.getWidth(), bottomLayout.getHeight(), bottomLayout.getWidth(), bottomLayout.getHeight() + (resizeHeight - bottomLayout.getHeight()));
                            resizeAnimation.setDuration(600);
                            bottomLayout.startAnimation(resizeAnimation);
                        } else {
                            Log.i("", "bottom layout height:" + bottomLayout.getHeight() + "calendar layout height:" + calendarLayout.getHeight());
                            ResizeAnimation resizeAnimation = new ResizeAnimation(bottomLayout, bottomLayout.getWidth(), bottomLayout.getHeight(), bottomLayout.getWidth(), bottomLayout.getHeight() - (bottomLayout.getHeight() - resizeHeight));
                            resizeAnimation.setDuration(600);
                            bottomLayout.startAnimation(resizeAnimation);
                        }
                    }
                });
            }
        }

    }

    /**
     * Pager adapter with one page per title, backed by the two tab fragments this JobFragment
     * owns.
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
         * Builds a TextView 200 pixels wide showing the page title, adds it at index 0 of the
         * container and returns it as the page key.
         */
        @Override
        public Object instantiateItem(View container, int position) {
            TextView v = new TextView(mContext);
            Timber.d("v width:" + v.getWidth());
            v.setWidth(200);
            v.setText(TITLES.get(position));
            ((ViewPager) container).addView(v, 0);
            return v;
        }


        /**
         * Position 0 returns the ongoing fragment and any other position the completed one; every
         * call returns the same two instances.
         */
        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                if (!jobOngoingFragment.isAdded()) {
                    fragments.add(jobOngoingFragment);
                }
                return jobOngoingFragment;
            } else {
                if (!jobCompletedFragment.isAdded()) {
                    fragments.add(jobCompletedFragment);
                }
                return jobCompletedFragment;
            }
        }

    }

    /**
     * Animates a view's layout size linearly between two sizes by rewriting its layout params on
     * each frame, so the final size stays after the animation ends.
     */
    public class ResizeAnimation extends Animation {
        private final float mFromHeight;
        private final float mToHeight;

        private final float mFromWidth;
        private final float mToWidth;

        private View mView;

        /**
         * Duration defaults to 300 ms; every caller in this class sets 600 ms after construction.
         */
        public ResizeAnimation(View v, float fromWidth, float fromHeight, float toWidth, float toHeight) {
            mToHeight = toHeight;
            mToWidth = toWidth;
            mFromHeight = fromHeight;
            mFromWidth = fromWidth;
            mView = v;
            setDuration(300);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Linear step: going from 1200 to 700, interpolatedTime 0.5 gives 950. The int cast
            // drops any fraction.
            float height =
                    (mToHeight - mFromHeight) * interpolatedTime + mFromHeight;
            float width = (mToWidth - mFromWidth) * interpolatedTime + mFromWidth;
            ViewGroup.LayoutParams p = mView.getLayoutParams();
            p.height = (int) height;
            p.width = (int) width;
            // requestLayout applies the new params on the next layout pass.
            mView.requestLayout();
        }
    }
}
