/*
 * Lists the events of one vehicle, taken from the fragment's arguments, in a swipe-to-dismiss
 * list. Dismissing a row removes it from the shared event list at once and starts a background
 * request that closes that event on the server. A ten-second timer cancels that request if it is
 * still running, and the request removes the timer when it finishes. Tapping a row asks the host
 * activity to show that event on its map tab. Refresh methods replace the list's contents in
 * place, either from the application's cached vehicles matched by user id or from a vehicle
 * delivered by a push, and two checkboxes persist swipe options that applySettings reads.
 */
package vallatra.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.vallatra.fleetmanager.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import listview.EnhancedListView;

import vallatra.APIService.APIRetrievalHandler;
import vallatra.activity.TabbedActivity;
import vallatra.classes.Event;
import vallatra.classes.Vehicle;
import vallatra.utils.WebAPI;

import org.androidannotations.annotations.EFragment;
import org.telegram.messenger.ApplicationLoader;

import timber.log.Timber;

@EFragment
public class AlarmFragment extends Fragment {

	/**
	 * Keys into the activity's private preferences. The checkboxes write only the swipe-to-dismiss
	 * and swipe-layout keys, while applySettings reads all four.
	 */
	private static final String PREF_UNDO_STYLE = "de.timroes.android.listviewdemo.UNDO_STYLE";
	private static final String PREF_SWIPE_TO_DISMISS = "de.timroes.android.listviewdemo.SWIPE_TO_DISMISS";
	private static final String PREF_SWIPE_DIRECTION = "de.timroes.android.listviewdemo.SWIPE_DIRECTION";
	private static final String PREF_SWIPE_LAYOUT = "de.timroes.android.listviewdemo.SWIPE_LAYOUT";

	private enum ControlGroup {
		SWIPE_TO_DISMISS
	}

	private DrawerLayout mDrawerLayout;
	private EnhancedListView mListView;
	private EnhancedListAdapter mAdapter;
	private Bundle mUndoStylePref;
	private Bundle mSwipeDirectionPref;

	Dialog pd;

