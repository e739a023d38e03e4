/*
 * Turns incoming data messages into system notifications that open MainDrawerActivity when tapped.
 * onMessageReceived copies the data payload into a HashMap and picks fields according to pushType,
 * either a vehicle alert or a job update. It calls the twelve-argument sendNotification only when
 * MyPrefsFile holds a non-empty user_name. That method packs the fields into Intent extras wrapped
 * in a PendingIntent, creates the notification channel on API 26 and later, and posts the
 * notification under a time-derived id.
 */
package firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.vallatra.fleetmanager.R;

import java.util.Date;
import java.util.HashMap;

import vallatra.activity.MainDrawerActivity;

import timber.log.Timber;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMsgService";

    public final static int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;
    /**
     * Shared with the instance ID services, which write the token into this same preferences file.
     */
    final String PREFS_NAME = "MyPrefsFile";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        Log.d(TAG, "From: " + remoteMessage.getFrom());
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());


            HashMap<String, String> hashMap = null;

            // A payload map that is already a HashMap is reused through the cast rather than
            // copied; any other Map is copied into a new HashMap.
            if (remoteMessage.getData() instanceof HashMap<?, ?>) {
                hashMap = (HashMap<String, String>) remoteMessage.getData();
            } else {
                hashMap = new HashMap<>(remoteMessage.getData());
            }

            Log.d(TAG, "Message hashMap: " + hashMap);

            if (hashMap != null) {
                String location, jobStateId, lat, lng, desc, timeStamp;
                String objectId;
                // Fields the vehicle branch never sets reach sendNotification as empty strings
                // rather than null.
                location = jobStateId = lat = lng = timeStamp = desc = "";
                String message = "";

                Timber.d("vehicleId in oush:" + hashMap.get("vehicleId"));

                // Only a pushType parsing to 0 takes the vehicle branch, which builds the text as
                // "alert at address". A missing or any other numeric pushType takes the job
                // branch, which uses alert as the text.
                if (hashMap.get("pushType") != null && Integer.valueOf(hashMap.get("pushType")) == 0) {
                    objectId = hashMap.get("vehicleId");
                    lng = hashMap.get("lng");
                    lat = hashMap.get("lat");
                    message = hashMap.get("alert") + " at " + hashMap.get("address");
                } else {
                    objectId = hashMap.get("jobId");
                    location = hashMap.get("location");
                    jobStateId = hashMap.get("jobStateId");
                    lng = hashMap.get("lng");
                    lat = hashMap.get("lat");
                    timeStamp = hashMap.get("timestamp");
                    desc = hashMap.get("description");
                    message = hashMap.get("alert");
                }

                SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                String username = settings.getString("user_name", "");

                // Pushes are dropped without notice unless a non-empty user_name is stored.
                if (username.length() != 0)
                    sendNotification(hashMap.get("title"), message, objectId, hashMap.get("viewId"), hashMap.get("vehicleName"), hashMap.get("pushType"), location, jobStateId, lat, lng, timeStamp, desc);
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

    }

    /**
     * Does nothing.
     *
     * @param message message received.
     */
    private void sendNotification(String message) {


    }

    private void sendNotification(String title, String message, String objectId, String viewId, String vehicleName, String pushType,
                                  String location, String jobStateId, String lat, String lng, String timeStamp, String desc) {

        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Timber.d("send notification notice receiver");
        // The extras carry the payload fields to the activity. Note that lng travels under the key
        // "lon".
        Intent homeIntent = new Intent(this, MainDrawerActivity.class);

        homeIntent.putExtra("object_id", objectId);
        homeIntent.putExtra("view_id", viewId);
        homeIntent.putExtra("vehicle_name", vehicleName);

        homeIntent.putExtra("push_type", pushType);
        homeIntent.putExtra("lat", lat);
        homeIntent.putExtra("lon", lng);

        homeIntent.putExtra("location", location);
        homeIntent.putExtra("job_state_id", jobStateId);
        homeIntent.putExtra("time_stamp", timeStamp);
        homeIntent.putExtra("desc", desc);

        //noticeId must be differ
        int angka = (int) (((new Date().getTime() / 100L) % Integer.MAX_VALUE));
        // The notification's own id as the request code gives each notification its own
        // PendingIntent, so a tap opens that notification's push.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, angka, homeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // The channel id passed here must equal the NotificationChannel id created below; before
        // API 26 it is ignored. setAutoCancel removes the notification once tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "com.vallatra.fleetmanager")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message))
                .setAutoCancel(true)
                .setSound(notification)
                .setContentText(message);
        builder.setContentIntent(pendingIntent);


        // Runs on every push. Re-creating an existing channel id keeps its current importance and
        // sound settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("com.vallatra.fleetmanager", "My Notifications", NotificationManager.IMPORTANCE_MAX);
            // Configure the notification channel.
            notificationChannel.setDescription("Channel description");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            // Waits 0 ms, vibrates 1000 ms, pauses 500 ms, then vibrates 1000 ms.
            notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            notificationChannel.enableVibration(true);
            mNotificationManager.createNotificationChannel(notificationChannel);

        }
        // The same time-based value serves as both the notification id and the PendingIntent
        // request code.
        mNotificationManager.notify(angka, builder.build());

    }
}
