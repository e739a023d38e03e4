/*
 * Lets the user choose a date and time window for one vehicle, fetches that vehicle's trips in the
 * window, lists them with check marks, and sends the checked trips to the server to get track
 * points that open on a map. Picker dialogs write into the selected date and time fields and the
 * which-button flags. The Get Track button, or picking a start date, rebuilds startCalendar and
 * endCalendar and runs GetTrackAPICall, whose onPostExecute replaces trackList, builds a reversed
 * copy and installs a fresh TracksAdapter. The draw button turns the checked trips into a JSON
 * array and runs GetTrackInfoAPICall, which stores the points on the application object and starts
 * TracksMapActivity. Each request arms a timeout on trackHandler that cancels the task and closes
 * the shared progress dialog pd; a normal finish removes that timeout.
 */
package vallatra.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.hollowsoft.library.fontdroid.CheckBox;
import com.vallatra.fleetmanager.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import vallatra.APIService.APIRetrieval;
import vallatra.APIService.APIRetrievalHandler;
import vallatra.APIService.APIRetrieval_;
import vallatra.activity.TracksMapActivity;
import vallatra.adapter.TracksAdapter;
import vallatra.adapter.VehicleStatusAdapter;
import vallatra.classes.Track_Fat_Points;
import vallatra.classes.Vehicle;
import vallatra.classes.VehicleMessages;
import vallatra.classes.VehicleTrack;
import vallatra.switchbutton.SwitchButton;
import vallatra.utils.Constants;
import vallatra.utils.WebAPI;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.telegram.messenger.ApplicationLoader;

import timber.log.Timber;

@EFragment
public class VehicleTrackFragment extends Fragment
{

	/**
	 * Set in onAttach, which runs before onCreateView. Dialogs, shared preferences and the
	 * background tasks all use it, so it must be set before any of them runs.
	 */
	Activity mActivity;
	/**
	 * The request window. It is rebuilt from the selected fields before each GetTrackAPICall and
	 * read in doInBackground on a worker thread.
	 */
	Calendar startCalendar, endCalendar;
	LinearLayout tripDetailsLayout;
    /**
     * Public so that code outside the fragment can reach the check-all box; changeSelectAllItem
     * changes it without touching each trip.
     */
    public CheckBox tripCheckAllkBox;


    ListView trackListView;
	private DatePickerDialog.OnDateSetListener mDateSetListener;
	private TimePickerDialog.OnTimeSetListener mTimeSetListener;


	Button startDateButton, endDateButton, startTimeButton, endTimeButton;

    /**
     * The one progress dialog shared by both tasks and every timeout runnable. Each task's
     * onPreExecute resets its title before showing it.
     */
    private SweetAlertDialog pd;

	/**
	 * Months are zero-based, as Calendar and DatePicker use them, so the button labels add 1 when
	 * they show them.
	 */
	int selectedStartDay, selectedEndDay, selectedStartMonth, selectedEndMonth, selectedStartYear, selectedEndYear;
	/**
	 * Hours are on a 24-hour clock. Before the user picks anything they default to 00:00 and
	 * 23:59, which covers the whole day.
	 */
	int startMin, startHour, endMin, endHour;
	/**
	 * These tell the shared date and time listeners which button opened the dialog. Each button
	 * click sets its own flag and clears the others it is paired with.
	 */
	Boolean startDateBool, endDateBool, startTimeBool, endTimeBool;

	RelativeLayout selectAllLayout;


	Button getTrackButton, drawTrackButton;
	TextView totalDistanceText, totalIdleTimeText,errorTextView;
	TextView txtAdd, txtLastActiity, txtName, txtSpeed;

	/**
	 * Null until the first non-empty result. The check listeners test for null before they call
	 * notifyDataSetChanged.
	 */
	TracksAdapter madapter;
	private VehicleStatusAdapter mAdapter;

