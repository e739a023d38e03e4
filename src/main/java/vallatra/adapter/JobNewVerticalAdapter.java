/*
 * Adapts jobList to a RecyclerView of row_new_vertical_job rows, with the same binding rules as
 * the horizontal job list. Each bind fills in the worker line, the new badge, the scheduled date,
 * the action button's visibility, the description, the start location and the distance. A tap on
 * the row calls zoomToLocation on the stored JobNewFragment. The adapter keeps the caller's list
 * rather than its own, so changes to it must be reported through addItem or removeItem.
 * dispatchBoolean chooses between the normal and the dispatch presentation.
 */
package vallatra.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import vallatra.classes.Job;
import vallatra.fragment.JobDispatchFragment;
import vallatra.fragment.JobFragment;
import vallatra.fragment.JobNewFragment;
import vallatra.utils.TextFitTextView;

import timber.log.Timber;

public class JobNewVerticalAdapter extends RecyclerView.Adapter<JobNewVerticalAdapter.SimpleViewHolder> {
    private Context mContext;

    private static final int COUNT = 100;
    private int mCurrentItemId = 0;
    private RecyclerView mRecyclerView;
    /**
     * Package-visible flag that defaults to false. When true, rows show "Dispatch to:" with the
     * worker's name, and only state 9 keeps the action button.
     */
    boolean dispatchBoolean;
    JobDispatchFragment dispatchFragment;
    JobNewFragment jobNewFragment;
    JobFragment jobFragment;
    List<Job> jobList;
    Context context;
    LayoutInflater inflater;
    SweetAlertDialog pd;
    private Handler jobHandler;
    private Runnable jobRunnable;
    int updateJobStateId;
    Job selectedJob;
    final String PREFS_NAME = "MyPrefsFile";

    public static class SimpleViewHolder extends RecyclerView.ViewHolder {
        @Nullable
        @Bind(R.id.jobDesc)
        TextFitTextView txtTitle;

        @Nullable
        @Bind(R.id.jobLocation)
        TextView jobLocationTxt;

        @Nullable
        @Bind(R.id.jobWorker)
        TextFitTextView jobWorkerName;

        @Nullable
        @Bind(R.id.jobDistance)
        TextFitTextView jobDistanceTxt;

        @Nullable
        @Bind(R.id.jobDate)
        TextView jobAssignedDate;

        @Nullable
        @Bind(R.id.jobStatusText)
        TextView jobStatusTxt;

        @Nullable
        @Bind(R.id.jobStatusImage)
        ImageView jobStatusIcon;

        @Nullable
        @Bind(R.id.newIconImage)
        ImageView newIcon;

        @Nullable
        @Bind(R.id.actionButton)
        FButton jobActionButton;

        public SimpleViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }

    /**
     * Keeps the context, list and fragment, and builds a progress dialog with a green bar and an
     * "Updating Job..." title. setCancelable(false) stops the user from dismissing it.
     */
    public JobNewVerticalAdapter(Context context, RecyclerView recyclerView, List<Job> jobList, JobNewFragment jobNewFragment) {
        this.mContext = context;
        this.jobNewFragment = jobNewFragment;
        this.jobList = jobList;
        this.inflater = LayoutInflater.from(mContext);
        pd = new SweetAlertDialog(mContext, SweetAlertDialog.PROGRESS_TYPE);
        pd.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        pd.setTitleText("Updating Job...");
        pd.setCancelable(false);
        this.mRecyclerView = recyclerView;
    }

    /**
     * Only sends a notification. The job must already sit at position in jobList, since
     * RecyclerView re-reads getItemCount and then binds that slot. mCurrentItemId just counts the
     * calls.
     */
    public void addItem(int position) {
        ++mCurrentItemId;
        notifyItemInserted(position);
    }

