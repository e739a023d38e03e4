/*
 * Handles a refreshed Firebase instance ID token by logging it and saving it in the "MyPrefsFile"
 * preferences under registration_id and gcmToken, along with a true sentTokenToServer flag. It
 * then passes the token to sendRegistrationToServer.
 */
package firebase;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService  {

    private static final String TAG = "MyFirebaseIIDService";
    final String PREFS_NAME = "MyPrefsFile";
    final String PROPERTY_REG_ID = "registration_id";

    @Override
    public void onTokenRefresh() {
        String token = FirebaseInstanceId.getInstance().getToken();

        Log.d(TAG, "Refreshed token: " + token);

        // Mode 0 is MODE_PRIVATE. The file name has to match the one the messaging service reads
        // user_name from.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PROPERTY_REG_ID, token);
        // commit writes registration_id synchronously; the two apply calls after it queue their
        // own edits and return at once.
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
