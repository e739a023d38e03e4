// Stand-in for Firebase Cloud Messaging (no Firebase backend in this host): a Service that turns each start
// intent into a RemoteMessage and passes it to onMessageReceived. Intent extras: "from"; "gcm.notification.body"
// makes a notification payload; every other extra ("google." and "gcm." keys aside) is a data entry.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras != null) {
            Map<String, String> data = new HashMap<>();
            for (String key : extras.keySet()) {
                if (!key.equals("from") && !key.startsWith("google.") && !key.startsWith("gcm."))
                    data.put(key, String.valueOf(extras.get(key)));
            }
            String body = extras.getString("gcm.notification.body");
            onMessageReceived(new RemoteMessage(extras.getString("from"), data,
                    body == null ? null : new RemoteMessage.Notification(body)));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
