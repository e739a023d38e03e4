/*
 * Fills each job list row from a Job and lets the user move a job along its states from the row's
 * action button. getView recycles rows through a ViewHolder stored in the view tag. It formats the
 * scheduled time and distance, and it picks the status text, icon and button from the state id: 9
 * planning, 1 new, 3 in progress, 5 completed. A button tap on a job dated today stores it in
 * selectedJob and runs UpdateJobAPICall. The task shows the shared progress dialog and sends the
 * next state to the server. On "OK" it advances the job and redraws the list, and outside dispatch
 * mode it writes the state to the local job database. A 30-second Handler timeout cancels a task
 * that is still running and hides the dialog.
 */
package vallatra.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.vallatra.fleetmanager.R;

import info.hoang8f.widget.FButton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import vallatra.APIService.APIRetrievalHandler;
import vallatra.activity.JobMapActivity;
import vallatra.classes.Job;
import vallatra.database.DatabaseHandlerJobs;
import vallatra.fragment.JobDispatchFragment;
import vallatra.fragment.JobFragment;
import vallatra.utils.TextFitTextView;

import timber.log.Timber;

public class JobAdapter extends ArrayAdapter<Job> {

    List<Job> jobList;
    int updateJobStateId;
    Context context;
    LayoutInflater inflater;
    final String PREFS_NAME = "MyPrefsFile";
    SweetAlertDialog pd;
    Job selectedJob;
    JobFragment jobFragment;
    JobDispatchFragment dispatchFragment;
    private Runnable jobRunnable;
    private Handler jobHandler;
    boolean dispatchBoolean;
    /**
     * textViewResourceId only reaches the superclass, because rows are inflated from row_job in
     * getView. bool switches on dispatch mode. The single progress dialog built here is reused by
     * every update.
     */
    public JobAdapter(Context context, int textViewResourceId, List<Job> tempJobList,JobFragment jfrag,boolean bool,JobDispatchFragment dispatchfrag) {
        super(context, textViewResourceId,tempJobList);
        this.context = context;
        this.jobList = tempJobList;
        this.jobFragment = jfrag;
        this.dispatchFragment = dispatchfrag;
        inflater = LayoutInflater.from(this.context);
        this.dispatchBoolean = bool;
        pd = new SweetAlertDialog(context, SweetAlertDialog.PROGRESS_TYPE);
        pd.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        pd.setTitleText("Updating Job...");
        pd.setCancelable(false);
    }


    public class ViewHolder // Acts as a cache for each custom-list row
    {
        @Nullable @Bind(R.id.jobDesc) TextView txtTitle;
        @Nullable @Bind(R.id.customerId) TextView customerId;
        @Nullable @Bind(R.id.jobLocation) TextView jobLocationTxt;
        @Nullable @Bind(R.id.jobWorker) TextFitTextView jobWorkerName;
        @Nullable @Bind(R.id.jobDistance) TextFitTextView jobDistanceTxt;
        @Nullable @Bind(R.id.jobDate) TextView jobAssignedDate;
        @Nullable @Bind(R.id.jobStatusText) TextView jobStatusTxt;
        @Nullable @Bind(R.id.jobStatusImage) ImageView jobStatusIcon;
        @Nullable @Bind(R.id.newIconImage) ImageView newIcon;
        @Nullable @Bind(R.id.actionButton)FButton jobActionButton;
        /*********** JobAdapter.ViewHolder Class to hold references to your widgets ***********/
        public ViewHolder(View view){
            ButterKnife.bind(this, view);
        }
    }

    @Override
    public int getCount() {
        return jobList.size();
    }

