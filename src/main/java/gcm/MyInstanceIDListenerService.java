/*
 * Stores each refreshed Firebase instance ID token in the private "MyPrefsFile" preferences, under
 * registration_id and gcmToken, and sets sentTokenToServer to true before calling
 * sendRegistrationToServer. The steps are the same as those of the firebase package's token
 * service.
 */
package gcm;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyInstanceIDListenerService extends FirebaseInstanceIdService {

    private static final String TAG = "MyFirebaseIIDService";
    private static final String[] TOPICS = {"global"};

    final String PREFS_NAME = "MyPrefsFile";
    final String PROPERTY_REG_ID = "registration_id";

    @Override
    public void onTokenRefresh() {
        String token = FirebaseInstanceId.getInstance().getToken();

        Log.d(TAG, "Refreshed token: " + token);

        // Mode 0 is MODE_PRIVATE, so only this app can read the stored token.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PROPERTY_REG_ID, token);
        // registration_id is written synchronously here, while the flag and gcmToken edits below
        // are applied asynchronously.
        editor.commit();

        settings.edit().putBoolean("sentTokenToServer", true).apply();
        settings.edit().putString("gcmToken", token).apply();


        sendRegistrationToServer(token);
    }

    /**
     * Intended to send the token to the app's server; currently does nothing.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {

    }

}
