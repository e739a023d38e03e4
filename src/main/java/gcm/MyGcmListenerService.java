/*
 * Logs each incoming message's sender, data payload and notification body. When data is present,
 * it converts the payload to a HashMap and passes it on to the app's broadcast receivers, leaving
 * any display to them.
 */
package gcm;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;

/**
 * Relays each data payload as an ordered "com.vallatra.GOT_PUSH" broadcast instead of showing a
 * notification itself.
 */
public class MyGcmListenerService extends FirebaseMessagingService{

        private static final String TAG = "MyFirebaseMsgService";

        public final static int NOTIFICATION_ID = 1;


        @Override
        public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        remoteMessage.getFrom();
            Log.i("","hash map:" + remoteMessage.getData()  );

            if (remoteMessage.getData().size() > 0) {

                HashMap<String, String> hashMap = null;

                // The map has to be a HashMap because putExtra stores it as a Serializable. The
                // plain Map from getData is cast when it already is one and copied otherwise.
                if (remoteMessage.getData() instanceof HashMap<?, ?>) {
                    hashMap = (HashMap<String, String>) remoteMessage.getData();
                } else {
                    hashMap = new HashMap<>(remoteMessage.getData());
                }




                Intent mIntent = new Intent("com.vallatra.GOT_PUSH");
                // setPackage limits delivery to this app's receivers. Ordered delivery runs them
                // one at a time by priority, and any of them can stop the broadcast from going
                // further.
                mIntent.setPackage(getPackageName());
                mIntent.putExtra("data", hashMap);
                sendOrderedBroadcast(mIntent, null);

            }



    }

    }
