/*
 * Fragment that shows completed jobs in an expandable list that the parent fragment fills. The
 * parent is a JobFragment or a JobDispatchFragment and pushes each page through reloadJobList.
 * onAttach must run first, because reloadJobList does nothing while mActivity is null. Only a
 * first page builds a new adapter, from that page's list. Later pages are only appended to
 * jobList, which then decides whether the empty text shows. loadData, the endless-list callback,
 * only logs.
 */
package vallatra.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.vallatra.fleetmanager.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import vallatra.adapter.ExpandableJobListAdapter;
import vallatra.adapter.JobAdapter;
import vallatra.classes.Job;
import vallatra.utils.EndlessListView;

import timber.log.Timber;

/**
 * Shows completed jobs in an expandable list. jobList holds the jobs loaded since the last first
 * page and decides whether the empty text is visible.
 */
public class JobCompletedFragment extends Fragment implements
		EndlessListView.EndlessListener {

	TextView emptyTextView;
	ExpandableListView jobListView;
	Activity mActivity;
	List<Job> jobList = new ArrayList<Job>();
	ExpandableJobListAdapter listAdapter;
	HashMap<String, List<String>> listDataChild;
	List<String> listDataHeader;

	private Handler jobHandler;
	private Runnable jobRunnable;

	Dialog pd;

	/**
	 * Set from each reloadJobList call. In this class it is only read for logging in loadData.
	 */
	boolean endOfList = false;
	int mult = 0;

	public static JobCompletedFragment newInstance(int position, String title) {
		JobCompletedFragment f = new JobCompletedFragment();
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

		// The slide transition is applied on the host activity each time the view is created.
		getActivity().overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);

		jobListView = (ExpandableListView) rootView.findViewById(R.id.jobList);

		emptyTextView = (TextView) rootView.findViewById(R.id.empty);
		// Kept hidden until reloadJobList knows whether there are any jobs.
		emptyTextView.setVisibility(View.GONE);

		return rootView;
	}

	public void clearJobList() {

		// Only asks the adapter to redraw. jobList keeps its contents.
		if (listAdapter != null) {
			listAdapter.notifyDataSetChanged();
		}
	}

	public void reloadJobList(final List<Job> jobs, boolean first,
			boolean isEndOfList, boolean isDispatch) {
		// Calls made before onAttach are dropped, including first-page calls, so no adapter is
		// built.
		if (mActivity == null)
			return;

		Timber.d("relaod job list endoflist:" + isEndOfList + " first laod:"
				+ first);
		endOfList = isEndOfList;
		// A first page resets jobList and builds a new adapter from the passed jobs. The parent is
		// cast to JobDispatchFragment when isDispatch is true and to JobFragment otherwise, so a
		// parent of the other type fails the cast.
		if (first) {
			jobList.clear();
			if (isDispatch) {
				if (mActivity != null) {
					listAdapter = new ExpandableJobListAdapter(mActivity,
							jobs, null, isDispatch,
							(JobDispatchFragment) getParentFragment(), false);
					jobListView.setAdapter(listAdapter);
					// Expands the first group only when this page has at least one job.
					if (jobs.size() > 0) {
						jobListView.expandGroup(0);
					}
				}
			} else {
				if (mActivity != null) {
					listAdapter = new ExpandableJobListAdapter(mActivity,
							jobs, (JobFragment) getParentFragment(),
							isDispatch, null, false);
					jobListView.setAdapter(listAdapter);
					if (jobs.size() > 0) {
						jobListView.expandGroup(0);
					}
				}
			}
		}
		// jobList builds up across pages until the next first page. For example, a first page of 0
		// jobs followed by a page of 3 gives a size of 3 and hides the empty text.
		jobList.addAll(jobs);

		if (jobList.size() == 0) {
			emptyTextView.setVisibility(View.VISIBLE);
		} else {
			emptyTextView.setVisibility(View.GONE);
		}
	}

	public void updateAdapter(JobAdapter jobAdapter) {
		jobListView.setAdapter(jobAdapter);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// reloadJobList needs this reference to build adapters.
		mActivity = activity;
	}

	@Override
	public void loadData() {
		// Nothing is loaded here. More pages arrive only when the parent calls reloadJobList.
		Timber.d("loadData endoflist:" + endOfList);

	}

}