    @Override
    public Job getItem(int position) {
        return jobList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes whenever items shift in jobList.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final Job tempJob = jobList.get(position);

        ViewHolder holder; // View lookup cache
        // A recycled row already carries its holder in the tag. For that reason every visibility
        // and text below is set on each call, or the row would show values left over from an
        // earlier job.
        if(convertView != null)
        {
            holder = (ViewHolder) convertView.getTag();
        }
        else
        {
            convertView = inflater.inflate(R.layout.row_job, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }

        // Only dispatch mode shows which worker the job goes to.
        if(dispatchBoolean){
            holder.jobWorkerName.setVisibility(View.VISIBLE);
            holder.jobWorkerName.setText("Dispatch to:" + tempJob.getWorkerName());
        }else{
            holder.jobWorkerName.setVisibility(View.GONE);
        }

        // Jobs that arrived by push are marked with the new icon.
        if(tempJob.getIsFromPush()){
            holder.newIcon.setVisibility(View.VISIBLE);
        }else{
            holder.newIcon.setVisibility(View.GONE);
        }


        //============ Form the date and time ============
        SimpleDateFormat output;

        // Scheduled time has no offset and is read as UTC. The midnight check and the date-only
        // format use UTC, the date-and-time format uses the device time zone.
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        // eliminate the issue of time difference
        inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String strTime;
        try {
            // A time that does not match the pattern leaves the date text empty in the catch
            // below.
            Date date = inputFormat.parse(tempJob.getJobScheduledTime());
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
            timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Timber.d("101010 job date: " + timeFormat.format(date));
            // A scheduled time of exactly 00:00:00 UTC is taken to mean a date-only job, so only
            // dd-MM-yyyy is shown.
            if(timeFormat.format(date).equalsIgnoreCase("00:00:00")){
                output = new SimpleDateFormat("dd-MM-yyyy");
                output.setTimeZone(TimeZone.getTimeZone("UTC"));
                strTime = output.format(date);
                holder.jobAssignedDate.setText(strTime);
            }else{
                // No zone is set, so the time shows in device local time. For example, 14:30:00
                // UTC shows as 02:30 PM on a UTC device and 04:30 PM on a UTC+2 device.
                output = new SimpleDateFormat("dd-MM-yyyy hh:mm a");
                strTime = output.format(date);
                holder.jobAssignedDate.setText(strTime);
            }
        } catch (ParseException e) {
            e.printStackTrace();
            holder.jobAssignedDate.setText("");
        }
        // ===============================================

         Timber.d("job");
        Timber.d("job adapter get job state id:"+tempJob.getJobStateId());
        // Button labels follow the next state that UpdateJobAPICall will send: Dispatch moves 9 to
        // 1, Start moves 1 to 3, and Done moves 3 to 5. State ids outside these four leave the
        // status views untouched.
        switch(tempJob.getJobStateId()) {
            case 1: // new
                holder.jobActionButton.setVisibility(View.VISIBLE);
                holder.jobActionButton.setText("Start");
                holder.jobStatusIcon.setImageResource(R.drawable.green);
                holder.jobStatusTxt.setText("New");
                holder.jobStatusTxt.setTextColor(Color.parseColor("#65c350"));
                updateJobStateId = 3;
                break;
            case 3: // in progress
                holder.jobActionButton.setVisibility(View.VISIBLE);
                holder.jobActionButton.setText("Done");
                holder.jobActionButton.setButtonColor(context.getResources().getColor(info.hoang8f.fbutton.R.color.fbutton_color_carrot));
                holder.jobStatusIcon.setImageResource(R.drawable.blue);
                holder.jobStatusTxt.setText("In Progress");
                holder.jobStatusTxt.setTextColor(Color.parseColor("#3366FF"));
                updateJobStateId = 5;
                break;
            case 5: // completed
                holder.jobActionButton.setVisibility(View.GONE);
                holder.newIcon.setVisibility(View.GONE);
                holder.jobStatusIcon.setImageResource(R.drawable.purple);
                holder.jobStatusTxt.setText("Completed");
                holder.jobStatusTxt.setTextColor(Color.parseColor("#9900FF"));
                break;
            case 9: // planning
                holder.jobActionButton.setVisibility(View.VISIBLE);
                holder.jobActionButton.setButtonColor(context.getResources().getColor(info.hoang8f.fbutton.R.color.fbutton_color_asbestos));
                holder.jobActionButton.setText("Dispatch");
                holder.jobStatusIcon.setImageResource(R.drawable.green);
                holder.jobStatusTxt.setText("Plannning");
                holder.jobStatusTxt.setTextColor(Color.parseColor("#65c350"));
                updateJobStateId = 1;
                break;
        }

        // This final check overrides the button visibility set in the switch. Completed jobs never
        // show it, and in dispatch mode only planning jobs do.
        if(tempJob.getJobStateId() == 5){
            holder.jobActionButton.setVisibility(View.GONE);
        } else if (dispatchBoolean && tempJob.getJobStateId() != 9){
            holder.jobActionButton.setVisibility(View.GONE);
        }
        else{// restore default states
            holder.jobActionButton.setVisibility(View.VISIBLE);
        }

        // A new listener is set on every bind so the click acts on this row's job and not on the
        // one the recycled view last showed.
        holder.jobActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
                Date date = new Date();

                selectedJob = tempJob;
                  Timber.d("selectedJob:" + selectedJob );

                // The stored job date must equal today's date formatted as dd-MM-yyyy in device
                // time. Any other format or day shows the error dialog and sends nothing.
                if(selectedJob.getJobDate().equals(sdf.format(date))) {
                    Timber.d("202020 same day as job date");
                    final UpdateJobAPICall updateJobAPICall = new UpdateJobAPICall();
                    updateJobAPICall.execute();

                    // abort the update and hide the progress dialog after 30 seconds
                    jobHandler = new Handler();
                    // The timeout runs on the main thread 30 seconds after the call starts. A task
                    // still RUNNING is cancelled, and cancelled AsyncTasks skip onPostExecute, so
                    // the dialog is dismissed here instead.
                    jobRunnable = new Runnable() {
                        @Override
                        public void run() {

                            if (updateJobAPICall.getStatus() == AsyncTask.Status.RUNNING) {
                                updateJobAPICall.cancel(true);
                            }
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
                    // jobHandler and jobRunnable are fields so that onPostExecute can remove this
                    // timeout once a result arrives.
                    jobHandler.postDelayed(jobRunnable, 30000);
                }else{
                    Timber.d("202020 different day as job date");
                    new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE)
                            .setTitleText("This job is not scheduled for today!")
                            .show();
                }
            }
        });

