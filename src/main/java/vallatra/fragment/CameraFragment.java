/*
 * Shows traffic cameras as an expandable list of camera groups, each group expanding to its
 * cameras, and opens a horizontal image gallery when a camera is tapped. Loading starts in
 * onActivityCreated with a GetCamerasAPICall task, which fetches JSON, parses it off the main
 * thread and rebuilds the list adapter in onPostExecute. While the fragment is resumed, a handler
 * repeats the load every 20 seconds in background mode, which keeps the scroll position and the
 * expanded or collapsed state of each group. A 30-second timeout cancels a foreground load that is
 * still running and hides its progress dialog. The backgroundRefresh flag is shared by these paths
 * and decides both whether the dialog shows and which rebuild branch runs.
 */
package vallatra.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.vallatra.fleetmanager.R;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import vallatra.APIService.APIRetrieval;
import vallatra.APIService.APIRetrievalHandler;
import vallatra.APIService.APIRetrieval_;
import vallatra.activity.CameraMapActivity;
import vallatra.activity.IncidentMapActivity;
import vallatra.activity.MainDrawerActivity;
import vallatra.adapter.CameraExpandableListAdapter;
import vallatra.classes.Camera;
import vallatra.classes.CameraGroup;
import vallatra.utils.CenteringHorizontalScrollView;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.ApplicationLoader;

import timber.log.Timber;

/**
 * The subclass CameraFragment_ runs getCameraAPI on a background thread and postResultCameraAPI on
 * the main thread.
 */
@EFragment
public class CameraFragment extends Fragment {

