/*
 * Turns an incoming push broadcast into one system notification whose tap opens
 * MainDrawerActivity. onReceive reads a string map from the "data" extra and copies its fields
 * into one of two layouts, chosen by pushType: a job layout or a vehicle layout. It then hands
 * them to sendNotification, which copies them into the launch intent's extras. onReceive stores
 * the receiving Context in a field that sendNotification reads, so sendNotification depends on
 * onReceive running first. The notification id is the constant 1, so each new push replaces the
 * one already shown.
 */
package vallatra.activity;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.vallatra.fleetmanager.R;

import java.util.HashMap;

import timber.log.Timber;

/**
 * Receives push messages and shows them as notifications.
 */
public class NoticeReceiver extends BroadcastReceiver {
	NotificationCompat.Builder builder;
	
	private NotificationManager mNotificationManager;
	// id of the shown push notification
	public static final int NOTIFICATION_ID = 1;
	private Context context;
	@Override
	public void onReceive(final Context context, final Intent intent) {
		Timber.d("push notification onReceive");
		Log.i("", "push notification received");
		this.context = context;
		intent.getExtras();

				// The map comes back as a Serializable and is cast without a check. When the
				// "data" extra is absent the result is null, and the receiver returns without
				// posting anything.
				HashMap<String, String> postData = (HashMap<String, String>) intent.getSerializableExtra("data");
				if(postData == null)
					return;

		
		String objectId = "";
		String viewId = "";
		String pushType = "";
		String vehicleName = "";
		String locationName = "";
		String msg=null;
		String lat="";
		String lon="";
		String job_state_id= "";
		String time_stamp= "";
		String desc= "";
		
		Timber.d("vehicleId in oush:"+(String) postData.get("vehicleId"));
		
		// The job layout is used when pushType is absent or parses to any number other than zero.
		// Only "0" selects the vehicle layout. For example, "3" reads jobId, jobStateId, timestamp
		// and description, while "0" reads vehicleId instead.
		if (postData.get("pushType") == null || Integer.valueOf((String) postData.get("pushType")) != 0) {
			pushType = (String) postData.get("pushType");
			objectId = (String) postData.get("jobId");
			viewId = (String) postData.get("viewId");
			locationName =  (String) postData.get("location");
			vehicleName = (String) postData.get("vehicleName");
			job_state_id= (String) postData.get("jobStateId");
			lat= (String) postData.get("lat");
			lon= (String) postData.get("lng");
			time_stamp= (String) postData.get("timestamp");
			desc=  (String) postData.get("description");
			msg = (String) postData.get("alert");
			
		} else {
			// In the vehicle layout objectId holds the vehicle id, and job_state_id, time_stamp
			// and desc stay "". Example: with alert "Speeding" and address "Main St", the message
			// is "Speeding at Main St".
			objectId = (String) postData.get("vehicleId");
			vehicleName = (String) postData.get("vehicleName");
			viewId = (String) postData.get("viewId");
			locationName =  "";
			pushType = (String) postData.get("pushType");
			lat= (String) postData.get("lat");
			lon= (String) postData.get("lng");
			msg = (String) postData.get("alert") + " at " + (String) postData.get("address");

		}
		
		
		// The "title" entry becomes the notification's title line.
		String campaignId_String = (String) postData.get("title");
		sendNotification(campaignId_String, msg, objectId,viewId, vehicleName, pushType, locationName, job_state_id, lat, lon, time_stamp, desc);
		Timber.d("push notification extras:");


	}

	private void sendNotification(String campaignId, final String msg, String objectId, String viewId, String vehicleName,
	                              String pushType, String locationName, String job_state_id,
	                              String lat, String lon, String timestamp, String desc) {
		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Timber.d("send notification notice receiver");
		Intent intent = new Intent(context, MainDrawerActivity.class);
		intent.putExtra("object_id", objectId);
		intent.putExtra("view_id", viewId);
		intent.putExtra("vehicle_name", vehicleName);
		intent.putExtra("push_type", pushType);
		intent.putExtra("lat", lat);
		intent.putExtra("lon", lon);
		intent.putExtra("location", locationName);
		intent.putExtra("job_state_id", job_state_id);
		intent.putExtra("time_stamp", timestamp);
		intent.putExtra("desc", desc);
		
		// FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with this request
		// code. A tap therefore opens MainDrawerActivity with the latest push's values.
		PendingIntent contentIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context).setSmallIcon(R.drawable.ic_notification)
				.setContentTitle(campaignId)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
				.setAutoCancel(true)
				.setSound(uri)
				.setContentText(msg);
		// Request code NOTIFICATION_ID: the one notification of that id has its own PendingIntent,
		// apart from those of the Firebase notifications.
		mBuilder.setContentIntent(contentIntent);
		// Posting under the fixed id replaces any notification this receiver showed before, rather
		// than adding a second one.
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
		


	}
}