        // The customer line is hidden when the id is null or empty.
        if (tempJob.getCustomerId() != null && tempJob.getCustomerId().length() > 0) {
            holder.customerId.setVisibility(View.VISIBLE);
            holder.customerId.setText("Customer Id: " + tempJob.getCustomerId());
        }
        else {
            holder.customerId.setVisibility(View.GONE);
        }

        // Selecting the view is what lets a TextView marquee scroll, if the layout uses one.
        holder.txtTitle.setText(tempJob.getDesc());
        holder.txtTitle.setSelected(true);

        holder.jobLocationTxt.setText(tempJob.getStartLocation());
        holder.jobLocationTxt.setSelected(true);

        Timber.d("job distance:"+tempJob.getDistance()+"km value:"+ tempJob.getDistance()/1000);
        // Distance is in metres. A zero latitude or longitude, or more than 10,000,000 m, counts
        // as unknown and shows N.A.
        if (tempJob.getStartLat() == 0 || tempJob.getStartLon() == 0 || tempJob.getDistance() > 10000000) {
            holder.jobDistanceTxt.setText("N.A");
        }
        else {
            // For example, 850 shows as "850 m from you", and 2345 becomes 2.345 km, shown as
            // "2.35 KM from you".
            if (tempJob.getDistance() <= 1000){
                holder.jobDistanceTxt.setText(String.format("%d", (int)tempJob.getDistance()) + " m from you");
            }
            else{
                double kmDist = tempJob.getDistance()/1000;
                holder.jobDistanceTxt.setText(String.format("%.2f", kmDist) + " KM from you");
            }
        }


