/*
 * Shows a paged, sortable and searchable list of geofences fetched from a server in an
 * endless-scrolling list. Each load starts a GetGeofenceAPICall paired with a 30-second watchdog
 * that cancels the task if it is still running. A load is started on resume, refresh, sort, a
 * typed or submitted search, or a scroll to the end, and each first resets or advances the shared
 * paging fields (mult, endOfList, query, sortCol, sortOrder). The task reads session values from
 * shared preferences and calls APIRetrieval with page size 10 and the device location when one is
 * known, then parses the "Data" array into Geofence objects. Back on the UI thread, the first
 * non-empty page builds the adapter, later pages are appended through the list view, and a page
 * under 10 rows ends paging. Non-admin users get rows only while a search query is present.
 */
package vallatra.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.vallatra.fleetmanager.R;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import vallatra.APIService.APIRetrieval;
import vallatra.APIService.APIRetrieval_;
import vallatra.activity.MainDrawerActivity;
import vallatra.adapter.GeofenceAdapter;
import vallatra.classes.Geofence;
import vallatra.classes.Vehicle;
import vallatra.utils.Constants;
import vallatra.utils.EndlessListView;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.ApplicationLoader;

import timber.log.Timber;

/**
 * Fragment whose paging and search state lives in plain fields shared by UI callbacks and the
 * background task. It is also the EndlessListener that the list view calls when scrolled to its
 * end, registered in updateAdapter.
 */
@EFragment
public class GeofenceFragment extends Fragment implements EndlessListView.EndlessListener {
    /**
     * Shared preferences file, opened in mode 0 (private), from which session_id, server_id,
     * application_id and is_admin are read.
     */
    final String PREFS_NAME = "MyPrefsFile";
    /**
     * Host activity stored in onAttach. Every UI, preference and system-service call goes through
     * it, so it must be set before onCreateView and any fetch path run.
     */
    Activity mActivity;
    /**
     * REST client built in onActivityCreated. A fetch started before that point would find it
     * null.
     */
    APIRetrieval apiRetrieval;

    EditText editsearch;
    private TextWatcher textWatcher;
    TextView txtName;
    TextView txtSpeed;
    TextView txtLastActiity;
    TextView txtAdd;
    TextView loadingText;

    /**
     * Set when a page returns fewer than 10 rows or nothing. loadData checks it to stop requesting
     * further pages.
     */
    boolean endOfList = false;
    /**
     * Row offset of the page being requested, sent as the server's offset argument. It is 0 for
     * the first page, and loadData raises it by 10 each time, giving 0, 10, 20 and so on.
     */
    int mult = 0;
    /**
     * Current search text. An empty value means the unfiltered list, which the task only requests
     * for admin users.
     */
    String query = "";

    /**
     * Rows shown by the list. The adapter is created with this list on the first non-empty page.
     */
    List<Geofence> geofenceList = new ArrayList<Geofence>();
    /**
     * Snapshot of geofenceList, copied each time the search view expands.
     */
    List<Geofence> tempGeofenceList = new ArrayList<Geofence>();
    MenuItem menuSearch;
    EndlessListView geofenceListView;
    TextView emptyText;
    private GeofenceAdapter mAdapter;
    /**
     * Blocking progress dialog, shown only for the first page of a load. The result handler or the
     * watchdog dismisses it.
     */
    SweetAlertDialog pd;
    /**
     * Sort dialog kept in a field so that its own Sort and Cancel buttons can dismiss it.
     */
    AlertDialog alert;

    /**
     * Reloaded from preferences in onResume and on refresh. It decides whether the unfiltered list
     * is fetched at all.
     */
    boolean isAdmin;

    /**
     * Sort column and direction, sent to the server as text. The sort dialog sets column 1 or 2,
     * and order 0 for ascending or 1 otherwise; before any sort the request carries 0 and 1.
     */
    int sortCol = 0 , sortOrder = 1;

    /**
     * Posts the debounced search runnable after typing pauses. Created in the constructor so it
     * exists before the menu wires the text watcher.
     */
    private Handler handler;
    private Runnable textRunnable;
    Vehicle vehicle = null;
    /**
     * Handler and runnable of the latest request's 30-second watchdog. Each new request replaces
     * both, so only the newest watchdog can later be removed.
     */
    private Handler geofenceHandler;
    private Runnable geofenceRunnable;
    /**
     * Most recently started task. Older tasks compare themselves against it and drop their
     * results.
     */
    private GetGeofenceAPICall currentCall;

