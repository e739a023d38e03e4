/*
 * Shows dispatch jobs on two tabbed pages, ongoing and completed, beside a month calendar, and
 * fetches the job lists from a web API in a background task. Resume, tab changes, typed or
 * submitted searches, the sort dialog, calendar taps, month arrows, the refresh item and push
 * refreshes each set shared fields and then start a GetJobsAPICall. Fields include the offset
 * mult, getAllMonth, firstLoad, calButtonPressed, jobStateId, query and the sort settings, and the
 * task reads them while it runs. Each fetch is paired with a 30-second watchdog on jobHandler that
 * cancels a task still running and dismisses the progress dialog. onPostExecute splits the result
 * by job state and filters it to the selected day. It then hands the day's list to the visible
 * page and repaints calendar marks through updateCalendar, while ResizeAnimation shrinks or
 * restores the bottom layout to reveal or hide the calendar.
 */
package vallatra.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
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
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.astuetz.PagerSlidingTabStrip;
import com.disegnator.robotocalendar.RobotoCalendarView;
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
import vallatra.activity.JobDispatchMapActivity;
import vallatra.activity.MainDrawerActivity;
import vallatra.classes.Job;
import vallatra.database.DatabaseHandlerJobs;
import vallatra.utils.Constants;
import vallatra.utils.GPSTracker;
import vallatra.utils.WebAPI;

import org.telegram.messenger.ApplicationLoader;

import timber.log.Timber;

/**
 * Implements RobotoCalendarListener, so day taps and month-arrow taps on the calendar each start a
 * new fetch.
 */
public class JobDispatchFragment extends Fragment implements RobotoCalendarView.RobotoCalendarListener {
	/**
	 * Tab titles; the pager adapter takes its page count and labels from this list, so
	 * onViewCreated fills it before setAdapter.
	 */
	private final List<String> TITLES = new ArrayList<>();
	List<Fragment> fragments = new Vector<>();
	private Activity mActivity;
	private ViewPager pager;
	private PagerSlidingTabStrip tabs;
	private MyPagerAdapter adapter;
	/**
	 * Jobs that updateCalendar marks on the calendar; it is replaced by the whole-month result or
	 * rebuilt from the selected day's matches.
	 */
	List<Job> jobList = new ArrayList<>();
	DatabaseHandlerJobs dbUpdateJobs;
	private Calendar cal;
	private Calendar currentCalendar;
	private int day;
	private int month;
	private int year;
	EditText editsearch;
	SharedPreferences settings;
	final String PREFS_NAME = "MyPrefsFile";
	/**
	 * Sort column and order sent to the API; the sort dialog stores 2 for spinner item 0 and 4
	 * otherwise, and order 0 for ascending and 1 otherwise, persisting both as "sort_column" and
	 * "sort_order".
	 */
	int sortCol = 4, sortOrder = 1;
	String query = "";
	/**
	 * mult is the page offset passed to getJobList, set to 0 by most paths before a fresh fetch;
	 * selectedTab is 0 for the ongoing page and 1 for the completed page.
	 */
	int mult = 0, selectedTab = 0;
	/**
	 * True while the search action view is expanded; onPreExecute then skips showing the progress
	 * dialog.
	 */
	boolean getJobFromSearchBoolean = false;
	/**
	 * Watchdog handler and runnable of the most recently started fetch; every fetch path
	 * overwrites both.
	 */
	private Handler jobHandler;
	private Runnable jobRunnable;
	boolean endOfList;
	SweetAlertDialog pd;
	RobotoCalendarView calendarLayout;
	java.util.Date selectedDate;
	AlertDialog alert;
	Menu actionBarMenu;
	List<Job> onGoingJobList = new ArrayList<>();
	List<Job> completedJobList = new ArrayList<>();
	List<Job> refinedCompletedJoblist = new ArrayList<>();
	List<Job> refinedOnGoingJoblist = new ArrayList<>();
	Calendar jobCalendar;
	/**
	 * 1-based month (1 to 12) that, together with year, sets the date range of a whole-month
	 * fetch.
	 */
	int selecedCalendarMonth = 0;
	/**
	 * Months offset from today; updateCalendar adds it to the current date to choose which month
	 * the calendar draws.
	 */
	private int currentMonthIndex;
	RelativeLayout bottomLayout;
	/**
	 * viewHeight is the bottom layout's height recorded when the calendar is opened; resizeHeight
	 * is the target height with the calendar showing.
	 */
	float viewHeight,resizeHeight;
	boolean firstCalendarTap, calendarOpen;
	/**
	 * Comma-separated job states requested: "1,3,9" for the ongoing tab, "5" for completed,
	 * "1,3,9,5" during a whole-month fetch; onPostExecute checks it to decide which lists to
	 * clear.
	 */
	String jobStateId;
	private ImageButton calendarButton;
	public GPSTracker fusedLocationService;
	private EditText et;
	private GPSTracker gps;
	/**
	 * The two page fragments are created once and the adapter returns these same instances, so
	 * calls made on them reach the pages the pager shows.
	 */
	JobOngoingFragment jobOngoingFragment = new JobOngoingFragment();
	JobCompletedFragment jobCompletedFragment = new JobCompletedFragment();
	boolean receivedFromPushBoolean = false;
	int pushJobId = 0;
	/**
	 * When getAllMonth is true the next fetch covers the whole selected month for all states;
	 * onPostExecute sets it back to false.
	 */
	boolean getAllMonth = false, viewCreatedBool = false;
    /**
     * True until the first fetch after a resume, view creation, submitted search or sort
     * completes; it blocks fetching on tab swipes and steers onPostExecute into its day-filter
     * branch.
     */
    boolean firstLoad;
    public JobDispatchFragment() {

    }

    /**
     * Keeps the activity reference that the other callbacks, the task and the watchdog's
     * runOnUiThread call all use.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

	/**
	 * Records the pushed job id; -1 leaves the previous value in place.
	 */
	public void receivedFromPush(int jobId){
		Timber.d("mactivity null:" + mActivity + "get activity:" + getActivity());
		if (jobId != -1)
			pushJobId = jobId;
	}

