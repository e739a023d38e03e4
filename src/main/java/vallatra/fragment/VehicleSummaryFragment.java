/*
 * Shows three pie charts summarising a vehicle fleet by engine, online and movement state, and
 * lists the vehicles behind a tapped slice. A Handler loop runs GetVehicleSummaryList every 3
 * seconds. Its onPostExecute refills engineSummaryList, onlineList and movingList from the JSON
 * summary and redraws each chart with setData, setData2 or setData3, chosen by the chart's tag (1,
 * 2 or 3). Tapping a side layout swaps a small chart's tag and data with the large chart and saves
 * all tags to SharedPreferences. A slice tap pauses polling and chains GetVehicleList into
 * GetVehicleStatusList, and dismissing that step's dialog restarts polling.
 */
package vallatra.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.PercentFormatter;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.vallatra.fleetmanager.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import vallatra.APIService.APIRetrieval;
import vallatra.APIService.APIRetrievalHandler;
import vallatra.APIService.APIRetrieval_;
import vallatra.activity.MainDrawerActivity;
import vallatra.adapter.VehicleListAdapter;
import vallatra.classes.ChartItem;
import vallatra.classes.Vehicle;
import vallatra.utils.Constants;
import vallatra.utils.WebAPI;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.ApplicationLoader;

import timber.log.Timber;

