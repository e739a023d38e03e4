/*
 * Shows a paged, searchable and sortable list of points of interest fetched from a server and
 * bound to an endless-scrolling list view. Every way of loading (resume, the refresh and sort menu
 * items, category selection, a typed or submitted search, and scrolling to the end) first resets
 * or advances the shared fields query, mult, endOfList, firstLoad, categoryIds, sortCol and
 * sortOrder. It then starts a GetPOIAPICall task and posts a 30-second timeout that cancels the
 * task if it is still running. The task reads the session values from shared preferences and calls
 * WebAPI.getPoiList, passing the device location when there is one. On completion it either builds
 * a new PoiAdapter or appends rows; a null result opens an authentication dialog that sends the
 * user back to LoginActivity. The host activity must be a MainDrawerActivity and its application
 * an ApplicationLoader, because both are cast without checks.
 */
package vallatra.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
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

import io.fabric.sdk.android.services.concurrency.AsyncTask;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import vallatra.APIService.APIRetrieval;
import vallatra.APIService.APIRetrievalHandler;
import vallatra.APIService.APIRetrieval_;
import vallatra.activity.LoginActivity;
import vallatra.activity.MainDrawerActivity;
import vallatra.adapter.PoiAdapter;
import vallatra.classes.Poi;
import vallatra.classes.Poi_and_Category;
import vallatra.classes.Vehicle;
import vallatra.utils.Constants;
import vallatra.utils.EndlessListView;
import vallatra.utils.GPSTracker;
import vallatra.utils.WebAPI;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.telegram.messenger.ApplicationLoader;

import timber.log.Timber;

@EFragment
public class PoiFragment extends Fragment implements EndlessListView.EndlessListener {
    /**
     * SharedPreferences file that holds is_admin, server_id, application_id and session_id, and
     * whose user_name entry is blanked on an authentication error.
     */
    final String PREFS_NAME = "MyPrefsFile";
    Activity mActivity;
    TextView txtName;
    TextView txtAdd;
    TextView txtLastActiity;
    TextView txtSpeed;
    TextView emptyText;
    TextView loadingText;
    EditText editsearch;

    APIRetrieval apiRetrieval;

    /**
     * Re-read from preferences on resume and on refresh. When false, a fetch runs only with a
     * non-empty query, so non-admin users see results only by searching.
     */
    boolean isAdmin;
    /**
     * Set once a page returns fewer than 10 items, or none at all. loadData reads it to stop
     * asking for pages and to drop the loading footer.
     */
    boolean endOfList = false;
    /**
     * Offset of the first item requested. Fresh loads reset it to 0 and loadData adds 10, giving
     * offsets 0, 10, 20 and so on. A value of 0 also means the progress dialog is shown and an
     * empty result hides the list.
     */
    int mult = 0;
    String query = "";
    /**
     * Backing list given to PoiAdapter when the first page arrives; later pages are handed to
     * poiListView.addNewData instead.
     */
    List<Poi> poiList = new ArrayList<Poi>();
    /**
     * Copy of poiList taken each time the search action view is expanded.
     */
    List<Poi> tempPoiList = new ArrayList<Poi>();
    /**
     * Category filter passed to the server. While it is empty, each successful result also pushes
     * its category list into the drawer activity's spinner.
     */
    String categoryIds = "";
    Vehicle vehicle = null;
    /**
     * Stays 0 until the sort dialog sets it to 1 for the first spinner entry or 2 for any other.
     */
    int sortCol = 0;
    /**
     * Set by the sort dialog to 0 when the ascending radio button is checked and to 1 otherwise.
     */
    int sortOrder = 1;
    EndlessListView poiListView;
    Poi selectedPoi = null;
    private PoiAdapter mAdapter;
    /**
     * Sort dialog kept in a field so its Sort and Cancel button listeners, created before the
     * dialog exists, can dismiss it when clicked.
     */
    AlertDialog alert;
    MenuItem menuSearch;
    /**
     * Progress dialog built in onCreateView and shown only for a first page (mult == 0); later
     * pages rely on the list's loading footer.
     */
    SweetAlertDialog pd;
    public GPSTracker fusedLocationService;