	Activity mActivity;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.mActivity = activity;
	}

	/**
	 * Packs the section position and title into the arguments; onCreateView reads only the
	 * 'vehicle' and 'from_push' entries from them.
	 */
	public static AlarmFragment newInstance(int sectionNumber, String sectionTittle) {
		AlarmFragment fragmentEmpty = new AlarmFragment();
		Bundle args = new Bundle();
		args.putInt("position", sectionNumber);
		args.putString("title", sectionTittle);
		fragmentEmpty.setArguments(args);
		return fragmentEmpty;
	}
	
	Vehicle vehicle = null;
	
	boolean fromPushBool = false;

	/**
	 * After onCreateView this is the same list object the adapter holds, so edits through either
	 * one show in the other.
	 */
	List<Event> eventList = new ArrayList<Event>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		// The class loader must be set before getParcelable so the bundle can rebuild the Vehicle.
		// The arguments must hold a 'vehicle', since the following lines dereference it.
		bundle.setClassLoader(mActivity.getClassLoader());
		vehicle = bundle.getParcelable("vehicle");
		
		fromPushBool = bundle.getBoolean("from_push");
		
		Timber.d("alarm fragment on create view:"+vehicle.getEvent().size());
		
		eventList = vehicle.getEvent();

		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_alarms, container, false);

		mListView = (EnhancedListView) rootView.findViewById(R.id.list);
		
		DrawerLayout.LayoutParams p = new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// Margins are in pixels.
		p.setMargins(10, 10, 10, 10);
		mListView.setLayoutParams(p);


		mAdapter = new EnhancedListAdapter(mActivity, R.layout.row_alarm_list, eventList);

		mListView.setAdapter(mAdapter);
		mListView.setEmptyView(rootView.findViewById(R.id.empty));

		// The listener is attached before setChecked, so restoring the stored value also writes it
		// back whenever that changes the box's state.
		CheckBox pref_swipetodismiss = (CheckBox) rootView.findViewById(R.id.pref_swipetodismiss);
		pref_swipetodismiss.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mActivity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean(PREF_SWIPE_TO_DISMISS, isChecked).commit();
			}
		});
		pref_swipetodismiss.setChecked(mActivity.getPreferences(Context.MODE_PRIVATE).getBoolean(PREF_SWIPE_TO_DISMISS, true));

		CheckBox pref_swipelayout = (CheckBox) rootView.findViewById(R.id.pref_swipelayout);
		pref_swipelayout.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mActivity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean(PREF_SWIPE_LAYOUT, isChecked).commit();
			}
		});
		pref_swipelayout.setChecked(mActivity.getPreferences(Context.MODE_PRIVATE).getBoolean(PREF_SWIPE_LAYOUT, false));

		mUndoStylePref = new Bundle();

		mListView.setDismissCallback(new EnhancedListView.OnDismissCallback() {

			@Override
			public EnhancedListView.Undoable onDismiss(EnhancedListView listView, final int position) {
				// With an empty list nothing is removed and no request is sent.
				if (eventList.size() != 0) {
					Event event = eventList.get(position);
					// The task copies this field when it is created, so each task sends the id
					// of its own event.
					selectedCloseEventId = event.getEventId();
					// The row leaves the list before the request runs, so the UI does not wait for
					// the server; the task only logs a failed close.
					mAdapter.remove(position);
					
					final CloseEventAPICall closeEventAPICall = new CloseEventAPICall();
					closeEventAPICall.execute();
					
					// cancel the close request if it is still running after the timeout
					closeEventHandler = new Handler();
					closeEventRunnable = new Runnable() {
						
						@Override
						public void run() {
							if (closeEventAPICall.getStatus() == AsyncTask.Status.RUNNING) {
								closeEventAPICall.cancel(true);
							}
							mActivity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									
								}});
						}
					};
					
					// The task gets 10000 ms, that is ten seconds, before the runnable cancels it
					// if it is still RUNNING.
					closeEventHandler.postDelayed(closeEventRunnable, 10000);
					// These fields are set after execute() but before onPostExecute can read them.
					// onPostExecute is posted to this same main thread, which is still busy in
					// this callback.
					closeEventAPICall.timeoutHandler = closeEventHandler;
					closeEventAPICall.timeoutRunnable = closeEventRunnable;
					
					((TabbedActivity) mActivity).changeBubbleNumber();

				}

				return null;
			}
		});

		// The position indexes the shared eventList, which is the list the adapter draws from, so
		// rows and events line up. The host must be a TabbedActivity or the cast throws.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				((TabbedActivity)mActivity).selectMapTab(eventList.get(position));
			}
		});

		mListView.setSwipingLayout(R.id.swiping_layout);
		// Runs after the setSwipingLayout call above, so its choice (the swiping layout or 0)
		// replaces that one.
		applySettings();

		return rootView;
	}
	
	@Override
	public void onStart() {
		super.onStart();

		// Get tracker.
		ApplicationLoader application = (ApplicationLoader) mActivity.getApplication();
		Tracker mTracker = application.getDefaultTracker();

		// Set screen name.
		mTracker.setScreenName("Vehicle Events List Screen");

		// Send a screen view.
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Adapter over the list it is given; remove and resetItems change that list itself, which is
	 * the fragment's eventList.
	 */
	private class EnhancedListAdapter extends BaseAdapter {

		private List<Event> eventList = new ArrayList<Event>();
		private Context context;

		public EnhancedListAdapter(Context context, int resource, List<Event> eventList) {
			this.context = context;
			this.eventList = eventList;
		}

		void resetItems() {
			eventList.clear();
			this.notifyDataSetChanged();
		}

		public void remove(int position) {
			eventList.remove(position);
			this.notifyDataSetChanged();
		}

		public void insert(int position, String string) {
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return eventList.size();
		}

		@Override
		public Object getItem(int position) {
			return eventList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the id, so an id changes when earlier rows are removed.
			return position;
		}

		private class ViewHolder {
			TextView mNameTextView;
			TextView mDescTextView;
			TextView mTimeTextView;
			TextView mDurationTextView;

			int position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final View finalView;
			ViewHolder holder;
			final Event event = eventList.get(position);

			// A new row gets its delete listener only once. The listener reads the holder's
			// position at click time, so a recycled row deletes the row it currently shows.
			if (convertView == null) {
				convertView = mActivity.getLayoutInflater().inflate(R.layout.row_alarm_list, parent, false);
				finalView = convertView;
				convertView.findViewById(R.id.action_delete).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mListView.delete(((ViewHolder) finalView.getTag()).position);
					}
				});
				holder = new ViewHolder();
				holder.mNameTextView = (TextView) convertView.findViewById(R.id.eventNameText);
				holder.mDescTextView = (TextView) convertView.findViewById(R.id.eventDescText);
				holder.mTimeTextView = (TextView) convertView.findViewById(R.id.eventTimeText);
				holder.mDurationTextView = (TextView) convertView.findViewById(R.id.eventDurationText);

				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();

			}
			// Updated on every bind so the delete listener above sees the current row.
			holder.position = position;

			holder.mNameTextView.setText(event.getEventName());
			// An empty address hides the description line rather than showing a blank one.
			if (event.getAddress().length() != 0) {
				holder.mDescTextView.setVisibility(View.VISIBLE);
				holder.mDescTextView.setText(event.getAddress());

			} else {
				holder.mDescTextView.setVisibility(View.GONE);

			}

			holder.mDurationTextView.setText("Duration: " + event.getDuration());
			holder.mNameTextView.setTextColor(Color.parseColor(event.getColor()));
			// On ParseException the time text is cleared for this bind.
			try {
				holder.mTimeTextView.setText("Started: " + ((ApplicationLoader) mActivity.getApplication()).formatDateToLocalTime(event.getTimestamp()));
			} catch (ParseException e) {
				holder.mTimeTextView.setText("");
				e.printStackTrace();
			}

			return convertView;

		}

	}

	private void applySettings() {

		/* Get different settings to apply */
		EnhancedListView.UndoStyle undoStyle;
		SharedPreferences preferences = mActivity.getPreferences(Context.MODE_PRIVATE);
		// Stored values map as 1 to MULTILEVEL_POPUP and 2 to COLLAPSED_POPUP; 0 or any other
		// value, such as 7, gives SINGLE_POPUP.
		switch (preferences.getInt(PREF_UNDO_STYLE, 0)) {
		case 1:
			undoStyle = EnhancedListView.UndoStyle.MULTILEVEL_POPUP;
			break;
		case 2:
			undoStyle = EnhancedListView.UndoStyle.COLLAPSED_POPUP;
			break;
		case 0:
		default:
			undoStyle = EnhancedListView.UndoStyle.SINGLE_POPUP;
			break;
		}

		/* Swipe to dismiss */
		mListView.setUndoStyle(undoStyle);
		mListView.setUndoHideDelay(3);
		// Swipe-to-dismiss stays off unless the key was stored as true. Direction 1 gives START, 2
		// gives END, and any other value gives BOTH.
		if (preferences.getBoolean(PREF_SWIPE_TO_DISMISS, false)) {

			mListView.enableSwipeToDismiss();
			EnhancedListView.SwipeDirection dir;
			switch (preferences.getInt(PREF_SWIPE_DIRECTION, 0)) {
			case 0:
			default:
				dir = EnhancedListView.SwipeDirection.BOTH;
				break;
			case 1:
				dir = EnhancedListView.SwipeDirection.START;
				break;
			case 2:
				dir = EnhancedListView.SwipeDirection.END;
				break;
			}
			mListView.setSwipeDirection(dir);
			// A stored false passes 0, so no swiping layout is used.
			mListView.setSwipingLayout((preferences.getBoolean(PREF_SWIPE_LAYOUT, false)) ? R.id.swiping_layout : 0);

		} else {
			mListView.disableSwipeToDismiss();
		}

	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		if (isVisibleToUser) {
			Timber.d("visibility alarm fragment visible");
		} else {
			Timber.d("visibility alarm fragment not visible");

		}
	}

	/**
	 * Hand-off to the next CloseEventAPICall; each task reads it once, when it is constructed.
	 */
	private int selectedCloseEventId = 0;

	class CloseEventAPICall extends AsyncTask<String, String, Boolean> {

		private final int eventId = selectedCloseEventId;
		Handler timeoutHandler;
		Runnable timeoutRunnable;

		@Override
		protected Boolean doInBackground(String... params) {

			// Session, application, user and server ids come from the 'MyPrefsFile' preferences;
			// missing ints default to 0 and missing strings to empty.
			final SharedPreferences sPref = mActivity.getSharedPreferences(PREFS_NAME, 0);

			// get details

			String current_user_id = sPref.getString("user_name", "");
			String password = sPref.getString("password", "");
			int server_id = sPref.getInt("server_id", 0);
			int user_id = sPref.getInt("user_id", 0);
			String sessionId = sPref.getString("session_id", "");
			String applicationId = sPref.getString("application_id", "");

			WebAPI webAPIs = new WebAPI();
			APIRetrievalHandler apiHandler = new APIRetrievalHandler(getContext());
			boolean eventClose = false;
			// Any exception leaves eventClose false, so the task reports failure instead of
			// throwing on the background thread.
			try {
				eventClose = apiHandler.closeEvent(sessionId, applicationId, eventId, user_id, server_id);

			} catch (Exception e) {
				e.printStackTrace();
			}

			return eventClose;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Stops the timer so it cannot cancel a task that has already finished. A cancelled
			// task never reaches here, since AsyncTask calls onCancelled instead.
			timeoutHandler.removeCallbacks(timeoutRunnable);
			Timber.d("boolean close:" + result);
			
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

	}
	
	/**
	 * Holds only the most recent dismissal's timer. Each task keeps its own copy in timeoutHandler
	 * and timeoutRunnable, and that copy is what onPostExecute removes.
	 */
	private Handler closeEventHandler;
	
	private Runnable closeEventRunnable;

	/**
	 * Finds the vehicle with the same user id in the application's cached list and refills
	 * eventList in place, which keeps the adapter's reference valid. The first match wins, and a
	 * null list changes nothing.
	 */
	public void updatevehicleStatus() {

		List<Vehicle> vehicleList = ((ApplicationLoader) mActivity.getApplication()).getVehicleList();

		if (vehicleList != null) {
			for (int i = 0; i < vehicleList.size(); i++) {
				Vehicle vehicle2 = vehicleList.get(i);
				if (vehicle2.getUserId() == vehicle.getUserId()) {
					eventList.clear();

					eventList.addAll(vehicle2.getEvent());
					mAdapter.notifyDataSetChanged();

					break;

				}
			}

		}
	}
	
	/**
	 * Replaces the shown events with those of the given vehicle without comparing its user id.
	 */
	public void updatevehicleStatusfromPush(Vehicle vehicleList) {

		Timber.d("alarm vehicle list:"+vehicleList.getEvent().size());
		
		eventList.clear();

		eventList.addAll(vehicleList.getEvent());
		mAdapter.notifyDataSetChanged();

	}

	/**
	 * Does the same match and refill as updatevehicleStatus, but fetches the list off the main
	 * thread. The result is applied in onPostExecute, which runs on the main thread where the
	 * adapter may be notified.
	 */
	class GetVehicleStatusList extends AsyncTask<String, String, List<Vehicle>> {

		@Override
		protected List<Vehicle> doInBackground(String... params) {
			List<Vehicle> vehicleList = ((ApplicationLoader) mActivity.getApplication()).getVehicleList();
			return vehicleList;
		}

		@Override
		protected void onPostExecute(List<Vehicle> result) {
			if (result != null) {
				for (int i = 0; i < result.size(); i++) {
					Vehicle vehicle2 = result.get(i);
					if (vehicle2.getUserId() == vehicle.getUserId()) {
						eventList.clear();

						eventList.addAll(vehicle2.getEvent());
						mAdapter.notifyDataSetChanged();

						break;

					}
				}

			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

	}

	/**
	 * Name of the preferences file that CloseEventAPICall reads; the swipe options use the
	 * activity's own preferences instead.
	 */
	final String PREFS_NAME = "MyPrefsFile";

}