	List<VehicleMessages> vehicleMessageList = new ArrayList<>();
	final String PREFS_NAME = "MyPrefsFile";
	APIRetrieval apiRetrieval;
	/**
	 * trackListDescending holds the same VehicleTrack objects as trackList in reverse order, so a
	 * check made through either list shows in both. Both lists are cleared and rebuilt on every
	 * fetch result.
	 */
	List<VehicleTrack> trackList = new ArrayList<>(), trackListDescending = new ArrayList<>();
	AlertDialog alert;
	/**
	 * True means the list shows in server order. It is reset to true on each load because the new
	 * adapter is built on trackList.
	 */
	boolean isAsec = true;
	Vehicle vehicle=null;
	/**
	 * Taken from vehicle.getUserId() in onCreateView and sent as the vehicle identifier in both
	 * requests.
	 */
	int selectedVehicleId=0;
    /**
     * Guard raised by changeSelectAllItem so that setting the check-all box from code does not
     * rewrite every trip's check state in onCheckedChanged.
     */
    boolean fromCheckAllFunction=false;
    /**
     * Hold the timeout of the latest request only. Each new request overwrites both fields, so
     * removeCallbacks in onPostExecute removes just the most recent runnable.
     */
    private Runnable trackRunnable;
    private Handler trackHandler;

    private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener()
    {
        public void onTimeSet(TimePicker view, int hourOfDay, int minute)
        {
        }
    };


    public VehicleTrackFragment()
	{
	}

	/**
	 * onCreateView reads a "vehicle" Parcelable from this same arguments bundle, so the caller
	 * must add it before the fragment's view is created.
	 */
	public static VehicleTrackFragment newInstance(int position, String title)
	{
		VehicleTrackFragment fragmentFirst = new VehicleTrackFragment();
		Bundle args = new Bundle();
		args.putInt("position", position);
		args.putString("title", title);
		fragmentFirst.setArguments(args);
		return fragmentFirst;
	}


    /**
     * Reports a screen view to the analytics tracker held by the application object. The cast
     * requires the application class to be ApplicationLoader.
     */
    @Override
	public void onStart()
	{
		super.onStart();
		// Get tracker.
		Tracker t = ((ApplicationLoader) mActivity.getApplication()).getDefaultTracker();
		String pageName = "Vehicle Track Screen";
		t.setScreenName(pageName);
		t.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}


