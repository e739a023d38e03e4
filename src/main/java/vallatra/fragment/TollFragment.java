/*
 * Shows a list of toll entries fetched from a server and lets the options menu open them on a map.
 * onAttach keeps the host activity, onCreateView builds a progress dialog and finds the list view,
 * and onActivityCreated sets up the API client, starts a GetTollsAPICall and arms a 30-second
 * timeout. The task shows the dialog, parses the server's JSON array into Tolls off the main
 * thread, then cancels the timeout, stores the result in tollList, dismisses the dialog and fills
 * the list through a TollAdapter. getTollsAPI and postGetTollsAPI offer a second route through
 * APIRetrievalHandler that ends in the same list update. tollList is the data the map menu item
 * passes to the next screen.
 */
package vallatra.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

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
import vallatra.activity.MainDrawerActivity;
import vallatra.activity.TollMapActivity;
import vallatra.adapter.TollAdapter;
import vallatra.classes.Tolls;
import vallatra.utils.Constants;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.ApplicationLoader;

@EFragment
public class TollFragment extends Fragment
{
    /**
     * Assigned in onAttach, which runs before onCreateView, so the dialog built there gets a
     * non-null context.
     */
    android.app.Activity mActivity;
    ListView tollListView;
    SweetAlertDialog pd;
    TollAdapter listAdapter;
    APIRetrieval apiRetrieval;
    /**
     * Starts as an empty ArrayList and is replaced whole by each loaded result, never appended to.
     */
    List<Tolls> tollList=new ArrayList<Tolls>();
    HashMap<String, List<String>> listDataChild;
    List<String> listDataHeader;

    /**
     * Both are kept as fields so that onPostExecute can remove the pending timeout.
     */
    private Handler tollHandler;
    private Runnable tollRunnable;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        // The dialog is only built here; GetTollsAPICall.onPreExecute shows it.
        pd = new SweetAlertDialog(mActivity, SweetAlertDialog.PROGRESS_TYPE);
        pd.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        pd.setTitleText("Loading ERP...");
        pd.setCancelable(false);

        setHasOptionsMenu(true);
        ((MainDrawerActivity) getActivity()).getSupportActionBar().setTitle("ERP");
        View v = inflater.inflate(R.layout.activity_toll, container, false);
        try{
            getActivity().overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right );
            tollListView = (ListView) v.findViewById(R.id.tollList);
        }catch(Exception e){

        }

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The root URL must be set before the task starts, because doInBackground calls
        // apiRetrieval.
        apiRetrieval = new APIRetrieval_(getActivity());
        apiRetrieval.setRootUrl(Constants.APPS_BUS_SERVER);

        final GetTollsAPICall getTollsAPICall=new GetTollsAPICall();
        getTollsAPICall.execute();

        // The Handler is created on the main thread, so the timeout runnable runs there 30000 ms
        // (30 s) after loading begins.
        tollHandler = new Handler();
        tollRunnable = new Runnable() {
            @Override
            public void run() {
                // Give up on the request after the timeout and hide the progress dialog
                if(getTollsAPICall.getStatus() == AsyncTask.Status.RUNNING){
                    // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so after a
                    // timeout the list is not filled.
                    getTollsAPICall.cancel(true);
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

        tollHandler.postDelayed(
                tollRunnable, 30000);



    }


    @Override
    public void onStart() {
        super.onStart();

        // Requires the application class to be ApplicationLoader; a screen view is sent every time
        // the fragment starts.
        Tracker t = ((ApplicationLoader)mActivity.getApplication()).getDefaultTracker();

        // Set screen name.
        t.setScreenName("Toll List Screen");

        // Send a screen view.
        t.send(new HitBuilders.ScreenViewBuilder().build());

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // camera_menu must contain menu_map, otherwise item is null and the next call throws.
        inflater.inflate(R.menu.camera_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem item=menu.findItem(R.id.menu_map);

        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                Intent intent=new Intent().setClass(mActivity,TollMapActivity.class);


                Bundle bundle = new Bundle();
                // The cast needs tollList to be an ArrayList. The field initializer and
                // doInBackground both produce one.
                bundle.putParcelableArrayList("toll", (ArrayList<? extends Parcelable>) tollList);
                intent.putExtras(bundle);

                mActivity.startActivity(intent);
                mActivity.overridePendingTransition(R.anim.open_next, R.anim.close_main);

                // Returning false leaves the click unconsumed, so normal menu handling still sees
                // it.
                return false;
            }

        });


    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Background
    void getTollsAPI() {
        // This local hides the field. It stays null if retrieval throws, and that null is passed
        // on to postGetTollsAPI.
        List<Tolls> tollList=null;
        try{
            APIRetrievalHandler retrievalHandler=new APIRetrievalHandler(getContext());
            tollList=retrievalHandler.getTollList();
        }catch(Exception e){
            e.printStackTrace();
        }

        // Through TollFragment_, this call is posted to the UI thread.
        postGetTollsAPI(tollList);
    }

    @UiThread
    void postGetTollsAPI(List<Tolls> tollList) {
        this.tollList=tollList;
        if(pd!=null&&pd.isShowing()){
            try{
                // The dismiss is skipped while the activity is finishing, and any exception from
                // it is ignored.
                if(!mActivity.isFinishing())
                    pd.dismiss();
            }catch(Exception e){

            }

        }

        // Builds a new adapter for each result instead of updating the old one.
        listAdapter=new TollAdapter(getActivity(),R.layout.row_toll,tollList);
        tollListView.setAdapter(listAdapter);
    }

    class GetTollsAPICall extends AsyncTask<String, String, List<Tolls>> {


        public GetTollsAPICall() {

        }

        @Override
        protected void onPreExecute() {

            pd.show();

        }

        @Override
        protected List<Tolls> doInBackground(String... param) {

            // Returned empty when the server gives null or the request throws. A JSONException
            // ends the loop at the bad element but keeps the earlier ones: with five elements and
            // the third malformed, two Tolls come back.
            List<Tolls> tollList=new ArrayList<Tolls>();
            try{
                String tollsListString=apiRetrieval.getTollList();
                if (tollsListString != null) {
                    JSONArray tollArray = new JSONArray(tollsListString);
                    try {
                        for (int i = 0; i < tollArray.length(); ++i) {
                            JSONObject jsonObject = tollArray.getJSONObject(i);
                            Tolls toll=new Tolls(jsonObject);
                            tollList.add(toll);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }


            return tollList;
        }

        /**
         * After completing background task Dismiss the progress dialog
         *
         */
        @Override
        protected void onPostExecute(List<Tolls> tollList) {
            // The result has arrived, so the pending 30-second timeout is removed before it can
            // fire.
            tollHandler.removeCallbacks(tollRunnable);
            TollFragment.this.tollList=tollList;
            if(pd!=null&&pd.isShowing()){
                try{
                    if(!mActivity.isFinishing())
                        pd.dismiss();
                }catch(Exception e){

                }

            }

            // The fragment may have been detached while the task ran. Without a host there is no
            // context for the adapter.
            if(getActivity()==null)
                return;
            listAdapter=new TollAdapter(getActivity(),R.layout.row_toll,tollList);
            tollListView.setAdapter(listAdapter);
        }
    }
}