    ExpandableListView expListView;
    CameraExpandableListAdapter listAdapter;
    List<String> listDataHeader;
    HashMap<String, List<String>> listDataChild;
    APIRetrieval apiRetrieval;
    Activity mActivity;
    private Handler cameraHandler;
    LinearLayout imageGallery;
    private Runnable cameraRunnable;
    /**
     * Maps a group index to 1 if expanded or 0 if collapsed; the list listeners update it, and
     * background refreshes read it to restore each group's state after the adapter is replaced.
     */
    HashMap<Integer,Integer> expListState = new HashMap<Integer, Integer>();
    List<CameraGroup> cameraGroupList = new ArrayList<>();
    private int selectedGroupPosition = 0;
    /**
     * This is the same singleton that onCreateView configures with init, so every displayImage
     * call uses that configuration.
     */
    public static ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * A progress dialog that cannot be cancelled, shown only for foreground loads and dismissed by
     * onPostExecute or by the 30-second timeout.
     */
    SweetAlertDialog pd;
    DisplayImageOptions options;
    MenuItem menuMap;
    private Handler handler = new Handler();
    /**
     * False makes a load show the dialog and rebuild the list from scratch; true hides the dialog
     * and restores the scroll and group states. It stays true after the first periodic tick until
     * onCreateView or the refresh menu item sets it back to false.
     */
    boolean backgroundRefresh = false;
    // Refreshes the camera list in the background and reschedules itself
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Periodic refreshes start only after a load has filled the list, so an empty or
                // failed first load is never retried in the background.
                if (cameraGroupList.size() > 0) {
                    GetCamerasAPICall getCamerasAPICall = new GetCamerasAPICall();
                    backgroundRefresh = true;
                    getCamerasAPICall.execute();
                }
            } catch (Exception e) {

            }
            // Rescheduling happens even if starting the task threw, so the 20-second cycle runs
            // until onPause removes the callback.
            handler.postDelayed(this, 20000);
        }
    };
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // mActivity is already set by onAttach, which the fragment lifecycle runs before
        // onCreateView.
        pd = new SweetAlertDialog(mActivity, SweetAlertDialog.PROGRESS_TYPE);
        pd.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        pd.setTitleText("Loading Traffic Cameras...");
        pd.setCancelable(false);
        setHasOptionsMenu(true);
        MainDrawerActivity activity = (MainDrawerActivity) getActivity();
        activity.getSupportActionBar().setTitle("Cameras");

        // Downloads run at thread priority NORM_PRIORITY - 2, which is 3, with a memory cache of 2
        // * 1024 * 1024 = 2097152 bytes. LIFO ordering loads the most recently requested images
        // first, which favours the images in the newest gallery.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(mActivity)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .memoryCacheSize(2 * 1024 * 1024)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config);

        // The camera icon shows while an image loads and when a camera has no URL. Resetting the
        // view before loading keeps an ImageView from showing an earlier image.
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.camera_icon)
                .showImageForEmptyUri(R.drawable.camera_icon)
                .cacheOnDisc()
                .imageScaleType(ImageScaleType.EXACTLY)
                .resetViewBeforeLoading()
                .build();

        View view = inflater.inflate(R.layout.activity_camera, container, false);
        try {
            getActivity().overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            expListView = (ExpandableListView) view.findViewById(R.id.lvExp);
            // A fresh view always starts in foreground mode, so the first load after
            // onActivityCreated shows the dialog and builds the adapter.
            backgroundRefresh = false;


        } catch (Exception e) {

        }
        // The collapse and expand listeners keep expListState in step with what the user does, so
        // a background rebuild can put the groups back as they were.
        expListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

            @Override
            public void onGroupCollapse(int groupPosition) {
                Timber.d("explist status on group collapse");
                expListState.put(groupPosition, 0);
            }
        });
        expListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                Timber.d("explist status on group expand");
                expListState.put(groupPosition, 1);
            }
        });


        // Listview on child click listener
        expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            // Builds a dialog with one item for each camera in the tapped group, with the tapped
            // camera larger. The scroll view is given the tapped index and the screen size.
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {

                Intent intent = new Intent();
                intent.setClass(v.getContext(), IncidentMapActivity.class);
                // groupPosition indexes cameraGroupList directly, which matches the adapter
                // because both are built from the same list in the same order.
                CameraGroup group = cameraGroupList.get(groupPosition);
                final Dialog dialog = new Dialog(mActivity);
                dialog.setContentView(R.layout.camera_image_alert);
                dialog.setTitle(group.getTitle());
                imageGallery = (LinearLayout) dialog.findViewById(R.id.linearImage);
                Display display = mActivity.getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                final int width = size.x;
                final int height = size.y;
                final CenteringHorizontalScrollView horizontalImageScroll = (CenteringHorizontalScrollView) dialog.findViewById(R.id.HSVImage);
                horizontalImageScroll.setFirstTimeBoolean(true);
                horizontalImageScroll.setFirstInitizlizedItem(childPosition);
                horizontalImageScroll.setRequiredHeight(height);
                horizontalImageScroll.setRequiredWidth(width);
                final SimpleDateFormat oldDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSZ");
                final SimpleDateFormat newDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                oldDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                // Non-selected images are square at half the screen width; on a 1080x1920 display
                // that is 540x540, while the tapped camera gets height/2, which is 960x960.
                int imageWidth = width / 2;
                int imageHeight = width / 2;
                Timber.d("camera image 0000 image width:" + imageWidth + "image height:" + imageHeight);
                for (int i = 0; i < group.getCameras().size(); i++) {
                    RelativeLayout relative = new RelativeLayout(mActivity);
                    ImageView imageView = new ImageView(mActivity);
                    if (i == childPosition) {
                        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams((int)(height/2),(int)(height/2));
                        imageView.setLayoutParams(param);
                    } else {
                        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(imageWidth, imageHeight);
                        imageView.setLayoutParams(param);
                    }
                    // Ids 1 and 2 repeat in every item, but each pair sits in its own
                    // RelativeLayout, so the BELOW rules resolve within that item only.
                    imageView.setId(1);
                    Timber.d("camera scroll url:" + group.getCameras().get(i).getImageUrl());
                    imageLoader.displayImage(group.getCameras().get(i).getImageUrl(), imageView, options);
                    relative.addView(imageView);
                    RelativeLayout.LayoutParams textlayoutParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    textlayoutParams.addRule(RelativeLayout.BELOW, imageView.getId());
                    TextView txtView = new TextView(mActivity);
                    txtView.setId(2);
                    // A width of 0 with weight 1 is the LinearLayout convention for sharing free
                    // space. Here the params are replaced by the RelativeLayout params passed to
                    // addView, so only the width and height rules from those apply.
                    LinearLayout.LayoutParams textparam = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                    textparam.weight = 1.0f;
                    txtView.setLayoutParams(textparam);
                    txtView.setText(group.getCameras().get(i).getName());
                    relative.addView(txtView, textlayoutParams);
                    RelativeLayout.LayoutParams dateTextLayoutParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    dateTextLayoutParams.addRule(RelativeLayout.BELOW, txtView.getId());

                    TextView timeTextView = new TextView(mActivity);
                    timeTextView.setLayoutParams(textparam);
                    timeTextView.setGravity(Gravity.RIGHT);
                    // The time shown is the device's clock when the dialog is built, on a 12-hour
                    // clock with an AM/PM marker, not a time reported for the camera image.
                    Date date = new Date();
                    SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy hh:mm aa");
                    String strDate = formatter.format(date);
                    timeTextView.setText("Updated at:"+strDate);
                    relative.addView(timeTextView, dateTextLayoutParams);

                    imageGallery.addView(relative);

                }
                dialog.show();
                // Returning false leaves the click unconsumed.
                return false;
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // apiRetrieval must exist before the first task runs, because doInBackground calls it.
        apiRetrieval = new APIRetrieval_(getActivity());
        apiRetrieval.setRootUrl("http://maps.traffic-service.example/api");
        final GetCamerasAPICall getCamerasAPICall = new GetCamerasAPICall();
        getCamerasAPICall.execute();
        cameraHandler = new Handler();
        // If the first load is still in doInBackground after 30 seconds, this cancels it so
        // onPostExecute does not run, then dismisses the dialog on the main thread.
        cameraRunnable = new Runnable() {
            public void run() {
                if (getCamerasAPICall.getStatus() == AsyncTask.Status.RUNNING) {
                    // My AsyncTask is currently doing work in doInBackground()
                    getCamerasAPICall.cancel(true);
                    // Cancel the task
                }
                mActivity.runOnUiThread(new Runnable() {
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
        // onPostExecute removes this callback, so the timeout only fires for a load that has not
        // finished.
        cameraHandler.postDelayed(cameraRunnable, 30000);
    }

    /**
     * Each instance has its own header and child collections, so the adapter it builds holds only
     * the groups from its own result.
     */
    class GetCamerasAPICall extends AsyncTask<String, String, List<CameraGroup>> {

        List<String> listDataHeader = new ArrayList<String>();
        HashMap<String, List<Camera>> listDataChild = new HashMap<String, List<Camera>>();

        @Override
        protected void onPreExecute() {
            // Background refreshes run without the blocking dialog.
            if (!backgroundRefresh) {
                pd.show();
            }
            // Show progress dialog before download starts
        }

        @Override
        protected List<CameraGroup> doInBackground(String... param) {
            // This local list shadows the field. If the network call fails, null is returned. If
            // JSON parsing fails, it keeps only the groups parsed before the failure, possibly none.
            List<CameraGroup> cameraGroupList = new ArrayList<>();
            try {
                // Get list of cameras from network
                String data = apiRetrieval.getCameraList();
                // A null response gives an empty list rather than null, so the list is cleared and
                // the map item hidden; only an exception from the call gives null.
                if (data != null) {
                    JSONArray dataArray = null;
                    try {
                        // If the text is not a JSON array, the empty list is returned; if one
                        // element fails to parse, the groups before it are kept.
                        dataArray = new JSONArray(data);
                        Timber.d("data array:" + dataArray);

                        try {
                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject cameraItem = dataArray.getJSONObject(i);
                                CameraGroup cameraGroup = new CameraGroup(cameraItem);
                                cameraGroupList.add(cameraGroup);

                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A null result makes onPostExecute leave the list unchanged and hide the map menu
                // item.
                return null;
            }
            return cameraGroupList;
        }

        @Override
        protected void onPostExecute(List<CameraGroup> result) {
            // Dismiss progress dialog
            if (pd != null) {
                if (pd.isShowing()) {
                    try {
                        // Dismissing while the activity is finishing is skipped, and any exception
                        // from dismiss is swallowed, so closing the screen during a load does not
                        // crash here.
                        if (!mActivity.isFinishing()) {
                            pd.dismiss();
                        }
                    } catch (Exception e) {

                    }
                }
            }
            // The first visible row and its pixel offset are saved before the adapter is replaced.
            // If row 4 is scrolled 30 px up, v.getTop() is -30 and setSelectionFromTop(4, -30)
            // restores the same view.
            int currentPosition = expListView.getFirstVisiblePosition();

            /*
             * Finds the Android view corresponding to the current position if
             * available, in order to retain the last position of listview
             */
            View v = expListView.getChildAt(0);

            /*
             * getTop gives the distance of top view of listview with respect to
             * itself
             */
            int topOffset = (v == null) ? 0 : v.getTop();

            Timber.d("List view first visible index:" + currentPosition);
            // The load has finished, so the 30-second timeout is cancelled.
            cameraHandler.removeCallbacks(cameraRunnable);

            // This relies on onCreateOptionsMenu having already assigned menuMap.
            if (result != null) {
                if (!backgroundRefresh) {
                    // A foreground load replaces the field with the result list, marks every group
                    // collapsed and then expands only group 0.
                    cameraGroupList = result;
                    Timber.d("camera group list:" + cameraGroupList.size());
                    for (int i = 0; i < cameraGroupList.size(); i++) {
                        expListState.put(i, 0);
                        listDataHeader.add(cameraGroupList.get(i).getTitle());
                        listDataChild.put(cameraGroupList.get(i).getTitle(), cameraGroupList.get(i).getCameras());
                    }
                    listAdapter = new CameraExpandableListAdapter(getActivity(), listDataHeader, listDataChild);
                    expListView.setAdapter(listAdapter);

                    if (result.size() > 0) {
                        expListView.expandGroup(0);
                        expListState.put(0, 1);
                    }

                } else {
                    // The field holds the earlier result list, so clearing it and copying in the
                    // new groups keeps the same list object that the map menu passes on.
                    cameraGroupList.clear();
                    listDataChild.clear();
                    listDataHeader.clear();
                    Timber.d("camera group list 0101:" + result);
                    for (int i = 0; i < result.size(); i++) {
                        cameraGroupList.add(result.get(i));
                    }
                    for (int i = 0; i < cameraGroupList.size(); i++) {
                        listDataHeader.add(cameraGroupList.get(i).getTitle());
                        listDataChild.put(cameraGroupList.get(i).getTitle(), cameraGroupList.get(i).getCameras());
                    }
                    listAdapter.notifyDataSetChanged();
                    listAdapter.notifyDataSetInvalidated();
                    expListView.invalidate();
                    // A new adapter from the rebuilt header and child collections replaces the old
                    // one. Setting it resets expansion, which the loop below restores.
                    listAdapter = new CameraExpandableListAdapter(getActivity(), listDataHeader, listDataChild);
                    expListView.setAdapter(listAdapter);
                    // Only indices present in both the saved state and the new result are
                    // restored. With 5 saved states and 3 new groups, j runs from 0 to 2.
                    for (int j = 0; j < Math.min(expListState.size(), cameraGroupList.size()); j++) {
                        if (expListState.get(j) == 1) {
                            expListView.expandGroup(j);
                        } else {
                            expListView.collapseGroup(j);
                        }
                    }


                    // The position is restored only after the groups are expanded, because
                    // expanding changes which flat row an index refers to.
                    expListView.setSelectionFromTop(currentPosition, topOffset);
                }
                // The map screen is offered only when there is at least one group to show.
                if(cameraGroupList.size()==0){
                    menuMap.setVisible(false);
                } else {
                    menuMap.setVisible(true);
                }
            } else {
                menuMap.setVisible(false);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports a screen view to the application's default analytics tracker each time the
        // fragment starts.
        ApplicationLoader application = (ApplicationLoader) mActivity.getApplication();
        Tracker mTracker = application.getDefaultTracker();
        mTracker.setScreenName("Camera List Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.camera_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
        // menuMap is kept in a field so the load callbacks can show or hide it after each result.
        menuMap = menu.findItem(R.id.menu_map);
        menuMap.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent = new Intent().setClass(mActivity, CameraMapActivity.class);
                Bundle bundle = new Bundle();
                // The cast relies on the field holding an ArrayList, as both the initializer and
                // doInBackground produce.
                bundle.putParcelableArrayList("camera", (ArrayList<? extends Parcelable>) cameraGroupList);
                intent.putExtras(bundle);
                mActivity.startActivity(intent);
                mActivity.overridePendingTransition(R.anim.open_next, R.anim.close_main);
                return false;
            }
        });

        menu.findItem(R.id.menu_refresh).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // A manual refresh always runs in foreground mode, with the dialog shown, all
                // groups reset and group 0 expanded.
                backgroundRefresh = false;
                final GetCamerasAPICall getCamerasAPICall = new GetCamerasAPICall();
                getCamerasAPICall.execute();
                // The timeout for any earlier task is removed and a new one is bound to this task,
                // so it cancels the task it was created for.
                cameraHandler.removeCallbacks(cameraRunnable);
                cameraHandler = new Handler();
                cameraRunnable = new Runnable() {
                    public void run() {
                        if (getCamerasAPICall.getStatus() == AsyncTask.Status.RUNNING) {
                            // My AsyncTask is currently doing work in doInBackground()
                            getCamerasAPICall.cancel(true);
                            // Cancel the task
                        }
                        mActivity.runOnUiThread(new Runnable() {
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
                cameraHandler.postDelayed(cameraRunnable, 30000);
                return false;
            }
        });
    }

    @Override
    public void onAttach(Activity mActivity) {
        super.onAttach(mActivity);
        // Kept for the dialogs, the image loader, the display size and starting activities, since
        // all of these need an Activity.
        this.mActivity = mActivity;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first periodic refresh comes 20 seconds after resuming, not at once.
        handler.postDelayed(runnable, 20000);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the callback stops the refresh cycle while the fragment is not in the
        // foreground.
        handler.removeCallbacks(runnable);
    }

    /**
     * Gets an already parsed list instead of JSON text; any exception becomes a null list, which
     * postResultCameraAPI treats as a failed load.
     */
    @Background
    void getCameraAPI() {
        List<CameraGroup> cameraGroupList = null;
        try {
            cameraGroupList = new APIRetrievalHandler(getContext()).getCameraList();
        } catch (Exception e){
            e.printStackTrace();
        }
        postResultCameraAPI(cameraGroupList);
    }

    @UiThread
    void postResultCameraAPI(List<CameraGroup> cameraGroupList){
        List<String> listDataHeader = new ArrayList<String>();
        HashMap<String, List<Camera>> listDataChild = new HashMap<String, List<Camera>>();
        if (pd != null) {
            if (pd.isShowing()) {
                try{
                    if (!mActivity.isFinishing()){
                        pd.dismiss();
                    }
                } catch (Exception e){

                }

            }
        }
        int currentPosition = expListView.getFirstVisiblePosition();

            /*
             * Finds the Android view corresponding to the current position if
             * available, in order to retain the last position of listview
             */
        View v = expListView.getChildAt(0);

            /*
             * getTop gives the distance of top view of listview with respect to
             * itself
             */
        int topOffset = (v == null) ? 0 : v.getTop();

        Timber.d("List view first visible index:" + currentPosition);
        if (cameraGroupList != null) {
            if (!backgroundRefresh) {
                this.cameraGroupList = cameraGroupList;
                Timber.d("camera group list:" + this.cameraGroupList.size());
                for (int i = 0; i < this.cameraGroupList.size(); i++) {
                    expListState.put(i, 0);
                    listDataHeader.add(this.cameraGroupList.get(i).getTitle());
                    listDataChild.put(this.cameraGroupList.get(i).getTitle(), this.cameraGroupList.get(i).getCameras());
                }
                listAdapter = new CameraExpandableListAdapter(getActivity(), listDataHeader, listDataChild);
                expListView.setAdapter(listAdapter);

                if (cameraGroupList.size() > 0) {
                    expListView.expandGroup(0);
                    expListState.put(0, 1);
                }

            } else {
                this.cameraGroupList.clear();
                listDataChild.clear();
                listDataHeader.clear();
                Timber.d("camera group list 0101:" + cameraGroupList);
                for (int i = 0; i < cameraGroupList.size(); i++) {
                    this.cameraGroupList.add(cameraGroupList.get(i));
                }
                for (int i = 0; i < this.cameraGroupList.size(); i++) {
                    listDataHeader.add(this.cameraGroupList.get(i).getTitle());
                    listDataChild.put(this.cameraGroupList.get(i).getTitle(), this.cameraGroupList.get(i).getCameras());
                }
                listAdapter.notifyDataSetChanged();
                listAdapter.notifyDataSetInvalidated();
                expListView.invalidate();
                listAdapter = new CameraExpandableListAdapter(getActivity(), listDataHeader, listDataChild);
                expListView.setAdapter(listAdapter);
                // The saved state is applied for every key in expListState, counted from 0 up to
                // its size.
                for (int j = 0; j < expListState.size(); j++) {
                    if (expListState.get(j) == 1) {
                        expListView.expandGroup(j);
                    } else {
                        expListView.collapseGroup(j);
                    }
                }


                expListView.setSelectionFromTop(currentPosition, topOffset);
            }
            if (this.cameraGroupList.size() == 0) {
                menuMap.setVisible(false);
            }
        } else {
            menuMap.setVisible(false);
        }
    }

    /**
     * Collapses each group the current adapter reports, so it needs listAdapter to be set by a
     * completed load first.
     */
    private void collapseAll() {
        int count = listAdapter.getGroupCount();
        for (int i = 0; i < count; i++) {
            expListView.collapseGroup(i);
        }
    }
}
