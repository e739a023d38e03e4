/*
 * Shows a splash screen that reveals the subtitle text, then opens MainDrawerActivity or
 * LoginActivity depending on the saved preferences. onPreExecute picks the target on the main
 * thread before doInBackground runs. doInBackground then spins on the volatile splashAnimation
 * flag, which onShowingAnimationEnd sets when the SecretTextView reveal ends, and sleeps a fixed
 * pause. onPostExecute finally starts the chosen activity and finishes this one. When the main
 * screen is the target, the end callback also shows a glowing "loading data" label. A handler loop
 * cycles dots on that label, and it pauses while the activity is not in the foreground.
 */
package vallatra.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.vallatra.fleetmanager.R;

import io.fabric.sdk.android.Fabric;

import vallatra.utils.GlowingText;
import vallatra.utils.SecretTextView;

public class SplashActivity extends AppCompatActivity implements SecretTextView.OnShowingAnimationEndListener {
    public static Activity context;
    private SplashActivity activity;

    private static final String MSG_USER_NOT_FOUND = "User is not found. Please contact your administrator or reinstall the app.";
    private static final String TITLE_USER_NOT_FOUND = "User Not Found";

    /**
     * Length of the subtitle reveal in milliseconds. It is also the base of the pause after the
     * reveal: 1999 - 665 = 1334 ms.
     */
    public static final int ANIMTATION_TIME_TEXTVIEW = 1999;
    private static final int INTERVAL_DOT_ANIMATION = 444;

    /**
     * onPreExecute assigns only RESULT_LOAD_DATA or RESULT_GO_LOGIN, and onPostExecute navigates
     * only for those two. The other codes just share the wait in doInBackground.
     */
    private static final int RESULT_GO_LOGIN = 0;
    private static final int RESULT_LOAD_DATA = 2;
    private static final int RESULT_DEACTIVATED = 3;
    private static final int RESULT_USER_NOT_FOUND = 4;
    private static final int RESULT_GO_TUTORIAL = 5;

    private TextView textViewLoadingData;
    private GlowingText glowingText;

    private Class loginClass = LoginActivity.class;
    private Class mainClass = MainDrawerActivity.class;
    private Handler handler;

    SharedPreferences mPrefs;
    final String PREFS_NAME = "MyPrefsFile";
    private boolean isOnShowingAnimationEndListenerSet = false;
    private boolean isForeground = false;
    /**
     * The flag is written on the main thread and read by the background spin loop. volatile makes
     * the write visible to that loop so it can exit.
     */
    private volatile boolean splashAnimation = false;
    private int result = -1;

    String settingsTAG = "AppSettings";
    String userstatus;
    String phoneno;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences mPrefs = getSharedPreferences(PREFS_NAME, 0);
        String user_name = mPrefs.getString("user_name", "");
        Fabric.with(this, new Crashlytics());
        Crashlytics.setUserName(user_name);

        setContentView(R.layout.activity_login_splash);

        context = this;
        splashAnimation = false;

        TextView textViewSubTitle = (TextView) findViewById(R.id.textViewSubTitle);
        textViewLoadingData = (TextView) findViewById(R.id.textViewLoadingData);
        // The reveal needs the subtitle laid out, so it is started from a global layout listener
        // instead of directly in onCreate.
        textViewSubTitle.getViewTreeObserver().addOnGlobalLayoutListener(new CustomOnGlobalLayoutListener(textViewSubTitle));
        activity = this;

