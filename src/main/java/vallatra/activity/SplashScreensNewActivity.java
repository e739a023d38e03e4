/*
 * Shows a splash with a Ken Burns background plus logo and welcome-text animations, then opens
 * MainDrawerActivity or LoginActivity. An intent extra chooses the animation option, and each
 * option sets the volatile splashAnimation flag from a different end event.
 * GetNextActivityAsyncTask picks the target from the preferences in onPreExecute and spins on that
 * flag in the background. It then sleeps 1334 ms and starts the target activity, finishing this
 * one. While the activity is in the foreground, a handler loop also cycles trailing dots on the
 * welcome text.
 */
package vallatra.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.flaviofaria.kenburnsview.KenBurnsView;
import com.vallatra.fleetmanager.R;

import font.RobotoTextView;

import io.fabric.sdk.android.Fabric;

public class SplashScreensNewActivity extends Activity {

    private static final int INTERVAL_DOT_ANIMATION = 444;

    private RobotoTextView welcomeText;
    private KenBurnsView mKenBurns;
    private ImageView mLogo;
    private SplashScreensNewActivity activity;

    public static Activity context;

    final String PREFS_NAME = "MyPrefsFile";

    /**
     * SPLASH_SCREEN_OPTION is the extra's key, and the three options below are its accepted
     * values. Without the extra, option 3 is used. Any other value matches no branch in
     * setAnimation, so no animation runs and setAnimation sets no flag.
     */
    public static final String SPLASH_SCREEN_OPTION = "com.csform.android.uiapptemplate.SplashScreensActivity";
    public static final String SPLASH_SCREEN_OPTION_1 = "Fade in + Ken Burns";
    public static final String SPLASH_SCREEN_OPTION_2 = "Down + Ken Burns";
    public static final String SPLASH_SCREEN_OPTION_3 = "Down + fade in + Ken Burns";

    private Handler handler;

    private boolean isForeground = false;

    private Class loginClass = LoginActivity.class;
    private Class mainClass = MainDrawerActivity.class;
    /**
     * Target for RESULT_GO_TUTORIAL, which is the same class as loginClass.
     */
    private Class tutorialClass = LoginActivity.class;
    private static final int RESULT_GO_LOGIN = 0;
    private static final int RESULT_LOAD_DATA = 2;
    private static final int RESULT_DEACTIVATED = 3;
    private static final int RESULT_USER_NOT_FOUND = 4;
    private static final int RESULT_GO_TUTORIAL = 5;


    private int result = -1;

    /**
     * Set on the main thread by animation callbacks and read by the background spin loop, so it
     * must be volatile for the loop to see the change.
     */
    private volatile boolean splashAnimation = false;


    @Override
    protected void onPause() {
        super.onPause();
        isForeground = false;
        // Removing the pending step means that only the post from the next onResume drives the
        // loop. Without this, a pause and resume could leave two loops running.
        handler.removeCallbacks(threadAnimateLoadData);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isForeground = true;

        // handler is created in onCreate, which always runs before onResume, so it is set here.
        animateLoadingData();
    }

    private void animateLoadingData() {
        handler.postDelayed(threadAnimateLoadData, INTERVAL_DOT_ANIMATION);

    }