    boolean menuIsOpen = false;
    /**
     * poiHandler is replaced on every fetch and holds that fetch's timeout runnable, while handler
     * only carries the 500 ms search debounce.
     */
    private Handler poiHandler, handler = new Handler(), catHandler;
    private Runnable poiRunnable, catRunnable;
    /**
     * Most recent task started by the debounced search, kept so the next typed search can cancel
     * it first.
     */
    private GetPOIAPICall searchPoiAPICall;
    /**
     * True until a non-empty page builds a fresh adapter. It is set again in onCreateView and in
     * poiCategorySelected, which is why a reattach or a new category rebuilds the adapter.
     */
    private boolean firstLoad;

    /**
     * Creates the fragment with "position" and "title" packed into its argument bundle.
     */
    public static PoiFragment newInstance(int selectedFragment, String title) {
        PoiFragment frag = new PoiFragment();
        Bundle args = new Bundle();
        args.putInt("position", selectedFragment);
        args.putString("title", title);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Each resume restarts from the first page. It re-reads the admin flag and checks the network:
     * offline shows a dialog and leaves the list as it was. Online clears poiList, then admins get
     * a fetch with a timeout and everyone else sees the empty text until they search.
     */
    @Override
    public void onResume() {
        Timber.d("onResume of HomeFragment");
        mActivity.invalidateOptionsMenu();
        super.onResume();

        query = "";
        mult = 0;
        endOfList = false;
        // Mode 0 is Context.MODE_PRIVATE; the same file and mode are used everywhere in this
        // class.
        SharedPreferences settings = mActivity.getSharedPreferences(PREFS_NAME, 0);
        isAdmin = settings.getBoolean("is_admin", false);

        if (!((ApplicationLoader) mActivity.getApplication()).isNetworkAvailable()) {
            emptyText.setText("No Result Found.");
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

            builder.setMessage("You have no internet connection");
            builder.setTitle("Internet Connection");

            builder.setCancelable(true);

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } else {

            poiList.clear();

            if (isAdmin) {
                poiListView.setVisibility(View.GONE);
                mActivity.setProgressBarIndeterminateVisibility(true);
                loadingText.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.GONE);
                final GetPOIAPICall getPoiAPICall = new GetPOIAPICall();
                getPoiAPICall.execute();
                poiHandler = new Handler();
                // Runs after the delay on the main looper. It cancels the task with interruption
                // if it is still running and puts the loading views back by hand, since a
                // cancelled task does not reach its normal completion handling.
                poiRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (getPoiAPICall.getStatus() == AsyncTask.Status.RUNNING) {
                            getPoiAPICall.cancel(true);
                        }
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mActivity.setProgressBarIndeterminateVisibility(false);
                                loadingText.setVisibility(View.GONE);
                                emptyText.setVisibility(View.VISIBLE);

                                if (pd != null) {
                                    if (pd.isShowing()) {
                                        pd.dismiss();
                                    }
                                }
                            }
                        });
                    }
                };
                // 30000 ms is 30 seconds. onPostExecute removes this runnable, so a fetch that
                // finishes in time is not followed by the timeout.
                poiHandler.postDelayed(poiRunnable, 30000);
            } else {
                emptyText.setVisibility(View.VISIBLE);
                poiListView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reports a screen view named "Poi List Screen" to the analytics tracker held by the
     * application object.
     */
    @Override
    public void onStart() {
        super.onStart();
        Tracker mTracker = ((ApplicationLoader) mActivity.getApplication()).getDefaultTracker();
        mTracker.setScreenName("Poi List Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Builds the progress dialog before inflating the layout and starts with both status texts
     * hidden. setHasOptionsMenu makes onCreateOptionsMenu run for this fragment, and firstLoad =
     * true makes the next non-empty page create a fresh adapter. Detaching and reattaching the
     * fragment comes back through here, which is how collapsing the search view resets the screen.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        pd = new SweetAlertDialog(mActivity, SweetAlertDialog.PROGRESS_TYPE);
        pd.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        pd.setTitleText("Loading Poi");
        pd.setCancelable(false);
        View v = inflater.inflate(R.layout.fragment_poi_list, container, false);
        poiListView = (EndlessListView) v.findViewById(R.id.poiList);
        loadingText = (TextView) v.findViewById(R.id.loadingText);

        emptyText = (TextView) v.findViewById(R.id.empty);
        emptyText.setVisibility(View.GONE);
        loadingText.setVisibility(View.GONE);

        setHasOptionsMenu(true);
        firstLoad = true;
        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Timber.d("home button pressed");
        switch (item.getItemId()) {
            // The home button is consumed here, with no action, so it does not reach the activity.
            case android.R.id.home:
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Only logs visibility changes; loading is driven by onResume and the menu actions.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            Timber.d("visibility vehicle status fragment visible");
        } else {
            Timber.d("visibility vehicle status fragment not visible");

        }
    }

    /**
     * Stores the activity, which nearly every other method uses through mActivity. Attachment must
     * therefore happen before the view is created or any fetch starts.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mActivity = activity;

    }

    /**
     * AndroidAnnotations runs this on a background thread in the generated subclass. It calls
     * preGetPoiAPI and postGetPoiAPI, which are posted to the UI thread, around the request. With
     * no location fix, result stays the empty object created below. The request and postGetPoiAPI
     * run only for an admin or a non-empty query.
     */
    @Background
    void getPoiAPI() {

        preGetPoiAPI();
        int serverId;
        String applicationId, sessionId;
        Poi_and_Category result = new Poi_and_Category();
        SharedPreferences settings = mActivity.getSharedPreferences(PREFS_NAME, 0);
        serverId = settings.getInt("server_id", 0);
        applicationId = settings.getString("application_id", "");
        sessionId = settings.getString("session_id", "");

        if (isAdmin || query.length() != 0) {
            try {
                new WebAPI();

                APIRetrievalHandler handler = new APIRetrievalHandler(getContext());

                URLEncoder.encode(categoryIds);

                if (((MainDrawerActivity) mActivity).fusedLocationService.getLocation() == null) {

                    Timber.d("1st if result : " + result);
                } else {

                    // Goes through APIRetrievalHandler rather than WebAPI, passing the current
                    // offset, filter, sort settings and the location read from the drawer
                    // activity.
                    result = handler.getPoiList(applicationId, serverId, sessionId, query, mult, categoryIds, sortCol, sortOrder, ((MainDrawerActivity) mActivity).fusedLocationService.getLocation().getLatitude(), ((MainDrawerActivity) mActivity).fusedLocationService.getLocation().getLongitude());
                    Timber.d("2nd if result : " + result);
                }


            } catch (Exception e) {
                e.printStackTrace();
            }

            postGetPoiAPI(result);
        }
    }

    /**
     * AsyncTask that performs one page request. It reads the enclosing fragment's fields when it
     * runs, not when it is created, so changes made meanwhile to query, mult or categoryIds affect
     * the request and how its result is handled. The String params are ignored.
     */
    class GetPOIAPICall extends AsyncTask<String, String, Poi_and_Category> {
        @Override
        protected void onPreExecute() {
            // Only a first page shows the blocking dialog; pages appended while scrolling keep the
            // list usable.
            if (mult == 0) {

                pd.show();
            }

        }

        @Override
        protected Poi_and_Category doInBackground(String... params) {
            Poi_and_Category result = new Poi_and_Category();
            int serverId;
            String applicationId, sessionId;

            SharedPreferences settings = mActivity.getSharedPreferences(PREFS_NAME, 0);
            serverId = settings.getInt("server_id", 0);
            applicationId = settings.getString("application_id", "");
            sessionId = settings.getString("session_id", "");

            // For a non-admin with an empty query, the task returns null without calling the
            // server, and onPostExecute catches that case before it looks at the null.
            if (isAdmin || query.length() != 0) {
                try {


                    WebAPI web_api = new WebAPI();
                    APIRetrievalHandler handler = new APIRetrievalHandler(getContext());

                    // Without a location fix, coordinates 0, 0 are sent, so the request still goes
                    // out.
                    if (((MainDrawerActivity) mActivity).fusedLocationService.getLocation() == null) {

                        result = web_api.getPoiList(applicationId, serverId, sessionId, query, mult, categoryIds, sortCol, sortOrder, 0, 0);
                        Timber.d("1st if result : " + result);
                    } else {

                        result = web_api.getPoiList(applicationId, serverId, sessionId, query, mult, categoryIds, sortCol, sortOrder, ((MainDrawerActivity) mActivity).fusedLocationService.getLocation().getLatitude(), ((MainDrawerActivity) mActivity).fusedLocationService.getLocation().getLongitude());
                        Timber.d("2nd if result : " + result);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                result = null;
            }

            return result;
        }

        @Override
        protected void onPostExecute(final Poi_and_Category result) {

            // The dialog is dismissed only while the activity is not finishing, and any exception
            // from dismiss is swallowed, so a late result does not crash a closing screen.
            if (pd != null) {
                if (pd.isShowing()) {
                    try {
                        if (!mActivity.isFinishing()) {
                            pd.dismiss();
                        }
                    } catch (Exception e) {

                    }

                }
            }
            poiHandler.removeCallbacks(poiRunnable);
            mActivity.setProgressBarIndeterminateVisibility(false);
            loadingText.setVisibility(View.GONE);
            // Same gate as in doInBackground: without admin rights or a query, the list is hidden
            // and paging is stopped.
            if (!isAdmin && query.length() == 0) {
                endOfList = true;
                poiListView.removeFooter();
                emptyText.setVisibility(View.VISIBLE);
                poiListView.setVisibility(View.GONE);
            } else {
                // A null result opens an "Authentication Error" dialog. Its OK button blanks
                // user_name in preferences and starts LoginActivity with CLEAR_TOP and NEW_TASK
                // and an EXIT extra.
                if (result == null) {
                    final SharedPreferences settings = mActivity.getSharedPreferences(PREFS_NAME, 0);
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

                    builder.setMessage("Please login again.");
                    builder.setTitle("Authentication Error");

                    builder.setCancelable(true);

                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            settings.edit().putString("user_name", "").commit();
                            Intent loginScreen = new Intent(mActivity, LoginActivity.class);
                            loginScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            loginScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            loginScreen.putExtra("EXIT", true);
                            startActivity(loginScreen);
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    // A page of 10 or more means there may be more. For example, 10 rows leave
                    // endOfList false, so the next scroll asks for offset 10; 7 rows set it true
                    // and paging stops.
                    if (result.getPoiList().size() > 0) {
                        poiListView.setVisibility(View.VISIBLE);
                        emptyText.setVisibility(View.GONE);

                        // Only the first page after onCreateView or a category change builds a new
                        // adapter over poiList. Search and sort reset mult but not firstLoad, so
                        // their first page arrives through addNewData into the adapter they just
                        // cleared.
                        if (firstLoad) {
                            firstLoad = false;
                            poiList.clear();
                            poiList.addAll(result.getPoiList());

                            if (result.getPoiList().size() < 10) {
                                endOfList = true;
                            } else {
                                endOfList = false;
                            }
                            mAdapter = new PoiAdapter(mActivity, R.layout.row_poi, poiList, false, result.getPoiCatList());
                            Timber.d("madapter:" + mAdapter);
                            updateAdapter(mAdapter);
                        } else {
                            Timber.d("resiult size 00:" + result.getPoiList().size());
                            Timber.d("resiult size 11:" + poiListView.getAdapter());
                            Timber.d("resiult size 22:" + mAdapter);
                            poiListView.addNewData(result.getPoiList());

                            if (result.getPoiList().size() < 10) {
                                endOfList = true;
                            } else {
                                endOfList = false;
                            }
                        }

                    } else {
                        // An empty page ends paging. The list is hidden only if this was the first
                        // page, so rows already shown stay visible when a later page comes back
                        // empty.
                        endOfList = true;
                        poiListView.removeFooter();
                        if (mult == 0) {
                            emptyText.setVisibility(View.VISIBLE);
                            poiListView.setVisibility(View.GONE);
                        }

                    }
                    // Once a category filter is set, the spinner is left alone, so the filtered
                    // result cannot replace the choices the user picked from.
                    if (categoryIds.length() == 0) {
                        ((MainDrawerActivity) mActivity).setCategorySpinnerValue(result.getPoiCatList());

                    }
                }

            }

        }
    }

    ;

    @UiThread
    void preGetPoiAPI() {
        if (mult == 0) {
            pd.show();
        }
    }

    @UiThread
    void postGetPoiAPI(final Poi_and_Category result) {

        if (pd != null) {
            if (pd.isShowing()) {
                try {
                    if (!mActivity.isFinishing()) {
                        pd.dismiss();
                    }
                } catch (Exception e) {

                }

            }
        }

        mActivity.setProgressBarIndeterminateVisibility(false);
        loadingText.setVisibility(View.GONE);
        if (!isAdmin && query.length() == 0) {
            endOfList = true;
            poiListView.removeFooter();
            emptyText.setVisibility(View.VISIBLE);
            poiListView.setVisibility(View.GONE);
        } else {

            if (result == null) {
                final SharedPreferences settings = mActivity.getSharedPreferences(PREFS_NAME, 0);
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

                builder.setMessage("Please login again.");
                builder.setTitle("Authentication Error");

                builder.setCancelable(true);

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        settings.edit().putString("user_name", "").commit();
                        Intent loginScreen = new Intent(mActivity, LoginActivity.class);
                        loginScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        loginScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        loginScreen.putExtra("EXIT", true);
                        startActivity(loginScreen);
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            } else {
                if (result.getPoiList().size() > 0) {
                    poiListView.setVisibility(View.VISIBLE);
                    emptyText.setVisibility(View.GONE);

                    if (firstLoad) {
                        firstLoad = false;
                        poiList.clear();
                        poiList.addAll(result.getPoiList());

                        if (result.getPoiList().size() < 10) {
                            endOfList = true;
                        } else {
                            endOfList = false;
                        }
                        mAdapter = new PoiAdapter(mActivity, R.layout.row_poi, poiList, false, result.getPoiCatList());
                        Timber.d("madapter:" + mAdapter);
                        updateAdapter(mAdapter);
                    } else {
                        Timber.d("resiult size 00:" + result.getPoiList().size());
                        Timber.d("resiult size 11:" + poiListView.getAdapter());
                        Timber.d("resiult size 22:" + mAdapter);
                        poiListView.addNewData(result.getPoiList());

                        if (result.getPoiList().size() < 10) {
                            endOfList = true;
                        } else {
                            endOfList = false;
                        }
                    }

                } else {
                    endOfList = true;
                    poiListView.removeFooter();
                    emptyText.setVisibility(View.VISIBLE);
                    poiListView.setVisibility(View.GONE);

                }
                if (categoryIds.length() == 0) {
                    ((MainDrawerActivity) mActivity).setCategorySpinnerValue(result.getPoiCatList());

                }
            }

        }

    }

    /**
     * Public entry point for a new category filter. Clearing the search text first fires the text
     * watcher with empty text while firstLoad may still be false. That can briefly show the empty
     * text before the lines below hide it again. Resetting firstLoad rebuilds the adapter on the
     * first non-empty page. The timeout here dismisses only the progress dialog.
     */
    public void poiCategorySelected(String categoryIds) {
        this.categoryIds = categoryIds;
        Timber.d("0101 category Id:" + this.categoryIds);
        if (editsearch != null) {
            editsearch.setText("");
        }
        mult = 0;
        endOfList = false;
        query = "";
        firstLoad = true;
        if (mAdapter != null) {
            mAdapter.clear();
            mAdapter.notifyDataSetChanged();
        }
        mActivity.setProgressBarIndeterminateVisibility(true);
        loadingText.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);

        final GetPOIAPICall getPoiAPICall = new GetPOIAPICall();
        getPoiAPICall.execute();
        poiHandler = new Handler();
        poiRunnable = new Runnable() {
            @Override
            public void run() {
                if (getPoiAPICall.getStatus() == AsyncTask.Status.RUNNING) {
                    getPoiAPICall.cancel(true);
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (pd != null) {
                            if (pd.isShowing()) {
                                pd.dismiss();
                            }
                        }
                    }
                });
            }
        };
        poiHandler.postDelayed(poiRunnable, 30000);

    }

    /**
     * Builds the generated APIRetrieval_ client with the activity as its context and sets its root
     * URL from Constants.GPS_GATE_SERVER.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        apiRetrieval = new APIRetrieval_(getActivity());
        apiRetrieval.setRootUrl(Constants.GPS_GATE_SERVER);
    }

    /**
     * Clears the menu before inflating geofence_menu, which removes any items added before this
     * fragment's menu. It then wires the search field (typing debounce and keyboard search key),
     * search expand and collapse, refresh, and the sort dialog. The search field lives inside the
     * action view of menu_search, so editsearch stays null until this runs, which
     * poiCategorySelected guards against.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.geofence_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
        final RelativeLayout searchWrapper = (RelativeLayout) MenuItemCompat.getActionView(menu.findItem(R.id.menu_search));
        editsearch = (EditText) searchWrapper.findViewById(R.id.searchEditText);
        editsearch.addTextChangedListener(textWatcher);

        editsearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's search key runs the query right away. query is assigned before
                // the emptiness check, so an empty submission leaves query "" and shows an error
                // dialog instead of fetching.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    Timber.d("search button click");
                    // The typing search still pending would run the same search a second time.
                    handler.removeCallbacks(runnable);

                    InputMethodManager inputManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(editsearch.getWindowToken(), 0);
                    mult = 0;
                    endOfList = false;
                    query = editsearch.getText().toString();
                    if (query.length() == 0) {


                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

                        builder.setMessage("Please type something to search.");
                        builder.setTitle("Error");

                        builder.setCancelable(true);

                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();


                            }
                        });

                        AlertDialog alert = builder.create();
                        alert.show();
                    } else {
                        mActivity.setProgressBarIndeterminateVisibility(true);
                        loadingText.setVisibility(View.VISIBLE);
                        emptyText.setVisibility(View.GONE);

                        if (mAdapter != null) {
                            mAdapter.clear();
                            mAdapter.notifyDataSetChanged();
                        }
                        final GetPOIAPICall getPoiAPICall = new GetPOIAPICall();
                        getPoiAPICall.execute();
                        poiHandler = new Handler();
                        poiRunnable = new Runnable() {
                            @Override
                            public void run() {
                                if (getPoiAPICall.getStatus() == AsyncTask.Status.RUNNING) {
                                    getPoiAPICall.cancel(true);
                                }
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (pd != null) {
                                            if (pd.isShowing()) {
                                                pd.dismiss();
                                            }
                                        }
                                    }
                                });
                            }
                        };
                        poiHandler.postDelayed(poiRunnable, 30000);
                    }
                    // Returning true consumes the search action; any other editor action returns
                    // false and keeps its default handling.
                    return true;
                }
                return false;
            }
        });


        menuSearch = menu.findItem(R.id.menu_search);
        MenuItemCompat.setOnActionExpandListener(menuSearch, new MenuItemCompat.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                Timber.d("on menu item action collapse:");
                // Collapsing sets the global SEARCH_FROM_POI flag and clears the text. Detaching
                // and reattaching this same fragment in one transaction recreates its view, so
                // onCreateView and onResume run again with firstLoad true and an empty query.
                Constants.SEARCH_FROM_POI = true;
                editsearch.setText("");

                InputMethodManager inputManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(editsearch.getWindowToken(), 0);

                FragmentTransaction ft = ((FragmentActivity) mActivity).getSupportFragmentManager().beginTransaction();
                PoiFragment poiFragment = PoiFragment.this;
                Fragment frg = poiFragment;
                ft.detach(frg);
                ft.attach(frg);
                ft.commit();

                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Expanding copies the current rows into tempPoiList, focuses the field and forces
                // the soft keyboard open.
                tempPoiList.clear();
                tempPoiList.addAll(poiList);
                editsearch.requestFocus();
                InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                return true;

            }
        });


        // Refresh repeats the onResume logic without recreating the view. Returning false leaves
        // the click unconsumed, so normal menu handling also runs.
        menu.findItem(R.id.menu_refresh).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                query = "";
                mult = 0;
                endOfList = false;
                SharedPreferences settings = mActivity.getSharedPreferences(PREFS_NAME, 0);
                isAdmin = settings.getBoolean("is_admin", false);

                if (!((ApplicationLoader) mActivity.getApplication()).isNetworkAvailable()) {
                    emptyText.setText("No Result Found.");
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

                    builder.setMessage("You have no internet connection");
                    builder.setTitle("Internet Connection");

                    builder.setCancelable(true);

                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {

                    poiList.clear();

                    if (isAdmin) {
                        poiListView.setVisibility(View.GONE);
                        mActivity.setProgressBarIndeterminateVisibility(true);
                        loadingText.setVisibility(View.VISIBLE);
                        emptyText.setVisibility(View.GONE);
                        final GetPOIAPICall getPoiAPICall = new GetPOIAPICall();
                        getPoiAPICall.execute();
                        poiHandler = new Handler();
                        poiRunnable = new Runnable() {
                            @Override
                            public void run() {
                                if (getPoiAPICall.getStatus() == AsyncTask.Status.RUNNING) {
                                    getPoiAPICall.cancel(true);
                                }
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        if (pd != null) {
                                            if (pd.isShowing()) {
                                                pd.dismiss();
                                            }
                                        }
                                    }
                                });
                            }
                        };
                        poiHandler.postDelayed(poiRunnable, 30000);
                    } else {
                        emptyText.setVisibility(View.VISIBLE);
                        poiListView.setVisibility(View.GONE);
                    }
                }

                return false;
            }
        });
        // Opens a dialog with a column spinner and ascending or descending radio buttons. For
        // example, spinner position 1 with descending checked sets sortCol 2 and sortOrder 1.
        // Sorting also clears the query and reloads from offset 0 with the list hidden.
        menu.findItem(R.id.menu_sort).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                LayoutInflater inflater = mActivity.getLayoutInflater();
                View alertLayout = inflater.inflate(R.layout.alert_sort_poi_geo, null);
                final Spinner spinner = (Spinner) alertLayout.findViewById(R.id.sort_spinner);
                final RadioButton asecRadioButton = (RadioButton) alertLayout.findViewById(R.id.radioAces);
                final RadioButton descRadioButton = (RadioButton) alertLayout.findViewById(R.id.radioDesc);

                Button sort = (Button) alertLayout.findViewById(R.id.sort);
                sort.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (spinner.getSelectedItemPosition() == 0) {
                            sortCol = 1;
                        } else {
                            sortCol = 2;
                        }

                        if (asecRadioButton.isChecked()) {
                            sortOrder = 0;
                        } else {
                            sortOrder = 1;
                        }
                        alert.dismiss();

                        mult = 0;
                        query = "";
                        endOfList = false;
                        if (mAdapter != null) {
                            mAdapter.clear();
                            mAdapter.notifyDataSetChanged();
                        }
                        mActivity.setProgressBarIndeterminateVisibility(true);
                        loadingText.setVisibility(View.VISIBLE);
                        emptyText.setVisibility(View.GONE);
                        poiListView.setVisibility(View.GONE);

                        final GetPOIAPICall getPoiAPICall = new GetPOIAPICall();
                        getPoiAPICall.execute();
                        poiHandler = new Handler();
                        poiRunnable = new Runnable() {
                            @Override
                            public void run() {
                                if (getPoiAPICall.getStatus() == AsyncTask.Status.RUNNING) {
                                    getPoiAPICall.cancel(true);
                                }
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        if (pd != null) {
                                            if (pd.isShowing()) {
                                                pd.dismiss();
                                            }
                                        }
                                    }
                                });
                            }
                        };
                        poiHandler.postDelayed(poiRunnable, 30000);
                    }
                });

                Button cancelButton = (Button) alertLayout.findViewById(R.id.cancel);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        alert.dismiss();
                    }
                });

                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

                builder.setView(alertLayout);

                // Assigned after the button listeners are created; they read alert only when
                // clicked, by which time it holds this dialog.
                alert = builder.create();

                alert.show();

                return false;
            }
        });
    }

    /**
     * The lowercased text is used only for logging and the length check; the debounced runnable
     * reads the raw field text as the query. Clearing the field starts no fetch; once a page has
     * loaded, it just hides the list behind the empty text.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable arg0) {

            String text = editsearch.getText().toString().toLowerCase(Locale.getDefault());


            Timber.d("text 111:" + text);

            if (text.length() > 0) {

                // Debounce: search once typing has paused for 500 ms
                handler.removeCallbacks(runnable);
                // Each keystroke reposts the search. Typing "a" then "b" within 500 ms removes the
                // first post, so a single search for "ab" runs.
                handler.postDelayed(runnable, 500);

            } else {
                if (!firstLoad) {
                    emptyText.setVisibility(View.VISIBLE);
                    poiListView.setVisibility(View.GONE);
                }
            }

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {

        }
    };

    /**
     * Debounced search posted by the text watcher. It hides the list, restarts paging at offset 0
     * and clears the adapter. It cancels the previous typed-search task so a slower, older query
     * cannot append into the new results. The new task is recorded in searchPoiAPICall and gets a
     * 30-second timeout.
     */
    private Runnable runnable = new Runnable() {
        public void run() {
            mActivity.setProgressBarIndeterminateVisibility(true);
            loadingText.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
            poiListView.setVisibility(View.GONE);

            Timber.d("search trigger");
            mult = 0;
            endOfList = false;
            query = editsearch.getText().toString();

            if (mAdapter != null) {
                mAdapter.clear();
                mAdapter.notifyDataSetChanged();
            }
            if (searchPoiAPICall != null) {
                searchPoiAPICall.cancel(true);
            }
            final GetPOIAPICall getPoiAPICall = new GetPOIAPICall();
            searchPoiAPICall = getPoiAPICall;
            getPoiAPICall.execute();
            poiHandler = new Handler();

            poiRunnable = new Runnable() {
                @Override
                public void run() {
                    if (getPoiAPICall.getStatus() == AsyncTask.Status.RUNNING) {
                        getPoiAPICall.cancel(true);
                    }
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (pd != null) {

                                if (pd.isShowing()) {
                                    pd.dismiss();
                                }
                            }
                        }
                    });
                }
            };
            poiHandler.postDelayed(poiRunnable, 30000);
        }
    };

    /**
     * Callback from EndlessListView when the list reaches its end. While more pages may exist, it
     * moves the offset forward by one page of 10 and fetches. For example, after offsets 0 and 10
     * it asks for 20. Once endOfList is set, it only removes the footer. Because mult is then
     * non-zero, no progress dialog is shown.
     */
    @Override
    public void loadData() {
        if (!endOfList) {
            Timber.d("end of list liao 00");
            mult = mult + 10;
            final GetPOIAPICall getPoiAPICall = new GetPOIAPICall();
            getPoiAPICall.execute();

            poiHandler = new Handler();
            poiRunnable = new Runnable() {
                @Override
                public void run() {
                    if (getPoiAPICall.getStatus() == AsyncTask.Status.RUNNING) {
                        getPoiAPICall.cancel(true);
                    }
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (pd != null) {

                                if (pd.isShowing()) {
                                    pd.dismiss();
                                }
                            }
                        }
                    });
                }
            };
            poiHandler.postDelayed(poiRunnable, 30000);
        } else {
            Timber.d("end of list liao 11");
            poiListView.removeFooter();

        }

    }

    /**
     * Registers this fragment as the endless-scroll listener and the loading footer layout on the
     * list, then attaches the adapter; after this, scrolling to the end calls loadData.
     */
    public void updateAdapter(PoiAdapter adapter) {

        poiListView.setListener(this);
        poiListView.setLoadingView(R.layout.loading_layout);
        poiListView.setAdapter(adapter);
    }


}
