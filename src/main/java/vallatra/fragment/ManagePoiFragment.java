/*
 * Shows a paged, searchable list of points of interest fetched from a web API, with menu actions
 * to search, sort, refresh and add a point. Every trigger (typing, the keyboard search key, sort,
 * refresh, category choice, resume and reaching the list's end) first resets or advances shared
 * paging state: mult, query, endOfList, firstLoad, categoryIds and the sort fields. It then runs a
 * GetPOIAPICall task and posts a 30-second watchdog that cancels the task and dismisses the
 * progress dialog. The task's onPostExecute either builds a new ManagePoiAdapter or appends the
 * page to the EndlessListView, and stops paging when a page has fewer than 10 rows. onCreateView
 * must run before any fetch, because it creates the dialog and finds the views.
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
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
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
import android.widget.LinearLayout;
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
import java.util.Timer;

import vallatra.APIService.APIRetrievalHandler;
import vallatra.activity.MainDrawerActivity;
import vallatra.activity.PoiManageMapActivity;
import vallatra.adapter.ManagePoiAdapter;
import vallatra.classes.Event;
import vallatra.classes.Poi;
import vallatra.classes.PoiCategory;
import vallatra.classes.Poi_and_Category;
import vallatra.utils.Constants;
import vallatra.utils.EndlessListView;
import vallatra.utils.TextFitTextView;
import vallatra.utils.WebAPI;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.telegram.messenger.ApplicationLoader;

import timber.log.Timber;

@EFragment
public class ManagePoiFragment extends Fragment implements EndlessListView.EndlessListener {

    private static final String PREF_SWIPE_LAYOUT = "de.timroes.android.listviewdemo.SWIPE_LAYOUT";
    private static final String PREF_UNDO_STYLE = "de.timroes.android.listviewdemo.UNDO_STYLE";
    private static final String PREF_SWIPE_DIRECTION = "de.timroes.android.listviewdemo.SWIPE_DIRECTION";
    private static final String PREF_SWIPE_TO_DISMISS = "de.timroes.android.listviewdemo.SWIPE_TO_DISMISS";
    /**
     * Set in onAttach. Handlers below cast it to MainDrawerActivity and FragmentActivity, and cast
     * its application to ApplicationLoader, so the host must be of those types.
     */
    Activity mActivity;
    /**
     * Filled with a copy of poiList each time the search action view expands.
     */
    List<Poi> tempPoiList = new ArrayList<>();
    TextView loadingText;
    EndlessListView poiListView;
    private ManagePoiAdapter mAdapter;
    TextView emptyText;
    AlertDialog alert;
    SweetAlertDialog pd;
    EditText editsearch;
    Timer timer;
    LinearLayoutManager linearLayoutManager;
    private int selectedCloseEventId = 0;
    List<Event> eventList = new ArrayList<>();
    final String PREFS_NAME = "MyPrefsFile";
    private Handler poiHandler;
    private Runnable poiRunnable;
    private Handler deletePoiHandler;
    private Runnable deletePoiRunnable;
    /**
     * When true, the next non-empty result replaces poiList and creates a fresh adapter. When
     * false, the result is appended through addNewData. It is set by onCreateView and
     * poiCategorySelected, and cleared by the first result that has rows.
     */
    boolean firstLoad = false;
    /**
     * Set when a page returns fewer than 10 rows or none. While it is true, loadData and
     * loadMoreData skip the fetch.
     */
    boolean endOfList = false;
    /**
     * Rows currently loaded; this is the list handed to each new ManagePoiAdapter. The resets
     * clear it and then notify the adapter.
     */
    List<Poi> poiList = new ArrayList<Poi>();
    /**
     * Replaced by the category list of any response that carries categories. It is passed to
     * PoiManageMapActivity, and adding a point is refused while it is empty.
     */
    List<PoiCategory> poiCatList = new ArrayList<PoiCategory>();
    /**
     * 0 until the sort dialog is used. After that it is 1 for the first spinner entry and 2 for
     * any other entry.
     */
    int sortCol = 0;
    /**
     * Set to 0 when the ascending radio is checked, and 1 otherwise. Default 1.
     */
    int sortOrder = 1;
    int deletePosition = 0;
    /**
     * Row offset sent to the API and advanced by 10 per page, so the third page is requested with
     * mult 20. A value of 0 also marks a first page: only then is the progress dialog shown, and
     * only then does an empty result show the empty-state text.
     */
    int mult = 0;
    /**
     * Search text sent with every request. Refresh, sort, resume and category selection reset it
     * to empty.
     */
    String query = "";
    /**
     * Changed only by poiCategorySelected. Refresh, sort, search and resume keep it, so the
     * category filter stays in force across them.
     */
    String categoryIds = "";
    /**
     * Read and advanced by EndlessRecyclerOnScrollListener. The resets put it back to 0 so a
     * shorter new list can again trigger loading.
     */
    public int previousTotal = 0;
    public int current_page = 1;
    /**
     * Stores the position and title in the arguments bundle; nothing in this class reads them
     * back.
     */
    public static ManagePoiFragment newInstance(int sectionNumber, String type) {
        ManagePoiFragment fragment = new ManagePoiFragment();
        Bundle args = new Bundle();
        args.putInt("position", sectionNumber);
        args.putString("title", type);
        fragment.setArguments(args);
        return fragment;
    }

    int currentFirstVisibleItem = 0;
    int currentVisibleItemCount = 0;
    int currentScrollState = 0;
    boolean isLoading = false;

    /**
     * Fragments are re-created by the framework through a public no-argument constructor, so this
     * one must stay.
     */
    public ManagePoiFragment(){ }

    @Override
    public void loadData() {

        if (!endOfList) {
            Timber.d("end of list liao 00");
            mult = mult + 10;
            // Every fetch in this class follows this pattern: run the task, then store a fresh
            // Handler and watchdog in poiHandler and poiRunnable. onPostExecute removes whatever
            // runnable those fields hold at that moment, so the watchdog fires only if no result
            // arrives first.
            final GetPOIAPICall getPoiAPICall = new GetPOIAPICall();
            getPoiAPICall.execute();
            poiHandler = new Handler();
            poiRunnable = new Runnable() {
                @Override
                public void run() {
                    if (getPoiAPICall.getStatus() == AsyncTask.Status.RUNNING) {
                        // cancel(true) stops a task still running after the timeout, so a late
                        // result is not applied.
                        getPoiAPICall.cancel(true);
                    }
                    // The dialog is dismissed on the UI thread, whichever way the timeout ended
                    // the task.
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
            // 30 * 1000 is 30,000 ms, the time a fetch may take before the watchdog acts.
            poiHandler.postDelayed(poiRunnable, 30 * 1000);
        } else {

            Timber.d("end of list liao 11");
            poiListView.removeFooter();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for the whole attachment; the fetch paths, dialogs and menu handlers all go through
        // it.
        mActivity = activity;

    }


    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Inflates the menu and wires its four items: search (an action view with an EditText),
        // sort, add and refresh.
        inflater.inflate(R.menu.poi_manage_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
        RelativeLayout search = (RelativeLayout) MenuItemCompat.getActionView(menu.findItem(R.id.menu_search));
        editsearch = (EditText) search.findViewById(R.id.searchEditText);
        // The watcher runs a search 500 ms after the last non-empty edit.
        editsearch.addTextChangedListener(textWatcher);
        editsearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard search key searches at once with the current text and consumes the
                // action by returning true.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    Timber.d("search button click");
                    // The typing search still pending would run the same search a second time.
                    handler.removeCallbacks(runnable);
                    InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editsearch.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);

                    // This resets paging to the first page. firstLoad is left unchanged, so once a
                    // page has loaded, the new results go through addNewData rather than a new
                    // adapter.
                    mult = 0;
                    endOfList = false;
                    query = editsearch.getText().toString();
                    previousTotal = 0;
                    current_page = 1;
                    poiList.clear();
                    if (mAdapter != null) {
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
                    poiHandler.postDelayed(poiRunnable, 30 * 1000);
                    return true;
                }
                return false;
            }
        });
        MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.menu_search),
                new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        Timber.d("on menu item action collapse");
                        Constants.SEARCH_FROM_POI=true;
                        editsearch.setText("");
                        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(editsearch.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
                        FragmentManager fm = ((FragmentActivity) mActivity).getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = fm.beginTransaction();

                        Fragment frg = ManagePoiFragment.this;
                        ManagePoiFragment.this.onDestroy();
                        fragmentTransaction.remove(ManagePoiFragment.this);
                        fragmentTransaction.replace(((MainDrawerActivity) mActivity).getContentFrame(), frg);
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        // Snapshots the loaded rows, focuses the search box and forces the soft
                        // keyboard open.
                        tempPoiList.clear();
                        tempPoiList.addAll(poiList);
                        editsearch.requestFocus();

                        InputMethodManager inputMethodManager = (InputMethodManager)
                                mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                        return true;
                    }
                });
        MenuItem sort = menu.findItem(R.id.menu_sort);
        sort.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Builds the sort dialog each time the item is tapped; alert holds the latest
                // dialog so both buttons can dismiss it. For example, the second spinner entry
                // with descending checked gives sortCol 2 and sortOrder 1. Applying a sort clears
                // the query but keeps categoryIds.
                LayoutInflater inflater = mActivity.getLayoutInflater();
                View view = inflater.inflate(R.layout.alert_sort_poi_geo, null);
                final Spinner spinner = (Spinner) view.findViewById(R.id.sort_spinner);
                final RadioButton asecRadioButton = (RadioButton) view.findViewById(R.id.radioAces);
                final RadioButton descRadioButton = (RadioButton) view.findViewById(R.id.radioDesc);
                Button sort = (Button) view.findViewById(R.id.sort);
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
                        previousTotal = 0;
                        current_page = 1;
                        poiList.clear();
                        if (mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                        }
                        // Turns on the activity's indeterminate progress indicator; onPostExecute
                        // turns it off.
                        mActivity.setProgressBarIndeterminateVisibility(Boolean.TRUE);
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
                        poiHandler.postDelayed(poiRunnable, 30 * 1000);
                    }
                });
                Button cancel = (Button) view.findViewById(R.id.cancel);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alert.dismiss();
                    }
                });
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setView(view);
                alert = builder.create();
                alert.show();
                return false;
            }
        });
        MenuItem addPoi = menu.findItem(R.id.menu_add);
        addPoi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Shows the loading dialog for 2000 ms and then checks poiCatList as it stands at
                // that moment. With categories, it opens PoiManageMapActivity with a null "poi"
                // extra and the category list; without them, it shows an error.
                pd.setTitleText("Loading");
                pd.show();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pd.dismiss();
                        if (poiCatList.size() > 0) {
                            Intent i2 = new Intent().setClass(mActivity,
                                    PoiManageMapActivity.class);

                            Bundle args = new Bundle();
                            args.putParcelable("poi", null);
                            // The cast succeeds only while poiCatList is an ArrayList; the initial
                            // value is one.
                            args.putParcelableArrayList("poi_cat", (ArrayList<? extends Parcelable>) poiCatList);
                            i2.putExtras(args);
                            mActivity.startActivity(i2);
                            mActivity.overridePendingTransition(R.anim.open_next, R.anim.close_main);
                        } else {
                            SweetAlertDialog pDialog = new SweetAlertDialog(mActivity, SweetAlertDialog.ERROR_TYPE);
                            pDialog.setTitleText("Error")
                                    .setContentText("No Poi Category detected." + System.getProperty("line.separator") + "Please create poi category from the web before create new Poi.")
                                    .show();
                        }
                    }
                }, 2000);
                return true;
            }
        });

        MenuItem refresh = menu.findItem(R.id.menu_refresh);
        refresh.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Refreshes only when ApplicationLoader reports a network; otherwise it shows a
                // dismissible notice.
                boolean isConnected = ((ApplicationLoader) mActivity.getApplication()).isNetworkAvailable();
                if (!isConnected) {
                    AlertDialog.Builder dlgAlert = new AlertDialog.Builder(mActivity);
                    dlgAlert.setMessage("You have no internet connection");
                    dlgAlert.setTitle("Internet Connection");
                    dlgAlert.setCancelable(true);
                    dlgAlert.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.cancel();
                                }
                            });
                    dlgAlert.create().show();
                } else {
                    refreshList();
                }
                return false;
            }
        });
    }

    /**
     * Restarts from the first page with no query. categoryIds, the sort settings and firstLoad are
     * kept.
     */
    public void refreshList() {
        mult = 0;
        query = "";
        endOfList = false;
        poiList.clear();
        previousTotal = 0;
        current_page = 1;
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        mActivity.setProgressBarIndeterminateVisibility(Boolean.TRUE);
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
        poiHandler.postDelayed(poiRunnable, 30 * 1000);
    }

    /**
     * Applies a category filter, takes id as it is, and restarts paging. Clearing the search text
     * does not trigger a search, because the watcher ignores empty text. firstLoad is set so the
     * result rebuilds the adapter. poiList is cleared only when an adapter exists.
     */
    public void poiCategorySelected(String id) {
        categoryIds = id;
        Timber.d("0101 category Id:" + categoryIds);
        if (editsearch != null) {
            editsearch.setText("");
        }

        mult = 0;
        endOfList = false;
        query = "";
        firstLoad = true;
        previousTotal = 0;
        current_page = 1;
        if (mAdapter != null) {
            poiList.clear();
            mAdapter.notifyDataSetChanged();
        }
        mActivity.setProgressBarIndeterminateVisibility(Boolean.TRUE);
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
        poiHandler.postDelayed(poiRunnable, 30 * 1000);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // pd is created here, and GetPOIAPICall.onPreExecute uses it without a null check, so
        // every fetch depends on this method having run.
        setHasOptionsMenu(true);
        pd = new SweetAlertDialog(mActivity, SweetAlertDialog.PROGRESS_TYPE);
        pd.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        pd.setTitleText("Loading Poi");
        pd.setCancelable(false);

        View rootView = inflater.inflate(R.layout.fragment_poi_manage, container, false);
        // The first result after the view is created replaces the list and builds the adapter.
        firstLoad = true;
        poiListView = (EndlessListView) rootView.findViewById(R.id.poiList);
        loadingText =(TextView) rootView.findViewById(R.id.loadingText);
        emptyText = (TextView) rootView.findViewById(R.id.empty);
        // Both texts stay hidden until a result decides between rows and the empty state.
        emptyText.setVisibility(View.GONE);
        loadingText.setVisibility(View.GONE);

        setHasOptionsMenu(true);

        firstLoad = true;

        return rootView;
    }



    /**
     * An AndroidAnnotations variant of the fetch: it shows the dialog through preGetPoiAPI, calls
     * WebAPI.getPoiList with the same arguments as GetPOIAPICall, and hands the result to
     * postGetPoiAPI on the UI thread.
     */
    @Background
    void getPoiAPI() {
        preGetPoiAPI();
        Poi_and_Category result = new Poi_and_Category();
        SharedPreferences settings = mActivity.getSharedPreferences(PREFS_NAME, 0);
        // Server id, registration id and session id come from the MyPrefsFile preferences on every
        // call.
        int serverId = settings.getInt("server_id", 0);
        String appRegId = settings.getString("application_id", "");
        String sessionCode = settings.getString("session_id", "");

        try {
            new APIRetrievalHandler(getContext());
            WebAPI webAPI = new WebAPI();
            URLEncoder.encode(categoryIds);
            // With no location fix, 0.0 and 0.0 are sent as coordinates.
            if (((MainDrawerActivity) mActivity).fusedLocationService.getLocation() == null) {
                result = webAPI.getPoiList(appRegId, serverId, sessionCode, query, mult, categoryIds, sortCol, sortOrder, 0.0, 0.0);
                Timber.d("1st if result : " + result);
            } else {
                result = webAPI.getPoiList(appRegId, serverId, sessionCode, query, mult,
                        categoryIds, sortCol, sortOrder,
                        ((MainDrawerActivity) mActivity).fusedLocationService.getLocation().getLatitude(),
                        ((MainDrawerActivity) mActivity).fusedLocationService.getLocation().getLongitude());
                Timber.d("2nd if result : " + result);
            }


        } catch (Exception ex) {
            // On any exception, the freshly constructed Poi_and_Category is passed on unchanged.
            ex.printStackTrace();
        }
        postGetPoiAPI(result);
    }

    @UiThread
    void preGetPoiAPI() {
        // Only a first-page load (mult 0) shows the blocking dialog; later pages rely on the
        // list's loading footer.
        if (mult == 0) {
            pd.setTitleText("Loading Poi");
            pd.show();
        }
    }

    @UiThread
    void postGetPoiAPI(Poi_and_Category result) {

        // The dialog is dismissed only for a first page, and only while the activity is not
        // finishing. Any exception from the dismiss is ignored.
        if (mult == 0 && pd != null) {
            if (pd.isShowing()) {
                try {
                    if (!mActivity.isFinishing()) {
                        pd.dismiss();
                    }
                } catch (Exception ex) {

                }
            }
        }
        mActivity.setProgressBarIndeterminateVisibility(Boolean.FALSE);

        Timber.d("result size:" + result.getPoiList().size());
        // A non-empty category list replaces poiCatList and is also pushed to the drawer
        // activity's category spinner.
        if (result.getPoiCatList().size() > 0) {
            poiCatList = result.getPoiCatList();
            ((MainDrawerActivity) mActivity).setCategorySpinnerValue(result.getPoiCatList());
        }
        if (result != null && result.getPoiList().size() > 0) {
            poiListView.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
            if (firstLoad) {
                firstLoad = false;
                poiList.clear();
                poiList.addAll(result.getPoiList());

                // A short page means the server has no more rows. For example, 7 rows set
                // endOfList and stop paging. Exactly 10 rows allow another request, and if that
                // returns nothing, the else branch below ends paging.
                if (result.getPoiList().size() < 10) {
                    endOfList = true;
                }else {
                    endOfList = false;
                }

                // A fresh adapter over poiList, with this fragment passed as its last argument.
                mAdapter = new ManagePoiAdapter(getActivity(), R.layout.row_poi, poiList, true, poiCatList, this);
                Timber.d("madapter:" + mAdapter);
                updateAdapter(mAdapter);

            } else {
                Timber.d("resiult size 00:" + result.getPoiList().size());
                Timber.d("resiult size 11:" + poiListView.getAdapter());
                Timber.d("resiult size 22:" + mAdapter);
                // Later pages are appended by the list view itself rather than by adding to
                // poiList here.
                poiListView.addNewData(result.getPoiList());
                if (result.getPoiList().size() < 10) {
                    endOfList = true;
                } else {
                    endOfList = false;
                }
            }
        } else {
            // An empty page ends paging and drops the footer. Only a first page swaps the list for
            // the empty-state text.
            endOfList = true;
            poiListView.removeFooter();
            if (mult == 0) {
                emptyText.setVisibility(View.VISIBLE);
                poiListView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Registers the fragment as the end-of-list listener and sets the footer layout before
     * attaching the adapter.
     */
    public void updateAdapter(ManagePoiAdapter adapter) {
        poiListView.setListener(this);
        poiListView.setLoadingView(R.layout.loading_layout);
        poiListView.setAdapter(adapter);
    }

    /**
     * Fetches the next page unless endOfList is set. With no rows loaded it restarts at offset 0;
     * otherwise it adds 10, so 20 loaded rows at mult 10 request mult 20. Unlike loadData, it
     * leaves the footer in place at the end.
     */
    public void loadMoreData() {
        Timber.d("loadMoreData");

        if (!endOfList) {
            Timber.d("end of list liao 00"+" poi list size:"+poiList.size());
            if(poiList.size()==0){
                mult=0;
            }else{
                mult = mult + 10;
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
            poiHandler.postDelayed(poiRunnable, 30 * 1000);
        } else {
            Timber.d("end of list liao 11");
        }
    }

    /**
     * The task every trigger in this class uses to fetch a page. doInBackground reads the
     * fragment's fields when it runs, so it sends whatever query, mult, categoryIds and sort
     * values those fields hold at that time.
     */
    class GetPOIAPICall extends AsyncTask<String, String, Poi_and_Category> {
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the request. As in preGetPoiAPI, only a first page
            // shows the dialog.
            if (mult == 0) {
                pd.setTitleText("Loading Poi");
                pd.show();
            }
        }

        @Override
        protected Poi_and_Category doInBackground(String... params) {
            Poi_and_Category result = new Poi_and_Category();
            // Credentials are read from preferences on the worker thread for each request.
            SharedPreferences settings = mActivity.getSharedPreferences(PREFS_NAME, 0);
            int serverId = settings.getInt("server_id", 0);
            String appRegId = settings.getString("application_id", "");
            String sessionCode = settings.getString("session_id", "");

            try {
                // The request goes through APIRetrievalHandler, built with the fragment's context.
                APIRetrievalHandler apiRetrievalHandler = new APIRetrievalHandler(getContext());
                new WebAPI();
                // The location is fetched separately for the null check, the latitude and the
                // longitude; with no fix, 0.0 and 0.0 are sent.
                if (((MainDrawerActivity) mActivity).fusedLocationService.getLocation() == null) {
                    result = apiRetrievalHandler.getPoiList(appRegId, serverId, sessionCode, query, mult, categoryIds, sortCol, sortOrder, 0.0, 0.0);
                    Timber.d("1st if result : " + result);
                } else {
                    result = apiRetrievalHandler.getPoiList(appRegId, serverId, sessionCode, query, mult,
                            categoryIds, sortCol, sortOrder,
                            ((MainDrawerActivity) mActivity).fusedLocationService.getLocation().getLatitude(),
                            ((MainDrawerActivity) mActivity).fusedLocationService.getLocation().getLongitude());
                    Timber.d("2nd if result : " + result);
                }


            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // On any exception, the default Poi_and_Category built above is returned.
            return result;
        }

        @Override
        protected void onPostExecute(Poi_and_Category result) {
            if (mult == 0) {
                if (pd != null) {
                    if (pd.isShowing()) {
                        try {
                            if (!mActivity.isFinishing()) {
                                pd.dismiss();
                            }
                        } catch (Exception ex) {

                        }
                    }
                }
            }
            // The result arrived, so the pending timeout stored in poiRunnable is cancelled on
            // poiHandler.
            poiHandler.removeCallbacks(poiRunnable);
            mActivity.setProgressBarIndeterminateVisibility(Boolean.FALSE);
            // Same category handling as postGetPoiAPI: replace poiCatList and update the drawer
            // spinner.
            if (result.getPoiCatList().size() > 0) {
                poiCatList = result.getPoiCatList();
                ((MainDrawerActivity) mActivity).setCategorySpinnerValue(result.getPoiCatList());
            }
            if (result != null && result.getPoiList().size() > 0) {
                poiListView.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.GONE);
                // First load: replace poiList, build a new adapter with the fragment as its last
                // argument, and decide endOfList from the page size.
                if (firstLoad) {
                    firstLoad = false;
                    poiList.clear();
                    poiList.addAll(result.getPoiList());

                    if (result.getPoiList().size() < 10) {
                        endOfList = true;
                    }else {
                        endOfList = false;
                    }


                    mAdapter = new ManagePoiAdapter(getActivity(), R.layout.row_poi, poiList, true, poiCatList, ManagePoiFragment.this);
                    Timber.d("madapter:" + String.valueOf(mAdapter));
                    updateAdapter(mAdapter);

                } else {
                    Timber.d("resiult size 00:" + result.getPoiList().size());
                    Timber.d("resiult size 11:" + poiListView.getAdapter());
                    Timber.d("resiult size 22:" + String.valueOf(mAdapter));
                    // Appends through the list view and uses the same fewer-than-10 rule to end
                    // paging.
                    poiListView.addNewData(result.getPoiList());
                    if (result.getPoiList().size() < 10) {
                        endOfList = true;
                    } else {
                        endOfList = false;
                    }
                }
            } else {
                // An empty or missing list ends paging and removes the footer. Only the first page
                // swaps the list for the empty-state text; a later empty page keeps the rows.
                endOfList = true;
                poiListView.removeFooter();
                if (mult == 0) {
                    emptyText.setVisibility(View.VISIBLE);
                    poiListView.setVisibility(View.GONE);
                }
            }
        }
    }

    private Bundle mSwipeDirectionPref;
    private Bundle mUndoStylePref;


    /**
     * Each start sends one screen view, named "Manage Poi Screen", through the application's
     * default analytics tracker.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Get tracker.
        Tracker t = ((ApplicationLoader) mActivity.getApplication()).getDefaultTracker();
        // Set screen name.
        t.setScreenName("Manage Poi Screen");

        // Send a screen view.
        t.send(new HitBuilders.ScreenViewBuilder().build());



    }

    @Override
    public void onStop() {
        super.onStop();


    }

    @Override
    public void onPause() {
        Log.e("DEBUG", "OnPause of poifragment");
        super.onPause();
        // The rows are dropped without notifying the adapter; onResume, which follows on return,
        // reloads and notifies.
        poiList.clear();
    }

    @Override
    public void onResume() {
        // A fresh load runs each time the fragment resumes, for example after returning from
        // PoiManageMapActivity. Without a network it only shows the notice. endOfList and
        // firstLoad are not reset here, so after an earlier page has loaded, the reload is
        // appended through addNewData.
        super.onResume();
        Timber.d("on resume poi manage fragment");
        boolean isConnected = ((ApplicationLoader) mActivity.getApplication()).isNetworkAvailable();
        if (!isConnected) {
            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(mActivity);
            dlgAlert.setMessage("You have no internet connection");
            dlgAlert.setTitle("Internet Connection");
            dlgAlert.setCancelable(true);
            dlgAlert.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.cancel();
                        }
                    });
            dlgAlert.create().show();
        } else {
            mult = 0;
            query = "";
            poiList.clear();
            previousTotal = 0;
            current_page = 1;
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
            mActivity.setProgressBarIndeterminateVisibility(Boolean.TRUE);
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
            poiHandler.postDelayed(poiRunnable, 30 * 1000);
        }

    }

    /**
     * Created when the fragment is constructed. It carries the search delay so a pending search
     * can be cancelled.
     */
    private Handler handler = new Handler();

    /**
     * Debounces typing: each non-empty change removes the pending search and reposts it 500 ms
     * later, so quickly typing "abc" runs one search for "abc". Empty text posts nothing.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The lowercased text only decides whether to search; the runnable reads the raw
            // EditText contents into query.
            String text = editsearch.getText().toString().
                    toLowerCase(Locale.getDefault());
            Timber.d("text 111:" + text);
            if (text.length() > 0) {
                handler.removeCallbacks(runnable);
                handler.postDelayed(runnable, 500);
            } else {
                if (firstLoad) {

                }
            }
        }
    };
    /**
     * The delayed search: the same first-page reset as the keyboard search, then a fetch with its
     * watchdog.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            mActivity.setProgressBarIndeterminateVisibility(Boolean.TRUE);
            Timber.d("search trigger");
            mult = 0;
            endOfList = false;
            query = editsearch.getText().toString();
            previousTotal = 0;
            current_page = 1;
            if (mAdapter != null) {
                poiList.clear();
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
                            if (pd.isShowing()) {
                                pd.dismiss();
                            }
                        }
                    });
                }
            };
            poiHandler.postDelayed(poiRunnable, 30 * 1000);

        }

    };


    /**
     * A RecyclerView adapter over its own list reference that inflates row_poi for each item. The
     * stored touch listener is not called by the ViewHolder's click handler, which opens the map
     * activity directly.
     */
    public class CardViewAdapter
            extends RecyclerView.Adapter<CardViewAdapter.ViewHolder> {
        private List<Poi> poiList;
        private OnItemTouchListener onItemTouchListener;

        public CardViewAdapter(List<Poi> list, OnItemTouchListener onItemTouchListener) {
            this.poiList = list;
            this.onItemTouchListener = onItemTouchListener;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // create a new view
            View itemLayoutView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_poi, parent, false);

            // create ViewHolder

            ViewHolder viewHolder = new ViewHolder(itemLayoutView);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // - get element from your dataset at this position
            // - replace the contents of the view with that element

            Poi poi = poiList.get(position);
            holder.txtTitle.setText(poi.getName());
            Timber.d("poi.get desc:" + poi.getDesc());
            // An empty description hides the whole description row; getDesc must return non-null.
            if (poi.getDesc().length() != 0) {
                holder.descLayout.setVisibility(View.VISIBLE);
                holder.txtDesc.setText(poi.getDesc());
            } else {
                holder.descLayout.setVisibility(View.GONE);
            }

            // Shows "N.A" when either coordinate is exactly 0.0 or the distance exceeds
            // 10,000,000. Otherwise, up to 1000 prints truncated whole metres (734.9 gives "734 m
            // from you") and above that prints kilometres with two decimals (2500 gives "2.50 KM
            // from you").
            if (poi.getLat() == 0.0 || poi.getLon() == 0.0 || poi.getDistance() > 10000000) {
                holder.txtDistance.setText("N.A");
            } else {
                if (poi.getDistance() <= 1000) {
                    // String.format uses the default locale, so the decimal separator in the
                    // kilometre text follows the device settings.
                    String distance = String.format("%d", (int) poi.getDistance());
                    holder.txtDistance.setText(distance + " m from you");
                } else {
                    String distance = String.format("%.2f", poi.getDistance() / 1000);
                    holder.txtDistance.setText(distance + " KM from you");
                }
            }
        }

        /**
         * Inserts at the given index and signals that single insertion, so only that row is
         * animated and bound.
         */
        public void add(Poi poi, int position) {
            poiList.add(position, poi);
            notifyItemInserted(position);
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty.
            return null == poiList ? 0 : poiList.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            private TextFitTextView txtTitle;
            private TextView txtDesc;
            private TextView txtDistance;
            private LinearLayout descLayout;

            public ViewHolder(View itemLayoutView) {
                super(itemLayoutView);
                txtTitle = (TextFitTextView) itemLayoutView.findViewById(R.id.poiName);
                txtDesc = (TextView) itemLayoutView.findViewById(R.id.poiDesc);
                txtDistance = (TextView) itemLayoutView.findViewById(R.id.poiDistance);
                descLayout = (LinearLayout) itemLayoutView.findViewById(R.id.descLayout);
                itemLayoutView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getPosition gives the row's position at tap time. The tapped point and
                        // the fragment's current poiCatList go to PoiManageMapActivity, and the
                        // transition override requires the view's context to be an Activity.
                        Poi poi = poiList.get(getPosition());

                        Intent i2 = new Intent().setClass(v.getContext(),
                                PoiManageMapActivity.class);
                        Bundle args = new Bundle();
                        args.putParcelable("poi", poi);
                        args.putParcelableArrayList("poi_cat", (ArrayList<? extends Parcelable>) poiCatList);
                        i2.putExtras(args);
                        v.getContext().startActivity(i2);
                        ((Activity) v.getContext()).overridePendingTransition(R.anim.open_next, R.anim.close_main);
                    }
                });
            }
        }
    }

    public interface OnItemTouchListener {
        public void onCardViewTap(View view, int position);
    }

    /**
     * Scroll listener for a LinearLayoutManager that calls onLoadMore when the user nears the end.
     * loading starts true and clears once the item count grows past the fragment's previousTotal.
     * The next load fires when the items beyond those visible number no more than the first
     * visible position plus 5. For example, 20 items with 6 visible and the first visible at 9
     * gives 14 ≤ 14, so page 2 is requested.
     */
    public abstract class EndlessRecyclerOnScrollListener extends RecyclerView.OnScrollListener {
        public String TAG = EndlessRecyclerOnScrollListener.class.getSimpleName();

        private LinearLayoutManager mLinearLayoutManager;

        private boolean loading = true;

        private int visibleThreshold = 5;
        int firstVisibleItem, visibleItemCount, totalItemCount;
        /**
         * Shadows the fragment's own current_page; the fragment's resets do not touch this
         * counter.
         */
        private int current_page = 1;

        public EndlessRecyclerOnScrollListener(LinearLayoutManager linearLayoutManager) {
            this.mLinearLayoutManager = linearLayoutManager;
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            visibleItemCount = recyclerView.getChildCount();
            totalItemCount = mLinearLayoutManager.getItemCount();
            firstVisibleItem = mLinearLayoutManager.findFirstVisibleItemPosition();

            if (loading) {
                if (totalItemCount > previousTotal) {
                    loading = false;
                    // Writes the outer fragment's previousTotal, which the fragment's resets put
                    // back to 0.
                    previousTotal = totalItemCount;
                }
            }
            if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                current_page++;

                onLoadMore(current_page);

                loading = true;
            }
        }

        public abstract void onLoadMore(int current_page);
    }

    private enum ControlGroup {
        SWIPE_TO_DISMISS
    }

}
