/*
 * Backs a list of geofences in which each row shows the geofence name, its count, and a full-width
 * progress bar scaled against the total vehicle count given to the constructor. getView reuses a
 * passed-in row through the ViewHolder stored in its tag, and inflates row_apsg_geofence only when
 * no view is passed. The adapter keeps the caller's list rather than a copy, so getCount and
 * getItem follow its current contents.
 */
package vallatra.adapter;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.vallatra.fleetmanager.R;

import java.util.List;

import vallatra.classes.APSGGeofence;

public class LiveAdapter extends ArrayAdapter<APSGGeofence> {
	

	

	
	List<APSGGeofence> geofenceList;
     

	
	Context context;
	
	
	LayoutInflater inflater;
	
	/**
	 * Maximum for every row's progress bar, parsed once in the constructor.
	 */
	float totalVehicle;


	public LiveAdapter(Context context, int textViewResourceId,
			List<APSGGeofence> list,String totalVehicle) {
		super(context, textViewResourceId, list);
		this.context =context;
		geofenceList = list;
		// Float.valueOf throws NumberFormatException for text that is not a number, so
		// totalVehicle must be numeric, such as "20".
		this.totalVehicle = Float.valueOf(totalVehicle);
		inflater = LayoutInflater.from(this.context);

		

	
	}
	
	@Override
	public int getCount()
	{
		return geofenceList.size();
	}
	
	@Override
	public APSGGeofence getItem(int pos)
	{
		return geofenceList.get(pos);
	}
	
	@Override
	public long getItemId(int pos)
	{
		// The position doubles as the id, so ids change when items move.
		return pos;
	}
	
	@Override
	public View getView(int pos, View v, ViewGroup parent){
		final APSGGeofence tempGeofence = geofenceList.get(pos);

		final ViewHolder holder;

		// A reused row already carries the holder that was put in its tag when the row was first
		// inflated.
		if(v!=null){

			holder=(ViewHolder)v.getTag();


		}else{


			v = inflater.inflate(R.layout.row_apsg_geofence, parent, false);	
			
			holder= new ViewHolder(v);
			

			v.setTag(holder);

		}
		// With totalVehicle 20 and a geofence count of 5, the bar is a quarter full and the count
		// text reads 5.
		holder.progress.setMax(totalVehicle);
		
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
    	float dpHeight = displayMetrics.heightPixels / displayMetrics.density;
    	float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
    	
    	 WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
         DisplayMetrics metrics = new DisplayMetrics();
         wm.getDefaultDisplay().getMetrics(metrics);
         // stretch the progress bar to the full screen width
         ViewGroup.LayoutParams params = holder.progress.getLayoutParams();
         params.width=metrics.widthPixels;
         holder.progress.setLayoutParams(params);
         
       
        
    	
		
		holder.progress.setProgress(tempGeofence.getCount());
		holder.txtTitle.setText(tempGeofence.getGeofenceName());
		holder.txtCount.setText(String.valueOf(tempGeofence.getCount()));
			
	return v;		
	}
	
	public class ViewHolder {

		@Nullable
        @Bind(R.id.geofenceName)
		TextView  txtTitle;

		@Nullable
        @Bind(R.id.geofenceCount)
		TextView  txtCount;

		@Nullable
		@Bind(R.id.progress)
        RoundCornerProgressBar progress;

		public ViewHolder(View v) {
		     ButterKnife.bind(this, v);
		}

		

		

	}

}