        new GetNextActivityAsyncTask().execute();
        handler = new Handler();
    }

    @Override
    public void onShowingAnimationEnd() {
        splashAnimation = true;

        // The loading label and its dot loop appear only when the main screen is the target. The
        // login path shows nothing extra.
        if (result == RESULT_LOAD_DATA) {
            textViewLoadingData.setVisibility(View.VISIBLE);
            glowingText = new GlowingText(activity, context, textViewLoadingData, 3, 22, 9, Color.WHITE, 2, true, Color.WHITE);
            animateLoadingData();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isForeground = false;
        if (glowingText != null)
            glowingText.stopGlowing();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isForeground = true;
        // glowingText is non-null only after onShowingAnimationEnd ran with RESULT_LOAD_DATA.
        // Before that, resuming does not start the dot loop.
        if (glowingText != null)
            animateLoadingData();
    }

    private void animateLoadingData() {
        handler.postDelayed(threadAnimateLoadData, INTERVAL_DOT_ANIMATION);
    }

    /**
     * This Thread is never started. The handler calls its run() as a plain Runnable, and each step
     * re-posts itself. The loop ends when a step finds the activity in the background, and
     * onResume posts it again.
     */
    private Thread threadAnimateLoadData = new Thread() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isForeground)
                        return;
                    String strLoadingData = textViewLoadingData.getText().toString();
                    final int indexDot = strLoadingData.indexOf(".");
                    // wordCounter is the number of characters from the first dot to the end, which
                    // is the dot count when the base label has no dot. Example: "Loading" gives 0,
                    // so a dot is appended. After "Loading........." (9 dots) the count is 9, so
                    // the text is cut back to "Loading". The label therefore cycles through 0 to 9
                    // dots, one step every 444 ms.
                    int wordCounter = indexDot == -1 ? 0 : strLoadingData.length() - indexDot;
                    if (wordCounter == 9)
                        textViewLoadingData.setText(strLoadingData.substring(0, indexDot));
                    else
                        textViewLoadingData.append(".");
                    handler.postDelayed(threadAnimateLoadData, INTERVAL_DOT_ANIMATION);
                }
            });
        }
    };

    private class GetNextActivityAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            SharedPreferences mPrefs = getSharedPreferences(PREFS_NAME, 0);
            String user_name = mPrefs.getString("user_name", "");

            boolean is_free = mPrefs.getBoolean("is_free", false);

            // is_free leads to the main screen whatever the user name. Otherwise an empty saved
            // user name sends the user to login.
            if (is_free)
                result = RESULT_LOAD_DATA;
            else if (user_name.length() == 0)
                result = RESULT_GO_LOGIN;
            else
                result = RESULT_LOAD_DATA;
        }

        @Override
        protected Void doInBackground(Void... params) {
            switch (result) {
                case RESULT_GO_LOGIN:
                case RESULT_DEACTIVATED:
                case RESULT_USER_NOT_FOUND:
                case RESULT_GO_TUTORIAL:
                case RESULT_LOAD_DATA:
                    // wait until the splash text animation has finished
                    while (!splashAnimation) ;

                    try {
                        // The pause runs after the reveal ends, 1334 ms here. An interrupt only
                        // shortens it, and navigation still happens.
                        Thread.sleep(ANIMTATION_TIME_TEXTVIEW - 665);
                    } catch (InterruptedException e) {
                    }
                default:
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            Intent intent = null;
            switch (result) {
                case RESULT_LOAD_DATA:
                    intent = new Intent(activity, mainClass);
                    break;
                case RESULT_GO_LOGIN:
                    intent = new Intent(activity, loginClass);
                    break;
                default:
            }
            if (intent != null) {
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Removes itself on its first callback, so each view is animated once. A TextView gets a
     * SecretTextView reveal, and only the first one registers this activity for the end callback.
     * An ImageView fades to 0.6 alpha over the same duration, and other views are left as they
     * are.
     */
    private class CustomOnGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private View view;

        public CustomOnGlobalLayoutListener(View view) {
            this.view = view;
        }

        @Override
        public void onGlobalLayout() {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            if (view instanceof TextView) {
                SecretTextView textView = new SecretTextView((TextView) view, ANIMTATION_TIME_TEXTVIEW);
                if (!isOnShowingAnimationEndListenerSet) {
                    isOnShowingAnimationEndListenerSet = true;
                    textView.setOnShowingAnimationEndListener(activity);
                }
                textView.show();
            } else if (view instanceof ImageView)
                view.animate().alpha(0.6f).setDuration(ANIMTATION_TIME_TEXTVIEW);
        }
    }
}
