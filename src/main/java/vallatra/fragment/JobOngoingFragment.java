/*
 * Fragment that shows ongoing jobs in an expandable list, ordered by scheduled time. The parent is
 * a JobFragment or a JobDispatchFragment, and it replaces the whole list through reloadJobList,
 * which sorts the jobs and builds a new adapter over jobList. Smaller changes edit jobList in
 * place and then notify that adapter. invalidateJobListFromPush appends one job and marks it, and
 * invalidateJobList updates or removes a job matched by dispatch id. pushNotificationReceived asks
 * the parent JobFragment to reload. mActivity must be set by onAttach before reloadJobList can
 * build an adapter.
 */
package vallatra.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.vallatra.fleetmanager.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import vallatra.adapter.ExpandableJobListAdapter;
import vallatra.adapter.JobAdapter;
import vallatra.classes.Job;
import vallatra.utils.EndlessListView;

import timber.log.Timber;

public class JobOngoingFragment extends Fragment implements EndlessListView.EndlessListener {

	TextView emptyTextView;
	ExpandableListView jobListView;
	Activity mActivity;
	List<Job> jobList = new ArrayList<Job>();
	ExpandableJobListAdapter listAdapter;
	HashMap<String, List<String>> listDataChild;
	List<String> listDataHeader;

	private Handler jobHandler;
	private Runnable jobRunnable;

	SweetAlertDialog pd;

	boolean endOfList = false;
	int mult = 0;

	public static JobOngoingFragment newInstance(int position, String title) {
		JobOngoingFragment f = new JobOngoingFragment();
		Bundle b = new Bundle();
		b.putInt("position", position);
		b.putString("title", title);
		f.setArguments(b);
		return f;
	}

	@Override
	public void onResume() {
		super.onResume();
		Timber.d("ON RESUME JOB ON GOING");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Timber.d("ON CREATE JOB ON GOING");
		setHasOptionsMenu(true);
		View rootView = inflater.inflate(R.layout.fragment_job_ongoing,
				container, false);

		getActivity().overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);

		jobListView = (ExpandableListView) rootView.findViewById(R.id.jobList);

		emptyTextView = (TextView) rootView.findViewById(R.id.empty);
		emptyTextView.setVisibility(View.GONE);

		return rootView;
	}

	public void clearJobList() {
		Timber.d("clear job list:" + listAdapter);
		// The empty text's visibility is left as it was.
		jobList.clear();
		if (listAdapter != null) {
			listAdapter.notifyDataSetChanged();
		}
	}

	public void invalidateJobListFromPush(Job job) {
		Timber.d("job on going fragment selected job:" + job.getJobStateId());
		Timber.d("job list in on going:" + jobList.size());
		// Clears the push flag on every stored job, so that only the job added below is marked.
		for(int i=0; i<jobList.size();i++){
			jobList.get(i).setIsFromPush(false);
		}
		job.setIsFromPush(true);
		// Appended at the end without sorting and without a duplicate check. A job with an
		// existing dispatch id appears twice.
		jobList.add(job);
		emptyTextView.setVisibility(View.GONE);
		// listAdapter stays null until reloadJobList has run with an attached activity.
		if (listAdapter != null) {
			listAdapter.notifyDataSetChanged();
			listAdapter.notifyDataSetInvalidated();
		}

	}

	public void invalidateJobList(Job job, int groupPostion, int childPosition) {
		Timber.d("job on going fragment selected job:" + job.getJobStateId());
		Timber.d("job list in on going:" + jobList.size());
		for (int i = 0; i < jobList.size(); i++) {
			// Only the first job with a matching dispatch id is changed. If none matches, the list
			// is unchanged.
			if (job.getDispatchJobId() == jobList.get(i).getDispatchJobId()) {
				// A state id of 5 removes the stored job. Any other state id is copied onto the
				// stored job.
				if (job.getJobStateId() == 5) {
					Timber.d("job removed");
					jobList.remove(i);
				} else {
					jobList.get(i).setJobStateId(job.getJobStateId());
				}
				// Stops after the first match. After remove(i), the later indexes have shifted.
				break;
			}
		}

		// Needs an adapter already built by reloadJobList, because listAdapter is used without a
		// null check here.
		listAdapter.notifyDataSetChanged();
		listAdapter.notifyDataSetInvalidated();

	}

	public void pushNotificationReceived(int jobId) {
		Timber.d("job fragment push notification received:"
				+ ((JobFragment) getParentFragment()));
		((JobFragment) getParentFragment()).reloadJobList(0);

	}

	public void reloadJobList(List<Job> jobs, boolean first,
			boolean isEndOfList, boolean isDispatch) {
		Timber.d("reload job list:" + jobs + "first load:" + first);

		endOfList = isEndOfList;
		// Every reload replaces the list whatever the value of first. The caller's list is sorted
		// in place before being copied in.
		jobList.clear();
		
		// order by scheduled time (UTC); unparsable times compare as equal
		Collections.sort(jobs, new Comparator<Job>() {
			    @Override
			    public int compare(Job o1, Job o2) {
			    		Date date1 = null, date2 = null;
			    		
			    		// A new UTC formatter is made for each comparison. If either time fails to
			    		// parse, one date stays null and the pair compares as 0. A null time is
			    		// not caught, since only ParseException is handled.
			    		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
								"yyyy-MM-dd'T'HH:mm:ss");
			    		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			    		try {
			    			date1 = simpleDateFormat.parse(o1.getJobScheduledTime());
			    			date2 = simpleDateFormat.parse(o2.getJobScheduledTime());
			    		} catch (ParseException e) {
			    			e.printStackTrace();
			    		}
			    		
			    		if(date1!=null&&date2!=null){
			    			// The earlier scheduled time compares lower, so it sorts first.
			    			return date1.compareTo(date2);
			    		}else{
			    			return 0;
			    		}
			    		
			    	
			    }
		});
		jobList.addAll(jobs);

		Timber.d("reload this job list:" + jobs);

		if (isDispatch) {
			if (mActivity != null) {
				// The adapter is given jobList itself. This lets the in-place edits above be
				// followed by notifyDataSetChanged on the same adapter.
				listAdapter = new ExpandableJobListAdapter(mActivity, jobList,
						null, isDispatch,
						(JobDispatchFragment) getParentFragment(), true);
				jobListView.setAdapter(listAdapter);
				if (jobs.size() > 0) {
					jobListView.expandGroup(0);
				}
			}
		} else {
			if (mActivity != null) {
				listAdapter = new ExpandableJobListAdapter(mActivity, jobList,
						(JobFragment) getParentFragment(), isDispatch, null, true);
				jobListView.setAdapter(listAdapter);
				if (jobs.size() > 0) {
					jobListView.expandGroup(0);
				}
			}
		}
		if (jobList.size() == 0) {
			// emptyTextView is null until onCreateView has run, so a reload before then skips the
			// visibility update.
			if(emptyTextView!=null){
				emptyTextView.setVisibility(View.VISIBLE);
			}
			
		} else {
			if(emptyTextView!=null){
				emptyTextView.setVisibility(View.GONE);
			}
			
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Both adapter branches in reloadJobList depend on this reference.
		mActivity = activity;
	}

	@Override
	public void loadData() {
		// Only logs. Loading is driven by the parent through reloadJobList.
		Timber.d("load data end of list:" + endOfList);

	}

	/**
	 * Does nothing in this class. The passed adapter is ignored.
	 */
	public void updateAdapter(JobAdapter jobAdapter) {
	}

}
