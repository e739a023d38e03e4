/*
 * Shows incident groups in an expandable list and opens IncidentMapActivity for a tapped incident.
 * Loading goes through the inner AsyncTask GetIncidentsAPICall, started in onActivityCreated and
 * again from the refresh menu item. It shows a progress dialog, fetches the groups with
 * APIRetrievalHandler off the main thread, then installs a new ExpandableListAdapter and expands
 * the first group. Each start also posts a 30-second watchdog that cancels a still-running task
 * and dismisses the dialog; onPostExecute removes the watchdog. getIncidentAPI and
 * postGetIncidentAPI do the same fetch and display on AndroidAnnotations background and UI
 * threads.
 */
package vallatra.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.vallatra.fleetmanager.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import vallatra.APIService.APIRetrieval;
import vallatra.APIService.APIRetrievalHandler;
import vallatra.APIService.APIRetrieval_;
import vallatra.activity.IncidentMapActivity;
import vallatra.activity.MainDrawerActivity;
import vallatra.adapter.ExpandableListAdapter;
import vallatra.classes.Incident;
import vallatra.classes.IncidentGroup;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.telegram.messenger.ApplicationLoader;

import timber.log.Timber;

@EFragment
public class IncidentFragment extends Fragment {

    // class variables for expandable listview.
    ExpandableListAdapter listAdapter;
    /**
     * Starts empty and is replaced wholesale by each load result, so it can become null after a
     * failed fetch.
     */
    List<IncidentGroup> incidentGroupList = new ArrayList<IncidentGroup>();
    HashMap<String, List<String>> listDataChild;
    List<String> listDataHeader;
    ExpandableListView expListView;
    Activity mActivity;
    /**
     * Created in onCreateView, shown in onPreExecute, and dismissed by the result handler or the
     * watchdog.
     */
    SweetAlertDialog pd;
    /**
     * Holds the most recently posted watchdog; onPostExecute removes whichever runnable these
     * fields hold at that moment.
     */
    private Handler incidentHandler;
    private Runnable incidentRunnable;

    APIRetrieval apiRetrieval;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Needs mActivity, so onAttach must already have run.
        pd=new SweetAlertDialog(mActivity, SweetAlertDialog.PROGRESS_TYPE);
        pd.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        pd.setTitleText("Loading Incidents...");
        pd.setCancelable(false);

        setHasOptionsMenu(true);
        ((MainDrawerActivity) getActivity()).getSupportActionBar().setTitle("Incidents");

        View rootView = inflater.inflate(R.layout.activity_incident, container, false);

        // The catch swallows failures here, including a failed transition override.
        try {
            getActivity().overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            expListView = (ExpandableListView) rootView.findViewById(R.id.lvExp);
        } catch (Exception e) {
        }