	/**
	 * Clears the visible page's list and jobList, then fetches again from offset 0 with whatever
	 * date, query and sort fields are already set.
	 */
	public void receivedFromPushAndRefresh() {
		Timber.d("mactivity null:" + mActivity + "get activity:" + getActivity());
		if (selectedTab == 0)
			jobOngoingFragment.clearJobList();
		else
			jobCompletedFragment.clearJobList();

		jobList.clear();

		mult = 0;
		Timber.d("get jobs api call 22");
		// The task reads mult and the other shared fields when it runs, so they must be set before
		// execute().
		final AsyncTask getJobsAPICall = new GetJobsAPICall().execute();
		jobHandler = new Handler();
		jobRunnable = new Runnable() {

			@Override
			public void run() {
				// After the delay, a task still RUNNING is cancelled with interruption allowed,
				// and the dialog dismissal is routed through runOnUiThread.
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
		// 30000 ms is 30 seconds; onPostExecute removes this callback when the result arrives
		// first.
		jobHandler.postDelayed(jobRunnable, 30000);


	}

    /**
     * When the ongoing page is shown and the fragment is attached, a pushed job whose dispatch id
     * is not in jobList is stored, synced to the device calendar and passed to the ongoing page.
     * It is added to jobList only if it falls in the calendar's current month.
     */
    public void receivedFromPush(Job jobObject){
        pushJobId = jobObject.getDispatchJobId();
        Timber.d("job mactivity null:" + mActivity + "get activity:" + getActivity());
        if (selectedTab == 0 && mActivity != null)
        {
            boolean existBool = false;
            // Linear scan over jobList; any matching dispatch id marks the job as already present.
            for (int i = 0; i < jobList.size(); i++) {
                if (jobObject.getDispatchJobId() == jobList.get(i).getDispatchJobId())
                    existBool = true;
            }

            if (!existBool) {
            	// The scheduled time must parse as "yyyy-MM-dd'T'HH:mm:ss"; a parse failure is
            	// caught, leaves startDate null and skips jobList. The database add and page
            	// update below still run.
            	SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
						"yyyy-MM-dd'T'HH:mm:ss");
				java.util.Date startDate = null;
				try {
					startDate = simpleDateFormat.parse(jobObject
							.getJobScheduledTime());

					String scheduledDateMonth = (String) DateFormat.format("MM",
							startDate);
					// Calendar.MONTH is 0-based, so adding 1 matches the parsed "MM" string: a
					// scheduled "07" equals MONTH 6 plus 1. Only the month is compared, not the
					// year.
					int currentMonth = currentCalendar.get(Calendar.MONTH) + 1;

					if (Integer.valueOf(scheduledDateMonth) == currentMonth)
						jobList.add(jobObject);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// add job to android calendar
                Timber.d("db add job 11");
                dbUpdateJobs.addJob(jobObject);
				// Start and end are built from the same parsed instant, so both times passed to
				// the calendar push are equal.
				if (startDate != null) {
					// create calendar start time and end time
					Calendar startTime = DateToCalendar(startDate);
					Calendar endTime = DateToCalendar(startDate);

					ApplicationLoader apL = ((ApplicationLoader) mActivity.getApplication());
					apL.pushAppointmentsToCalender(mActivity,
							jobObject.getDispatchJobId(), jobObject.getDesc(), "",
							jobObject.getStartLocation(), startTime.getTimeInMillis(),
							endTime.getTimeInMillis(), true, 30);
				}

				jobOngoingFragment.invalidateJobListFromPush(jobObject);
            }
        }


		// The toast is shown for every pushed job while attached, even one that was not added to
		// the list.
		if (mActivity != null)
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					Toast.makeText(mActivity.getApplicationContext(),
							"New job " + jobObject.getDesc()
									+ " had been assigned to you.",
							Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
				}
			}
		});