	/**
	 * Builds the progress dialog, reads the vehicle, wires every button and listener, and sets the
	 * default window to today 00:00 through 23:59.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_vehicle_track, container, false);
		setHasOptionsMenu(true);
		pd = new SweetAlertDialog(mActivity, SweetAlertDialog.PROGRESS_TYPE);
        pd.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
		pd.setTitleText("Loading Tracks");
		pd.setCancelable(false);

        Bundle bundle=getArguments();
        // The Vehicle Parcelable is unmarshalled with the activity's class loader, so the bundle
        // can find the app's own class.
        bundle.setClassLoader(getActivity().getClassLoader());
        vehicle = bundle.getParcelable("vehicle");

        selectedVehicleId=vehicle.getUserId();

		startCalendar = Calendar.getInstance();
		endCalendar = Calendar.getInstance();


		tripDetailsLayout = (LinearLayout) v.findViewById(R.id.tripDetailLayout);
        errorTextView = (TextView) v.findViewById(R.id.errorTextView);
        errorTextView.setVisibility(View.GONE);
		tripDetailsLayout.setVisibility(View.GONE);


		drawTrackButton = (Button) v.findViewById(R.id.drawTrackButton);

		// Sends the checked trips to GetTrackInfoAPICall. With no trips loaded it only shows a
		// message.
		drawTrackButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (trackList.size() != 0)
				{
					// Build a JSON array of the checked tracks
					String sendString = "[";
					// 1 until the first checked trip is written; after that, each further checked
					// trip gets a leading comma. With three trips where the first and third are
					// checked, the result is "[" + t0 + "," + t2 + "]".
					int counter = 1;
					for (int i = 0; i < trackList.size(); i++)
					{
						if (trackList.get(i).getIsChecked())
						{
							if (counter == 1)
							{
								sendString += trackList.get(i).toJSON();
								counter = 0;
							} else
							{
								sendString += "," + trackList.get(i).toJSON();
							}
						}
						// The closing bracket is added at the last index whether or not that trip
						// is checked. If nothing is checked, the string is "[]" and it is still
						// sent.
						if (i == trackList.size() - 1)
						{
							sendString += "]";
						}
					}
					GetTrackInfoAPICall getTrackInfoAPICall = new GetTrackInfoAPICall();
                    Timber.d("track body:"+sendString);
					getTrackInfoAPICall.execute(sendString);
                    // Timeout of 60 s. cancel(true) interrupts the worker, and a cancelled
                    // AsyncTask skips onPostExecute, so this runnable is the only thing that
                    // closes the dialog in that case.
                    trackHandler = new Handler();
                    trackRunnable = new Runnable()
                    {
                        @Override
                        public void run()
                        {

                            if (getTrackInfoAPICall.getStatus() == AsyncTask.Status.RUNNING)
                            {
                                getTrackInfoAPICall.cancel(true);
                            }
                            mActivity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (pd.isShowing())
                                    {
                                        pd.dismiss();
                                    }
                                }
                            });

                        }
                    };
                    trackHandler.postDelayed(trackRunnable, 60000L);
				} else
				{
					new AlertDialog.Builder(mActivity)
							.setTitle("Message")
							.setMessage("No trip Found ")

							// The dialog is automatically dismissed when a dialog button is clicked.
							.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
								}
							})
							.show();
				}
			}
		});



		tripCheckAllkBox = (CheckBox) v.findViewById(R.id.tripAllCheck);

		// A tap by the user checks or unchecks every trip. Unchecking also resets both totals to
		// "-", because no trips remain selected.
		tripCheckAllkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
                Timber.d("from check all function 00:"+fromCheckAllFunction);

                if (!fromCheckAllFunction)
				{
					if (isChecked)
					{
						for (int index = 0; index < trackList.size(); index++)
						{
							trackList.get(index).setChecked(true);
						}
					} else
					{
						for (int index = 0; index < trackList.size(); index++)
						{
							trackList.get(index).setChecked(false);
						}
						totalDistanceText.setText("-");
						totalIdleTimeText.setText("-");
					}
					if (madapter != null)
					{
						madapter.notifyDataSetChanged();
					}

				}
                // Cleared after every change, so one guarded change never silences a later tap by
                // the user.
                fromCheckAllFunction=false;
			}
		});


		// Same bulk check and uncheck as the check-all box, but with no guard and no reset of the
		// totals.
		SwitchButton switchButton = (SwitchButton) v.findViewById(R.id.selectAllTrackToggle);
		switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked)
				{
					for (int index = 0; index < trackList.size(); index++)
					{
						trackList.get(index).setChecked(true);
					}
				} else
				{
					for (int index = 0; index < trackList.size(); index++)
					{
						trackList.get(index).setChecked(false);
					}
				}
				if (madapter != null)
				{
					madapter.notifyDataSetChanged();
				}
			}
		});


		startDateButton = (Button) v.findViewById(R.id.startDateButton);
		endDateButton = (Button) v.findViewById(R.id.endDateButton);
		startTimeButton = (Button) v.findViewById(R.id.startTimeButton);
		endTimeButton = (Button) v.findViewById(R.id.endTimeButton);

		trackListView = (ListView) v.findViewById(R.id.trackList);
		selectAllLayout = (RelativeLayout) v.findViewById(R.id.selectAllTrackLayout);
		trackListView.setVisibility(View.GONE);

		trackListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		totalDistanceText = (TextView) v.findViewById(R.id.totalDistanceText);
		totalIdleTimeText = (TextView) v.findViewById(R.id.totalIdleTimeText);



		getTrackButton = (Button) v.findViewById(R.id.getTrackButton);
		// Builds both calendars from the selected fields with seconds and milliseconds zeroed.
		// With the defaults, the window runs from today 00:00:00.000 to today 23:59:00.000, so the
		// seconds after 23:59:00 fall outside it.
		getTrackButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Calendar.set(year, month, day) leaves the time fields untouched, so hour,
				// minute, second and millisecond are each set explicitly.
				startCalendar.set(selectedStartYear, selectedStartMonth, selectedStartDay);
				startCalendar.set(Calendar.HOUR_OF_DAY, startHour);
				startCalendar.set(Calendar.MINUTE, startMin);
				startCalendar.set(Calendar.SECOND, 0);
				startCalendar.set(Calendar.MILLISECOND, 0);

				Log.i("","start calendar 00 start hour:"+startHour+" start min:"+startMin);

				endCalendar.set(selectedEndYear, selectedEndMonth, selectedEndDay);
				endCalendar.set(Calendar.HOUR_OF_DAY, endHour);
				endCalendar.set(Calendar.MINUTE, endMin);
				endCalendar.set(Calendar.SECOND, 0);
				endCalendar.set(Calendar.MILLISECOND, 0);

                Timber.d("track api call 11");

				// A fresh task for each click, because an AsyncTask instance can execute only
				// once.
				final GetTrackAPICall getTrackAPICall = new GetTrackAPICall();
				getTrackAPICall.execute();
                trackHandler = new Handler();
                trackRunnable = new Runnable()
                {
                    @Override
                    public void run()
                    {

                        if (getTrackAPICall.getStatus() == AsyncTask.Status.RUNNING)
                        {
                            getTrackAPICall.cancel(true);
                        }
                        mActivity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (pd.isShowing())
                                {
                                    pd.dismiss();
                                }
                            }
                        });

                    }
                };
                // Same 60 s cancel-and-dismiss timeout as the draw button.
                trackHandler.postDelayed(trackRunnable, 60000L);
			}
		});

		startDateBool = false;
		endDateBool = false;
		startTimeBool = false;
		endTimeBool = false;

		// Today's date in the device's default time zone is the initial start and end date. The
		// end date picker also reopens at this captured date.
		final Calendar c = Calendar.getInstance();
		final int year = c.get(Calendar.YEAR);
		final int month = c.get(Calendar.MONTH);
		final int day = c.get(Calendar.DAY_OF_MONTH);

		selectedStartDay = day;
		selectedEndDay = day;
		selectedStartMonth = month;
		selectedEndMonth = month;
		selectedStartYear = year;
		selectedEndYear = year;

		startMin = 00;
		startHour = 00;
		endMin = 59;
		endHour = 23;


		// One listener serves both time pickers. The time buttons change only the time flags, so
		// the date flags keep whatever the last date click set.
		mTimeSetListener = new TimePickerDialog.OnTimeSetListener()
		{
			public void onTimeSet(TimePicker view, int hourOfDay, int minute)
			{
				if (startTimeBool)
				{
					startHour = hourOfDay;
					startMin = minute;
					startTimeButton.setText(getFormatTime(startHour, startMin));
				}
				if (endTimeBool)
				{
					endHour = hourOfDay;
					endMin = minute;
					endTimeButton.setText(getFormatTime(endHour, endMin));
				}
			}
		};

		// Shared by both date pickers. It acts only while the picker view is shown on screen.
		mDateSetListener = new DatePickerDialog.OnDateSetListener()
		{
			public void onDateSet(DatePicker view, int year, int month, int day)
			{
				if (view.isShown())
				{
					// Choosing a start date also moves endCalendar to that same day at the end
					// time, then fetches at once, so it queries a single day. selectedEnd fields
					// and the end button label keep their values, and a later Get Track click
					// rebuilds endCalendar from them.
					if (startDateBool)
					{
						selectedStartDay = day;
						selectedStartMonth = month;
						selectedStartYear = year;
						startDateButton.setText(day + "-" + (month + 1) + "-" + year + " ");

						startCalendar.set(selectedStartYear, selectedStartMonth, selectedStartDay);
						startCalendar.set(Calendar.HOUR_OF_DAY, startHour);
						startCalendar.set(Calendar.MINUTE, startMin);

						Log.i("","start calendar 11 start hour:"+startHour+" start min:"+startMin);

						startCalendar.set(Calendar.SECOND, 0);
						startCalendar.set(Calendar.MILLISECOND, 0);

						endCalendar.set(selectedStartYear, selectedStartMonth, selectedStartDay);
						endCalendar.set(Calendar.HOUR_OF_DAY, endHour);
						endCalendar.set(Calendar.MINUTE, endMin);
						endCalendar.set(Calendar.SECOND, 0);
						endCalendar.set(Calendar.MILLISECOND, 0);

                        Timber.d("track api call 00");
						final GetTrackAPICall getTrackAPICall = new GetTrackAPICall();
						getTrackAPICall.execute();
                        trackHandler = new Handler();
                        trackRunnable = new Runnable()
                        {
                            @Override
                            public void run()
                            {

                                if (getTrackAPICall.getStatus() == AsyncTask.Status.RUNNING)
                                {
                                    getTrackAPICall.cancel(true);
                                }
                                mActivity.runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if (pd.isShowing())
                                        {
                                            pd.dismiss();
                                        }
                                    }
                                });

                            }
                        };
                        // This path waits 30 s before cancelling, not the 60 s the buttons use.
                        trackHandler.postDelayed(trackRunnable, 30000L);
					}
					// Choosing an end date only stores it; nothing is fetched until Get Track is
					// clicked.
					if (endDateBool)
					{
						selectedEndDay = day;
						selectedEndMonth = month;
						selectedEndYear = year;
						endDateButton.setText(day + "-" + (month + 1) + "-" + year + " ");
					}
				}
			}
		};

		startDateButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				startDateBool = true;
				endDateBool = false;
				startTimeBool = false;
				endTimeBool = false;
				// The start picker opens at the current start selection.
				DatePickerDialog startDateDialog = new DatePickerDialog(mActivity, mDateSetListener, selectedStartYear, selectedStartMonth, selectedStartDay);
				startDateDialog.show();
			}
		});

		endDateButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				endDateBool = true;
				startDateBool = false;
				startTimeBool = false;
				endTimeBool = false;
				// The end picker opens at the date captured when the view was created, not at
				// selectedEnd fields.
				DatePickerDialog endDateDialog = new DatePickerDialog(mActivity, mDateSetListener, year, month, day);
				endDateDialog.show();
			}
		});


		startTimeButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				startTimeBool = true;
				endTimeBool = false;
				// The last argument false shows a 12-hour picker; the listener still receives a 0
				// to 23 hour.
				TimePickerDialog startTimeDialog = new TimePickerDialog(mActivity, mTimeSetListener, startHour, startMin, false);
				startTimeDialog.show();
			}
		});

		endTimeButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				startTimeBool = false;
				endTimeBool = true;

				TimePickerDialog endTimeDialog = new TimePickerDialog(mActivity, mTimeSetListener, endHour, endMin, false);
				endTimeDialog.show();
			}
		});


		return v;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
        Timber.d("home button pressed");


		switch (item.getItemId())
		{
			// The home item is consumed without any action.
			case android.R.id.home:
				return true;

		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser)
		{
			Timber.d("visibility vehicle status fragment visible");

		} else
		{
			Timber.d("visibility vehicle status fragment not visible");

		}
	}


	/**
	 * The generated APIRetrieval_ client is created here and pointed at the root URL in Constants.
	 */
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		apiRetrieval = new APIRetrieval_(getActivity());
		apiRetrieval.setRootUrl(Constants.GPS_GATE_SERVER);

	}


	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		mActivity = activity;
	}


	/**
	 * Converts a 24-hour time to 12-hour text. For example, (0, 5) gives "12:05 AM", (12, 30)
	 * gives "12:30 PM", (13, 0) gives "1:00 PM" and (23, 59) gives "11:59 PM". Hours are not
	 * zero-padded.
	 */
	private String getFormatTime(int hour, int minute)
	{
		String timeSet = "";
		if (hour > 12)
		{
			hour -= 12;
			timeSet = "PM";
		} else if (hour == 0)
		{
			hour += 12;
			timeSet = "AM";
		} else if (hour == 12)
			timeSet = "PM";
		else
			timeSet = "AM";


		String minutes = "";
		if (minute < 10)
			minutes = "0" + minute;
		else
			minutes = String.valueOf(minute);

		// Append in a StringBuilder
		String aTime = new StringBuilder().append(hour).append(':').append(minutes).append(" ").append(timeSet).toString();

		return aTime;
	}


	/**
	 * Makes the same trip request as GetTrackAPICall.doInBackground and hands the result to
	 * postGetTrackAPI. A failure leaves tracks null, which shows "No Trip Found".
	 */
	@Background
	void getTrackAPI()
	{
		SharedPreferences sp = mActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		String a_id = sp.getString("application_id", "");
		String u_name = sp.getString("session_id", "");
		int s_id = sp.getInt("server_id", 0);
		int user_id = sp.getInt("user_id", 0);


		Date start = startCalendar.getTime();
		Date end = endCalendar.getTime();

		// Formats local times in UTC. "SS" pads milliseconds to two digits and "Z" gives the
		// offset, so a zeroed 23:59 local time in a UTC+2 zone becomes "...T21:59:00.00+0000".
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSZ");
		df.setTimeZone(TimeZone.getTimeZone("UTC"));



		List<VehicleTrack> tracks = null;
		APIRetrievalHandler handler = new APIRetrievalHandler(getContext());
		try
		{
			tracks = handler.getTrackList(a_id, s_id, u_name, String.valueOf(selectedVehicleId), df.format(start), df.format(end));
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		postGetTrackAPI(tracks);
	}

	@UiThread
	void preGetTrackAPI()
	{
		pd.show();
	}

	/**
	 * Mirrors GetTrackAPICall.onPostExecute, except that it leaves the timeout in place and never
	 * shows the error text.
	 */
	@UiThread
	void postGetTrackAPI(List<VehicleTrack> tracks)
	{
		isAsec = true;
		// The old lists are cleared first. trackList then becomes the returned list object itself,
		// not a copy.
		trackList.clear();
		trackListDescending.clear();
		try
		{
			if (pd != null && pd.isShowing())
			{
				pd.dismiss();
			}
		} catch (Exception e)
		{

		}
		if (tracks != null && tracks.size() > 0)
		{
            errorTextView.setVisibility(View.GONE);
            totalDistanceText.setText("-");
            totalIdleTimeText.setText("-");
            tripDetailsLayout.setVisibility(View.VISIBLE);
			selectAllLayout.setVisibility(View.VISIBLE);

			trackList = tracks;

			// Fills the reversed list. For example, [A, B, C] gives [C, B, A].
			for (int i = trackList.size() - 1; i >= 0; i--)
			{
				VehicleTrack vt = trackList.get(i);
				trackListDescending.add(vt);
			}

			trackListView.setVisibility(View.VISIBLE);
			madapter = new TracksAdapter(mActivity, R.layout.row_track, tracks, selectedVehicleId, vehicle, this);
			trackListView.setAdapter(madapter);

		} else
		{
            errorTextView.setVisibility(View.VISIBLE);
            errorTextView.setText("No Trip Found");
            new SweetAlertDialog(mActivity, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText("No Trip Found")
                    .show();

			trackListView.setVisibility(View.GONE);
		}
	}


	/**
	 * Sets the two total labels. It touches views, so it must be called on the UI thread.
	 */
	public void changeDistanceTime(String distance, String time)
	{
		totalDistanceText.setText(distance);
		totalIdleTimeText.setText(time);
	}

	/**
	 * CompoundButton calls its listener synchronously, and only when the state actually changes.
	 * The flag is raised around setChecked and then lowered again, so it never stays raised even
	 * when the state was already equal.
	 */
	public void changeSelectAllItem(boolean availability)
	{
        Timber.d("from check all function 11:"+fromCheckAllFunction);
        fromCheckAllFunction=true;
		tripCheckAllkBox.setChecked(availability);
        fromCheckAllFunction=false;
    }


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.track_list_menu, menu);

		// Opens a dialog to choose ascending or descending trip order.
		MenuItem menuItem = menu.findItem(R.id.menu_sort);
		menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				LayoutInflater li = mActivity.getLayoutInflater();
				View mView = li.inflate(R.layout.alert_sort_track, null);

				final RadioButton aces = (RadioButton) mView.findViewById(R.id.radioAces);
				final RadioButton desc = (RadioButton) mView.findViewById(R.id.radioDesc);

				Button sort = (Button) mView.findViewById(R.id.sort);

				// The radio button shown as selected reflects the order currently on screen.
				if (isAsec)
				{
					aces.setChecked(true);
				} else
				{
					desc.setChecked(true);
				}

				sort.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Switching order installs a new adapter on the other list. Both lists
						// share the VehicleTrack objects, so check marks carry across.
						if (aces.isChecked())
						{
							isAsec = true;

							trackListView.setVisibility(View.VISIBLE);
							madapter = new TracksAdapter(mActivity, R.layout.row_track, trackList, selectedVehicleId, vehicle, VehicleTrackFragment.this);
							trackListView.setAdapter(madapter);

						} else
						{
							isAsec = false;

							trackListView.setVisibility(View.VISIBLE);
							madapter = new TracksAdapter(mActivity, R.layout.row_track, trackListDescending, selectedVehicleId, vehicle, VehicleTrackFragment.this);
							trackListView.setAdapter(madapter);

						}
						// alert holds the latest sort dialog; both Sort and Cancel close it.
						alert.dismiss();
					}
				});


				Button cancel = (Button) mView.findViewById(R.id.cancel);


				cancel.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						alert.dismiss();
					}
				});

				// The dialog is themed dark by wrapping the activity in a Material dark theme
				// overlay.
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(mActivity, android.R.style.ThemeOverlay_Material_Dark));

				alertDialogBuilder.setView(mView);

				// create alert dialog
				alert = alertDialogBuilder.create();

				alert.show();

				// Returning false leaves the click unconsumed, so normal menu handling still runs.
				return false;
			}
		});

	}

	/**
	 * Loads the trips for the current calendar window. onPreExecute shows pd, doInBackground calls
	 * the server, and onPostExecute rebuilds the lists and the adapter.
	 */
	class GetTrackAPICall extends AsyncTask<String, String, List<VehicleTrack>>
	{
		/**
		 * Set only when the request throws. It chooses between the "Unable to load trips" and "No
		 * Trip Found" messages.
		 */
		Exception error;

		@Override
		protected void onPreExecute()
		{
			pd.setTitleText("Loading Tracks");
			pd.show();
		}

		@Override
		protected List<VehicleTrack> doInBackground(String... params)
		{
			// Session values come from the same preferences file as in getTrackAPI.
			SharedPreferences sp = mActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

			String a_id = sp.getString("application_id", "");
			String u_name = sp.getString("session_id", "");
			int s_id = sp.getInt("server_id", 0);
			int user_id = sp.getInt("user_id", 0);


			Date start = startCalendar.getTime();
			Date end = endCalendar.getTime();

			// Same UTC timestamp format as getTrackAPI, so both paths send identical window
			// strings.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSZ");
			df.setTimeZone(TimeZone.getTimeZone("UTC"));


			List<VehicleTrack> tracks = null;
			APIRetrievalHandler handler = new APIRetrievalHandler(getContext());
			try
			{
				tracks = handler.getTrackList(a_id, s_id, u_name, String.valueOf(selectedVehicleId), df.format(start), df.format(end));
			} catch (Exception e)
			{
				e.printStackTrace();
				error = e;
			}
			return tracks;
		}


		@Override
		protected void onPostExecute(List<VehicleTrack> tracks)
		{
			// Runs only when the task was not cancelled, so a timed-out request never reaches this
			// cleanup.
			isAsec = true;
			trackList.clear();
			trackListDescending.clear();
			try
			{
				if (pd != null && pd.isShowing())
				{
					pd.dismiss();
				}
			} catch (Exception e)
			{

			}
            // Stops the pending timeout, so it cannot later cancel a finished task or close a
            // dialog opened by a newer request.
            trackHandler.removeCallbacks(trackRunnable);

			if (tracks != null && tracks.size() > 0)
			{
                errorTextView.setVisibility(View.GONE);
                totalDistanceText.setText("-");
                totalIdleTimeText.setText("-");
                tripDetailsLayout.setVisibility(View.VISIBLE);
                selectAllLayout.setVisibility(View.VISIBLE);

				trackList = tracks;

				for (int i = trackList.size() - 1; i >= 0; i--)
				{
					VehicleTrack vt = trackList.get(i);
					trackListDescending.add(vt);
				}

				trackListView.setVisibility(View.VISIBLE);
				madapter = new TracksAdapter(mActivity, R.layout.row_track, tracks, selectedVehicleId, vehicle, VehicleTrackFragment.this);
				trackListView.setAdapter(madapter);

			} else
			{
                errorTextView.setVisibility(View.VISIBLE);
                // A thrown error and an empty result both land here; error tells them apart.
                errorTextView.setText(error != null ? "Unable to load trips" : "No Trip Found");

                new SweetAlertDialog(mActivity, SweetAlertDialog.ERROR_TYPE)
                        .setTitleText(error != null ? "Unable to load trips" : "No Trip Found")
                        .show();

				trackListView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Sends the JSON array of checked trips and receives the track points that feed the map.
	 */
	class GetTrackInfoAPICall extends AsyncTask<String, String, ArrayList<Track_Fat_Points>>
	{
		Exception error;

		@Override
		protected void onPreExecute()
		{
			pd.setTitleText("Getting Track Info...");
			pd.show();
		}

		@Override
		protected ArrayList<Track_Fat_Points> doInBackground(String... params)
		{
			// The JSON array built by the draw button; it may be "[]".
			String sendString = params[0];

			SharedPreferences sp = mActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

			String a_id = sp.getString("application_id", "");
			String u_name = sp.getString("session_id", "");
			int s_id = sp.getInt("server_id", 0);
			int user_id = sp.getInt("user_id", 0);


			// Starts as an empty list, so a thrown error leaves an empty list rather than null and
			// the size check in onPostExecute still works.
			ArrayList<Track_Fat_Points> trackFatPointList = new ArrayList<Track_Fat_Points>();
			WebAPI webApi = new WebAPI();
			APIRetrievalHandler handler = new APIRetrievalHandler(getContext());
			try
			{
				trackFatPointList = handler.getTrackInfo(a_id, s_id, u_name, String.valueOf(selectedVehicleId), sendString);

			} catch (Exception e)
			{
				e.printStackTrace();
				error = e;
			}


			Timber.d("result track fat points:" + trackFatPointList);
			return trackFatPointList;
		}


		@Override
		protected void onPostExecute(ArrayList<Track_Fat_Points> trackFatPointList)
		{
			// pd is dismissed on every finish, with or without points.
			pd.dismiss();
            trackHandler.removeCallbacks(trackRunnable);

			// The map opens only when at least one point comes back. An empty result without an
			// error just closes the dialog.
			if (trackFatPointList.size() > 0)
			{
				// Only the vehicle travels in the intent extras. The point list is stored on the
				// application object just before the map activity starts.
				Intent intent = new Intent().setClass(mActivity, TracksMapActivity.class);
				Bundle b = new Bundle();
				b.putParcelable("vehicle",vehicle);
				intent.putExtras(b);
				((ApplicationLoader) mActivity.getApplication()).setTrackFatPointList(trackFatPointList);

				mActivity.startActivity(intent);
				// Applies the app's open and close animations to the switch to the map screen.
				mActivity.overridePendingTransition(R.anim.open_next, R.anim.close_main);
			} else if (error != null)
			{
				new SweetAlertDialog(mActivity, SweetAlertDialog.ERROR_TYPE)
						.setTitleText("Unable to get track info")
						.show();
			}

		}
	}
}
