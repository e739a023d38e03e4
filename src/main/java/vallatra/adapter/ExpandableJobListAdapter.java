/*
 * Groups a flat list of jobs into an expandable list, where each group is a route name (or the job
 * description when the job has no named route) and each child is one job row. The constructor
 * builds the header list, decides which single header is enabled, and copies that flag onto every
 * job in the group. The getters then serve rows from the header list and the header-to-jobs map.
 * Confirming a row's action button stores the job and its positions in shared fields and runs
 * UpdateJobAPICall. That task sends the next state to the web API, applies it locally on an "OK"
 * reply, and asks the owning fragment to refresh.
 */
package vallatra.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.vallatra.fleetmanager.R;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import info.hoang8f.widget.FButton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import vallatra.activity.JobMapActivity;
import vallatra.classes.Job;
import vallatra.classes.JobHeader;
import vallatra.database.DatabaseHandlerJobs;
import vallatra.fragment.JobDispatchFragment;
import vallatra.fragment.JobFragment;
import vallatra.utils.TextFitTextView;
import vallatra.utils.WebAPI;

import timber.log.Timber;

/**
 * Group positions index _listDataHeader, and _listDataChild maps each of those strings to its
 * jobs, so the two collections must always be built together.
 */
public class ExpandableJobListAdapter extends BaseExpandableListAdapter {


    /**********************************
     * Data Members
     **************************************/
    private Context _context;
    /**
     * Holds each grouping key once, in the order it first appears in the input list and with the
     * spelling of that first occurrence.
     */
    private List<String> _listDataHeader = new ArrayList<String>(); // header titles
    /**
     * Runs parallel to _listDataHeader, with the same order and text, and carries the disabled
     * flag for each header.
     */
    private List<JobHeader> _listJobHeader = new ArrayList<JobHeader>(); // header titles

    // child data in format of header title, child jobs
    private HashMap<String, List<Job>> _listDataChild = new HashMap<String, List<Job>>();

    LayoutInflater inflater;
    /**
     * The ImageLoader is static, so every adapter instance shares one loader, and each constructor
     * call runs init on it again.
     */
    public static ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions options;

    /**
     * UpdateJobAPICall reads the server, user, session and application ids from this preferences
     * file.
     */
    final String PREFS_NAME = "MyPrefsFile";

    JobFragment jobFragment;
    JobDispatchFragment dispatchFragment;
    /**
     * Shown by UpdateJobAPICall before the request. It is closed either when the task finishes or
     * by the 30 second timeout runnable.
     */
    SweetAlertDialog pd;
    /**
     * When true, rows show the dispatch worker line, the action button stays only on state 9 jobs,
     * and refreshes go to dispatchFragment instead of jobFragment.
     */
    boolean dispatchBoolean;
    boolean onGoing;
    /**
     * These are kept as fields so that onPostExecute can remove the pending timeout that the
     * confirm click scheduled.
     */
    private Handler jobHandler;
    private Runnable jobRunnable;
    int updateJobStateId;
    /**
     * Set by the latest confirmed click. The task reads this field, not its own arguments, in both
     * the background and UI steps.
     */
    Job selectedJob;

    /**
     * Saved only for same-day jobs and passed unchanged to clearAndRefreshJobList.
     */
    int selectedGroupPosition;
    int selectedChildPosition;


    /******************************
     * Constructors
     **************************************/

    // Constructor
    public ExpandableJobListAdapter(
            Context context, List<Job> list, JobFragment fragment, boolean dispatchBoolean, JobDispatchFragment dispatchFragment, boolean onGoing) {



        this._context = context;

        this.jobFragment = fragment;
        this.dispatchFragment = dispatchFragment;
        this.dispatchBoolean = dispatchBoolean;
        this.onGoing = onGoing;

        // Built once per adapter and made non-cancelable, so the user cannot dismiss it while an
        // update is in flight.
        pd = new SweetAlertDialog(context, SweetAlertDialog.PROGRESS_TYPE);
        pd.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        pd.setTitleText("Updating Job...");
        pd.setCancelable(false);


        // Create global configuration and initialize ImageLoader with this
        // configuration
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .memoryCacheSize(2 * 1024 * 1024).denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO).build();

        // Initialize ImageLoader with configuration
        ImageLoader.getInstance().init(config);

