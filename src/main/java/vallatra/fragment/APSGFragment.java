/*
 * Hosts a two-page, non-swipeable pager (live and historical fragments) under a material tab bar,
 * and keeps tabs and pages in step both ways: a page change selects the matching tab, and a tab
 * selection moves the pager. Each time its view is built, it stores the incoming saved-state
 * bundle, and the pager adapter later hands that bundle to the live page as its arguments. Outside
 * callers push in an hourly data string and a total-vehicle text. The hourly string refreshes any
 * historical child that has a view, and the total feeds the share message. On start it reports a
 * screen view through the application's analytics tracker.
 */
package vallatra.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.vallatra.fleetmanager.R;

import design.MaterialTab;
import design.MaterialTabHost;
import design.MaterialTabListener;

import java.util.Date;

import vallatra.utils.NonSwipeableViewPager;

import org.telegram.messenger.ApplicationLoader;

import timber.log.Timber;

public class APSGFragment extends Fragment implements MaterialTabListener {
	
	String totalVehicle;
	AlertDialog alert;
	public Activity mActivity;
	Date selectedDate;
	private int currentPage;
	
	boolean firstLoad;
	
	Bundle bundleIntent;
	public String hourVehicleData;
	
	boolean needReload;

	ProgressBar progress;
	
	/**
	 * Stores the hourly feed, then refreshes only the historical children whose view is not null;
	 * children without a view are not refreshed here.
	 */
	public void setHourVehcleData(String vehicleData){
		this.hourVehicleData = vehicleData;
		Log.i("", "set hour vehicle data hourVehicleData:"+this.hourVehicleData);
		// an open Past tab lists the new hourly feed at once
		for (Fragment fragment : getChildFragmentManager().getFragments())
			if (fragment instanceof HistoricalFragment && fragment.getView() != null)
				((HistoricalFragment) fragment).showHourlyCounts();
	}
	/**
	 * The stored text becomes the start of the message body built in shareWithFriends.
	 */
	public void setTotalVehicle(String totalVehicle){
		this.totalVehicle = totalVehicle;
		Log.i("", "set hour vehicle data hourVehicleData:"+this.hourVehicleData);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.mActivity = activity;
		Timber.d("on attach mactivity null:"+this.mActivity+"get activity:"+getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		currentPage = 0;
		
		
		// This is null on a first creation, so getItem builds the live page through newInstance.
		// After a recreation, the saved bundle itself becomes the live page's arguments.
		this.bundleIntent = savedInstanceState;
		
		pd = new SweetAlertDialog(mActivity, SweetAlertDialog.PROGRESS_TYPE);
		pd.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
		pd.setTitleText("Fetching Jobs");
		pd.setCancelable(false);
		
		setHasOptionsMenu(false);
	
		
		View rootView = inflater.inflate(R.layout.fragment_apsg, container, false);
		tabHost = (MaterialTabHost) rootView.findViewById(R.id.tabHost);
		pager = (NonSwipeableViewPager) rootView.findViewById(R.id.pager);
		// With only two pages, a limit of 2 keeps both page fragments alive while either one is
		// shown.
		pager.setOffscreenPageLimit(2);
		// init view pager

		adapter = new ViewPagerAdapter(getChildFragmentManager());
		
		pager.setAdapter(adapter);
		// Keeps the tab bar on the page being shown and records it in currentPage; onTabSelected
		// handles the opposite direction.
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				currentPage = position;
				
				// when user do a swipe the selected tab change
				tabHost.setSelectedNavigationItem(position);

			}
		});
		// Tabs are added in adapter order, so a tab's position equals its page index, which
		// onTabSelected relies on.
		for (int i = 0; i < adapter.getCount(); i++) {
			tabHost.addTab(tabHost.newTab().setText(adapter.getPageTitle(i)).setTabListener(this));
		}
		
		return rootView;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The cast requires the app's Application class to be ApplicationLoader; mActivity was set
		// in onAttach, which runs before onStart.
		ApplicationLoader application = (ApplicationLoader) mActivity.getApplication();
		Tracker mTracker = application.getDefaultTracker();
		mTracker.setScreenName("APSG Screen");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
	
	
	MaterialTabHost tabHost;
	NonSwipeableViewPager pager;
	ViewPagerAdapter adapter;
	
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		needReload = true;
		firstLoad = true;
	}
	
	

	
	public void shareWithFriends(){
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Total Vehicles in APSG now");
		shareIntent.putExtra(Intent.EXTRA_TEXT, totalVehicle+". \n\nFor more detailed information, download APSG from \nhttps://play.google.com/store/apps/details?id=com.vallatra.fleetmanager");
		Log.i("", "share with friends:"+Intent.createChooser(shareIntent, "How do you want to share?"));
		// mActivity comes from onAttach, so this must run while the fragment is attached.
		mActivity.startActivity(Intent.createChooser(shareIntent, "How do you want to share?"));
	}

	/**
	 * Supplies the two pages; the pager calls getItem to build a page fragment when it needs one.
	 */
	private class ViewPagerAdapter extends FragmentStatePagerAdapter {
		
		public ViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Positions other than 0 and 1 fall through to null; getCount keeps the pager within
			// those two.
			switch (position) {
			case 0:
				Log.i("", "getIntent().getExtras():"+bundleIntent);
				  
				  if (bundleIntent!= null){
					  LiveFragment liveFragment = new LiveFragment();
					  
					  Bundle extras = bundleIntent;
					     //pass the stored bundle to the fragment as arguments
					 liveFragment.setArguments(extras);
					     
					  return liveFragment;
				    
				  }else{
					  
					  return LiveFragment.newInstance(0, "Live");
				  }
				
			case 1:
				return HistoricalFragment.newInstance(1, "Past");
			}

			return null;
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
			case 0:
				return "Live";
			case 1:
				return "Historical";

			}

			return null;
		}

	}

	@Override
	public void onResume() {
		Timber.d("get jobs api call 11");
		
		super.onResume();
		
	}
	

	SweetAlertDialog pd;

	@Override
	public void onTabSelected(MaterialTab tab) {
		Log.i("", "on tab select");
		// Moving the pager fires onPageSelected, which records currentPage and selects this same
		// tab again.
		pager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabReselected(MaterialTab tab) {
	}
	@Override
	public void onTabUnselected(MaterialTab tab) {
	}

}