        // click listener on child items...
        expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            // Passes the whole list and the selected incident as parcelables. The cast requires
            // the list to be an ArrayList at runtime. Returning false leaves the click unconsumed.
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                Intent i = new Intent().setClass(v.getContext(), IncidentMapActivity.class);
                Bundle extras = new Bundle();
                extras.putParcelableArrayList("incident", (ArrayList) incidentGroupList);
                // Group and child positions index the same list the adapter was built from,
                // because both are set together when a load finishes.
                Incident selectedIncident = (Incident) incidentGroupList.get(groupPosition).getIncidents().get(childPosition);
                Timber.d("incident get message:"+ selectedIncident.getMessage());
                extras.putParcelable("selected_incident", selectedIncident);
                i.putExtras(extras);
                v.getContext().startActivity(i);
                ((Activity) v.getContext()).overridePendingTransition(R.anim.open_next, R.anim.close_main);
                return false;
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        apiRetrieval = new APIRetrieval_(getActivity());
        apiRetrieval.setRootUrl("http://maps.fleet.example/api");
        final GetIncidentsAPICall getIncidentsAPICall = new GetIncidentsAPICall();
        Timber.d("Activity Started");
        // The task starts before the watchdog is posted. After 30000 ms the watchdog acts only if
        // the task is still running.
        getIncidentsAPICall.execute();
        incidentHandler = new Handler();
        incidentRunnable = new Runnable(){
            public void run() {
                if(getIncidentsAPICall.getStatus() == AsyncTask.Status.RUNNING){
                    // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so the
                    // list and adapter keep their previous contents.
                    getIncidentsAPICall.cancel(true);
                }

                // Dismisses the dialog on the UI thread, and only while it is showing.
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
        incidentHandler.postDelayed(incidentRunnable, 30000);

        Log.d("blah", "blah: blah");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Get tracker.
        Tracker t = ((ApplicationLoader) mActivity.getApplication()).getDefaultTracker();
        // Set screen name.
        t.setScreenName("Incident List Screen");

        // Send a screen view.
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.incident_menu, menu);

        super.onCreateOptionsMenu(menu, inflater);

        //code to refresh/recall listview items...
        MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
        refreshItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {

                if (incidentGroupList != null) {
                    incidentGroupList.clear();
                }
                final GetIncidentsAPICall getIncidentsAPICall = new GetIncidentsAPICall();
                Timber.d("onCreateOptionsMenu");
                getIncidentsAPICall.execute();

                incidentHandler = new Handler();
                incidentRunnable = new Runnable(){
                    public void run() {
                        if(getIncidentsAPICall.getStatus() == AsyncTask.Status.RUNNING){
                            getIncidentsAPICall.cancel(true);
                        }

                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(pd != null && pd.isShowing()){
                                    pd.dismiss();
                                }
                            }
                        });
                    }
                };
                incidentHandler.postDelayed(incidentRunnable, 30000);

                // Returning false leaves the menu event unconsumed.
                return false;
            }
        });


    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        mActivity=activity;
    }

    @Background
    void getIncidentAPI() {
        // Stays null if the fetch throws, and postGetIncidentAPI still receives it.
        List<IncidentGroup> myList = null;
        APIRetrievalHandler apiHandler = new APIRetrievalHandler(getContext());
        try {
            myList = apiHandler.getIncidentList();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Timber.d("Background checked" + myList);
        postGetIncidentAPI(myList);
    }

    @UiThread
    void postGetIncidentAPI(List<IncidentGroup> incidentList) {
        //Dismiss progress dialog
        if (pd != null && pd.isShowing()) {
            // Dismisses only while the activity is not finishing; any exception from the dismiss
            // is ignored.
            try {
                if(!mActivity.isFinishing()){
                    pd.dismiss();
                }
            }
                catch (Exception e) {
                }
        }
        Timber.d("Posted here" + incidentList);

        Timber.d("Running result");
        // A null list is stored as is; expandGroup runs only when there is at least one group.
        IncidentFragment.this.incidentGroupList = incidentList;
        listAdapter = new ExpandableListAdapter(getActivity(), incidentList);
        expListView.setAdapter(listAdapter);
        Timber.d("adapter : " + incidentList);
        if(incidentList != null && incidentList.size() > 0) {
            expListView.expandGroup(0);
        }
    }

    class GetIncidentsAPICall extends AsyncTask<String, String, List<IncidentGroup>> {

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the dialog is visible for the whole
            // fetch.
            pd.show();
        }

        @Override
        protected List<IncidentGroup> doInBackground(String... params) {
            Log.d("doInBackGround", "doInBackground: ");
            // The local list shadows the field, so the background thread never writes the field;
            // onPostExecute assigns it on the main thread.
            List<IncidentGroup> incidentGroupList = null;
            try {
                APIRetrievalHandler apiHandler = new APIRetrievalHandler(getContext());
                incidentGroupList = apiHandler.getIncidentList();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return incidentGroupList;
        }

        protected void onPostExecute(List<IncidentGroup> incidentList) {

            // The watchdog is removed first, so it cannot cancel this task or dismiss the dialog
            // after the result has arrived.
            incidentHandler.removeCallbacks(incidentRunnable);
            //Dismiss progress dialog
            if (pd != null && pd.isShowing()) {
                try {
                    if(!mActivity.isFinishing()){
                        pd.dismiss();
                    }
                }
                catch (Exception e) {
                }
            }

            IncidentFragment.this.incidentGroupList = incidentList;
            listAdapter = new ExpandableListAdapter(getActivity(), incidentList);
            expListView.setAdapter(listAdapter);
            // Expands the first group only for a non-empty result; a null or empty result leaves
            // the list collapsed.
            if(incidentList != null && incidentList.size() > 0) {
                expListView.expandGroup(0);
            }
        }
    }
}