        // Set options
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.incident_icon)
                .showImageForEmptyUri(R.drawable.incident_icon).cacheOnDisc()
                .imageScaleType(ImageScaleType.EXACTLY).resetViewBeforeLoading().build();



        // With a null list, all three collections stay empty and getGroupCount returns 0.
        Timber.d("job group list size:" + (list != null ? list.size() : 0));

        if (list != null) {
            // extract headers from parent job list
            for (int i = 0; i < list.size(); i++) {

                Timber.d("route job:"+list.get(i).getRouteJob());

                // for job with route, take the name of the route as header
                if (list.get(i).getRouteJob()!=null && list.get(i).getRouteJob().getName().length()>0) {

                    // Duplicates are dropped ignoring case, the same way jobs are matched to
                    // headers below.
                    if (!containsIgnoreCase(_listDataHeader, list.get(i).getRouteJob().getName())) {
                        // A later job whose route name differs only in case joins this group under
                        // the first spelling.
                        _listDataHeader.add(list.get(i).getRouteJob().getName());
                        // The flag given here is only the starting state. The in-progress scan and
                        // the two passes below may change it.
                        _listJobHeader.add(new JobHeader(list.get(i).getRouteJob().getName(),true));

                    }

                }
                // for job without route, take the description attribute as header
                else {

                    // Jobs whose route is null or has an empty name are grouped by description,
                    // using the same rule as the matching further down.
                    if (!containsIgnoreCase(_listDataHeader, list.get(i).getDesc())) {
                        _listDataHeader.add(list.get(i).getDesc());
                        _listJobHeader.add(new JobHeader(list.get(i).getDesc(),true));

                    }
                }
            }

            // set the correct boolean status for each header:
            // only the first enabled header stays enabled, and if no header
            // is enabled, all headers are enabled

            // scan through jobs and set header to enabled if any of the
            // jobs have the header and the job is in progress
            for (int k = 0; k < _listJobHeader.size(); k++) {

                // Checks every job against every header, so the cost grows as headers times jobs.
                for (int z = 0; z < list.size(); z++) {

                    Log.i("","0101 job status:" + list.get(z).getJobStateId());

                    //if job is in progress, enable its header
                    if (list.get(z).getJobStateId() == 3) {

                        Log.i("","0101 job header:"+_listJobHeader.get(k).getHeader()+"job route job name:"+(list.get(z).getRouteJob() != null ? list.get(z).getRouteJob().getName() : null)+"job route desc name:"+list.get(z).getDesc());

                        // Uses the same key rule as the grouping (route name if non-empty, else
                        // description), so an in-progress job only clears the flag of its own
                        // group.
                        if (list.get(z).getRouteJob()!=null && list.get(z).getRouteJob().getName().length() > 0) {
                            if (_listJobHeader.get(k).getHeader().equalsIgnoreCase(list.get(z).getRouteJob().getName())) {

                                _listJobHeader.get(k).setDisabled(false);

                            }
                        } else {
                            if (_listJobHeader.get(k).getHeader().equalsIgnoreCase(list.get(z).getDesc())) {

                                _listJobHeader.get(k).setDisabled(false);

                            }
                        }

                    }

                }

            }

            // Despite its name, this becomes true at the first header whose disabled flag is
            // clear.
            boolean foundUnenabledHeader=false;
            // Leaves at most one enabled header, the first in list order. For example, with
            // headers A, B and C where only B and C have in-progress jobs, A keeps its flag, B is
            // the first clear one and stays enabled, and C is set to disabled.
            for (int k = 0; k < _listJobHeader.size(); k++) {

                // until an enabled header is found, look for the first enabled header
                if (!foundUnenabledHeader) {
                    if (!_listJobHeader.get(k).isDisabled()) {
                        foundUnenabledHeader = true;
                    }
                }
                // once an enabled header was found, set disable to true
                // for the rest of the headers
                else {
                    _listJobHeader.get(k).setDisabled(true);
                }
                Log.i("","0101 list job header disabled:"+_listJobHeader.get(k).isDisabled());
            }


            // if all headers are disabled, set them all to enabled
            if (!foundUnenabledHeader) {
                for (int k = 0; k < _listJobHeader.size(); k++) {

                    // enable all headers

                    _listJobHeader.get(k).setDisabled(false);


                }
            }


            // Each header's child list keeps the jobs in their input order.
            for (int i = 0; i < _listDataHeader.size(); i++) {

                List<Job> tempChildList = new ArrayList<Job>();
                //put data into child list
                for (int j = 0; j < list.size(); j++) {
                    // The job here is the caller's own object, so the setDisabled calls below
                    // change jobs held by the caller too.
                    Job tempJob = list.get(j);

                    Timber.d("0101 job group list title:" + tempJob.getDesc() + " list data header:" + _listDataHeader.get(i));

                    //check if job route is being initialized, then take route name as title
                    if (tempJob.getRouteJob() != null && tempJob.getRouteJob().getName().length() > 0) {

                        if (tempJob.getRouteJob().getName().equalsIgnoreCase(_listDataHeader.get(i))) {

                            // check the disabled value of each child job based on
                            // the disabled value of the header
                            for (int k = 0; k < _listJobHeader.size(); k++) {

                                Log.i("", "0101 list job header:" + _listDataHeader.get(i) + "list job header:" + _listJobHeader.get(k).getHeader() + "job header booelan:" + _listJobHeader.get(k).isDisabled());

                                // Headers are unique ignoring case, so exactly one entry in
                                // _listJobHeader matches. The job takes that header's final flag.
                                if (_listDataHeader.get(i).equalsIgnoreCase(_listJobHeader.get(k).getHeader())) tempJob.setDisabled(_listJobHeader.get(k).isDisabled());

                            }

                            Log.i("", "0101 job disabled value:" + tempJob.getDisabled());

                            tempChildList.add(tempJob);
                        }

                        // check if job route is null, then take job description as title
                    } else {
                        if (tempJob.getDesc().equalsIgnoreCase(_listDataHeader.get(i))) {

                            // check the disabled value of each child job based on
                            // the disabled value of the header
                            for (int k = 0; k < _listJobHeader.size(); k++) {

                                Log.i("", "0101 list job header:" + _listDataHeader.get(i) + "list job header:" + _listJobHeader.get(k).getHeader() + _listJobHeader.get(k).isDisabled());

                                if (_listDataHeader.get(i).equalsIgnoreCase(_listJobHeader.get(k).getHeader())) tempJob.setDisabled(_listJobHeader.get(k).isDisabled());

                            }

                            Log.i("", "0101 job disabled value:" + tempJob.getDisabled());
                            tempChildList.add(tempJob);
                        }

                    }

                }
                Timber.d("child job list size: " + tempChildList.size());
                // Keyed by the exact header string. getChild and getChildrenCount look up with the
                // same string, so the case always agrees.
                _listDataChild.put(_listDataHeader.get(i), tempChildList);
            }
        }


    }



    /**
     * Case-insensitive linear membership test. It returns false for an empty list.
     */
    private static boolean containsIgnoreCase(List<String> headers, String name) {
        for (String header : headers) {
            if (header.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);

    }


    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // Resolves position to header string, then to the job list, then to the job. Positions
        // outside the lists throw IndexOutOfBoundsException.
        return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                .get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, which is consistent with hasStableIds returning false.
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        final Job tempJob = (Job) getChild(groupPosition, childPosition);


        // Recycled rows are reused as they are. The new icon, worker line, date, customer id and
        // the action button visibility are each set on every bind, so old values do not carry
        // over.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.row_job, null);
        }

        TextView jobDesc = (TextView) convertView
                .findViewById(R.id.jobDesc);

        TextView customerId = (TextView) convertView
                .findViewById(R.id.customerId);

        TextView jobLocation = (TextView) convertView
                .findViewById(R.id.jobLocation);

        TextFitTextView jobWorker = (TextFitTextView) convertView
                .findViewById(R.id.jobWorker);

        TextFitTextView jobDistance = (TextFitTextView) convertView
                .findViewById(R.id.jobDistance);

        TextView jobDate = (TextView) convertView
                .findViewById(R.id.jobDate);

        TextView jobStatus = (TextView) convertView
                .findViewById(R.id.jobStatusText);

        ImageView jobStatusImage = (ImageView) convertView.findViewById(R.id.jobStatusImage);

        ImageView newIcon = (ImageView) convertView.findViewById(R.id.newIconImage);

        final FButton actionButton= (FButton) convertView.findViewById(R.id.actionButton);


        // Marks jobs that arrived by push. State 5 hides the icon again in the switch below.
        if (tempJob.getIsFromPush()) {
            newIcon.setVisibility(View.VISIBLE);
        }
        else {
            newIcon.setVisibility(View.GONE);
        }



        if (dispatchBoolean) {
            jobWorker.setVisibility(View.VISIBLE);

            jobWorker.setText("Dispatch to:"+tempJob.getWorkerName());
        } else {
            jobWorker.setVisibility(View.GONE);
        }




        // For example, a stored time part of 00:00:00 shows the date only. A time of 14:30:00
        // shows as 02:30 PM on a device set to UTC.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        // The scheduled time is parsed as UTC. The midnight check and the date-only format use UTC,
        // the timed format uses the device time zone.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // On a parse error the date view is cleared.
        try {
            Date date = sdf.parse(tempJob.getJobScheduledTime());
            SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss");
            sdf2.setTimeZone(TimeZone.getTimeZone("UTC"));
            Timber.d("101010 job date: " + sdf2.format(date));

            // jobs without a time of day show only the date
            if (sdf2.format(date).equalsIgnoreCase("00:00:00")) {
                SimpleDateFormat realDate = new SimpleDateFormat("dd-MM-yyyy");
                realDate.setTimeZone(TimeZone.getTimeZone("UTC"));
                jobDate.setText(realDate.format(date));
            } else {
                // hh with a is a 12-hour clock followed by an AM/PM marker.
                SimpleDateFormat realDate = new SimpleDateFormat("dd-MM-yyyy hh:mm a");
                jobDate.setText(realDate.format(date));
            }
        } catch (ParseException e) {
            e.printStackTrace();
            jobDate.setText("");
        }

        Timber.d("job");
        Timber.d("job adapter get job state id:"+tempJob.getJobStateId());
        // Sets the label, colour and status image per state: 1 shows New with Start, 3 shows In
        // Progress with Done, 5 shows Completed with no button, and 9 shows planning with
        // Dispatch.
        switch (tempJob.getJobStateId()) {
            case 1:
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setText("Start");
                actionButton.setButtonColor(_context.getResources().getColor(info.hoang8f.fbutton.R.color.fbutton_default_color));
                jobStatusImage.setImageResource(R.drawable.green);
                jobStatus.setText("New");
                jobStatus.setTextColor(Color.parseColor("#65c350"));
                updateJobStateId = 3;
                break;
            case 3:
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setText("Done");
                actionButton.setButtonColor(_context.getResources().getColor(info.hoang8f.fbutton.R.color.fbutton_color_carrot));
                jobStatusImage.setImageResource(R.drawable.blue);
                jobStatus.setText("In Progress");
                jobStatus.setTextColor(Color.parseColor("#3366FF"));
                updateJobStateId = 5;
                break;
            case 5:
                actionButton.setVisibility(View.GONE);
                newIcon.setVisibility(View.GONE);
                jobStatusImage.setImageResource(R.drawable.purple);
                jobStatus.setText("Completed");
                jobStatus.setTextColor(Color.parseColor("#9900FF"));
                break;
            case 9:
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setButtonColor(_context.getResources().getColor(info.hoang8f.fbutton.R.color.fbutton_color_asbestos));
                actionButton.setText("Dispatch");
                jobStatusImage.setImageResource(R.drawable.green);
                jobStatus.setText("Plannning");
                jobStatus.setTextColor(Color.parseColor("#65c350"));
                updateJobStateId = 1;
                break;
        }


        // This visibility wins over what the switch set: hidden for completed jobs, hidden in
        // dispatch mode unless the state is 9, and shown in every other case.
        if (tempJob.getJobStateId()==5) {
            actionButton.setVisibility(View.GONE);
        }
        else if ((dispatchBoolean && tempJob.getJobStateId()!=9)){
            actionButton.setVisibility(View.GONE);
        }
        else {
            actionButton.setVisibility(View.VISIBLE);
        }

        Log.i("","job action button:"+actionButton+"tempjob disabled:"+tempJob.getDisabled());


            // Set again on each bind, so the listener captures this row's job and positions even
            // when the view is recycled.
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {

                    // For a state other than 1, 3 or 9, the name stays empty and the prompt reads
                    // with a blank verb.
                    String actionName="";
                    if (tempJob.getJobStateId()==1) {
                        actionName="start";
                    }
                    else if (tempJob.getJobStateId()==3) {
                        actionName="complete";
                    }
                    else if (tempJob.getJobStateId()==9) {
                        actionName="dispatch";
                    }
                    SweetAlertDialog pDialog = new SweetAlertDialog(_context, SweetAlertDialog.WARNING_TYPE)
                            .setTitleText("Are you sure to "+actionName+" this job?")
                            .setConfirmText("Yes")
                            .setCancelText("Cancel")
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.dismissWithAnimation();


                                    // Today's date is formatted in the device zone as dd-MM-yyyy
                                    // and compared as a string, so getJobDate must return that
                                    // exact format for a match.
                                    SimpleDateFormat realDate = new SimpleDateFormat("dd-MM-yyyy");
                                    Date date = new Date();

                                    // Set before the date check, so even a rejected job becomes
                                    // the selected one.
                                    selectedJob = tempJob;

                                    Timber.d("selectedJob:"+selectedJob);



                                    // if the job is on the same date, proceed to update job in api. if not prompt error message
                                    if (selectedJob.getJobDate().equals(realDate.format(date))) {

                                        selectedGroupPosition = groupPosition;
                                        selectedChildPosition = childPosition;

                                        Timber.d("202020 same day as job date");

                                        // A new task is needed on every confirm because an
                                        // AsyncTask instance can execute only once.
                                        final UpdateJobAPICall updateJobAPICall = new UpdateJobAPICall();
                                        updateJobAPICall.execute();

                                        // cancel the update and hide the progress dialog after a timeout
                                        jobHandler = new Handler();
                                        jobRunnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                // cancel(true) interrupts the worker thread. A
                                                // cancelled AsyncTask skips onPostExecute, so in
                                                // that case no refresh or local update runs and this
                                                // runnable closes the dialog instead.
                                                if (updateJobAPICall.getStatus() == AsyncTask.Status.RUNNING) {
                                                    updateJobAPICall.cancel(true);
                                                }
                                                // getActivity returns null once the fragment is
                                                // detached. The dialog is then left as it is.
                                                if (jobFragment.getActivity() != null) {
                                                    jobFragment.getActivity().runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            if (pd.isShowing()) {
                                                                pd.dismiss();
                                                            }
                                                        }
                                                    });
                                                }

                                            }

                                        };
                                        // Fires 30000 ms (30 seconds) after the request starts,
                                        // unless onPostExecute removes it first.
                                        jobHandler.postDelayed(jobRunnable, 30000);

                                    }
                                    else
                                    {
                                        Timber.d("202020 different day as job date");

                                        // A job dated for another day gets only this error dialog.
                                        // No request is sent and the positions are not saved.
                                        SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(_context, SweetAlertDialog.ERROR_TYPE)
                                                .setTitleText("This job is not scheduled for today!");
                                        sweetAlertDialog.show();



                                    }


                                }
                            });
                    // Nothing changes until the user presses Yes. Cancel just closes the prompt.
                    pDialog.show();

                }


        });

        // Hidden when the customer id is null or empty.
        if (tempJob.getCustomerId()!=null && tempJob.getCustomerId().length()>0) {
            customerId.setVisibility(View.VISIBLE);
            customerId.setText("Customer Id: "+tempJob.getCustomerId());
        }
        else {
            customerId.setVisibility(View.GONE);
        }

        jobDesc.setText(tempJob.getDesc());
        // Selecting the TextView is what lets marquee scrolling run.
        jobDesc.setSelected(true);
        jobLocation.setText(tempJob.getStartLocation());
        jobLocation.setSelected(true);

        Timber.d("job distance:"+tempJob.getDistance()+"km value:"+tempJob.getDistance()/1000.0);

        // Distance is in metres. The value is N.A when either coordinate is exactly 0 or the
        // distance is over 10,000,000 m (10,000 km).
        if (tempJob.getStartLat()==0 || tempJob.getStartLon()==0 || tempJob.getDistance()>10000000) {
            jobDistance.setText("N.A");
        } else {

            // The int cast truncates, so 850.7 shows as 850 m. Above 1000, 12345 shows as 12.35
            // KM. String.format uses the default locale, so the decimal separator can be a comma.
            if (tempJob.getDistance()<=1000) {
                jobDistance.setText(String.format("%d", (int)tempJob.getDistance())+" m from you");
            }
            else {
                jobDistance.setText(String.format("%.2f", tempJob.getDistance()/1000.0)+" KM from you");

            }

        }




        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                        // Tapping a row opens the map screen with this job as the "job"
                        // parcelable, request code 1. The view's context must be an Activity for
                        // the cast below.
                        Intent extras = new Intent().setClass(
                                v.getContext(), JobMapActivity.class);

                // Both the intent and the bundle use Job's class loader so the parcelable can be
                // read back when it is unpacked.
                extras.setExtrasClassLoader(Job.class.getClassLoader());

                Timber.d("temp job date:"+tempJob.getJobDate()+"custom fields:"+tempJob.getJobCustomFieldsList());

                               Bundle bundle = new Bundle();
                               bundle.putParcelable("job", tempJob);
                               bundle.setClassLoader(Job.class.getClassLoader());
                               extras.putExtras(bundle);



                        ((Activity) v.getContext()).startActivityForResult(extras,
                                1);
                        ((Activity) v.getContext()).overridePendingTransition(
                                R.anim.open_next, R.anim.close_main);


            }

        });

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Uses the same header-string lookup as getChild, so positions outside the lists throw.
        return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                .size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this._listDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this._listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        String headerTitle = (String) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Recycled group views only get their text replaced. The bold style is applied on
            // every bind.
            convertView = infalInflater.inflate(R.layout.incident_list_group,
                    null);
        }

        TextView lblListHeader = (TextView) convertView
                .findViewById(R.id.lblListHeader);
        lblListHeader.setTypeface(null, Typeface.BOLD);
        lblListHeader.setText(headerTitle);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // False because ids are positions that change whenever the lists are rebuilt.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker thread.
     * All three share the adapter's fields, mainly selectedJob and pd.
     */
    class UpdateJobAPICall extends AsyncTask<String, String, String> {
        /**
         * Before starting background thread Show Progress Dialog
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.show();
        }

        /**
         * Sends the next state of the selected job to the api
         */
        @Override
        protected String doInBackground(String... params) {

            SharedPreferences settings = _context.getSharedPreferences(PREFS_NAME, 0);
            // Missing preference values default to 0 or an empty string and are sent to the API as
            // they are.
            int serverId = settings.getInt("server_id", 0);
            int userId = settings.getInt("user_id", 0);
            String sessionId = settings.getString("session_id", "");
            String applicationId = settings.getString("application_id", "");


            // This local hides the field of the same name. It is computed from the job's current
            // state: 1 goes to 3, 3 to 5 and 9 to 1. State 5 or any other state leaves 0, which is
            // still sent.
            int updateJobStateId = 0;


            //1 new 3 ongoing 5 completed
            switch (selectedJob.getJobStateId()) {
                case 1: updateJobStateId=3;
                    break;
                case 3: updateJobStateId=5;
                    break;
                case 5:
                    break;
                case 9: updateJobStateId=1;
                    break;

            }

            String result = null;
            try {
                WebAPI webapi = new WebAPI();

                // Any exception is printed and leaves result null, which onPostExecute treats as
                // not OK.
                result = webapi.updateJob(serverId, sessionId, selectedJob.getDispatchJobId(), applicationId, userId, updateJobStateId);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        /**
         * After completing background task Dismiss the progress dialog
         * **/
        @Override
        protected void onPostExecute(String result) {
            Timber.d("result update job:"+result);
            // dismiss the dialog after the update finished
            if (pd != null && pd.isShowing()) {
                try {
                    pd.dismiss();
                } catch (Exception e) {
                }
            }

            // Stops the pending timeout so it cannot fire after the task has already finished.
            jobHandler.removeCallbacks(jobRunnable);

            // Only an "OK" reply, in any case, changes the job's local state, using the same
            // mapping as doInBackground. A null result fails this test.
            if ("OK".equalsIgnoreCase(result)) {

                //1 new 3 ongoing 5 completed
                switch (selectedJob.getJobStateId()) {
                    case 1:
                        selectedJob.setJobStateId(3);
                        break;
                    case 3:
                        selectedJob.setJobStateId(5);
                        break;
                    case 5:

                        break;
                    case 9:
                        selectedJob.setJobStateId(1);
                        break;

                }


            }


            // The refresh runs whether the update succeeded or not. It gets the job, changed or
            // unchanged, and the saved positions.
            if (dispatchBoolean) {
                dispatchFragment.clearAndRefreshJobList(selectedJob,selectedGroupPosition,selectedChildPosition);
            }
            else {




               // Outside dispatch mode, the new state is also written to the local job database
               // before the list is refreshed.
               DatabaseHandlerJobs db = new DatabaseHandlerJobs(_context);


                List<Job> jobList = db.getAllJobs();
                for (int i=0;i<jobList.size();i++) {
                    // The update call repeats once for each stored row that has the same dispatch
                    // job id.
                    if (jobList.get(i).getDispatchJobId()==selectedJob.getDispatchJobId()) {
                        db.updateJobCompletion(String.valueOf(selectedJob.getDispatchJobId()),selectedJob.getJobStateId());
                    }
                }





                jobFragment.clearAndRefreshJobList(selectedJob, selectedGroupPosition, selectedChildPosition);
            }



        }
    }


}