    private Thread threadAnimateLoadData = new Thread() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isForeground)
                        return;
                    String strLoadingData = welcomeText.getText().toString();
                    final int indexDot = strLoadingData.indexOf(".");
                    // Dots are appended to the welcome text itself. With base "Welcome" the text
                    // grows to "Welcome........." (9 dots), and the next step cuts it back to
                    // "Welcome". It repeats every 444 ms.
                    int wordCounter = indexDot == -1 ? 0 : strLoadingData.length() - indexDot;
                    if (wordCounter == 9)
                        welcomeText.setText(strLoadingData.substring(0, indexDot));
                    else
                        welcomeText.append(".");
                    handler.postDelayed(threadAnimateLoadData, INTERVAL_DOT_ANIMATION);
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call stays ahead of it.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        SharedPreferences mPrefs = getSharedPreferences(PREFS_NAME, 0);
        String user_name = mPrefs.getString("user_name", "");
        Fabric.with(this, new Crashlytics());
        activity = this;
        Crashlytics.setUserName(user_name);

        setContentView(R.layout.activity_splash_new_screen);

        mKenBurns = (KenBurnsView) findViewById(R.id.ken_burns_images);

        mLogo = (ImageView) findViewById(R.id.logo);
        welcomeText = (RobotoTextView) findViewById(R.id.welcome_text);

        // The animation option may be passed in the intent extras
        String option = SPLASH_SCREEN_OPTION_3;
        Bundle extras = getIntent().getExtras();
        // getString falls back to option 3 only when the mapped value is null. A present key
        // always supplies its own string.
        if (extras != null && extras.containsKey(SPLASH_SCREEN_OPTION))
            option = extras.getString(SPLASH_SCREEN_OPTION,
                    SPLASH_SCREEN_OPTION_3);

        setAnimation(option);
        new GetNextActivityAsyncTask().execute();

        handler = new Handler();
    }

    private void setAnimation(String option) {
        // you can set here any of your images
        if (option.equals(SPLASH_SCREEN_OPTION_1)) {
            mKenBurns.setImageResource(R.drawable.splash_screen_option_three);
            animation1();
        } else if (option.equals(SPLASH_SCREEN_OPTION_2)) {
            mKenBurns.setImageResource(R.drawable.splash_screen_option_three);
            animation2();
            // the logo's drop-in is all of option 2: the splash is done when it ends
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    splashAnimation = true;
                }
            }, mLogo.getAnimation().getDuration());
        } else if (option.equals(SPLASH_SCREEN_OPTION_3)) {
            mKenBurns.setImageResource(R.drawable.splash_screen_option_three);
            // Option 3 combines the drop-in logo with the welcome text fade; animation3 sets
            // splashAnimation.
            animation2();
            animation3();
        }
    }
    private void animation1() {
        // Logo animation - fade in, and scale from 5 to 1
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(mLogo, "scaleX",
                new float[] { 5.0F, 1.0F });
        animatorX.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorX.setDuration(1200);

        ObjectAnimator animatorY = ObjectAnimator.ofFloat(mLogo, "scaleY",
                new float[] { 5.0F, 1.0F });
        animatorY.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorY.setDuration(1200);

        ObjectAnimator animatorAlpha = ObjectAnimator.ofFloat(mLogo, "alpha",
                new float[] { 0.0F, 1.0F });
        animatorAlpha.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorAlpha.setDuration(1200);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(animatorX).with(animatorY).with(animatorAlpha);
        // The flag is set when the whole set ends, about 500 ms delay plus 1200 ms of scaling and
        // fading, roughly 1.7 s after start.
        animatorSet.setStartDelay(500);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                splashAnimation = true;
            }
        });
        animatorSet.start();
    }

    private void animation2() {
        // The logo is made fully opaque first, so only its position animates here.
        mLogo.setAlpha(1.0F);
        Animation mAnim = AnimationUtils.loadAnimation(this,
                R.anim.translate_top_to_center);
        mLogo.startAnimation(mAnim);
    }

    private void animation3() {
        // Welcome text animation
        ObjectAnimator animatorWelcomeText = ObjectAnimator.ofFloat(
                welcomeText, "alpha", new float[] { 0.0F, 1.0F });
        // Timing for option 3: the text fades in from 1700 ms to 2700 ms after start. The end
        // callback then waits another 3000 ms before setting the flag, and the task adds its 1334
        // ms sleep, for roughly 7 s before navigation.
        animatorWelcomeText.setStartDelay(1700);
        animatorWelcomeText.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // when the animation ends, mark the splash animation as done after a delay
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        splashAnimation = true;
                    }

                }, 3000);

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animatorWelcomeText.setDuration(1000).start();
    }

    private class GetNextActivityAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            SharedPreferences mPrefs = getSharedPreferences(PREFS_NAME, 0);
            String user_name = mPrefs.getString("user_name", "");

            boolean is_free = mPrefs.getBoolean("is_free", false);
            boolean is_update = mPrefs.getBoolean("is_update", false);

            // Same choice as in SplashActivity: is_free, or a non-empty saved user name, leads to
            // the main screen, and otherwise to login. is_update is read but does not affect the
            // result.
            if(is_free)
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
                    // wait until the splash animation has finished
                    while (!splashAnimation) ;

                    try {
                        // Fixed pause after the animation flag is set, the same 1334 ms that
                        // SplashActivity derives from 1999 - 665.
                        Thread.sleep(1334);
                    } catch (InterruptedException ignored) {
                    }
                default:
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            Intent intent = null;
            // onPreExecute assigns only RESULT_LOAD_DATA or RESULT_GO_LOGIN, so the tutorial case
            // is not reached from this class. If it were, the intent set there would carry into
            // the empty default and still be started.
            switch (result) {
                case RESULT_LOAD_DATA:
                    intent = new Intent(activity, mainClass);
                    break;
                case RESULT_GO_LOGIN:
                    intent = new Intent(activity, loginClass);
                    break;
                case RESULT_GO_TUTORIAL:
                    intent = new Intent(activity, tutorialClass);
                default:
            }
            if (intent != null) {
                startActivity(intent);
                finish();
            }
        }
    }
}