        // Redraws calendar marks from jobList, so a job added above gets its day marked.
        updateCalendar();

    }

    /**
     * Forwards the changed job to the ongoing page only while tab 0 is shown, then redraws the
     * calendar marks.
     */
    public void clearAndRefreshJobList(Job job, int jobId, int jobStatus) {
        Timber.d("job fragment selected job:" + job.getJobStateId());

        if (selectedTab == 0)
            jobOngoingFragment.invalidateJobList(job, jobId, jobStatus);

        updateCalendar();
    }


	/**
	 * Every resume fetches the whole selected month from offset 0 with firstLoad set.
	 * onPostExecute then filters the result to the selected day for the page and stores the full
	 * result in jobList for the calendar marks.
	 */
	@Override
	public void onResume() {
		super.onResume();
        firstLoad = true;
        getAllMonth = true;
		calButtonPressed = false;
		mult = 0;
		final AsyncTask getJobsAPICall = new GetJobsAPICall().execute();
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
	 * Builds the progress dialog, calendar and date fields that GetJobsAPICall and updateCalendar
	 * read; in the fragment lifecycle this runs before onViewCreated and onResume start any fetch.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		pd = new SweetAlertDialog(mActivity,
				SweetAlertDialog.PROGRESS_TYPE);
		pd.getProgressHelper().setBarColor(
				Color.parseColor("#A5DC86"));
		pd.setTitleText("Fetching Job...");
		pd.setCancelable(false);

		viewCreatedBool = true;
		gps = new GPSTracker(mActivity);
		// The ongoing states are requested until a tab change or whole-month fetch sets jobStateId
		// again.
		jobStateId = "1,3,9";
        dbUpdateJobs = new DatabaseHandlerJobs(getActivity());
		firstCalendarTap = false;
        // Reads every stored job only to log how many there are.
        Timber.d("dbUpdateJobs size 00:"+  dbUpdateJobs.getAllJobs().size());
		// Restore preferences from Shared Preferences
		settings = mActivity.getSharedPreferences(PREFS_NAME, 0);

		((MainDrawerActivity) getActivity()).getSupportActionBar().setTitle(
				"Dispatch Job");
		setHasOptionsMenu(true);

		final View v = inflater.inflate(R.layout.activity_job_tabs, container,
				false);

		calendarButton = (ImageButton) v.findViewById(R.id.imageButton1);

		bottomLayout = (RelativeLayout) v.findViewById(R.id.bottomLayout);
		calendarLayout = (RobotoCalendarView) v
				.findViewById(R.id.robotoCalendarPicker);
		calendarLayout.setRobotoCalendarListener(this);

		// The calendar starts on today's month: offset 0, today selected, and a 1-based month for
		// the range fetch.
		currentMonthIndex = 0;

		currentCalendar = Calendar.getInstance(Locale.getDefault());
		calendarLayout.markDayAsCurrentDay(currentCalendar.getTime());
		selectedDate = currentCalendar.getTime();

		selecedCalendarMonth = currentCalendar.get(Calendar.MONTH) + 1;

		Timber.d("selected Calendar Month:"+selecedCalendarMonth);
		// Today's day, 0-based month and year; onPostExecute resets cal and jobCalendar from these
		// three fields after each fetch.
		cal = Calendar.getInstance();
		day = cal.get(Calendar.DAY_OF_MONTH);
		month = cal.get(Calendar.MONTH);
		year = cal.get(Calendar.YEAR);

		et = (EditText) v.findViewById(R.id.editText);
		jobCalendar = Calendar.getInstance();
		Timber.d("selected Calendar year:"+year);

        // Draws the month and marks the days of whatever jobList already holds.
        updateCalendar();

		return v;
	}

	/**
	 * Sets up the two tabs and the pager; a tab change switches jobStateId and clears that page's
	 * list, but fetches only when neither a search nor the first load is in progress.
	 */
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
		firstLoad = true;
		firstCalendarTap = true;

		tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
		pager = (ViewPager) view.findViewById(R.id.pager);
		getAllMonth = true;
		TITLES.clear();
		TITLES.add("ON GOING");
		TITLES.add("COMPLETED");

		Display display = mActivity.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		final int width = size.x;
		// Half the screen width in pixels, passed to the tab strip together with the pager.
		int halfWidth = width / 2;

		adapter = new MyPagerAdapter(getChildFragmentManager(), mActivity);

		pager.setAdapter(adapter);
		// Converts 8 dp to pixels for the gap between pages, for example 16 px at a display
		// density of 2.
		final int pageMargin = (int) TypedValue
				.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources()
						.getDisplayMetrics());
		pager.setPageMargin(pageMargin);
		pager.requestDisallowInterceptTouchEvent(true);
		Timber.d("screen width:" + halfWidth);
		tabs.setViewPager(pager, halfWidth);

		tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// A new tab restarts paging at offset 0 and asks for that tab's states: "1,3,9"
				// for ongoing, "5" for completed.
				selectedTab = position;
				mult = 0;

				if (selectedTab == 0) {
					jobOngoingFragment.clearJobList();
					jobStateId = "1,3,9";
				} else {
					jobCompletedFragment.clearJobList();
					jobStateId = "5";
				}

				// While the search view is expanded or before the first fetch has finished, a
				// swipe only clears the page and switches states without fetching.
				if (!searchBool && !firstLoad) {
					calButtonPressed = false;
					final AsyncTask getJobsAPICall = new GetJobsAPICall()
							.execute();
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

		});

		Timber.d("get jobs api call 11");


		// Opens on the ongoing page.
		pager.setCurrentItem(0);


	}

	/**
	 * Fetches from the given page offset and keeps the query, date and sort fields as they stand.
	 */
	public void reloadJobList(int jobMult) {
		mult = jobMult;
		Timber.d("get jobs api call 22");
		calButtonPressed = false;
		final AsyncTask getJobsAPICall = new GetJobsAPICall().execute();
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
	 * Wires the search box, calendar toggle, hidden sort dialog, refresh and add items to the
	 * shared fetch state.
	 */
	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
		// Clearing first keeps items from being added twice when the options menu is built again.
		menu.clear();
		inflater.inflate(R.menu.job_dispatch_list_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
		actionBarMenu = menu;
		RelativeLayout relativeLayout = (RelativeLayout) MenuItemCompat
				.getActionView(menu.findItem(R.id.menu_search));
		editsearch = (EditText) relativeLayout
				.findViewById(R.id.searchEditText);

		editsearch.addTextChangedListener(textWatcher);
		editsearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Only the keyboard's search action starts a fetch, and returning true consumes
				// it; other actions return false.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					Timber.d("0000 searching editsearch");
					calButtonPressed = false;
					mult = 0;
					// The lines below reload the sort settings, falling back to column 0 and order
					// 1 when nothing has been stored.
					endOfList = false;

					// Restore preferences from Shared Preferences
					if (settings.contains("sort_column"))
						sortCol = settings.getInt("sort_column", 0);
					else
						sortCol = 0;
					query = editsearch.getText().toString();

					if (settings.contains("sort_order"))
						sortOrder = settings.getInt("sort_order", 0);
					else
						sortOrder = 1;

					// firstLoad sends the result through onPostExecute's day-filter branch and
					// passes true as the page's first-load flag.
					firstLoad = true;
					if (selectedTab == 0) {
						jobOngoingFragment.clearJobList();
					} else {
						jobCompletedFragment.clearJobList();
					}
					Timber.d("get jobs api call 44");

					final AsyncTask getJobsAPICall = new GetJobsAPICall()
							.execute();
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
				}
				return false;
			}

		});

		// Expanding the search view turns on search mode and shows the keyboard. Collapsing it
		// clears the query and search flags, closes the drawer, hides the keyboard and re-adds
		// this same fragment instance to the activity's content frame in a back-stack transaction.
		MenuItemCompat.setOnActionExpandListener(
				menu.findItem(R.id.menu_search),
				new MenuItemCompat.OnActionExpandListener() {
					@Override
					public boolean onMenuItemActionCollapse(MenuItem item) {
						getJobFromSearchBoolean = false;
						searchBool = false;
						editsearch.setText("");
						query = "";

						((MainDrawerActivity) mActivity).closeDrawer();

						InputMethodManager imm = (InputMethodManager) mActivity
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(editsearch.getWindowToken(),
								0);

						FragmentTransaction fragmentTransaction = ((FragmentActivity) mActivity)
								.getSupportFragmentManager().beginTransaction();
						JobDispatchFragment frg = JobDispatchFragment.this;
						onDestroy();
						fragmentTransaction.remove(JobDispatchFragment.this);

						fragmentTransaction
								.replace(((MainDrawerActivity) mActivity)
										.getContentFrame(), frg);
						fragmentTransaction.addToBackStack(null);
						fragmentTransaction.commit();

						return true; // Return true to collapse action view
					}

					@Override
					public boolean onMenuItemActionExpand(MenuItem item) {

						getJobFromSearchBoolean = true;
						editsearch.requestFocus();
						searchBool = true;
						InputMethodManager imm = (InputMethodManager) mActivity
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.toggleSoftInput(
								InputMethodManager.SHOW_FORCED,
								0);

						return true; // Return true to expand action view
					}

				});

		android.view.MenuItem calendarMenuItem = menu
				.findItem(R.id.menu_calendar);
		calendarMenuItem
				.setOnMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener() {

					// Toggles the calendar. Opening shrinks the bottom layout by the calendar's
					// height, for example 1200 px minus 500 px animates to 700 px. Closing
					// animates back to viewHeight. Returning false leaves the menu click to
					// default handling.
					@Override
					public boolean onMenuItemClick(
							android.view.MenuItem menuItem) {
						// show or hide the calendar by resizing the bottom view
						if (!calendarOpen) {
							// While firstCalendarTap is true, each opening tap records the current
							// height as the full height restored on close.
							if (firstCalendarTap)
								viewHeight = bottomLayout.getHeight();

							resizeHeight = bottomLayout.getHeight()
									- calendarLayout.getHeight();
							Log.i("", "bottom layout height 00:"
									+ bottomLayout.getHeight()
									+ "calendar layout height:"
									+ calendarLayout.getHeight());
							ResizeAnimation a = new ResizeAnimation(
									bottomLayout, bottomLayout.getWidth(),
									bottomLayout.getHeight(),
									bottomLayout.getWidth(), resizeHeight);
							a.setDuration(600);
							bottomLayout.startAnimation(a);
						} else {
							Log.i("", "bottom layout height 11:"
									+ bottomLayout.getHeight()
									+ "calendar layout height:"
									+ calendarLayout.getHeight());
							ResizeAnimation a = new ResizeAnimation(
									bottomLayout, bottomLayout.getWidth(),
									bottomLayout.getHeight(),
									bottomLayout.getWidth(), viewHeight);
							a.setDuration(600);
							bottomLayout.startAnimation(a);
						}

						calendarOpen = !calendarOpen;
						return false;
					}

				});

		android.view.MenuItem sortMenuItem = menu.findItem(R.id.menu_sort);
		// The sort item is hidden here; its listener below still builds the dialog if the item is
		// clicked.
		sortMenuItem.setVisible(false);
		sortMenuItem
				.setOnMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(
							android.view.MenuItem menuItem) {
						LayoutInflater inflater = mActivity
								.getLayoutInflater();
						View alertView = inflater.inflate(
								R.layout.alert_sort_job, null);

						final Spinner sortSpinner = (Spinner) alertView
								.findViewById(R.id.sort_spinner);
						final RadioButton asecRadioButton = (RadioButton) alertView
								.findViewById(R.id.radioAces);
						final RadioButton descRadioButton = (RadioButton) alertView
								.findViewById(R.id.radioDesc);
						Button sortButton = (Button) alertView
								.findViewById(R.id.sort);

						// Spinner item 0 stands for sort column 2; any other column shows item 1.
						if (sortCol == 2)
							sortSpinner.setSelection(0);
						else
							sortSpinner.setSelection(1);

						sortSpinner
								.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

									@Override
									public void onItemSelected(
											AdapterView<?> parent, View view,
											int pos, long id) {

										// Spinner position 3 relabels the two radio buttons ON and
										// OFF; every other position uses Ascending and Descending.
										if (pos == 3) {
											asecRadioButton.setText("ON");
											descRadioButton.setText("OFF");
										} else {
											asecRadioButton.setText("Ascending");
											descRadioButton
													.setText("Descending");
										}
									}

									@Override
									public void onNothingSelected(
											AdapterView<?> parent) {

									}

								});

						sortButton.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Spinner item 0 stores column 2 and any other item stores column
								// 4; the choice and the order are committed to preferences before
								// the lists are cleared and refetched.
								if (sortSpinner.getSelectedItemPosition() == 0) {
									sortCol = 2;
								} else {
									sortCol = 4;
								}

								SharedPreferences.Editor editor = settings.edit();
								if (asecRadioButton.isChecked()) {
									sortOrder = 0;
								} else {
									sortOrder = 1;
								}
								editor.putInt("sort_column", sortCol);
								editor.putInt("sort_order", sortOrder);
								editor.commit();
								alert.dismiss();
								calButtonPressed = false;
								mult = 0;
								query = "";
								endOfList = false;
								firstLoad = true;
								if (selectedTab == 0) {
									jobOngoingFragment.clearJobList();
								} else {
									jobCompletedFragment.clearJobList();
								}

								// Sorting by column 2 needs a location, so without one the GPS
								// settings alert is shown and no fetch starts; the page list has
								// already been cleared.
								if (sortCol == 2 && !gps.canGetLocation()) {
									gps.showSettingsAlert();
								} else {
									Timber.d("get jobs api call 55");
									final AsyncTask getJobsAPICall = new GetJobsAPICall()
											.execute();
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
													if (pd != null
															&& pd.isShowing()) {
														pd.dismiss();
													}
												}
											});
										}
									};
									jobHandler.postDelayed(jobRunnable, 30000);

								}
							}
						});
						Button cancelButton = (Button) alertView
								.findViewById(R.id.cancel);
						cancelButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								alert.dismiss();
							}
						});
						AlertDialog.Builder builder = new AlertDialog.Builder(
								mActivity);
						builder.setView(alertView);

						alert = builder.create();
						alert.show();

						return false;
					}

				});

		android.view.MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
		refreshMenuItem
				.setOnMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(
							android.view.MenuItem menuItem) {

						// Refresh clears the visible page and jobList, then refetches from offset
						// 0 with the current date, query and sort fields.
						if (selectedTab == 0) {
							jobOngoingFragment.clearJobList();
						} else {
							jobCompletedFragment.clearJobList();
						}
						jobList.clear();

						mult = 0;

						Timber.d("get jobs api call 22");
						final AsyncTask getJobsAPICall = new GetJobsAPICall()
								.execute();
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

		android.view.MenuItem addMenuItem = menu.findItem(R.id.menu_add);

		addMenuItem
				.setOnMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(
							android.view.MenuItem menuItem) {
						// Opens the map activity with a null "job" extra, then applies the
						// open_next and close_main transition.
						Intent i = new Intent().setClass(mActivity,
								JobDispatchMapActivity.class);
						Bundle mBundle = new Bundle();
						Job job = null;
						mBundle.putParcelable("job", job);
						i.putExtras(mBundle);
						// Make the transition
						mActivity.startActivity(i);
						mActivity.overridePendingTransition(R.anim.open_next,
								R.anim.close_main);
						return true;
					}

				});
	}

	/**
	 * Set only by the month arrows; after that fetch, onPostExecute re-fits the bottom layout to
	 * the calendar's new height.
	 */
	boolean calButtonPressed = false;

	private Handler textHandler = new Handler();
	/**
	 * True while the search action view is expanded; it blocks fetching on tab swipes.
	 */
	boolean searchBool = false;

	// runs the search a short while after the user stops typing
	private Runnable textRunnable = new Runnable() {

		@Override
		public void run() {
			Timber.d("0000 searching text runnable");
			mActivity.setProgressBarIndeterminateVisibility(Boolean.TRUE);
			calButtonPressed = false;
			mult = 0;
			endOfList = false;

			// Reloads the stored sort settings the same way as the keyboard search path. firstLoad
			// is left unchanged, so a later typed search takes the day-filter branch only when
			// getAllMonth is false.
			if (settings.contains("sort_column"))
				sortCol = settings.getInt("sort_column", 0);
			else
				sortCol = 0;

			if (settings.contains("sort_order"))
				sortOrder = settings.getInt("sort_order", 0);
			else
				sortOrder = 1;

			if (selectedTab == 0) {
				jobOngoingFragment.clearJobList();
			} else {
				jobCompletedFragment.clearJobList();
			}
			Timber.d("get jobs api call 33");

			final AsyncTask getJobsAPICall = new GetJobsAPICall().execute();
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

	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {

			// The search text is lowercased with the default locale before it becomes the query.
			String text = editsearch.getText().toString().toLowerCase(
					Locale.getDefault());
			Timber.d("text watcher aafter text change:" + text);

			// Each change cancels the pending search and reposts it 500 ms later, so one search
			// runs half a second after typing stops; emptying the box schedules nothing and leaves
			// query as it was.
			if (text.length() > 0) {
				query = text;
				textHandler.removeCallbacks(textRunnable);
				textHandler.postDelayed(textRunnable, 500);
			}
		}
	};

	/**
	 * Selecting a day turns off the whole-month mode, so the next fetch asks only for this day in
	 * the current tab's states. It also closes the calendar back to viewHeight.
	 */
	@Override
	public void onDateSelected(java.util.Date date) {
		getAllMonth = false;
		selectedDate = date;
		calendarLayout.markDayAsSelectedDay(selectedDate);

		// The "MM" string is 1-based, so "03" becomes month 2 to match the 0-based Calendar field
		// used later.
		String monthStr = (String) DateFormat.format("MM", date);
		String yearStr = (String) DateFormat.format("yyyy", date);
		String dayStr = (String) DateFormat.format("dd", date);

		Timber.d("year String:" + yearStr);
		year = Integer.valueOf(yearStr);
		month = Integer.valueOf(monthStr) - 1;
		day = Integer.valueOf(dayStr);

		if (selectedTab == 0) {
			jobOngoingFragment.clearJobList();
		} else {
			jobCompletedFragment.clearJobList();
		}

		calendarOpen = false;
		ResizeAnimation a = new ResizeAnimation(bottomLayout,
				bottomLayout.getWidth(), bottomLayout.getHeight(),
				bottomLayout.getWidth(), viewHeight);
		a.setDuration(600);
		bottomLayout.startAnimation(a);
		calButtonPressed = false;
		final AsyncTask getJobsAPICall = new GetJobsAPICall().execute();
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
	 * Advances the shown month; December wraps to January of the next year (12 becomes 1 and year
	 * is incremented). It then fetches the whole new month with calButtonPressed set.
	 */
	@Override
	public void onRightButtonClick() {
		currentMonthIndex++;

		if (selecedCalendarMonth == 12) {
			selecedCalendarMonth = 1;
			year++;
		} else {
			selecedCalendarMonth++;
		}

		// After the first load, a whole-month result only replaces jobList and the calendar marks;
		// the page lists are left as they were.
		getAllMonth = true;
		calButtonPressed = true;
		mult = 0;
		Timber.d("get jobs api call 22");
		final AsyncTask getJobsAPICall = new GetJobsAPICall().execute();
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
		// January wraps back to December of the previous year (1 becomes 12 and year is
		// decremented).
		if (selecedCalendarMonth == 1) {
			selecedCalendarMonth = 12;
			year--;
		} else
			selecedCalendarMonth--;

		calButtonPressed = true;
		getAllMonth = true;
		mult = 0;
		Timber.d("get jobs api call 22");
		final AsyncTask getJobsAPICall = new GetJobsAPICall().execute();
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

	public class MyPagerAdapter extends FragmentPagerAdapter {

		private Context mContext;

		/**
		 * Pages come from the child fragment manager; mContext is used only to build tab title
		 * views.
		 */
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
		 * Adds a TextView holding the tab title, set to 200 px wide, at index 0 of the pager and
		 * returns it as the page object.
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
		 * Position 0 returns the ongoing fragment and any other position the completed one; each
		 * call also appends the returned fragment to fragments.
		 */
		@Override
		public Fragment getItem(int pos) {

			if (pos == 0) {
				fragments.add(jobOngoingFragment);
				return jobOngoingFragment;
			}
			else {
				fragments.add(jobCompletedFragment);
				return jobCompletedFragment;
			}
		}
	}

	/**
	 * Runs one job-list request: onPreExecute shows progress, doInBackground queries either the
	 * selected month or the selected day, and onPostExecute splits, filters and distributes the
	 * result.
	 */
	class GetJobsAPICall extends AsyncTask<String, String, List<Job>> {

		private Handler watchHandler;
		private Runnable watchRunnable;

		/**
		 * Shows the progress dialog unless the search view is open.
		 */
		protected void onPreExecute() {

			if (!getJobFromSearchBoolean)
				pd.show();

			viewCreatedBool = false;

			// The caller arms this request's watchdog right after execute() returns; this posted
			// runnable picks it up once it has.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					// The posted runnable runs after the caller has assigned its own handler and
					// runnable, so this task captures the watchdog armed for it.
					watchHandler = jobHandler;
					watchRunnable = jobRunnable;
				}
			});
		}

		/**
		 * Builds the request from stored ids and the shared fields; any exception from the API is
		 * caught and leaves the result null.
		 */
		protected List<Job> doInBackground(String... args) {

			SharedPreferences prefs = mActivity.getSharedPreferences(PREFS_NAME,
					0);

			String applicationID = prefs.getString("application_id", "");
			String sessionID = prefs.getString("session_id", "");
			int serverID = prefs.getInt("server_id", 0);
			// Both range dates are sent as "dd-MM-yyyy" in the device's time zone.
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
			sdf.setTimeZone(TimeZone.getDefault());

			List<Job> jsonObjs = null;

			if (getAllMonth) {
				Timber.d("jobCalendar current month:" + selecedCalendarMonth);
				Timber.d("jobCalendar 121200:" + String.valueOf(cal));
				Timber.d("jobCalendar 121211:" + jobCalendar);
				Timber.d("jobCalendar 121222:" + year);
				// Calendar months are 0-based, so selecedCalendarMonth minus 1 is the shown month
				// and selecedCalendarMonth itself is the next month. For 12 the end month index is
				// 12, which Calendar's lenient default rolls to the 1st of January of year plus 1.
				jobCalendar.set(year, selecedCalendarMonth-1, 1, 00, 00, 00);
				Calendar endDateCal = Calendar.getInstance();
				endDateCal.set(year, selecedCalendarMonth, 1, 00, 00, 00);
				Timber.d("jobCalendar start date:" + jobCalendar.getTime());
				Timber.d("jobCalendar end date:" + endDateCal.getTime());

				// A whole-month fetch asks for all four states and overwrites jobStateId, so
				// onPostExecute clears both lists. The value stays until onPageSelected sets it
				// again.
				jobStateId = "1,3,9,5";
				WebAPI mAPIService = null;

				// With no location from the activity's fusedLocationService, 0.0 and 0.0 are sent;
				// otherwise its latitude and longitude are read.
				try {
					// Create our service
					mAPIService = new WebAPI();
					new APIRetrievalHandler(getContext());

					// Get jobs list by latlng
					jsonObjs = ((MainDrawerActivity) mActivity).fusedLocationService
							.getLocation() == null ? mAPIService.getJobList(
							applicationID, String.valueOf(-1), jobStateId,
							serverID, sessionID, query, mult, sortCol,
							sortOrder, 0.0, 0.0, sdf.format(jobCalendar.getTime()),
							sdf.format(endDateCal.getTime()), getAllMonth) : mAPIService.getJobList(
							applicationID, String.valueOf(-1), jobStateId,
							serverID, sessionID, query, mult, sortCol,
							sortOrder,
							((MainDrawerActivity) mActivity).fusedLocationService
									.getLocation().getLatitude(),
							((MainDrawerActivity) mActivity).fusedLocationService
									.getLocation().getLongitude(), sdf.format(jobCalendar.getTime()),
							sdf.format(endDateCal.getTime()), getAllMonth);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else {
				// Day fetch: the year comes from selectedDate and the month and day from the
				// fields onDateSelected or onCreateView set. No end date is sent, and the
				// coordinates come from Constants.
				jobCalendar.set(Integer.valueOf((String) DateFormat.format("yyyy", selectedDate)), month, day, 00, 00, 00);

				try {
					// Create our service
					WebAPI mAPIService = null;
					mAPIService = new WebAPI();
					new APIRetrievalHandler(getContext());

					jsonObjs = mAPIService
							.getJobList(applicationID, String.valueOf(-1),
									jobStateId, serverID, sessionID, query, mult,
									sortCol, sortOrder, Constants.current_lat, Constants.current_lon,
									sdf.format(jobCalendar.getTime()), "", getAllMonth);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			return jsonObjs;
		}

		/**
		 * Runs on the UI thread after the request finishes and updates lists, page, tab counts and
		 * calendar from the result.
		 */
		protected void onPostExecute(List<Job> result) {
			// dismiss the dialog once got all details

			mActivity.setProgressBarIndeterminateVisibility(Boolean.FALSE);
			endOfList = false;
			// Removes the watchdog armed for this request.
			if (watchHandler != null)
				watchHandler.removeCallbacks(watchRunnable);
			// cal and jobCalendar are reset from the year, month and day fields; the month arrows
			// may have changed year.
			cal.set(year, month, day);
			jobCalendar.set(year, month, day);

            // The dialog is dismissed only while the activity is not finishing, and any exception
            // from dismissal is swallowed.
            if (pd != null && pd.isShowing()) {
                try {

                    if (!mActivity.isFinishing()) {
                        pd.dismiss();
                    }

                } catch (Exception e) {
                }
            }

            // a failed request yields no jobs
            if (result == null)
                result = new ArrayList<>();

            // A fetch replaces only the lists of the states it asked for: "1,3,9" the ongoing
            // list, "5" the completed list, "1,3,9,5" both.
            if (jobStateId.contains("1"))
                onGoingJobList.clear();
            if (jobStateId.contains("5"))
                completedJobList.clear();

			// States 1, 3 and 9 go to the ongoing list; every other state goes to the completed
			// list.
			for (int i = 0; i < result.size(); i++){
				Job jobA = result.get(i);
				if (jobA.getJobStateId() == 1 || jobA.getJobStateId() == 3 || jobA.getJobStateId() == 9) {
					onGoingJobList.add(jobA);
				}
				else{
					completedJobList.add(jobA);
				}

			}

			// The inner check repeats the outer condition. This branch covers a whole-month fetch
			// after the first load and leaves the refined lists and visible page unchanged.
			if (getAllMonth && !firstLoad){
				Timber.d("get all month 11:"+getAllMonth);
				if (getAllMonth) {
					jobList = result;
					updateCalendar();
				}
			}
			else {
				Timber.d("getallmonth:" + getAllMonth + "first load:" + firstLoad);
				// The day filter compares only the two-digit day of the month; with the selected
				// day "05", only jobs whose date's day is 05 are kept.
				String jobDay = (String) DateFormat.format("dd", selectedDate);
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy");

				refinedOnGoingJoblist.clear();
				jobList.clear();
				for (int i=0;i<onGoingJobList.size();i++){
					Job jobObject = onGoingJobList.get(i);
					java.util.Date scheduledDate = new java.util.Date();
					try {
						// getJobDate must parse as "dd-MM-yyyy"; on failure scheduledDate stays at
						// the current time, so the job is matched against today's day.
						scheduledDate = simpleDateFormat.parse(jobObject.getJobDate());
					} catch (ParseException e) {
						e.printStackTrace();
					}

					String scheduledDateDay = (String) DateFormat.format("dd", scheduledDate);

					if (Integer.valueOf(jobDay) == Integer.valueOf(scheduledDateDay)) {
						refinedOnGoingJoblist.add(jobObject);
						jobList.add(jobObject);
					}
				}

				refinedCompletedJoblist.clear();

				for (int i=0;i<completedJobList.size();i++){
					Job jobObject = completedJobList.get(i);
					java.util.Date scheduledDate = new java.util.Date();
					try {
						scheduledDate = simpleDateFormat.parse(jobObject.getJobDate());
					} catch (ParseException e) {
						e.printStackTrace();
					}

					String scheduledDateDay = (String) DateFormat.format("dd", scheduledDate);

					if (Integer.valueOf(jobDay) == Integer.valueOf(scheduledDateDay)) {
						refinedCompletedJoblist.add(jobObject);
						jobList.add(jobObject);
					}
				}

				// On a whole-month first load, jobList is replaced by the full result for the
				// calendar marks, dropping the day matches added above.
				if (getAllMonth) {
					jobList = result;
					updateCalendar();
				}

				// The ongoing page receives the current firstLoad flag and the completed page
				// receives true; endOfList is false at this point.
				if (selectedTab == 0) {
					jobOngoingFragment.reloadJobList(refinedOnGoingJoblist,
							firstLoad, endOfList, true);
				} else {
					jobCompletedFragment.reloadJobList(refinedCompletedJoblist,
							true, endOfList, true);
				}
				Timber.d("get all month 00:"+getAllMonth);
			}

			// Tab badges show the sizes of the day-filtered lists; after a month-arrow fetch they
			// still hold the previous day's counts.
			tabs.updateJob(refinedOnGoingJoblist.size(), refinedCompletedJoblist.size());

			// From here on fetches are single-day unless a path sets getAllMonth again.
			getAllMonth = false;

			if (firstLoad)
				firstLoad = false;

            // After a month-arrow fetch, posting waits for a layout pass so the calendar's height
            // reflects the new month's rows before the bottom layout is resized.
            if (calButtonPressed) {
                calButtonPressed = false;
                calendarLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        // Both branches below animate to exactly resizeHeight, since h + (r - h)
                        // and h - (h - r) both equal r; for example viewHeight 1200 and calendar
                        // height 560 give 640.
                        resizeHeight = viewHeight - calendarLayout.getHeight();
                        Log.i("", "resize height:" + resizeHeight
                                + "bottom layout height:"
                                + bottomLayout.getHeight() + "calendar layout:"
                                + calendarLayout.getHeight());
                        if (bottomLayout.getHeight() < resizeHeight) {
                            Log.i("", "bottom layout height:"
                                    + bottomLayout.getHeight()
                                    + "calendar layout height:"
                                    + calendarLayout.getHeight());
                            ResizeAnimation a = new ResizeAnimation(
                                    bottomLayout, bottomLayout.getWidth(),
                                    bottomLayout.getHeight(),
                                    bottomLayout.getWidth(),
                                    bottomLayout.getHeight()
                                            + (resizeHeight - bottomLayout
                                            .getHeight()));
                            a.setDuration(600);
                            bottomLayout.startAnimation(a);
                        } else {
                            Log.i("", "bottom layout height:"
                                    + bottomLayout.getHeight()
                                    + "calendar layout height:"
                                    + calendarLayout.getHeight());
                            ResizeAnimation a = new ResizeAnimation(
                                    bottomLayout, bottomLayout.getWidth(),
                                    bottomLayout.getHeight(),
                                    bottomLayout.getWidth(),
                                    bottomLayout.getHeight()
                                            - (bottomLayout.getHeight() - resizeHeight));
                            a.setDuration(600);
                            bottomLayout.startAnimation(a);
                        }
                    }
                });
            }
		}
	}

	public class ResizeAnimation extends Animation {

		private float mToHeight;
		private float mToWidth;

		private float mFromHeight;
		private float mFromWidth;

		private View mView;

		/**
		 * Stores the start and end sizes; the default 300 ms duration is replaced by the 600 ms
		 * that callers set.
		 */
		public ResizeAnimation(View v, float fromWidth, float fromHeight,
				float toWidth, float toHeight) {
			mToHeight = toHeight;
			mToWidth = toWidth;
			mFromHeight = fromHeight;
			mFromWidth = fromWidth;
			mView = v;
			setDuration(300);
		}

		/**
		 * Interpolates linearly on each frame and writes the result into the view's layout params;
		 * going from 1200 to 700 at time 0.5 gives 950.
		 */
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			float height = (mToHeight - mFromHeight) * interpolatedTime + mFromHeight;
			float width = (mToWidth - mFromWidth) * interpolatedTime + mFromWidth;
			ViewGroup.LayoutParams p = mView.getLayoutParams();
			p.height = (int) height;
			p.width = (int) width;
			mView.requestLayout();
		}
	}

	/**
	 * Reinitializes the calendar at today plus currentMonthIndex months, then marks each day in
	 * that month that has a job in jobList, and re-marks the selected date if it falls in the same
	 * month.
	 */
	private void updateCalendar() {
		currentCalendar = Calendar.getInstance(Locale.getDefault());
		currentCalendar.add(Calendar.MONTH, currentMonthIndex);
        calendarLayout.initializeCalendar(currentCalendar);

		java.util.Date currentDate = new java.util.Date();
		boolean ongoingJobExist = false, completedJobExist = false, existDate = false;
		Timber.d("update calendar job list:"+jobList.size());
		// Jobs are grouped by runs of the same day: a change of day marks the previous day and
		// starts a new group, and the last group is marked after the loop.
		for (int i=0;i<jobList.size();i++){

			Job jobObject = jobList.get(i);

			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
					"dd-MM-yyyy");
			java.util.Date scheduledDate = new java.util.Date();
			try {
				scheduledDate = simpleDateFormat.parse(jobObject
						.getJobDate());

				String scheduledDateMonth = (String) DateFormat.format("MM",
						scheduledDate);
				int currentMonth = currentCalendar.get(Calendar.MONTH) + 1;
				Timber.d("jobCalendar update calendar current month 00:" + currentMonth);
				Timber.d("jobCalendar update calendar current month 11:" + scheduledDate);
				Timber.d("jobCalendar update calendar current month 22:"
						+ scheduledDateMonth);
				// Only the month number is checked, not the year, so a job from the same month of
				// another year also matches.
				if (Integer.valueOf(scheduledDateMonth) == currentMonth) {
					if (!existDate) {
						currentDate = scheduledDate;
						existDate = true;
					} else {
						String cellDate = (String) DateFormat.format("dd",
								currentDate);
						String scheduledDateDay = (String) DateFormat.format("dd",
								scheduledDate);
						Timber.d("jobCalendar old job day:" + cellDate + "new job day:"
								+ scheduledDateDay);
						// All three state combinations use the same blue-circle style.
						if (Integer.valueOf(cellDate) != Integer
								.valueOf(scheduledDateDay)) {

							if (completedJobExist && ongoingJobExist)
								calendarLayout.markDayWithStyle(
										RobotoCalendarView.BLUE_CIRCLE,
										currentDate, 0);
							else if (completedJobExist && !ongoingJobExist) {
								calendarLayout.markDayWithStyle(
										RobotoCalendarView.BLUE_CIRCLE,
										currentDate, 0);
							} else if (ongoingJobExist && !completedJobExist) {
								calendarLayout.markDayWithStyle(
										RobotoCalendarView.BLUE_CIRCLE,
										currentDate, 0);
							}

							ongoingJobExist = false;
							completedJobExist = false;
							currentDate = scheduledDate;
						}
					}

					Timber.d("job.getJobStatus():" + jobObject.getJobStateId() + "job name:"
							+ jobObject.getDesc() + "job date:"
							+ jobObject.getJobDate());
					// State 5 counts as completed and any other state as ongoing for the current
					// day's group.
					if (jobObject.getJobStateId() == 5)
						completedJobExist = true;
					else
						ongoingJobExist = true;
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}

			System.out.println(scheduledDate);
		}

		if (completedJobExist && ongoingJobExist)
			calendarLayout.markDayWithStyle(RobotoCalendarView.BLUE_CIRCLE,
					currentDate, 0);
		else if (completedJobExist && !ongoingJobExist) {
			calendarLayout.markDayWithStyle(RobotoCalendarView.BLUE_CIRCLE,
					currentDate, 0);
		} else if (ongoingJobExist && !completedJobExist) {
			calendarLayout.markDayWithStyle(RobotoCalendarView.BLUE_CIRCLE,
					currentDate, 0);
		}

		// selectedDate is re-marked only when its month matches the drawn month, compared as
		// 1-based numbers.
		String selectedDateStr = (String) DateFormat.format("MM", selectedDate);
		int currentMonth = currentCalendar.get(Calendar.MONTH) + 1;

		if (Integer.valueOf(selectedDateStr) == currentMonth) {
			calendarLayout.markDayAsSelectedDay(selectedDate);
		}
	}

	/**
	 * Returns a Calendar in the default time zone and locale set to the given instant.
	 */
	public Calendar DateToCalendar(java.util.Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal;
	}


}