        // Tapping the row opens JobMapActivity with the job as the "job" parcel and request code
        // 1. The cast means the row's context must be an Activity.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    Intent jobMapIntent = new Intent().setClass( view.getContext(), JobMapActivity.class);
                    jobMapIntent.setExtrasClassLoader(Job.class.getClassLoader());
                    Timber.d("temp job date:"+tempJob.getJobDate());
                    Bundle b = new Bundle();
                    b.putParcelable("job", tempJob);
                    b.setClassLoader(Job.class.getClassLoader());
                    jobMapIntent.putExtras(b);
                    ((Activity) view.getContext()).startActivityForResult(jobMapIntent,1);
                    ((Activity) view.getContext()).overridePendingTransition(R.anim.open_next, R.anim.close_main);
            }
        });

        return convertView;
    }

    /**
     * Reads selectedJob from the adapter field that the button tap set just before execute, and
     * reports its result as the raw server response string, or null on failure.
     */
    class UpdateJobAPICall extends AsyncTask<String, String, String> {



        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the background work, so the dialog is up for the
            // whole call.
            pd.show();
        }

        @Override
        protected String doInBackground(String... params) {

            String jobStageUpdateString = null;

            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // Missing preferences fall back to 0 or an empty string and are still sent.
            int serverId = settings.getInt("server_id", 0);
            int userId = settings.getInt("user_id", 0);
            String sessionId = settings.getString("session_id", "");
            String applicationId = settings.getString("application_id", "");

            int jobStateId = 0;

            // Computes the target state with the same mapping the button labels show. A completed
            // or unknown state leaves 0, and 0 is sent.
            switch (selectedJob.getJobStateId()) {
                case 1 : // new
                    jobStateId = 3;
                    break;
                case 3 : // in progress
                    jobStateId = 5;
                    break;
                case 5 : // completed
                    break;
                case 9 : // planning
                    jobStateId = 1;
                    break;
            }

            try {
                APIRetrievalHandler retrievalHandler = new APIRetrievalHandler(getContext());
                jobStageUpdateString = retrievalHandler.updateJob(serverId, sessionId, selectedJob.getDispatchJobId(), applicationId, userId, jobStateId);
            }

            catch (Exception e) {
                e.printStackTrace();
            }

            return jobStageUpdateString;
        }

        protected void onPostExecute(String jobResult){
            Timber.d("result update job:" + jobResult);

            // The dismiss is guarded and any exception it throws is ignored, so the steps below
            // still run.
            if (pd != null && pd.isShowing()){
                try {
                    pd.dismiss();
                }
                catch (Exception e){
                }
            }
            jobHandler.removeCallbacks(jobRunnable);

            // The constant comes first, so a null result compares false without throwing. Only on
            // success does the local job advance, with the same mapping as doInBackground, and the
            // list redraw with the new button and status.
            if ("OK".equalsIgnoreCase(jobResult)) {
                switch (selectedJob.getJobStateId()) {
                    case 1 : // new
                        selectedJob.setJobStateId(3);
                        break;
                    case 3 : // in progress
                        selectedJob.setJobStateId(5);
                        break;
                    case 5 : // completed
                        break;
                    case 9 : // planning
                        selectedJob.setJobStateId(1);
                        break;
                }
                notifyDataSetChanged();
            }

            // Outside dispatch mode, every stored job with the same dispatch id gets selectedJob's
            // current state. If the server did not reply "OK", that state is the unchanged one.
            if (!dispatchBoolean) {
                //FORM CONNECTION
                DatabaseHandlerJobs db = new DatabaseHandlerJobs(context);
                List<Job> jobList = db.getAllJobs();

                for (int i = 0; i < jobList.size(); i++) {
                    if (jobList.get(i).getDispatchJobId() == selectedJob.getDispatchJobId()) {
                        db.updateJobCompletion(String.valueOf(selectedJob.getDispatchJobId()), selectedJob.getJobStateId());
                    }
                }
            }

        }

    }

}