    /**
     * The job must already be taken out of jobList before this call.
     */
    public void removeItem(int position) {
        notifyItemRemoved(position);
    }

    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.row_new_vertical_job, parent, false);
        return new SimpleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final SimpleViewHolder holder, int position) {
        // Nothing is bound when the list is empty; otherwise position is used directly as an index
        // into jobList.
        if (jobList.size() > 0) {
            final Job tempJob = jobList.get(position);
            View itemView = holder.itemView;
            // Visibility is set in both branches because recycled holders keep whatever state the
            // previous bind left.
            if (dispatchBoolean) {
                holder.jobWorkerName.setVisibility(View.VISIBLE);
                holder.jobWorkerName.setText("Dispatch to:" + tempJob.getWorkerName());
            } else {
                holder.jobWorkerName.setVisibility(View.GONE);
            }
            if (tempJob.getIsFromPush()) {
                holder.newIcon.setVisibility(View.VISIBLE);
            } else {
                holder.newIcon.setVisibility(View.GONE);

            }
            // original format
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            // The zoneless scheduled time is parsed as UTC. The midnight check and the date-only
            // format use UTC, the timed format uses the device zone.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                Date date = sdf.parse(tempJob.getJobScheduledTime());
                SimpleDateFormat getDate = new SimpleDateFormat("HH:mm:ss");
                getDate.setTimeZone(TimeZone.getTimeZone("UTC"));
                Timber.d("101010 job date: " + getDate.format(date));
                // This check is made in UTC, so a job scheduled at 00:00:00 UTC shows its date
                // only.
                if (getDate.format(date).equalsIgnoreCase("00:00:00")) {

                    SimpleDateFormat sdf1 = new SimpleDateFormat("dd-MM-yyyy");
                    sdf1.setTimeZone(TimeZone.getTimeZone("UTC"));
                    holder.jobAssignedDate.setText(sdf1.format(date));
                } else {
                    // A time of T09:05:00 UTC is shown with 09:05 AM on a UTC device, or shifted
                    // to the local zone elsewhere. The AM/PM marker follows the default locale.
                    SimpleDateFormat sdf1 = new SimpleDateFormat("dd-MM-yyyy hh:mm a");
                    holder.jobAssignedDate.setText(sdf1.format(date));
                }

            } catch (ParseException e) {
                // Only ParseException is handled. The date view is then cleared.
                e.printStackTrace();
                holder.jobAssignedDate.setText("");
            }
            Timber.d("job adapter get job state id:" + tempJob.getJobStateId());
            // This starts the button as visible, and the branches below then set its final state.
            holder.jobActionButton.setVisibility(View.VISIBLE);
            // State 5 always hides the button. In dispatch mode only state 9 shows it, while
            // normal mode shows it for every other state. For example, state 7 is hidden in
            // dispatch mode but visible in normal mode.
            if (tempJob.getJobStateId() == 5) {
                holder.jobActionButton.setVisibility(View.GONE);
            } else {
                if (dispatchBoolean) {
                    if (tempJob.getJobStateId() == 9) {
                        holder.jobActionButton.setVisibility(View.VISIBLE);
                    } else {
                        holder.jobActionButton.setVisibility(View.GONE);
                    }
                } else {
                    holder.jobActionButton.setVisibility(View.VISIBLE);
                }
            }
            // The listener is set anew on each bind, so a recycled row never keeps another job's
            // listener.
            holder.jobActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            holder.txtTitle.setText(tempJob.getDesc());
            holder.jobLocationTxt.setText(tempJob.getStartLocation());
            // A TextView runs a marquee ellipsis only while selected, so this allows long start
            // locations to scroll when the layout uses marquee.
            holder.jobLocationTxt.setSelected(true);

            Timber.d("job distance:" + tempJob.getDistance()+"km value:"+(tempJob.getDistance() / 1000));
            // A latitude or longitude of exactly 0.0 is treated as no position, and a distance
            // over 10000000 as invalid. Either case shows N.A.
            if (tempJob.getStartLat() == 0.0 || tempJob.getStartLon() == 0.0 || tempJob.getDistance() > 10000000) {
                holder.jobDistanceTxt.setText("N.A");
            } else if (tempJob.getDistance() <= 1000) {
                holder.jobDistanceTxt.setText(String.format("%d", (int) tempJob.getDistance()) + " m from you");
            } else {
                // Over 1000, the distance is divided by 1000 and printed with two decimals in the
                // default locale. A floating distance of 12345 becomes "12.35 KM from you".
                double raw = tempJob.getDistance() / 1000;
                String processDist = String.format("%.2f", raw);
                holder.jobDistanceTxt.setText(processDist + " KM from you");
            }
            // The final tempJob is captured, so the tap acts on the job bound at this position in
            // this bind.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    jobNewFragment.zoomToLocation(tempJob);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Uses the same list as onBindViewHolder, so the row count always matches jobList's size.
        return jobList.size();
    }
}