    /**
     * True until the first non-empty page arrives. It chooses between building a new adapter and
     * appending rows to the existing list.
     */
    private boolean firstLoad;

    /**
     * Search runnable built in the constructor. It repeats the steps of textRunnable but without
     * the non-empty query check.
     */
    private Runnable runnable;

    /**
     * Creates the handler and the search runnable. The runnable touches views and mActivity only
     * when run, by which time onAttach and onCreateView must have filled them.
     */
    public GeofenceFragment() {
        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                // Switches to the loading state, hiding both the list and the empty text until a
                // result decides which one to show.
                mActivity.setProgressBarIndeterminateVisibility(Boolean.TRUE);
                loadingText.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.GONE);
                geofenceListView.setVisibility(View.GONE);
                Timber.d("search trigger");
                // A new search starts again at offset 0 with paging re-enabled, so results from
                // earlier scrolling do not shift the first page.
                mult = 0;
                endOfList = false;
                query = editsearch.getText().toString();
                // The adapter exists only after the first non-empty page, so it can still be null
                // here.
                if (mAdapter != null) {
                    mAdapter.clear();
                    mAdapter.notifyDataSetChanged();
                }

                // A fresh task is needed for every request because an AsyncTask instance can be
                // executed only once.
                final GetGeofenceAPICall getGeofenceAPICall = new GetGeofenceAPICall();
                getGeofenceAPICall.execute();
                geofenceHandler = new Handler();
                geofenceRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // After 30000 ms a task that is still running is cancelled. A cancelled
                        // AsyncTask skips onPostExecute, so the dialog is dismissed here instead,
                        // through runOnUiThread.
                        if (getGeofenceAPICall.getStatus() == AsyncTask.Status.RUNNING) {
                            getGeofenceAPICall.cancel(true);
                        }
                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                if (pd != null && pd.isShowing()) {
                                    pd.dismiss();
                                }
                            }
                        });
                    }
                };
                // The watchdog fires 30 seconds after the request starts unless onPostExecute
                // removes it first.
                geofenceHandler.postDelayed(geofenceRunnable, 30000);
            }
        };
    }

    /**
     * Builds a fragment with the position and title stored in its argument bundle.
     */
    public static GeofenceFragment newInstance(int position, String title) {
        GeofenceFragment fragment = new GeofenceFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart(){
        super.onStart();
        ApplicationLoader application = (ApplicationLoader) mActivity.getApplication();
        Tracker mTracker = application.getDefaultTracker();
        // Send a screen view.
        mTracker.setScreenName("Geofence List Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onStop(){
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Prepares the progress dialog and the list views, and marks the next non-empty page as
        // the first. setHasOptionsMenu makes onCreateOptionsMenu run, which is where the search
        // field is wired.
        pd = new SweetAlertDialog(mActivity, SweetAlertDialog.PROGRESS_TYPE);
        pd.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        pd.setTitleText("Loading Geofence");
        // Not cancelable by the user, so only code dismisses it: the result handlers or the
        // watchdog.
        pd.setCancelable(false);
        View view = inflater.inflate(R.layout.fragment_geofence_list, container, false);

        geofenceListView = (EndlessListView)view.findViewById(R.id.geofenceList);
        loadingText = (TextView) view.findViewById(R.id.loadingText);

        emptyText = (TextView) view.findViewById(R.id.empty);
        // Both texts stay hidden until a load decides which one to show.
        emptyText.setVisibility(View.GONE);
        loadingText.setVisibility(View.GONE);
        setHasOptionsMenu(true);
        // Reset on each view creation so that the first page after it builds a new adapter for the
        // new list view.
        firstLoad = true;
        return view;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Timber.d("home button pressed");
        if(item.getItemId() == android.R.id.home){
            return true;
        }else{
            return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        apiRetrieval = new APIRetrieval_(getActivity());
        apiRetrieval.setRootUrl(Constants.GPS_GATE_SERVER);
    }


    @Override
    public void onPause(){
        super.onPause();
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            Timber.d("visibility vehicle status fragment visible");
        } else {
            Timber.d("visibility vehicle status fragment not visible");
        }
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        this.mActivity = activity;
    }

    @Background
    void getGeofenceAPI() {
        List<Geofence> result = new ArrayList<Geofence>();
        String qs = "";

        // One-argument URLEncoder.encode uses the platform default charset and turns a space into
        // "+", so "north gate" is sent as "north+gate".
        String str_query = URLEncoder.encode(query);

        // Missing keys fall back to 0 and to empty strings, and those defaults go into the request
        // unchanged.
        SharedPreferences settings = mActivity.getSharedPreferences(PREFS_NAME, 0);
        settings.getString("user_name", "");
        settings.getString("password", "");
        int server_id = settings.getInt("server_id", 0);
        String application_id = settings.getString("application_id", "");
        String session_id = settings.getString("session_id", "");


        // Headers are set on the shared client before each request, so the latest stored session
        // id is used.
        apiRetrieval.setHeader("sessionid", session_id);
        apiRetrieval.setHeader("consumer_secret", "YOUR_CONSUMER_SECRET");
        // Admins may list everything; other users need a non-empty query.
        if ((isAdmin == true) || (query.length() != 0)){
            try {
                // Without a known location, latitude and longitude are sent as "0". The arguments
                // in order are application, server, encoded query, page size 10, offset, sort
                // column and sort order.
                if (((MainDrawerActivity)mActivity).fusedLocationService.getLocation() == null) {
                    qs = apiRetrieval.getGeofenceList(String.valueOf(application_id),
                            String.valueOf(server_id),
                            str_query, String.valueOf(10), String.valueOf(mult), String.valueOf(sortCol), String.valueOf(sortOrder), String.valueOf(0), String.valueOf(0));
                    if (qs != null) {
                        // validates the response before parsing
                        new JSONObject(qs);
                        // Reaching this line means the body parsed as a JSON object. A missing
                        // Data key or a bad entry ends the loop, and rows added before it are
                        // kept.
                        try {
                            JSONObject json_resp = new JSONObject(qs);
                            JSONArray jsonArray = json_resp.getJSONArray("Data");

                            JSONObject e = null;
                            for (int i = 0; i < jsonArray.length(); i++) {
                                e = jsonArray.getJSONObject(i);
                                Geofence h = new Geofence(e);
                                result.add(h);
                            }
                        } catch (JSONException je) {
                            je.printStackTrace();
                        }
                    }
                }else {
                    // When a location is available, its latitude and longitude take the place of
                    // the two zeros.
                    qs = apiRetrieval.getGeofenceList(String.valueOf(application_id),
                            String.valueOf(server_id),
                            str_query, String.valueOf(10), String.valueOf(mult), String.valueOf(sortCol), String.valueOf(sortOrder),
                            String.valueOf(((MainDrawerActivity)mActivity).fusedLocationService.getLocation().getLatitude()),
                            String.valueOf(((MainDrawerActivity)mActivity).fusedLocationService.getLocation().getLongitude()));
                    if (qs != null) {
                        // A body that is not a JSON object throws here into the outer catch and
                        // yields an empty result.
                        new JSONObject(qs);
                        try {
                            JSONObject json_resp = new JSONObject(qs);
                            JSONArray jsonArray = json_resp.getJSONArray("Data");

                            JSONObject e = null;
                            for (int i = 0; i < jsonArray.length(); i++) {
                                e = jsonArray.getJSONObject(i);
                                Geofence h = new Geofence(e);
                                result.add(h);
                            }
                        } catch (JSONException je) {
                            je.printStackTrace();
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // The list is posted after any failure above, empty or partial, so the UI still leaves
            // its loading state.
            postGetGeofenceAPI(result);
        }
    }

    @UiThread
    void postGetGeofenceAPI(List<Geofence> result) {

        if (pd != null && pd.isShowing()) {
            try {
                // Dismissal is skipped while the activity is finishing, and any exception from
                // dismissing is ignored.
                if (!mActivity.isFinishing()) {
                    pd.dismiss();
                }
            } catch (final Exception e) {
            }
        }

        mActivity.setProgressBarIndeterminateVisibility(Boolean.FALSE);
        loadingText.setVisibility(View.GONE);
        // A non-empty page shows the list. The first such page replaces the rows and binds a new
        // adapter; later pages are appended.
        if (result != null && result.size() > 0) {
            geofenceListView.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
            if (firstLoad) {
                firstLoad = false;
                geofenceList.clear();
                geofenceList.addAll(result);
                // With a page size of 10, a full page means more rows may follow. For example, a
                // page of 7 rows sets endOfList and stops further requests.
                if (result.size() < 10) {
                    endOfList = true;
                } else {
                    endOfList = false;
                }

                // The adapter is created with geofenceList itself, the same list that onResume and
                // refresh later clear.
                mAdapter = new GeofenceAdapter(getActivity(), R.layout.row_geofence, geofenceList);
                Timber.d("madapter:" + String.valueOf(mAdapter));
                updateAdapter(mAdapter);
            } else {
                Timber.d("resiult size 00:"+result.size());
                Timber.d("resiult size 11:"+ String.valueOf(geofenceListView.getAdapter()));
                Timber.d("resiult size 22:"+ String.valueOf(mAdapter));
                // Later pages are appended through the endless list view rather than by adding to
                // geofenceList here.
                geofenceListView.addNewData(result);
                if (result.size() < 10) {
                    endOfList = true;
                } else {
                    endOfList = false;
                }
            }
        }else{
            // A null or empty page ends paging and drops the loading footer. The empty text
            // appears only when offset 0 returned nothing.
            endOfList = true;
            geofenceListView.removeFooter();
            if (mult == 0) {
                emptyText.setVisibility(View.VISIBLE);
            }
        }
    }
    @Override
    public void onResume(){
        // Rebuilds the options menu so onCreateOptionsMenu wires the search field again for this
        // fragment.
        mActivity.invalidateOptionsMenu();
        if (!((ApplicationLoader) mActivity.getApplication()).isNetworkAvailable()) {
            emptyText.setText("No Result Found.");
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity);
            alertDialog.setMessage("You have no internet connection");
            alertDialog.setTitle("Internet Connection");
            alertDialog.setCancelable(true);
            alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            AlertDialog alert = alertDialog.create();
            alert.show();
        }else{
            Timber.d("onResume of HomeFragment");

            SharedPreferences settings = mActivity.getSharedPreferences(PREFS_NAME, 0);
            // Read on every resume so a changed role takes effect at once.
            isAdmin =   settings.getBoolean("is_admin", false);
            query = "";
            mult = 0;
            // The adapter was created with this list, so notifying it after the clear lets the
            // list redraw without the old rows.
            geofenceList.clear();
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
            if (isAdmin == true) {
                geofenceListView.setVisibility(View.VISIBLE);
                mActivity.setProgressBarIndeterminateVisibility(Boolean.TRUE);
                loadingText.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.GONE);
                // Fetches the first page, since mult was just set to 0, and arms the 30-second
                // watchdog.
                final GetGeofenceAPICall getGeofenceAPICall = new GetGeofenceAPICall();
                getGeofenceAPICall.execute();
                geofenceHandler = new Handler();
                geofenceRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (getGeofenceAPICall.getStatus() == AsyncTask.Status.RUNNING) {
                            getGeofenceAPICall.cancel(true);
                        }
                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                if (pd != null && pd.isShowing()) {
                                    pd.dismiss();
                                }
                            }
                        });
                    }
                };
                geofenceHandler.postDelayed(geofenceRunnable, 30000);
            }else{
                emptyText.setVisibility(View.VISIBLE);
                geofenceListView.setVisibility(View.GONE);
            }
        }
        // super.onResume is called last, after the load has been started.
        super.onResume();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes items already in the menu so the inflated ones are not added twice.
        menu.clear();
        inflater.inflate(R.menu.geofence_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);

        // The search field lives inside the action view layout of the search item.
        RelativeLayout rl = (RelativeLayout) MenuItemCompat.getActionView(menu.findItem(R.id.menu_search));
        editsearch = (EditText) rl.findViewById(R.id.searchEditText);
        textWatcher = new TextWatcher() {

            public void onTextChanged(CharSequence c, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence cs, int start
                    , int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable edit) {

                // The lowercased text only decides whether to schedule a search. textRunnable and
                // the search key read the field's raw text again.
                String text = editsearch.getText().toString().toLowerCase(Locale.getDefault());
                Timber.d("text 111:"+text);
                query = text;
                // Clearing the field sets query to "", so any pending textRunnable finds an empty
                // query and does nothing.
                if (text.length() > 0){
                    // debounce: search only after typing pauses
                    handler.removeCallbacks(textRunnable);
                    handler.postDelayed(textRunnable, 500);
                } else {
                    // Once a page has loaded, an emptied field shows the empty text and hides the
                    // list. Before that, nothing changes.
                    if(!firstLoad) {
                        emptyText.setVisibility(View.VISIBLE);
                        geofenceListView.setVisibility(View.GONE);
                    }
                }
            }
        };
        editsearch.addTextChangedListener(textWatcher);
        // Search key on the keyboard: hides the keyboard, rejects an empty query with an alert,
        // and otherwise starts the same request as the debounced search, leaving the loading views
        // as they are. It returns true only for the search action.
        editsearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    Timber.d("search button click");
                    InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editsearch.getWindowToken(), 0);
                    mult = 0;
                    endOfList = false;
                    query = editsearch.getText().toString();
                    // Offset and paging are reset before this check, so they are reset even when
                    // the query is rejected.
                    if (query.length() == 0) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity);
                        alertDialog.setMessage("Please type something to search.");
                        alertDialog.setTitle("Error");
                        alertDialog.setCancelable(true);
                        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        AlertDialog alert = alertDialog.create();
                        alert.show();
                    } else {
                        if (mAdapter != null) {
                            mAdapter.clear();
                            mAdapter.notifyDataSetChanged();
                        }

                        final GetGeofenceAPICall getGeofenceAPICall = new GetGeofenceAPICall();
                        getGeofenceAPICall.execute();
                        geofenceHandler = new Handler();
                        geofenceRunnable = new Runnable() {
                            @Override
                            public void run() {
                                if (getGeofenceAPICall.getStatus() == AsyncTask.Status.RUNNING) {
                                    getGeofenceAPICall.cancel(true);
                                }
                                mActivity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (pd != null && pd.isShowing()) {
                                            pd.dismiss();
                                        }
                                    }
                                });
                            }
                        };
                        geofenceHandler.postDelayed(geofenceRunnable, 30000);
                    }
                    return true;
                }
                return false;
            }
        });

        // Runs 500 ms after the last edit. It skips the request if the query was emptied in the
        // meantime, and otherwise resets paging and clears the adapter before fetching.
        textRunnable = new Runnable() {
            @Override
            public void run() {
                if (query.length() > 0) {
                    mActivity.setProgressBarIndeterminateVisibility(Boolean.TRUE);
                    loadingText.setVisibility(View.VISIBLE);
                    emptyText.setVisibility(View.GONE);
                    geofenceListView.setVisibility(View.GONE);
                    Timber.d("search trigger");
                    mult = 0;
                    endOfList = false;
                    query = editsearch.getText().toString();
                    if (mAdapter != null) {
                        mAdapter.clear();
                        mAdapter.notifyDataSetChanged();
                    }

                    final GetGeofenceAPICall getGeofenceAPICall = new GetGeofenceAPICall();
                    getGeofenceAPICall.execute();
                    geofenceHandler = new Handler();
                    geofenceRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (getGeofenceAPICall.getStatus() == AsyncTask.Status.RUNNING) {
                                getGeofenceAPICall.cancel(true);
                            }
                            mActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    if (pd != null && pd.isShowing()) {
                                        pd.dismiss();
                                    }
                                }
                            });
                        }
                    };
                    geofenceHandler.postDelayed(geofenceRunnable, 30000);
                }
            }
        };


        menuSearch = menu.findItem(R.id.menu_search);
        // Expanding the search item snapshots the rows and opens the keyboard; collapsing it
        // clears the search and puts this fragment back into the content frame.
        MenuItemCompat.setOnActionExpandListener(menuSearch, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Snapshot of the current rows, taken before any search replaces them.
                tempGeofenceList.clear();
                tempGeofenceList.addAll(geofenceList);
                editsearch.requestFocus();
                InputMethodManager inputMethodManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                // SHOW_FORCED keeps the keyboard open until it is hidden explicitly, as the
                // collapse handler does.
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                return true;  // Return true to expand action view
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                Timber.d("on menu item action collapse");
                // Sets a flag in Constants before clearing the text. Clearing the text runs
                // afterTextChanged with an empty string.
                Constants.SEARCH_FROM_GEOFENCE = true;
                editsearch.setText("");
                InputMethodManager inputMethodManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(editsearch.getWindowToken(), 0);
                // Removes this fragment and places the same instance back into the activity's
                // content frame, recorded on the back stack.
                FragmentTransaction fragmentTransaction = ((FragmentActivity) mActivity).getSupportFragmentManager().beginTransaction();
                GeofenceFragment frag = GeofenceFragment.this;
                frag.onDestroy();
                fragmentTransaction.remove(GeofenceFragment.this);
                fragmentTransaction.replace(((MainDrawerActivity)mActivity).getContentFrame(), frag);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
                return true;  // Return true to collapse action view
            }
        });


        MenuItem refresh = menu.findItem(R.id.menu_refresh);
        // Repeats onResume's network-available branch but without a network check. Returning false
        // lets normal menu handling also receive the click.
        refresh.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                SharedPreferences settings = mActivity.getSharedPreferences(PREFS_NAME, 0);
                isAdmin =   settings.getBoolean("is_admin", false);
                query = "";
                mult = 0;
                geofenceList.clear();
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
                if (isAdmin == true) {
                    geofenceListView.setVisibility(View.VISIBLE);
                    mActivity.setProgressBarIndeterminateVisibility(Boolean.TRUE);
                    loadingText.setVisibility(View.VISIBLE);
                    emptyText.setVisibility(View.GONE);
                    final GetGeofenceAPICall getGeofenceAPICall = new GetGeofenceAPICall();
                    getGeofenceAPICall.execute();
                    geofenceHandler = new Handler();
                    geofenceRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (getGeofenceAPICall.getStatus() == AsyncTask.Status.RUNNING) {
                                getGeofenceAPICall.cancel(true);
                            }
                            mActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    if (pd != null && pd.isShowing()) {
                                        pd.dismiss();
                                    }
                                }
                            });
                        }
                    };
                    geofenceHandler.postDelayed(geofenceRunnable, 30000);
                }else{
                    emptyText.setVisibility(View.VISIBLE);
                    geofenceListView.setVisibility(View.GONE);
                }

                return false;
            }
        });
        MenuItem sort = menu.findItem(R.id.menu_sort);
        // Opens a dialog with a column spinner and direction radio buttons. Pressing Sort applies
        // the choice and reloads from the first page with no query.
        sort.setOnMenuItemClickListener( new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                final AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                        mActivity);
                LayoutInflater inflater = mActivity.getLayoutInflater();
                View convertView = (View) inflater.inflate(R.layout.alert_sort_poi_geo, null);

                final Spinner spinListSort = (Spinner) convertView.findViewById(R.id.sort_spinner) ;
                final RadioButton asecRadioButton = (RadioButton)convertView.findViewById(R.id.radioAces);
                RadioButton descRadioButton = (RadioButton)convertView.findViewById(R.id.radioDesc);
                Button sortButton = (Button) convertView.findViewById(R.id.sort);

                sortButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Spinner position 0 selects column 1 and any other position selects
                        // column 2; for example, position 1 gives sortCol 2.
                        if (spinListSort.getSelectedItemPosition() == 0)
                            sortCol = 1;
                        else
                            sortCol = 2;
                        // Ascending maps to order 0; descending, or no ascending choice, maps to
                        // 1.
                        if(asecRadioButton.isChecked()){
                            sortOrder = 0;
                        }else{
                            sortOrder = 1;
                        }

                        // The alert field is assigned when the dialog is created, before any
                        // button in it can be clicked.
                        alert.dismiss();
                        mult = 0;
                        // Clearing the query makes the sorted list unfiltered. For a non-admin,
                        // the task then returns null, and with mult at 0 the empty text is shown.
                        query = "";
                        endOfList = false;
                        if (mAdapter != null){
                            mAdapter.clear();
                            mAdapter.notifyDataSetChanged();
                        }
                        mActivity.setProgressBarIndeterminateVisibility(Boolean.TRUE);
                        loadingText.setVisibility(View.VISIBLE);
                        emptyText.setVisibility(View.GONE);
                        geofenceListView.setVisibility(View.GONE);

                        final GetGeofenceAPICall getGeofenceAPICall = new GetGeofenceAPICall();
                        getGeofenceAPICall.execute();
                        geofenceHandler = new Handler();
                        geofenceRunnable = new Runnable() {
                            @Override
                            public void run() {
                                if (getGeofenceAPICall.getStatus() == AsyncTask.Status.RUNNING) {
                                    getGeofenceAPICall.cancel(true);
                                }
                                mActivity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (pd != null && pd.isShowing()) {
                                            pd.dismiss();
                                        }
                                    }
                                });
                            }
                        };
                        geofenceHandler.postDelayed(geofenceRunnable, 30000);
                    }
                });

                Button cancelButton = (Button) convertView.findViewById(R.id.cancel);
                cancelButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        alert.dismiss();
                    }
                });

                alertDialog.setView(convertView);

                // Stored in the field so both buttons can dismiss the same dialog instance.
                alert = alertDialog.create();
                alert.show();
                // Returning false lets the default menu handling also see the click.
                return false;
            }
        });
    }

    /**
     * Fetches one page of geofences. It is executed with no arguments and reads query, mult,
     * sortCol, sortOrder and isAdmin from the fragment when it runs, so changes made between
     * execute and doInBackground go into the request.
     */
    class GetGeofenceAPICall extends AsyncTask<String,String,List<Geofence>> {

        @Override
        protected void onPreExecute() {
            // Registers itself as the current call before any work starts, so results from older
            // tasks are dropped. The dialog is shown only for the first page; later pages rely on
            // the list footer.
            currentCall = this;
            if (mult == 0)
                pd.show();
        }

        @Override
        protected List<Geofence> doInBackground(String... params) {
            List<Geofence> result = new ArrayList<Geofence>();
            String qs = "";

            // Encoded with the platform default charset, as in getGeofenceAPI.
            String str_query = URLEncoder.encode(query);

            SharedPreferences settings = mActivity.getSharedPreferences(PREFS_NAME, 0);
            settings.getString("user_name", "");
            settings.getString("password", "");
            int server_id = settings.getInt("server_id", 0);
            String application_id = settings.getString("application_id", "");
            String session_id = settings.getString("session_id", "");


            apiRetrieval.setHeader("sessionid", session_id);
            apiRetrieval.setHeader("consumer_secret", "YOUR_CONSUMER_SECRET");
            // Returns null when the user is not admin and the query is empty; onPostExecute treats
            // null like an empty page.
            if ((isAdmin == true) || (query.length() != 0)){
                try {
                    if (((MainDrawerActivity)mActivity).fusedLocationService.getLocation() == null) {
                        qs = apiRetrieval.getGeofenceList(String.valueOf(application_id),
                                String.valueOf(server_id),
                                str_query, String.valueOf(10), String.valueOf(mult), String.valueOf(sortCol), String.valueOf(sortOrder), String.valueOf(0), String.valueOf(0));
                        if (qs != null) {
                            // validates the response before parsing
                            new JSONObject(qs);
                            try {
                                JSONObject json_resp = new JSONObject(qs);
                                JSONArray jsonArray = json_resp.getJSONArray("Data");

                                JSONObject e = null;
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    e = jsonArray.getJSONObject(i);
                                    Geofence h = new Geofence(e);
                                    result.add(h);
                                }
                            } catch (JSONException je) {
                                je.printStackTrace();
                            }
                        }
                    }else {
                        qs = apiRetrieval.getGeofenceList(String.valueOf(application_id),
                                String.valueOf(server_id),
                                str_query, String.valueOf(10), String.valueOf(mult), String.valueOf(sortCol), String.valueOf(sortOrder),
                                String.valueOf(((MainDrawerActivity)mActivity).fusedLocationService.getLocation().getLatitude()),
                                String.valueOf(((MainDrawerActivity)mActivity).fusedLocationService.getLocation().getLongitude()));
                        if (qs != null) {
                            new JSONObject(qs);
                            try {
                                JSONObject json_resp = new JSONObject(qs);
                                JSONArray jsonArray = json_resp.getJSONArray("Data");

                                JSONObject e = null;
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    e = jsonArray.getJSONObject(i);
                                    Geofence h = new Geofence(e);
                                    result.add(h);
                                }
                            } catch (JSONException je) {
                                je.printStackTrace();
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Exceptions above are swallowed, so the list holds whatever rows were parsed
                // before the failure.
                return result;
            }else{
                return null;
            }
        }
        @Override
        protected void onPostExecute(List<Geofence> result){
            // A superseded task returns here without touching the UI. Its watchdog has already
            // been replaced by the newer request's.
            if (this != currentCall) {
                return;
            }

            if (pd != null && pd.isShowing()) {
                try {
                    if (!mActivity.isFinishing()) {
                        pd.dismiss();
                    }
                } catch (final Exception e) {
                }
            }

            // Every request start overwrites geofenceHandler and geofenceRunnable. Only the most
            // recent task gets here, so this removes its own watchdog.
            geofenceHandler.removeCallbacks(geofenceRunnable);
            mActivity.setProgressBarIndeterminateVisibility(Boolean.FALSE);
            loadingText.setVisibility(View.GONE);
            // Same page handling as postGetGeofenceAPI: the first non-empty page binds the
            // adapter, and later ones are appended.
            if (result != null && result.size() > 0) {
                geofenceListView.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.GONE);
                if (firstLoad) {
                    firstLoad = false;
                    geofenceList.clear();
                    geofenceList.addAll(result);
                    // A page shorter than 10 rows marks the end, so loadData removes the footer
                    // instead of requesting more.
                    if (result.size() < 10) {
                        endOfList = true;
                    } else {
                        endOfList = false;
                    }

                    // The new adapter is created with geofenceList, which was just filled with
                    // this page.
                    mAdapter = new GeofenceAdapter(getActivity(), R.layout.row_geofence, geofenceList);
                    Timber.d("madapter:" + String.valueOf(mAdapter));
                    updateAdapter(mAdapter);
                } else {
                    Timber.d("resiult size 00:"+result.size());
                    Timber.d("resiult size 11:"+ String.valueOf(geofenceListView.getAdapter()));
                    Timber.d("resiult size 22:"+ String.valueOf(mAdapter));
                    // Appends the page through the list view, which already holds the adapter from
                    // the first page.
                    geofenceListView.addNewData(result);
                    if (result.size() < 10) {
                        endOfList = true;
                    } else {
                        endOfList = false;
                    }
                }
            }else{
                // Null or empty result: the list ends and the footer is removed. The empty text is
                // shown only for the first page.
                endOfList = true;
                geofenceListView.removeFooter();
                if (mult == 0) {
                    emptyText.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void loadData() {
        if (!endOfList) {
            Timber.d("end of list liao 00");
            mult = mult + 10;
            final GetGeofenceAPICall getGeofenceAPICall = new GetGeofenceAPICall();
            getGeofenceAPICall.execute();
            geofenceHandler = new Handler();
            geofenceRunnable = new Runnable() {
                @Override
                public void run() {
                    if (getGeofenceAPICall.getStatus() == AsyncTask.Status.RUNNING) {
                        getGeofenceAPICall.cancel(true);
                    }
                    mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            if (pd != null && pd.isShowing()) {
                                pd.dismiss();
                            }
                        }
                    });
                }
            };
            geofenceHandler.postDelayed(geofenceRunnable, 30000);
        }else{
            Timber.d("end of list liao 11");
                geofenceListView.removeFooter();
        }
    }

    public void updateAdapter(GeofenceAdapter adapt) {
        // Registers this fragment as the endless listener and sets the footer's loading layout
        // before attaching the adapter, so a scroll to the end can reach loadData.
        geofenceListView.setListener(this);
        geofenceListView.setLoadingView(R.layout.loading_layout);
        geofenceListView.setAdapter(adapt);
    }
}
