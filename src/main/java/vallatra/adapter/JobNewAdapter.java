/*
 * Feeds a RecyclerView with one row_new_job row per Job in jobList. onBindViewHolder fills each
 * row with the worker line, the new badge, the scheduled date, the action button's visibility, the
 * description, the start location and a distance text. Tapping a row calls zoomToLocation on the
 * JobNewFragment given to the constructor. The adapter stores the caller's list itself, so whoever
 * changes it must report the change through addItem or removeItem. dispatchBoolean switches the
 * rows between the normal and the dispatch presentation.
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
import vallatra.fragment.JobNewFragment;
import vallatra.utils.TextFitTextView;

import timber.log.Timber;

public class JobNewAdapter extends RecyclerView.Adapter<JobNewAdapter.SimpleViewHolder> {
    private final Context mContext;

    private static final int COUNT = 100;
    private int mCurrentItemId = 0;
    private final RecyclerView mRecyclerView;
    /**
     * Package-visible and false by default. When true, rows show "Dispatch to:" with the worker
     * name, and the action button appears only for state 9.
     */
    boolean dispatchBoolean;
    JobDispatchFragment dispatchFragment;
    JobNewFragment jobNewFragment;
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
     * Stores the context, list and fragment, and prepares a progress dialog with a green bar and a
     * fixed title. Because of setCancelable(false), the user cannot dismiss the dialog.
     */
    public JobNewAdapter(Context context, RecyclerView recyclerView, List<Job> jobList, JobNewFragment jobNewFragment) {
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
     * Only notifies. jobList must already hold the new job at position, because RecyclerView
     * re-reads getItemCount and binds that position. mCurrentItemId only counts the calls.
     */
    public void addItem(int position) {
        ++mCurrentItemId;
        notifyItemInserted(position);
    }

    /**
     * In the same way, the job must already be removed from jobList before this notification.
     */
    public void removeItem(int position) {
        notifyItemRemoved(position);
    }

    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.row_new_job, parent, false);
        return new SimpleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final SimpleViewHolder holder, int position) {
        // With an empty list nothing is touched; otherwise position indexes jobList directly.
        if (jobList.size() > 0) {
            final Job tempJob = jobList.get(position);
            View itemView = holder.itemView;
            // Both branches set the visibility because holders are recycled, and a row last bound
            // in dispatch mode would otherwise keep its worker line.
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
            // The scheduled time has no zone suffix, so it is read as UTC. The midnight test and
            // the date-only format use UTC; the date-and-time format uses the device's default zone.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                Date date = sdf.parse(tempJob.getJobScheduledTime());
                SimpleDateFormat getDate = new SimpleDateFormat("HH:mm:ss");
                getDate.setTimeZone(TimeZone.getTimeZone("UTC"));
                Timber.d("101010 job date: " + getDate.format(date));
                // The midnight test runs in UTC, so a date-only job is recognised in any device
                // zone.
                if (getDate.format(date).equalsIgnoreCase("00:00:00")) {

                    SimpleDateFormat sdf1 = new SimpleDateFormat("dd-MM-yyyy");
                    sdf1.setTimeZone(TimeZone.getTimeZone("UTC"));
                    holder.jobAssignedDate.setText(sdf1.format(date));
                } else {
                    // For a scheduled time of T14:30:00 UTC, this shows the date with 02:30 PM on
                    // a device set to UTC, or the local hour on a device in another zone. The
                    // AM/PM text follows the default locale.
                    SimpleDateFormat sdf1 = new SimpleDateFormat("dd-MM-yyyy hh:mm a");
                    holder.jobAssignedDate.setText(sdf1.format(date));
                }

            } catch (ParseException e) {
                // Only ParseException is caught. On failure the date view is cleared.
                e.printStackTrace();
                holder.jobAssignedDate.setText("");
            }
            Timber.d("job adapter get job state id:" + tempJob.getJobStateId());
            // State 5 always hides the button. Otherwise dispatch mode shows it only for state 9,
            // and normal mode always shows it. For example, state 3 is hidden in dispatch mode but
            // visible in normal mode.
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
            // The listener is replaced on every bind, so a recycled row does not keep an earlier
            // job's listener.
            holder.jobActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            holder.txtTitle.setText(tempJob.getDesc());
            holder.jobLocationTxt.setText(tempJob.getStartLocation());
            // A TextView scrolls a marquee ellipsis only while it is selected, so this lets long
            // locations scroll when the layout uses marquee.
            holder.jobLocationTxt.setSelected(true);

            Timber.d("job distance:" + tempJob.getDistance()+"km value:"+(tempJob.getDistance() / 1000));
            // A start latitude or longitude of exactly 0.0 counts as no position, and a distance
            // above 10000000 counts as invalid. Both show N.A.
            if (tempJob.getStartLat() == 0.0 || tempJob.getStartLon() == 0.0 || tempJob.getDistance() > 10000000) {
                holder.jobDistanceTxt.setText("N.A");
            } else if (tempJob.getDistance() <= 1000) {
                holder.jobDistanceTxt.setText(String.format("%d", (int) tempJob.getDistance()) + " m from you");
            } else {
                // Above 1000, the distance is divided by 1000 and shown with two decimals in the
                // default locale. With a floating distance of 2500, this gives "2.50 KM from you".
                double raw = tempJob.getDistance() / 1000;
                String processDist = String.format("%.2f", raw);
                holder.jobDistanceTxt.setText(processDist + " KM from you");
            }
            // tempJob is final and captured, so the tap refers to the job that was bound here
            // during this bind.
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
        // Reads the same list as onBindViewHolder, so the row count follows jobList's current
        // size.
        return jobList.size();
    }
}