@EFragment
public class VehicleSummaryFragment extends Fragment
        implements OnChartValueSelectedListener {

    /**
     * Large chart. Its tag picks the data set drawn on it: 1 engine, 2 online, 3 movement. It
     * alone accepts touch and slice taps.
     */
    private PieChart mChart;
    /**
     * Small charts beside the large one. Their tags hold the other two of 1, 2 and 3, and the swap
     * handlers in onCreateView rely on the three tags always being a permutation of those values.
     */
    private PieChart mChart2;
    private PieChart mChart3;

    private SeekBar mSeekBarX, mSeekBarY;
    private TextView tvX, tvY;

    /**
     * Configured in onActivityCreated with the server root. Every fetch below sets its sessionid
     * and consumer_secret headers on it before issuing requests.
     */
    APIRetrieval apiRetrieval;

    /**
     * Spinner for the summary fetch. It is shown only when firstLoad is set, and dismissed in the
     * summary onPostExecute or by the 10-second timeout in onActivityCreated.
     */
    SweetAlertDialog pd;
    /**
     * Spinner for the slice-list chain. GetVehicleList.onPreExecute shows it; the list timeout,
     * the list dialog's listeners or a null status result dismiss it.
     */
    SweetAlertDialog vehicleListpd;

    /**
     * Host activity stored in onAttach. It serves as the Context for dialogs, preferences and
     * inflation, and is cast to MainDrawerActivity for the action bar and the location service, so
     * the host must be that class.
     */
    Activity mActivity;
    final String PREFS_NAME = "MyPrefsFile";

    /**
     * Private preferences (mode 0). They are read for application_id, session_id, server_id and
     * view_id, and both read and written for the chart_one, chart_two and chart_three tags.
     */
    SharedPreferences settings;

    /**
     * Regular-weight face for slice value text in every setData variant. It is assigned in
     * onCreateView, so those methods must not run before then.
     */
    Typeface tf;


    boolean chart3DragBoolean = false;
    boolean chart2DragBoolean = false;

    /**
     * Click targets for the chart swaps: leftChartLayout swaps mChart with mChart2, and
     * rightChartLayout swaps mChart with mChart3.
     */
    LinearLayout leftChartLayout,rightChartLayout;
    TextView totalVehicleTextView;

    /**
     * Last Total value from a summary response, shown in totalVehicleTextView.
     */
    private int totalVehicle =0;

    /**
     * Summary rows rebuilt on each successful poll. Each ChartItem is renamed to a fixed name
     * (EngineOn or EngineOff, Online or Offline, Moving or NotMoving) because setData, setData2
     * and setData3 look slices up by those names.
     */
    private List<ChartItem> engineSummaryList = new ArrayList<ChartItem>();
    private List<ChartItem> onlineList = new ArrayList<ChartItem>();
    private List<ChartItem> movingList = new ArrayList<ChartItem>();
    protected String[] mEngine = new String[] {
            "On", "Off"
    };

    protected String[] mOnline = new String[] {
            "Online", "Offline"
    };

    protected String[] mActive = new String[] {
            "InActive", "Active"
    };

    /**
     * ChartItem behind the last tapped slice of mChart. Its comma-separated vehicle ids drive
     * GetVehicleList's filter and GetVehicleStatusList's request, and its name titles the dialog,
     * so it must be set before those tasks run.
     */
    ChartItem selectedChartItem;

    /**
     * Most recent vehicle-list dialog. onResume checks whether it is showing to decide whether to
     * replay the first-load spinner and chart animation.
     */
    AlertDialog alertDialog;

    VehicleListAdapter adapter;

    /**
     * Vehicles matching the selected slice. The list step clears and refills it,
     * GetVehicleStatusList updates its vehicles in place, and the dialog adapter receives this
     * same list object.
     */
    List<Vehicle> vehicleList = new ArrayList<>();

    /**
     * One-shot flags set in onResume. firstLoad makes the next summary fetch show pd;
     * firstLoadChart makes the next successful parse reload tags from preferences and animate the
     * charts. Each is reset to false when consumed.
     */
    boolean firstLoad = false;
    boolean firstLoadChart = false;

    float engineOnPercentage = 70;
    float engineOffPercentage = 30;

    /**
     * Polling loop. Each run starts a summary task and posts itself again 3000 ms later, so one
     * call to run begins a repeating chain that continues until removeCallbacks is called.
     */
    private Handler handler = new Handler();
    private Runnable runnable = new Runnable() {
        public void run() {
            try {
                // Runs on the cached pool rather than AsyncTask's serial default, so a slow
                // request does not hold back later polls. Tasks can overlap, and each task's
                // onPostExecute redraws with its own result in the order they complete.
                new GetVehicleSummaryList().executeOnExecutor(FULL_TASK_EXECUTOR);

            } catch (Exception e) {

            }

            // Rescheduled outside the try, so a start that throws still keeps the 3-second cycle
            // going.
            handler.postDelayed(this, 3000);
        }
    };
    /**
     * Unbounded cached pool, static and so shared by every instance of this fragment. Idle threads
     * are reused for later polls.
     */
    private static ExecutorService FULL_TASK_EXECUTOR = Executors.newCachedThreadPool();
    private LinearLayout.LayoutParams layoutParams;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Stored before onCreateView runs, because that method builds its dialogs and preferences
        // from this activity.
        mActivity = activity;


    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Built here, after onCreateView and before onResume, so the client exists before polling
        // first needs it.
        apiRetrieval = new APIRetrieval_(getActivity());
        apiRetrieval.setRootUrl(Constants.GPS_GATE_SERVER);

        // One immediate summary fetch on the default executor, in addition to the one onResume
        // starts. Only this task is covered by the 10-second timeout below.
        final GetVehicleSummaryList getVehicleSummaryList = new GetVehicleSummaryList();
        getVehicleSummaryList.execute();

        getVehicleSummaryHandler = new Handler();
        getVehicleSummaryRunnable = new Runnable() {

            @Override
            public void run() {
                // Cancels the fetch only if it is still running after 10 seconds. A cancelled
                // AsyncTask calls onCancelled instead of onPostExecute, so its result never
                // reaches the charts.
                if(getVehicleSummaryList.getStatus() == AsyncTask.Status.RUNNING){

                    getVehicleSummaryList.cancel(true);

                }



                // Dismisses the summary spinner whether or not the fetch finished, so the
                // non-cancelable dialog does not stay up while a request hangs.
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
        getVehicleSummaryHandler.postDelayed(getVehicleSummaryRunnable, 10000);



    }


    /**
     * Timeout runnables for the startup summary fetch and for the slice-list fetch. Each is
     * rebuilt on every use and, once posted, is never removed, so it always fires.
     */
    private Handler getVehicleSummaryHandler;
    private Runnable getVehicleSummaryRunnable;

    private Handler getVehicleListHandler;
    private Runnable getVehicleListRunnable;




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // Both spinners are non-cancelable, so only code can close them: the timeouts, the
        // onPostExecute paths and the dialog listeners.
        pd = new SweetAlertDialog(mActivity, SweetAlertDialog.PROGRESS_TYPE);
        pd.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        pd.setTitleText("Loading");
        pd.setCancelable(false);

        vehicleListpd = new SweetAlertDialog(mActivity, SweetAlertDialog.PROGRESS_TYPE);
        vehicleListpd.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        vehicleListpd.setTitleText("Loading");
        vehicleListpd.setCancelable(false);

        // This single editor is captured by both click listeners below, and they commit through
        // it.
        settings = mActivity.getSharedPreferences(PREFS_NAME, 0);
        final SharedPreferences.Editor editor = settings.edit();

        // Enables onCreateOptionsMenu for this fragment. The cast requires the host to be
        // MainDrawerActivity with a support action bar.
        setHasOptionsMenu(true);
        ((MainDrawerActivity)mActivity).getSupportActionBar().setTitle("Dashboard");


        View view = inflater.inflate(R.layout.activity_piechart, container, false);


        tvX = (TextView) view.findViewById(R.id.tvXMax);
        tvY = (TextView) view.findViewById(R.id.tvYMax);

        leftChartLayout = view.findViewById(R.id.leftChartLayout);
        rightChartLayout = view.findViewById(R.id.rightChartLayout);

        totalVehicleTextView = view.findViewById(R.id.totalVehicleTextView);

        // Swaps mChart and mChart2 by tag, redrawing each with the other's data set. Example: with
        // mChart at 1 (engine) and mChart2 at 2 (online), the first branch's else draws online on
        // mChart and engine on mChart2, and the tags become 2 and 1. Each inner else assumes the
        // one remaining tag value.
        leftChartLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Tags are stored as boxed Integers. The (int) cast unboxes them, so every chart
                // needs a tag, which the end of onCreateView assigns before any click can arrive.
                int chart2Tag = (int) mChart2.getTag();
                if(chart2Tag == 2){
                    int chart1Tag = (int) mChart.getTag();
                    if(chart1Tag == 3){
                        setData2(1,100,mChart,"Online \nStatus");

                        setData3(1,100,mChart2,"Movement");
                        mChart2.setTag(3);
                        mChart.setTag(2);

                    }else {



                        setData2(1,100,mChart,"Vehicle \nStatus");

                        setData(1,100,mChart2,"Engine \nStatus");
                        mChart2.setTag(1);
                        mChart.setTag(2);


                    }
                }else if(chart2Tag == 3){
                    int chart1Tag = (int) mChart.getTag();
                    if(chart1Tag == 1){
                        setData3(1,100,mChart,"Movement");

                        setData(1,100,mChart2,"Engine\n Status");
                        mChart2.setTag(1);
                        mChart.setTag(3);

                    }else {



                        setData3(1,100,mChart,"Movement");

                        setData2(1,100,mChart2,"Online\n Status");
                        mChart2.setTag(2);
                        mChart.setTag(3);


                    }
                }else {
                    int chart1Tag = (int) mChart.getTag();
                    if(chart1Tag == 2){
                        setData2(1,100,mChart2,"Online\n Status");

                        setData(1,100,mChart,"Engine\n Status");
                        mChart2.setTag(2);
                        mChart.setTag(1);

                    }else {



                        setData3(1,100,mChart2,"Online\n Status");

                        setData(1,100,mChart,"Engine\n Status");
                        mChart2.setTag(3);
                        mChart.setTag(1);


                    }



                }

                 // Saves all three tags, including the untouched mChart3, so the layout is
                 // restored in the next onCreateView and in the first-load reload. commit writes
                 // synchronously on the UI thread.
                 editor.putInt("chart_one",(int) mChart.getTag());
                 editor.putInt("chart_two",(int) mChart2.getTag());
                 editor.putInt("chart_three",(int) mChart3.getTag());
                 editor.commit();
            }
        });

        // The same swap, between mChart and mChart3, branching three ways on mChart3's tag.
        rightChartLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                int chart2Tag = (int) mChart3.getTag();
                if(chart2Tag == 2){
                    int chart1Tag = (int) mChart.getTag();
                    if(chart1Tag == 3){
                        setData2(1,100,mChart,"Online\n Status");

                        setData3(1,100,mChart3,"Movement");
                        mChart3.setTag(3);
                        mChart.setTag(2);

                    }else {


                        setData2(1,100,mChart,"Online\n Status");

                        setData(1,100,mChart3,"Engine\n Status");
                        mChart3.setTag(1);
                        mChart.setTag(2);


                    }
                }else {
                    Timber.d("mChart3 tag 11:" + mChart3.getTag().toString());
                    Timber.d("mChart3 tag 22:" + mChart.getTag().toString());
                    // Example: mChart at 1 and mChart3 at 3 takes the first inner branch, so
                    // movement moves to mChart, engine moves to mChart3, and the tags become 3 and
                    // 1.
                    int chart3Tag = (int) mChart3.getTag();
                    if (chart3Tag == 3) {
                        int chart1Tag = (int) mChart.getTag();
                        if (chart1Tag == 1) {
                            setData3(1, 100, mChart, "Movement");

                            setData(1, 100, mChart3, "Engine\n Status");
                            mChart3.setTag(1);
                            mChart.setTag(3);

                        } else {


                            setData3(1, 100, mChart, "Movement");

                            setData2(1, 100, mChart3, "Online\n Status");
                            mChart3.setTag(2);
                            mChart.setTag(3);


                        }
                    } else {
                        int chart1Tag = (int) mChart.getTag();
                        if (chart1Tag == 2) {
                            setData2(1, 100, mChart3, "Online\n Status");

                            setData(1, 100, mChart, "Engine\n Status");
                            mChart3.setTag(2);
                            mChart.setTag(1);

                        } else {


                            setData3(1, 100, mChart3, "Movement");

                            setData(1, 100, mChart, "Engine\n Status");
                            mChart3.setTag(3);
                            mChart.setTag(1);


                        }

                    }

                }

                editor.putInt("chart_one",(int) mChart.getTag());
                editor.putInt("chart_two",(int) mChart2.getTag());
                editor.putInt("chart_three",(int) mChart3.getTag());
                editor.commit();
            }
        });

        mSeekBarX = (SeekBar) view.findViewById(R.id.seekBar1);
        mSeekBarY = (SeekBar) view.findViewById(R.id.seekBar2);
        mSeekBarY.setProgress(10);

        // Large chart settings: bold 30-point centre text, a 60% hole, percentage values, rotation
        // enabled, and this fragment as selection listener.
        mChart = (PieChart) view.findViewById(R.id.chart1);
        mChart.setHoleColor(Color.rgb(235, 235, 235));

        tf = Typeface.createFromAsset(getActivity().getAssets(), "OpenSans-Regular.ttf");
        mChart.setCenterTextTypeface(Typeface.createFromAsset(getActivity().getAssets(), "OpenSans-Bold.ttf"));
        mChart.setCenterTextSize(30f);
        mChart.setHoleRadius(60f);

        mChart.setDescription("");
        mChart.setDrawCenterText(true);
        mChart.setDrawHoleEnabled(true);
        mChart.setRotationAngle(0);
        // In percent mode each slice shows its share of the slices drawn, and the PercentFormatter
        // in the setData variants adds the % sign. Entries of 60 and 40 read 60 % and 40 %, and a
        // lone remaining slice reads 100 %.
        mChart.setUsePercentValues(true);


        mChart.setRotationEnabled(true);
        mChart.setUsePercentValues(true);
        mChart.setOnChartValueSelectedListener(this);


        // Small charts have rotation, scroll and touch off and no selection listener, so they
        // never trigger onValueSelected. Their contents change only through the leftChartLayout
        // and rightChartLayout swaps and the polls.
        mChart2 = (PieChart) view.findViewById((R.id.chart2));
        mChart2.setHoleColor(Color.rgb(235, 235, 235));
        mChart2.setCenterTextTypeface(Typeface.createFromAsset(getActivity().getAssets(), "OpenSans-Bold.ttf"));
        mChart2.setHoleRadius(60f);

        mChart2.setDescription("");
        mChart2.setDrawCenterText(true);
        mChart2.setDrawHoleEnabled(true);
        mChart2.setRotationAngle(0);
        mChart2.setUsePercentValues(true);


        mChart2.setRotationEnabled(false);
        mChart2.disableScroll();
        mChart2.setTouchEnabled(false);
        mChart2.setUsePercentValues(true);
        mChart2.setOnChartValueSelectedListener(null);
        mChart2.setCenterTextSize(12f);


        // Records the chart's LinearLayout params when a drag starts. The cast requires the
        // chart's parent to be a LinearLayout.
        mChart2.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                switch (event.getAction()) {

                    case DragEvent.ACTION_DRAG_STARTED:
                        layoutParams = (LinearLayout.LayoutParams)v.getLayoutParams();
                        break;
                    case DragEvent.ACTION_DRAG_ENTERED:
                        event.getX();
                        event.getY();
                        break;

                    case DragEvent.ACTION_DRAG_EXITED :
                        event.getX();
                        event.getY();
                        break;

                    case DragEvent.ACTION_DRAG_LOCATION  :
                        event.getX();
                        event.getY();
                        break;

                    case DragEvent.ACTION_DRAG_ENDED   :

                    default:
                        break;
                }
                // Returning true for every action, including ACTION_DRAG_STARTED, keeps this view
                // receiving the rest of the drag's events.
                return true;
            }
        });


        mChart3 = (PieChart) view.findViewById((R.id.chart3));
        mChart3.setHoleColor(Color.rgb(235, 235, 235));

        mChart3.setCenterTextTypeface(Typeface.createFromAsset(getActivity().getAssets(), "OpenSans-Bold.ttf"));
        mChart3.setHoleRadius(60f);

        mChart3.setDescription("");
        mChart3.setDrawCenterText(true);
        mChart3.setDrawHoleEnabled(true);
        mChart3.setRotationAngle(0);
        mChart3.setUsePercentValues(true);

        mChart3.setRotationEnabled(false);
        mChart3.disableScroll();
        mChart3.setTouchEnabled(false);
        mChart3.setCenterTextSize(12f);
        mChart3.setUsePercentValues(true);

        mChart3.setOnChartValueSelectedListener(null);

        // Restores each chart's tag from preferences. On first run it writes and uses the defaults
        // 1, 2 and 3, so the charts start as engine, online and movement. This must happen before
        // any summary result arrives, because onPostExecute unboxes the tags.
        if(settings.contains("chart_one")){
            mChart.setTag(settings.getInt("chart_one",1));
        }else {
            editor.putInt("chart_one",1);
            mChart.setTag(1);
        }

        if(settings.contains("chart_two")){
            mChart2.setTag(settings.getInt("chart_two",2));
        }else {
            editor.putInt("chart_two",2);
            mChart2.setTag(2);
        }

        if(settings.contains("chart_three")){
            mChart3.setTag(settings.getInt("chart_three",3));
        }else {
            editor.putInt("chart_three",3);
            mChart3.setTag(3);
        }

        editor.commit();


        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reports a screen view named Dashboard Screen on every start, using the tracker held by
        // the application object, which must be of the cast class.
        Tracker t = ((ApplicationLoader) mActivity.getApplication()).getDefaultTracker();
        t.setScreenName("Dashboard Screen");
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Returns whether screen point (rx, ry) lies inside the view's on-screen bounds, edges
     * included. Example: a view at (100, 200) sized 50 by 40 contains (150, 240) but not (151,
     * 240), since 151 exceeds 100 + 50.
     */
    private boolean isViewContains(View view, int rx, int ry) {
        int[] l = new int[2];
        view.getLocationOnScreen(l);
        int x = l[0];
        int y = l[1];
        int w = view.getWidth();
        int h = view.getHeight();

        Timber.d("x value:" + x + "y value:" + y + "w value:" + w + "h value:" + h + "rx value:" + rx + "ry value:" + ry);

        if (rx < x || rx > x + w || ry < y || ry > y + h) {
            return false;
        }
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items added by the host or by earlier fragments before inflating this fragment's
        // menu, then hides the refresh item.
        menu.clear();
        inflater.inflate(R.menu.vehicle_summary_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
        final MenuItem item = menu.findItem(R.id.menu_refresh);
        item.setVisible(false);

        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {


                // Returning false lets the click continue to the normal onOptionsItemSelected
                // handling.
                return false;
            }
        });

    }

    /**
     * Fills chart with the engine split. With count 1 the loop runs for i = 0 (EngineOn) and i = 1
     * (EngineOff). Each pass takes the first matching row in engineSummaryList and adds its
     * percentage at x index i, with the ChartItem attached as entry data. A zero percentage adds
     * no slice, and the break ends the search at the first match either way. Returns the built
     * PieData.
     */
    private PieData setData(int count, float range, PieChart chart, String description) {



        ArrayList<Entry> vals1 = new ArrayList<Entry>();

        for (int i = 0; i < count + 1; i++) {
            if(i==0){


                for(int j=0;j<engineSummaryList.size();j++){
                    ChartItem vehicleSummaryItem = engineSummaryList.get(j);
                    if(vehicleSummaryItem.getName().equalsIgnoreCase("EngineOn")){

                        if(vehicleSummaryItem.getPercentage() != 0){

                            vals1.add(new Entry((float) vehicleSummaryItem.getPercentage(), i,vehicleSummaryItem));
                        }
                        break;
                    }

                }

            }else {
                for(int j=0;j<engineSummaryList.size();j++){
                    ChartItem vehicleSummaryItem = engineSummaryList.get(j);
                    if(vehicleSummaryItem.getName().equalsIgnoreCase("EngineOff")){

                        if(vehicleSummaryItem.getPercentage() != 0){

                            vals1.add(new Entry((float) vehicleSummaryItem.getPercentage(), i,vehicleSummaryItem));
                        }
                        break;
                    }

                }
            }

        }

        // Labels come from each entry's attached ChartItem, not from the loop index, so they stay
        // paired with the slices that were kept. Example: EngineOn 60 and EngineOff 40 give labels
        // On and Off, while EngineOn 0 and EngineOff 100 give one slice labelled Off.
        ArrayList<String> xVals = new ArrayList<String>();

        for (int i = 0; i < vals1.size(); i++) {
           Entry entry = vals1.get(i);

           ChartItem chartItem = (ChartItem)entry.getData();
           if(chartItem.getName().equalsIgnoreCase("EngineOn")){
               xVals.add("On");
           }else {
               xVals.add("Off");
           }

        }

        PieDataSet set1 = new PieDataSet(vals1, "Engine Status");
        set1.setSliceSpace(3f);

        // add a lot of colors

        ArrayList<Integer> colors = new ArrayList<Integer>();

        // Colours apply to slices in entry order, so when the EngineOn slice is dropped, EngineOff
        // takes the first pastel colour.
        for (int c : ColorTemplate.PASTEL_COLORS)
            colors.add(c);

        set1.setColors(colors);

        PieData data = new PieData(xVals, set1);
        data.setValueFormatter(new PercentFormatter());
        data.setValueTextSize(10f);
        data.setValueTextColor(Color.BLACK);
        data.setValueTypeface(tf);
        // Replacing the chart's data here is how the tag swaps change what a chart shows.
        chart.setData(data);

        // undo all highlights
        chart.highlightValues(null);
        chart.setCenterText(description);

        chart.invalidate();

        return data;
    }

    /**
     * Online and Offline counterpart of setData, reading onlineList. It follows the same slice
     * rules (zero skipped, first match only) but returns nothing.
     */
    private void setData2(int count, float range, PieChart chart, String description) {



        ArrayList<Entry> vals1 = new ArrayList<Entry>();

        for (int i = 0; i < count + 1; i++) {
            if(i==0){


                for(int j=0;j<onlineList.size();j++){
                    ChartItem vehicleSummaryItem = onlineList.get(j);
                    if(vehicleSummaryItem.getName().equalsIgnoreCase("Online")){

                        if(vehicleSummaryItem.getPercentage() != 0){

                            vals1.add(new Entry((float) vehicleSummaryItem.getPercentage(), i,vehicleSummaryItem));
                        }
                        break;
                    }

                }

            }else {
                for(int j=0;j<onlineList.size();j++){
                    ChartItem vehicleSummaryItem = onlineList.get(j);
                    if(vehicleSummaryItem.getName().equalsIgnoreCase("Offline")){

                        if(vehicleSummaryItem.getPercentage() != 0){

                            vals1.add(new Entry((float) vehicleSummaryItem.getPercentage(), i,vehicleSummaryItem));
                        }
                        break;
                    }
                }
            }

        }

        ArrayList<String> xVals = new ArrayList<String>();

        for (int i = 0; i < vals1.size(); i++) {
            Entry entry = vals1.get(i);
            ChartItem chartItem = (ChartItem) entry.getData();
            if(chartItem.getName().equalsIgnoreCase("Online")){
                xVals.add("Online");
            }else {
                xVals.add("Offline");
            }

        }

        PieDataSet set1 = new PieDataSet(vals1, "Vehicle Status");
        set1.setSliceSpace(3f);

        ArrayList<Integer> colors = new ArrayList<Integer>();

        // Two fixed colours in entry order. Online gets the first and Offline the second, unless
        // Online was dropped, in which case Offline takes the first.
        colors.add(Color.rgb(120, 223, 76));
        colors.add(Color.rgb(223, 255, 18));

        set1.setColors(colors);

        PieData data = new PieData(xVals, set1);
        data.setValueFormatter(new PercentFormatter());
        data.setValueTextSize(10f);
        data.setValueTextColor(Color.BLACK);
        data.setValueTypeface(tf);
        chart.setData(data);

        // undo all highlights
        chart.highlightValues(null);
        chart.setCenterText(description);

        chart.invalidate();
    }

    /**
     * Movement counterpart reading movingList. Moving rows become slices labelled Active and
     * NotMoving rows InActive, coloured from the colourful template.
     */
    private void setData3(int count, float range, PieChart chart, String description) {

        ArrayList<Entry> vals1 = new ArrayList<Entry>();

        for (int i = 0; i < count + 1; i++) {
            if(i==0){
                for(int j=0;j<movingList.size();j++){
                    ChartItem vehicleSummaryItem = movingList.get(j);
                    Timber.d("vehicle moving item name:" + vehicleSummaryItem.getName() + "percentage:" + vehicleSummaryItem.getPercentage());
                    if(vehicleSummaryItem.getName().equalsIgnoreCase("Moving")){

                        if(vehicleSummaryItem.getPercentage() != 0){

                            vals1.add(new Entry((float) vehicleSummaryItem.getPercentage(), i,vehicleSummaryItem));
                        }
                        break;
                    }

                }



            }else {

                for(int j=0;j<movingList.size();j++){
                    ChartItem vehicleSummaryItem = movingList.get(j);
                    Timber.d("vehicle moving item name:" + vehicleSummaryItem.getName() + "percentage:" + vehicleSummaryItem.getPercentage());
                    if(vehicleSummaryItem.getName().equalsIgnoreCase("NotMoving")){



                        if(vehicleSummaryItem.getPercentage() != 0){

                            vals1.add(new Entry((float) vehicleSummaryItem.getPercentage(), i,vehicleSummaryItem));
                        }
                        break;
                    }

                }

            }

        }

        ArrayList<String> xVals = new ArrayList<String>();

        for (int i = 0; i < vals1.size(); i++) {
            Entry entry = vals1.get(i);
            ChartItem chartItem = (ChartItem) entry.getData();
            // Maps stored names to display words: Moving shows as Active, and any other name as
            // InActive.
            if(chartItem.getName().equalsIgnoreCase("Moving")){
                xVals.add("Active");
            }else {
                xVals.add("InActive");
            }

        }

        PieDataSet set1 = new PieDataSet(vals1, "Vehicle Active / Inactive");
        set1.setSliceSpace(3f);

        // add a lot of colors

        ArrayList<Integer> colors = new ArrayList<Integer>();

        for (int c : ColorTemplate.COLORFUL_COLORS)
            colors.add(c);

        set1.setColors(colors);

        PieData data = new PieData(xVals, set1);
        data.setValueFormatter(new PercentFormatter());
        data.setValueTextSize(10f);
        data.setValueTextColor(Color.BLACK);
        data.setValueTypeface(tf);
        chart.setData(data);

        // undo all highlights
        chart.highlightValues(null);
        chart.setCenterText(description);

        chart.invalidate();
    }


    @Override
    public void onResume() {
        // Sets the first-load flags only when no list dialog is showing, so resuming over an open
        // list shows no spinner and no chart animation.
        super.onResume();

        if(alertDialog != null){
            if(!alertDialog.isShowing()){
                firstLoad = true;
                firstLoadChart = true;


            }
        }else {
            firstLoad = true;
            firstLoadChart = true;
        }
        // Starts a summary fetch at once and schedules the 3-second chain, which onPause and
        // onValueSelected remove.
        runnable.run();

    }

    @Override
    public void onValueSelected(Entry entry, int dataSetIndex, Highlight highlight) {

        // With no entry supplied, nothing changes and polling keeps running.
        if (entry == null)
            return;

        // Pauses polling while the list is loaded and shown. It restarts through the dialog's
        // dismissal, a null status result, or the timeout below.
        handler.removeCallbacks(runnable);


        // setData, setData2 and setData3 attach the ChartItem as entry data, so the cast recovers
        // the tapped row.
        selectedChartItem = (ChartItem) entry.getData();



        // Emptied first so the previous slice's vehicles are gone before the new fetch;
        // GetVehicleList's onPostExecute clears it again before refilling.
        vehicleList.clear();
        final GetVehicleList getVehicleList = new GetVehicleList();
        getVehicleList.execute();


        // Ten-second limit on the list fetch. A cancelled task skips onPostExecute, so
        // GetVehicleStatusList and the list dialog never run for that tap, and polling starts
        // again here.
        getVehicleListHandler = new Handler();
        getVehicleListRunnable = new Runnable() {

            @Override
            public void run() {
                if(getVehicleList.getStatus() == AsyncTask.Status.RUNNING){

                    getVehicleList.cancel(true);
                    runnable.run();

                }



                // Closes the list spinner at the 10-second mark in every case, whether the fetch
                // finished or was cancelled.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(vehicleListpd != null && vehicleListpd.isShowing()){
                            vehicleListpd.dismiss();
                        }
                    }
                });

            }
        };
        getVehicleListHandler.postDelayed(getVehicleListRunnable, 10000);


    }

    @Override
    public void onNothingSelected() {
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the polling chain so no fetch starts while the fragment is paused. Tasks already
        // running still finish and redraw.
        handler.removeCallbacks(runnable);
    }

    /**
     * Annotation-driven form of the summary fetch. When called through the generated subclass, the
     * blocking request runs on a background thread, and preGetVehicleSummary and
     * postGetVehicleSummary run on the UI thread around it. Any exception leaves result null.
     */
    @Background
    void getVehicleSummary() {
        preGetVehicleSummary();

        JSONObject result = null;

        List<Vehicle> vehicleList = new ArrayList<>();

        if(mActivity != null){
            // When a key is missing, its empty-string or zero default is passed on unchanged.
            String applicationId = settings.getString("application_id","");
            String sessionId = settings.getString("session_id", "");
            int serverId = settings.getInt("server_id",0);


            apiRetrieval.setHeader("sessionid", sessionId);
            apiRetrieval.setHeader("consumer_secret", "YOUR_CONSUMER_SECRET");

            try {
                APIRetrievalHandler apiRetrievalHandler = new APIRetrievalHandler(getContext());
                result = apiRetrievalHandler.getVehicleSummary(sessionId, String.valueOf(applicationId), String.valueOf(serverId));

            }catch (Exception e){
                e.printStackTrace();
            }
        }

        // Reached even when mActivity is null or the request failed, so the spinner is still
        // dismissed.
        postGetVehicleSummary(result);
    }

    @UiThread
    void preGetVehicleSummary() {
        // Shows the spinner only for the first fetch after onResume set firstLoad; later polls
        // update without it.
        if(firstLoad){
            firstLoad = false;
            pd.show();
        }
    }

    /**
     * Applies a summary result on the UI thread, following the same rules as
     * GetVehicleSummaryList.onPostExecute.
     */
    @UiThread
    void postGetVehicleSummary(JSONObject result) {


        if(pd.isShowing() && pd != null){
            pd.dismiss();
        }


        // A null result leaves the three lists and the charts as they were, so a failed poll keeps
        // the last good picture.
        if(result!=null){
            if(mActivity != null){
                //reset old value
                onlineList.clear();
                // Lists are cleared before parsing. A JSONException part way through leaves them
                // partly filled, and the charts below are redrawn from that partial state. A
                // missing Total key throws before any row is added, so all three charts come out
                // empty.
                movingList.clear();
                engineSummaryList.clear();



                try {

                    totalVehicle = result.getInt("Total");
                    totalVehicleTextView.setText("Total Vehicle: " + totalVehicle);

                    JSONObject engineSummaryJSONObject = result.getJSONObject("EngineSummary");
                    // Only object-valued keys count. A key equal to EngineOn, ignoring case,
                    // becomes the EngineOn row; every other object key is read as EngineOff. If no
                    // EngineOff key exists, getJSONObject throws and the catch ends parsing.
                    Iterator iterator = engineSummaryJSONObject.keys();
                    while (iterator.hasNext()) {
                        String key = (String) iterator.next();
                        Timber.d("engine key 00:" + key);

                        if (engineSummaryJSONObject.get(key) instanceof JSONObject) {
                            Timber.d("engine key 11:" + engineSummaryJSONObject.get(key).toString());

                            if(key.equalsIgnoreCase("EngineOn")){
                                JSONObject engineObject = engineSummaryJSONObject.getJSONObject("EngineOn");

                                ChartItem vehicleSummaryItem = new ChartItem(engineObject);
                                // The fixed name lets setData find the row even when the server's
                                // key differs in case.
                                vehicleSummaryItem.setName("EngineOn");
                                engineSummaryList.add(vehicleSummaryItem);
                            }else {

                                JSONObject engineObject = engineSummaryJSONObject.getJSONObject("EngineOff");
                                ChartItem vehicleSummaryItem = new ChartItem(engineObject);
                                vehicleSummaryItem.setName("EngineOff");
                                engineSummaryList.add(vehicleSummaryItem);
                            }

                        }

                    }

                    JSONObject onlineSummaryJSONObject = result.getJSONObject("OnlineSummary");
                    // Same rule for OnlineSummary: a key equal to Online, ignoring case, or else
                    // the Offline key.
                    Iterator iterator1 = onlineSummaryJSONObject.keys();
                    while (iterator1.hasNext()) {
                        String key = (String) iterator1.next();
                        Timber.d("engine key 00:" + key);

                        if (onlineSummaryJSONObject.get(key) instanceof JSONObject) {

                            if(key.equalsIgnoreCase("Online")){
                                JSONObject engineObject = onlineSummaryJSONObject.getJSONObject("Online");

                                ChartItem vehicleSummaryItem = new ChartItem(engineObject);
                                vehicleSummaryItem.setName("Online");
                                onlineList.add(vehicleSummaryItem);
                            }else {

                                JSONObject engineObject = onlineSummaryJSONObject.getJSONObject("Offline");
                                ChartItem vehicleSummaryItem = new ChartItem(engineObject);
                                vehicleSummaryItem.setName("Offline");
                                onlineList.add(vehicleSummaryItem);
                            }

                        }

                    }

                    JSONObject movingSummaryJSONObject = result.getJSONObject("MovingSummary");
                    // Same rule for MovingSummary: a key equal to Moving, ignoring case, or else
                    // the NotMoving key.
                    Iterator iterator2 = movingSummaryJSONObject.keys();
                    while (iterator2.hasNext()) {
                        String key = (String) iterator2.next();
                        Timber.d("engine key 00:" + key);

                        if (movingSummaryJSONObject.get(key) instanceof JSONObject) {
                            if(key.equalsIgnoreCase("Moving")){
                                JSONObject engineObject = movingSummaryJSONObject.getJSONObject("Moving");
                                Timber.d("engine nlineObject:" + engineObject);
                                ChartItem vehicleSummaryItem = new ChartItem(engineObject);
                                vehicleSummaryItem.setName("Moving");
                                movingList.add(vehicleSummaryItem);
                            }else {

                                JSONObject engineObject = movingSummaryJSONObject.getJSONObject("NotMoving");
                                Timber.d("engine offlineObject:" + engineObject);
                                ChartItem vehicleSummaryItem = new ChartItem(engineObject);
                                vehicleSummaryItem.setName("NotMoving");
                                movingList.add(vehicleSummaryItem);
                            }

                        }

                    }




                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Each chart is cleared and redrawn with the data set its tag names. A tag outside
                // 1 to 3 matches no case and leaves that chart unchanged.
                int chart1Tag = (int) mChart.getTag();
                switch(chart1Tag){
                    case 1:
                        mChart.clear();
                        setData(1,100,mChart,"Engine \nStatus");
                        break;
                    case 2:
                        mChart.clear();
                        setData2(1,100,mChart,"Online\n Status");
                        break;

                    case 3:
                        mChart.clear();
                        setData3(1,100,mChart,"Movement");
                        break;
                }
                int chart2Tag = (int) mChart2.getTag();
                switch(chart2Tag){
                    case 1:
                        mChart2.clear();
                        setData(1,100,mChart2,"Engine \nStatus");
                        // Legends are turned off only on the two small charts; the large chart
                        // keeps its legend.
                        mChart2.getLegend().setEnabled(false);
                        break;
                    case 2:
                        mChart2.clear();
                        setData2(1,100,mChart2,"Online\n Status");
                        mChart2.getLegend().setEnabled(false);
                        break;

                    case 3:
                        mChart2.clear();
                        setData3(1,100,mChart2,"Movement");
                        mChart2.getLegend().setEnabled(false);
                        break;
                }
                int chart3Tag = (int) mChart3.getTag();
                switch(chart3Tag){
                    case 1:
                        mChart3.clear();
                        setData(1,100,mChart3,"Engine \nStatus");
                        mChart3.getLegend().setEnabled(false);
                        break;
                    case 2:
                        mChart3.clear();
                        setData2(1,100,mChart3,"Online\n Status");
                        mChart3.getLegend().setEnabled(false);
                        break;

                    case 3:
                        mChart3.clear();
                        setData3(1,100,mChart3,"Movement");
                        mChart3.getLegend().setEnabled(false);
                        break;
                }


                Timber.d("result summary:" + result);

                // On the first good result after onResume, tags are reread from preferences, with
                // defaults written where keys are missing, and all three charts animate for 1500
                // ms on both axes. Setting a tag does not redraw; the next poll draws what the tag
                // names.
                if(firstLoadChart){
                    firstLoadChart = false;
                    SharedPreferences.Editor editor = settings.edit();
                    if(settings.contains("chart_one")){
                        mChart.setTag(settings.getInt("chart_one",1));
                    }else {
                        editor.putInt("chart_one",1);
                        mChart.setTag(1);
                    }

                    if(settings.contains("chart_two")){
                        mChart2.setTag(settings.getInt("chart_two",2));
                    }else {
                        editor.putInt("chart_two",2);
                        mChart2.setTag(2);
                    }

                    if(settings.contains("chart_three")){
                        mChart3.setTag(settings.getInt("chart_three",3));
                    }else {
                        editor.putInt("chart_three",3);
                        mChart3.setTag(3);
                    }
                    editor.commit();
                    mChart.animateXY(1500, 1500);
                    mChart2.animateXY(1500, 1500);
                    mChart3.animateXY(1500, 1500);
                }

            }


        }

    }

    /**
     * Background form of the list fetch. It passes the selected slice's ids with the stored
     * session, application, view and server values, plus the device latitude and longitude when
     * the host's location service has a fix, or else 0 and 0.
     */
    @Background
    void getVehicleList() {
        List<Vehicle> vehicleList = new ArrayList<>();
        preGetVehicleList();

        List<Vehicle> result = null;

        if(mActivity != null){
            String applicationId = settings.getString("application_id","");
            String sessionId = settings.getString("session_id", "");
            int serverId = settings.getInt("server_id",0);
            int categoryId = 0;
            int viewId = settings.getInt("view_id",0);

            apiRetrieval.setHeader("sessionid", sessionId);
            apiRetrieval.setHeader("consumer_secret", "YOUR_CONSUMER_SECRET");

            try {
                APIRetrievalHandler apiRetrievalHandler = new APIRetrievalHandler(getContext());

                if(((MainDrawerActivity)mActivity).fusedLocationService.getLocation() == null){

                    result = apiRetrievalHandler.getVehicleList(sessionId,"",9999,0,applicationId,0,categoryId,String.valueOf(viewId),serverId,0,0,selectedChartItem.getVehicleIds());
                }else {

                    result = apiRetrievalHandler.getVehicleList(sessionId,"",9999,0,applicationId,0,categoryId,String.valueOf(viewId),serverId,((MainDrawerActivity)mActivity).fusedLocationService.getLocation().getLatitude(),((MainDrawerActivity)mActivity).fusedLocationService.getLocation().getLongitude(),selectedChartItem.getVehicleIds());
                }


            }catch (Exception e){
                e.printStackTrace();
            }
        }

        postGetVehicleList(result);
    }

    @UiThread
    void preGetVehicleList() {
        vehicleListpd.setTitleText("Loading Vehicle List");
        vehicleListpd.show();

    }

    /**
     * Filters result down to vehicles whose user id appears in the selected slice's id list, then
     * starts GetVehicleStatusList. A null result leaves vehicleList empty and starts nothing.
     */
    @UiThread
    void postGetVehicleList(List<Vehicle> result) {
        Timber.d( " 121212 result.size:"+(result != null ? result.size() : 0));

        vehicleList.clear();
        if(result!=null){
            if(mActivity != null){
                //get Selected vehicle
                List<String> vehicleIdsList = Arrays.asList( selectedChartItem.getVehicleIds().split("\\s*,\\s*"));
                // The split trims spaces around commas, so "12, 15 ,20" gives 12, 15 and 20. Each
                // id must be numeric, because Integer.valueOf throws NumberFormatException on
                // other text.
                for(int i=0;i<result.size();i++){
                    Vehicle vehicle = result.get(i);
                    for(int j=0;j<vehicleIdsList.size();j++){
                        Timber.d("121212 item vehicle id:" + Integer.valueOf(vehicleIdsList.get(j)));
                        // Each vehicle is added at most once: the break stops at its first
                        // matching id, so repeated ids do not duplicate it.
                        if(vehicle.getUserId() == Integer.valueOf(vehicleIdsList.get(j))){
                            vehicleList.add(vehicle);
                            break;
                        }

                    }
                }
                Timber.d("121212 result vehicle list size:" + vehicleList.size());
                new GetVehicleStatusList().execute();


            }


        }

    }

    class GetVehicleList extends AsyncTask<String,String, List<Vehicle>> {

        @Override
        protected void onPreExecute() {
            vehicleListpd.setTitleText("Loading Vehicle List");
            vehicleListpd.show();

        }

        @Override
        protected List<Vehicle> doInBackground(String... strings) {

            List<Vehicle> vehicleList = new ArrayList<>();
            // Returns an empty list rather than null when the activity is gone or when any request
            // or parse step fails.
            if(mActivity != null){

                String applicationId = settings.getString("application_id","");
                String sessionId = settings.getString("session_id", "");
                int serverId = settings.getInt("server_id",0);
                int viewId = settings.getInt("view_id",0);

                apiRetrieval.setHeader("sessionid", sessionId);
                apiRetrieval.setHeader("consumer_secret", "YOUR_CONSUMER_SECRET");

                try {

                    // Coordinates are sent as the text 0 and 0 when the location service has no
                    // fix.
                    if(((MainDrawerActivity)mActivity).fusedLocationService.getLocation() == null){
                        String response = apiRetrieval.getVehicleList("",String.valueOf(9999),String.valueOf(0),String.valueOf(applicationId),String.valueOf(0),String.valueOf(0),String.valueOf(viewId),String.valueOf(serverId),String.valueOf(0),String.valueOf(0),"");

                        Timber.d("vehicle list url:" + "response:" + response);

                        if (response != null) {
                            final JSONObject json = new JSONObject(response);


                            try {

                                // Only the Data array is read. Each element becomes a Vehicle
                                // flagged as loading until its status is merged.
                                JSONArray vehicleJsonArray = new JSONObject(response).getJSONArray("Data");

                                for(int i =0; i < vehicleJsonArray.length(); i++){

                                    JSONObject jsonObject = vehicleJsonArray.getJSONObject(i);
                                    Vehicle vehicle = new Vehicle(jsonObject);
                                    vehicle.setLoadingStatusBoolean(true);
                                    vehicleList.add(vehicle);

                                }


                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }else {
                        String response = apiRetrieval.getVehicleList("",String.valueOf(9999),String.valueOf(0),String.valueOf(applicationId),String.valueOf(0),String.valueOf(0),String.valueOf(viewId),String.valueOf(serverId),String.valueOf(((MainDrawerActivity)mActivity).fusedLocationService.getLocation().getLatitude()),String.valueOf(((MainDrawerActivity)mActivity).fusedLocationService.getLocation().getLongitude()),"");

                        Timber.d("vehicle list url:" + "response:" + response);

                        if (response != null) {
                            final JSONObject json = new JSONObject(response);


                            try {

                                JSONArray vehicleJsonArray = new JSONObject(response).getJSONArray("Data");

                                for(int i =0; i < vehicleJsonArray.length(); i++){

                                    JSONObject jsonObject = vehicleJsonArray.getJSONObject(i);
                                    Vehicle vehicle = new Vehicle(jsonObject);
                                    vehicle.setLoadingStatusBoolean(true);
                                    vehicleList.add(vehicle);

                                }


                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return vehicleList;
        }

        @Override
        protected void onPostExecute(final List<Vehicle> result) {
            // doInBackground always returns a list, so the size can be logged before the null
            // check.
            Timber.d( " 121212 result.size:"+result.size());

            vehicleList.clear();
            if(result!=null){
                if(mActivity != null){
                    //get Selected vehicle
                    List<String> vehicleIdsList = Arrays.asList( selectedChartItem.getVehicleIds().split("\\s*,\\s*"));
                    // Same id filter as postGetVehicleList, so the same numeric-id rule applies.
                    for(int i=0;i<result.size();i++){
                        Vehicle vehicle = result.get(i);
                        for(int j=0;j<vehicleIdsList.size();j++){
                            Timber.d("121212 item vehicle id:" + Integer.valueOf(vehicleIdsList.get(j)));
                            if(vehicle.getUserId() == Integer.valueOf(vehicleIdsList.get(j))){
                                vehicleList.add(vehicle);
                                break;
                            }

                        }
                    }
                    Timber.d("121212 result vehicle list size:" + vehicleList.size());
                    // Status is fetched only after the filtered list exists, because
                    // GetVehicleStatusList merges into vehicleList by user id.
                    new GetVehicleStatusList().execute();


                }


            }

        }
    }

    /**
     * Summary fetch used by the 3-second loop and by onActivityCreated. onPreExecute may show pd,
     * doInBackground calls APIRetrievalHandler.getVehicleSummary, and onPostExecute parses and
     * redraws the charts.
     */
    class GetVehicleSummaryList extends AsyncTask<String,String,JSONObject> {

        @Override
        protected void onPreExecute() {

            if(firstLoad){
                firstLoad = false;
                pd.show();

            }

        }

        @Override
        protected JSONObject doInBackground(String... strings) {

            JSONObject result = null;

            List<Vehicle> vehicleList = new ArrayList<>();
            if(mActivity != null){
                String applicationId = settings.getString("application_id","");
                String sessionId = settings.getString("session_id", "");
                int serverId = settings.getInt("server_id",0);


                apiRetrieval.setHeader("sessionid", sessionId);
                apiRetrieval.setHeader("consumer_secret", "YOUR_CONSUMER_SECRET");

                try {
                    APIRetrievalHandler apiRetrievalHandler = new APIRetrievalHandler(getContext());
                    result = apiRetrievalHandler.getVehicleSummary(sessionId, String.valueOf(applicationId), String.valueOf(serverId));

                }catch (Exception e){
                    // Any failure returns null, which onPostExecute treats as no new data.
                    e.printStackTrace();
                }
            }


            return result;
        }

        @Override
        protected void onPostExecute(JSONObject result) {


            // Dismissed before the null check, so a failed poll still closes the first-load
            // spinner.
            if(pd.isShowing() && pd != null){
                pd.dismiss();
            }


            if(result!=null){
                if(mActivity != null){


                    //reset old value
                    onlineList.clear();
                    // Same clear-then-parse rules as postGetVehicleSummary, including lists left
                    // partly filled after a JSONException.
                    movingList.clear();
                    engineSummaryList.clear();



                    try {

                        totalVehicle = result.getInt("Total");
                        totalVehicleTextView.setText("Total Vehicle: " + totalVehicle);

                        // Example: an EngineSummary holding object values under EngineOn and
                        // EngineOff yields two rows with those names. A non-object value, such as
                        // a number, under any key is skipped.
                        JSONObject engineSummaryJSONObject = result.getJSONObject("EngineSummary");
                        Iterator iterator = engineSummaryJSONObject.keys();
                        while (iterator.hasNext()) {
                            String key = (String) iterator.next();
                            Timber.d("engine key 00:" + key);

                            if (engineSummaryJSONObject.get(key) instanceof JSONObject) {
                                Timber.d("engine key 11:" +engineSummaryJSONObject.get(key).toString());

                                if(key.equalsIgnoreCase("EngineOn")){
                                    JSONObject engineObject = engineSummaryJSONObject.getJSONObject("EngineOn");

                                    ChartItem vehicleSummaryItem = new ChartItem(engineObject);
                                    vehicleSummaryItem.setName("EngineOn");
                                    engineSummaryList.add(vehicleSummaryItem);
                                }else {

                                    JSONObject engineObject = engineSummaryJSONObject.getJSONObject("EngineOff");
                                    ChartItem vehicleSummaryItem = new ChartItem(engineObject);
                                    vehicleSummaryItem.setName("EngineOff");
                                    engineSummaryList.add(vehicleSummaryItem);
                                }

                            }

                        }

                        JSONObject onlineSummaryJSONObject = result.getJSONObject("OnlineSummary");
                        Iterator iterator1 = onlineSummaryJSONObject.keys();
                        while (iterator1.hasNext()) {
                            String key = (String) iterator1.next();
                            Timber.d("engine key 00:" + key);

                            if (onlineSummaryJSONObject.get(key) instanceof JSONObject) {

                                if(key.equalsIgnoreCase("Online")){
                                    JSONObject engineObject = onlineSummaryJSONObject.getJSONObject("Online");

                                    ChartItem vehicleSummaryItem = new ChartItem(engineObject);
                                    vehicleSummaryItem.setName("Online");
                                    onlineList.add(vehicleSummaryItem);
                                }else {

                                    JSONObject engineObject = onlineSummaryJSONObject.getJSONObject("Offline");
                                    ChartItem vehicleSummaryItem = new ChartItem(engineObject);
                                    vehicleSummaryItem.setName("Offline");
                                    onlineList.add(vehicleSummaryItem);
                                }

                            }

                        }

                        JSONObject movingSummaryJSONObject = result.getJSONObject("MovingSummary");
                        Iterator iterator2 = movingSummaryJSONObject.keys();
                        while (iterator2.hasNext()) {
                            String key = (String) iterator2.next();
                            Timber.d("engine key 00:" + key);

                            if (movingSummaryJSONObject.get(key) instanceof JSONObject) {
                                if(key.equalsIgnoreCase("Moving")){
                                    JSONObject engineObject = movingSummaryJSONObject.getJSONObject("Moving");
                                    Timber.d("engine nlineObject:" + engineObject);
                                    ChartItem vehicleSummaryItem = new ChartItem(engineObject);
                                    vehicleSummaryItem.setName("Moving");
                                    movingList.add(vehicleSummaryItem);
                                }else {

                                    JSONObject engineObject = movingSummaryJSONObject.getJSONObject("NotMoving");
                                    Timber.d("engine offlineObject:" + engineObject);
                                    ChartItem vehicleSummaryItem = new ChartItem(engineObject);
                                    vehicleSummaryItem.setName("NotMoving");
                                    movingList.add(vehicleSummaryItem);
                                }

                            }

                        }




                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Redraws each chart by its tag; an unknown tag leaves that chart untouched.
                    int chart1Tag = (int) mChart.getTag();
                    switch(chart1Tag){
                        case 1:
                            mChart.clear();
                            setData(1,100,mChart,"Engine \nStatus");
                            break;
                        case 2:
                            mChart.clear();
                            setData2(1,100,mChart,"Online\n Status");
                            break;

                        case 3:
                            mChart.clear();
                            setData3(1,100,mChart,"Movement");
                            break;
                    }
                    int chart2Tag = (int) mChart2.getTag();
                    switch(chart2Tag){
                        case 1:
                            mChart2.clear();
                            setData(1,100,mChart2,"Engine \nStatus");
                            mChart2.getLegend().setEnabled(false);
                            break;
                        case 2:
                            mChart2.clear();
                            setData2(1,100,mChart2,"Online\n Status");
                            mChart2.getLegend().setEnabled(false);
                            break;

                        case 3:
                            mChart2.clear();
                            setData3(1,100,mChart2,"Movement");
                            mChart2.getLegend().setEnabled(false);
                            break;
                    }
                    int chart3Tag = (int) mChart3.getTag();
                    switch(chart3Tag){
                        case 1:
                            mChart3.clear();
                            setData(1,100,mChart3,"Engine \nStatus");
                            mChart3.getLegend().setEnabled(false);
                            break;
                        case 2:
                            mChart3.clear();
                            setData2(1,100,mChart3,"Online\n Status");
                            mChart3.getLegend().setEnabled(false);
                            break;

                        case 3:
                            mChart3.clear();
                            setData3(1,100,mChart3,"Movement");
                            mChart3.getLegend().setEnabled(false);
                            break;
                    }


                    Timber.d("result summary:" + result);

                    // The first good result after onResume reloads tags and animates the charts;
                    // polls after that leave both alone.
                    if(firstLoadChart){
                        firstLoadChart = false;
                        SharedPreferences.Editor editor = settings.edit();
                        if(settings.contains("chart_one")){
                            mChart.setTag(settings.getInt("chart_one",1));
                        }else {
                            editor.putInt("chart_one",1);
                            mChart.setTag(1);
                        }

                        if(settings.contains("chart_two")){
                            mChart2.setTag(settings.getInt("chart_two",2));
                        }else {
                            editor.putInt("chart_two",2);
                            mChart2.setTag(2);
                        }

                        if(settings.contains("chart_three")){
                            mChart3.setTag(settings.getInt("chart_three",3));
                        }else {
                            editor.putInt("chart_three",3);
                            mChart3.setTag(3);
                        }
                        editor.commit();
                        mChart.animateXY(1500, 1500);
                        mChart2.animateXY(1500, 1500);
                        mChart3.animateXY(1500, 1500);
                    }

                }


            }

        }
    }

    /**
     * Fetches live status for the selected slice's vehicles, merges it into vehicleList by user id
     * and shows the list dialog. A null result closes the spinner and restarts polling instead.
     */
    class GetVehicleStatusList extends AsyncTask<String,String, List<Vehicle>> {

        @Override
        protected void onPreExecute() {


        }

        @Override
        protected List<Vehicle> doInBackground(String... strings) {

            List<Vehicle> statusList = new ArrayList<>();

            String applicationId = settings.getString("application_id","");
            String sessionId = settings.getString("session_id", "");
            int serverId = settings.getInt("server_id",0);
            int viewId = settings.getInt("view_id",0);

            apiRetrieval.setHeader("sessionid", sessionId);
            apiRetrieval.setHeader("consumer_secret", "YOUR_CONSUMER_SECRET");

            try {


                // An empty id string ends this step early with an empty list, not null, so the
                // dialog still opens with vehicleList as filtered.
                if(selectedChartItem.getVehicleIds().length() == 0){
                    return statusList;
                }

                WebAPI _api = new WebAPI();
                String response = null;

                if(((MainDrawerActivity)mActivity).fusedLocationService.getLocation() == null){

                    response = apiRetrieval.getVehicleInfoList(String.valueOf(applicationId), String.valueOf(viewId),String.valueOf(selectedChartItem.getVehicleIds()),String.valueOf(serverId),String.valueOf(0),String.valueOf(0),false);

                }else {

                    response = apiRetrieval.getVehicleInfoList(String.valueOf(applicationId),String.valueOf(viewId),String.valueOf(selectedChartItem.getVehicleIds()),String.valueOf(serverId),String.valueOf(((MainDrawerActivity)mActivity).fusedLocationService.getLocation().getLatitude()),String.valueOf(((MainDrawerActivity)mActivity).fusedLocationService.getLocation().getLongitude()),false);
                }



                if (response != null) {

                    try {

                        JSONObject resultObject = new JSONObject(response);
                        String status = resultObject.getString("Status");
                        // Any status other than "ok", compared without case, returns null.
                        // onPostExecute then shows no dialog, closes the loading dialog and
                        // restarts polling. A null "Data" gives an empty list.
                        if(status.equalsIgnoreCase("ok")){
                            if(!resultObject.isNull("Data")){
                                JSONArray vehicleJsonArray = resultObject.getJSONArray("Data");

                                for(int i =0; i < vehicleJsonArray.length(); i++){

                                    JSONObject jsonObject = vehicleJsonArray.getJSONObject(i);
                                    Vehicle vehicle = new Vehicle(jsonObject);
                                    // Status rows are marked not loading. Only their fields are
                                    // copied into vehicleList's vehicles; the rows themselves are
                                    // not added.
                                    vehicle.setLoadingStatusBoolean(false);
                                    statusList.add(vehicle);

                                }

                            }

                        }else {
                            return null;
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // A request or JSON exception returns the rows parsed so far rather than null, so the
            // dialog still opens.
            return statusList;
        }

        @Override
        protected void onPostExecute(final List<Vehicle> result) {
            Timber.d("vehicle status on post: " + result);
            if(result!=null){
                // For each status row, the first vehicle with the same user id receives its
                // position, speed, distance, heading, messages, events, online state and
                // timestamps. Rows that match no vehicle are ignored.
                for(int i=0;i<result.size();i++){
                    Vehicle vehicleStatus = result.get(i);
                    for(int j=0;j<vehicleList.size();j++){
                        Vehicle vehicle = vehicleList.get(j);

                        if(vehicleStatus.getUserId() == vehicle.getUserId()){
                            vehicle.setSpeed(vehicleStatus.getSpeed());
                            vehicle.setLat(vehicleStatus.getLat());
                            vehicle.setLon(vehicleStatus.getLon());
                            vehicle.setDistance(vehicleStatus.getDistance());
                            vehicle.setAltitude(vehicleStatus.getAltitude());
                            vehicle.setCurrentLocation(vehicleStatus.getCurrentLocation());
                            vehicle.setHeading(vehicleStatus.getHeading());
                            vehicle.setTrackPointTimestamp(vehicleStatus.getTrackPointTimestamp());
                            // Messages and events are cleared and refilled inside the vehicle's
                            // existing lists, so any holder of those lists sees the new contents.
                            vehicle.getMessages().clear();
                            vehicle.getMessages().addAll(vehicleStatus.getMessages());
                            vehicle.getEvent().clear();
                            vehicle.getEvent().addAll(vehicleStatus.getEvent());

                            vehicle.setTimeAgo(vehicleStatus.getTimeAgo());
                            vehicle.setTimeStamp(vehicleStatus.getTrackPointTimestamp());
                            vehicle.setOnlineStatus(vehicleStatus.getOnlineStatus());
                            vehicle.setConnectionTimestamp(vehicleStatus.getConnectionTimeStamp());



                            break;
                        }

                    }
                }

                // Every vehicle leaves the loading state, including those no status row matched,
                // before the adapter receives the list.
                for(int i=0;i<vehicleList.size();i++){
                    Vehicle vehicle = vehicleList.get(i);
                    vehicle.setLoadingStatusBoolean(false);
                }

                LayoutInflater li = LayoutInflater.from(mActivity);
                View dialogView = li.inflate(R.layout.fragment_vehicle_list_dashboard, null);

                // The dialog is titled with the slice's fixed name, such as EngineOn or Moving,
                // and its list view is backed by vehicleList itself.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
                alertDialogBuilder.setView(dialogView);
                alertDialogBuilder.setTitle(selectedChartItem.getName());

                ListView vehicleListView = (ListView) dialogView.findViewById(R.id.vehicleList);
                adapter = new VehicleListAdapter(mActivity, R.layout.row_vehicle_list, vehicleList);
                vehicleListView.setAdapter(adapter);

                //ok Btn
                alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                //create alertdialog
                 alertDialog = alertDialogBuilder.create();

                //show alertdialog
                alertDialog.show();
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        if(vehicleListpd != null && vehicleListpd.isShowing()){
                            try {
                                vehicleListpd.dismiss();
                            }catch (Exception e){

                            }
                        }
                    }
                });

                // Dismissal, whether by the OK button, which closes the dialog after its empty
                // listener, or by back or an outside touch, closes any remaining spinner and
                // restarts polling. This ends the pause begun in onValueSelected.
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if(vehicleListpd != null && vehicleListpd.isShowing()){
                            try {
                                vehicleListpd.dismiss();
                            }catch (Exception e){

                            }
                        }
                        runnable.run();
                    }
                });

            } else {
                // A non-ok status still ends the pause: the spinner closes and polling resumes
                // without a dialog.
                vehicleListpd.dismiss();
                runnable.run();
            }

        }
    }

    public void summarySelected(int index) {

    }





}
