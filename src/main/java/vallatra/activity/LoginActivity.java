/*
 * Runs the login screen. It checks that the user id and password are filled in, then signs in
 * through Oauth using two background tasks in a chain. login(), or the keyboard Done action,
 * starts GetServerListAPICall. That task's onPostExecute starts LoginAPICall on the first server,
 * and each UNAUTHORIZED reply moves to the next server until the list runs out. A successful reply
 * is parsed into preferences and ApplicationLoader, and then MainDrawerActivity opens. Each
 * request has its own 30-second Handler timeout, which the task's onPostExecute removes.
 */
package vallatra.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.crashlytics.android.Crashlytics;
import com.flaviofaria.kenburnsview.KenBurnsView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.vallatra.fleetmanager.R;
import com.xwray.passwordview.PasswordView;

import io.fabric.sdk.android.Fabric;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import vallatra.classes.Server;
import vallatra.classes.UserApps;
import vallatra.utils.Oauth;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.ApplicationLoader;

import timber.log.Timber;

public class LoginActivity extends AppCompatActivity {

    /**
     * LoginActivity$$ViewBinder fills these fields when ButterKnife.bind runs in onCreate. The
     * binder assigns them directly from another class, so they cannot be private.
     */
    @Bind(R.id.btnLogin)
    Button loginButton;

    @Bind(R.id.userIdEditText)
    EditText userIdEditText;

    @Bind(R.id.passwordView)
    PasswordView passwordEditText;

    @Bind(R.id.password_til)
    TextInputLayout passwordViewTIL;

    @Bind(R.id.link_signup)
    TextView _signupLink;

    @Bind(R.id.forgetPasswordTextView)
    TextView _forgetPasswordTextView;

    private KenBurnsView mKenBurns;
    /**
     * The shared Oauth instance that both tasks use for the network calls.
     */
    private Oauth oauth;
    /**
     * Progress dialog for the server-list request. Each GetServerListAPICall creates a new one,
     * and the 30-second timeout runnable reads it.
     */
    private Dialog pd;
    /**
     * The "Authenticating..." dialog. The first LoginAPICall creates it, and later attempts,
     * including retries on other servers, show it again.
     */
    private ProgressDialog pDialog;
    AlertDialog alertDialog;

    /**
     * The handler and runnable for the timeout of the current login attempt. Each attempt replaces
     * both fields, so removeCallbacks only cancels the most recent timeout. serverHandler and
     * serverRunnable do the same for the server-list request.
     */
    private Handler loginHandler;
    private Runnable loginRunnable;
    private Handler serverHandler;
    private Runnable serverRunnable;

    /**
     * Name of the private SharedPreferences file that receives the session, user and server data
     * after a successful login.
     */
    final String PREFS_NAME = "MyPrefsFile";

    /**
     * Replaced with each non-empty server list. LoginAPICall walks through it by
     * selectedServerPosition when a server answers UNAUTHORIZED.
     */
    private List<Server> serverList = new ArrayList<>();

    /**
     * selectedServerPosition is the index in serverList of the server being tried and is reset to
     * 0 for each new list. selectedServerId holds that server's id once doInBackground receives
     * it, and is saved as server_id on success.
     */
    int selectedServerPosition = 0;
    int selectedServerId = 1;

    String selectedServerName = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Must run after setContentView so the views exist. It fills the @Bind fields and attaches
        // the login click listener.
        ButterKnife.bind(this);

        mKenBurns = (KenBurnsView)findViewById(R.id.ken_burns_images);
        mKenBurns.setImageResource(R.drawable.splash_screen_option_three);
        oauth = Oauth.getInstance(this);

        // Tapping the forget-password text opens a dialog asking for the user id. Its OK button
        // opens a second dialog asking for an email address.
        _forgetPasswordTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                final EditText editText = new EditText(LoginActivity.this);
                builder.setTitle("Enter Login User Id");
                builder.setView(editText);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                        final EditText editText = new EditText(LoginActivity.this);
                        builder.setTitle("Enter Email Address which the new password will be sent to");
                        builder.setView(editText);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        builder.setNegativeButton("Cancel", null);
                        builder.create().show();
                    }
                });
                builder.setNegativeButton("Cancel", null);
                builder.create().show();
            }
        });

        // Created so the field is non-null from the start. Every login attempt replaces it with a
        // new Handler.
        loginHandler = new Handler();

        // The Done action on the password field repeats the body of login(). A change to one path
        // should be copied to the other.
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
             @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                 // Masking with IME_MASK_ACTION keeps only the action part of actionId before
                 // comparing it with IME_ACTION_DONE.
                 if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE) {
                     if (!validate()) {
                         onLoginFailed();
                     } else {
                         InputMethodManager imm = (InputMethodManager) LoginActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                         imm.hideSoftInputFromWindow(userIdEditText.getWindowToken(), 0);
                         imm.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);

                         // execute() runs onPreExecute at once on this thread, so pd exists and is
                         // showing before the timeout below is scheduled.
                         final GetServerListAPICall getServerListAPICall = new GetServerListAPICall();
                         getServerListAPICall.execute();

                         // Give up on the server list request after 30 seconds
                         serverHandler = new Handler();
                         serverRunnable = new Runnable() {
                             @Override
                             public void run() {
                                 // This Handler was created on the UI thread, so the runnable
                                 // already runs there. It cancels the task only if it is still
                                 // running, then hides pd.
                                 if (getServerListAPICall.getStatus() == AsyncTask.Status.RUNNING) {
                                     getServerListAPICall.cancel(true);
                                 }

                                 LoginActivity.this.runOnUiThread(new Runnable() {
                                     @Override
                                     public void run() {
                                         if (pd.isShowing()) {
                                             pd.dismiss();
                                         }
                                     }
                                 });
                             }
                         };
                         // 30000 ms is 30 seconds. If the server list arrives first, onPostExecute
                         // removes this runnable.
                         serverHandler.postDelayed(serverRunnable, 30000);
                     }
                 }
                 // Returning true for every action, Done or not, marks the event as handled, so
                 // the keyboard's default action does not run.
                 return true;
            }
        });
    }

    /**
     * The view binder calls this on btnLogin clicks. Invalid input shows field errors and a toast.
     * Valid input hides the keyboard, starts the server-list request and schedules its 30-second
     * timeout.
     */
    @OnClick(R.id.btnLogin)
    void login() {
        if (!validate()) {
            onLoginFailed();
        } else {
            // The keyboard is hidden for both fields, because either one may hold focus.
            InputMethodManager imm = (InputMethodManager) LoginActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(userIdEditText.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);

            final GetServerListAPICall getServerListAPICall = new GetServerListAPICall();
            getServerListAPICall.execute();

            // Give up on the server list request after 30 seconds
            serverHandler = new Handler();
            serverRunnable = new Runnable() {
                @Override
                public void run() {
                    if (getServerListAPICall.getStatus() == AsyncTask.Status.RUNNING) {
                        getServerListAPICall.cancel(true);
                    }

                    LoginActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (pd.isShowing()) {
                                pd.dismiss();
                            }
                        }
                    });
                }
            };
            serverHandler.postDelayed(serverRunnable, 30000);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Timber.d("on pause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Timber.d("on resume");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Every time the activity becomes visible, it sends a "Login Screen" screen-view hit to
        // the analytics Tracker kept by ApplicationLoader.
        Tracker t = ((ApplicationLoader) getApplication()).getDefaultTracker();
        t.setScreenName("Login Screen");

        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Timber.d("on window focus changed");
        // When the window loses focus, the status bar is collapsed. StatusBarManager.collapse is
        // looked up and called through reflection. Any exception is swallowed, so this never
        // breaks a focus change.
        if (!hasFocus) {
            // Collapse the status bar through the hidden StatusBarManager API
            try
            {
                Object statusBarService = getSystemService("statusbar");
                Method collapse = Class.forName("android.app.StatusBarManager"
                ).getMethod("collapse");
                collapse.setAccessible(true);
                collapse.invoke(statusBarService);
            } catch(Exception ex)
            {
            }
        }
    }

    /**
     * Only checks that each field is non-empty. Both checks always run, so both errors can show at
     * once. Setting the error to null clears a message from an earlier attempt. The user-id error
     * is set on the EditText, while the password error is set on its TextInputLayout.
     */
    public boolean validate() {
        boolean valid = true;

        String userId = userIdEditText.getText().toString();
        String password = passwordEditText.getText().toString();

        if (userId.isEmpty()) {
            userIdEditText.setError("enter a valid User Id");
            valid = false;
        } else {
            userIdEditText.setError(null);
        }

        if (password.isEmpty()) {
            passwordViewTIL.setError("between 4 and 10 alphanumeric characters");
            valid = false;
        } else {
            passwordViewTIL.setError(null);
        }

        return valid;
    }

    /**
     * Shows a long "Login failed" toast and re-enables the login button.
     */
    public void onLoginFailed() {
        Toast.makeText(getBaseContext(), "Login failed", Toast.LENGTH_LONG).show();
        loginButton.setEnabled(true);
    }

    /**
     * The first of the two chained tasks. It fetches the server list and, if it gets one, starts
     * the first LoginAPICall.
     */
    class GetServerListAPICall extends AsyncTask<String, String, List<Server>> {

        @Override
        protected void onPreExecute() {
            // A new dialog is built on every run, with no title, a transparent background and
            // setCancelable(false). Back cannot close it; only onPostExecute or the timeout does.
            pd = new Dialog(LoginActivity.this);
            pd.requestWindowFeature(Window.FEATURE_NO_TITLE);
            pd.setContentView(R.layout.dialog_progress);
            pd.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected List<Server> doInBackground(String... params) {
            List<Server> resultList = null;
            try {
                // Any exception is printed and turns into a null result. onPostExecute treats null
                // the same as an empty list.
                resultList = oauth.getServerList();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return resultList;
        }

        @Override
        protected void onPostExecute(List<Server> resultList) {
            // Any exception from dismiss is swallowed, so handling the result always continues.
            if (pd != null) {
                if (pd.isShowing()) {
                    try {
                        pd.dismiss();
                    } catch (Exception e) {
                    }
                }
            }

            // Removes the pending timeout so it cannot fire later. If the timeout has already
            // cancelled the task, AsyncTask calls onCancelled instead of this method, so no login
            // attempt or error dialog follows.
            serverHandler.removeCallbacks(serverRunnable);

            // Example: a list of three servers replaces serverList, sets the position to 0 and
            // starts LoginAPICall with the first server's id, plus a 30-second timeout. A null or
            // empty result shows the "Unable to reach the server" dialog instead.
            if (resultList != null && resultList.size() > 0) {
                serverList.clear();
                serverList.addAll(resultList);

                selectedServerPosition = 0;

                final LoginAPICall loginAPICall = new LoginAPICall();
                loginAPICall.execute(serverList.get(selectedServerPosition).getServerId());

                loginHandler = new Handler();
                loginRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (loginAPICall.getStatus() == AsyncTask.Status.RUNNING) {
                            loginAPICall.cancel(true);
                        }

                        LoginActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (pDialog.isShowing()) {
                                    pDialog.dismiss();
                                }
                            }
                        });
                    }
                };
                loginHandler.postDelayed(loginRunnable, 30000);
            } else {
                new SweetAlertDialog(LoginActivity.this, SweetAlertDialog.ERROR_TYPE)
                        .setTitleText("Unable to reach the server. Please try again.")
                        .show();
            }
        }
    }

    /**
     * Takes one server id and returns the raw response text from Oauth.login. onPostExecute
     * decides whether to retry, fail or finish the login.
     */
    class LoginAPICall extends AsyncTask<Integer, String, String>{

        @Override
        protected void onPreExecute() {
            // One ProgressDialog is reused across attempts. It is created on the first call and
            // shown again if hidden, so a retry on the next server keeps the same dialog.
            if (pDialog != null) {
                if (!pDialog.isShowing()) {
                    pDialog.show();
                }
            } else {
                pDialog = new ProgressDialog(LoginActivity.this, R.style.AppTheme_Dark_Dialog);
                pDialog.setIndeterminate(true);
                pDialog.setMessage("Authenticating...");
                pDialog.show();
            }
        }

        @Override
        protected String doInBackground(Integer... serverId) {
            // Written on the background thread. onPostExecute reads it later to save server_id and
            // look up the server's name.
            selectedServerId = serverId[0];
            Timber.d("Server id : " + selectedServerId + " stored server id : " + selectedServerId);
            Timber.d("serverId");
            // The field texts are read when the task runs, not when the button was pressed.
            String userId = userIdEditText.getText().toString();
            String password = passwordEditText.getText().toString();

            String registrationId = ((ApplicationLoader) getApplication()).getRegistrationId();

            // getIMEI returns the Settings.Secure ANDROID_ID value for this device.
            String strDeviceId = getIMEI(LoginActivity.this);
            Timber.d("registration id in login:" + registrationId);

            Log.i("", "registration id in login:" + registrationId);

            String resultString = "";

            try {
                // A JSONException leaves resultString empty, and onPostExecute reports that as
                // "Login failed".
                resultString = oauth.login(userId, password, selectedServerId, registrationId, -1, -1, strDeviceId);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return resultString;
        }

        @Override
        protected void onPostExecute(String resultString) {
            Log.i("", "login result:" + resultString);

            // Cancels this attempt's pending timeout before the reply is handled.
            loginHandler.removeCallbacks(loginRunnable);

            if (resultString != null && resultString.length() > 0) {
                String appId = "";
                String statusMsg = "";

                try {
                    JSONObject jsonObject = new JSONObject(resultString);
                    // A reply that is not JSON, or has no Status field, dismisses the dialog,
                    // shows "Login failed" and stops.
                    statusMsg = jsonObject.getString("Status");
                } catch (JSONException e) {
                    e.printStackTrace();
                    pDialog.dismiss();
                    new SweetAlertDialog(LoginActivity.this, SweetAlertDialog.ERROR_TYPE)
                            .setTitleText("Login failed. Please try again.")
                            .show();
                    return;
                }

                Timber.d("status mesg" + statusMsg);

                // Example: for servers [A, B, C], UNAUTHORIZED from A moves to position 1 and
                // retries with B, and then with C. UNAUTHORIZED from C at position 2, which equals
                // size - 1, shows "Wrong password". Any other status counts as success.
                if (statusMsg.equalsIgnoreCase("UNAUTHORIZED")) {
                    // Try the next server in the list before reporting a wrong password
                    if (selectedServerPosition < serverList.size() - 1) {
                        selectedServerPosition++;

                        final LoginAPICall loginAPICall = new LoginAPICall();
                        loginAPICall.execute(serverList.get(selectedServerPosition).getServerId());

                        // The retry gets its own Handler and timeout, replacing the fields that
                        // the next onPostExecute will clear.
                        loginHandler = new Handler();
                        loginRunnable = new Runnable() {
                            @Override
                            public void run() {
                                if (loginAPICall.getStatus() == AsyncTask.Status.RUNNING) {
                                    loginAPICall.cancel(true);
                                }

                                LoginActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (pDialog.isShowing()) {
                                            pDialog.dismiss();
                                        }
                                    }
                                });
                            }
                        };
                        loginHandler.postDelayed(loginRunnable, 30000);
                    } else {
                        pDialog.dismiss();

                        new SweetAlertDialog(LoginActivity.this, SweetAlertDialog.ERROR_TYPE)
                                .setTitleText("Wrong password. Please try again.")
                                .show();
                    }
                } else {
                    // The success path. server_id and server_name are saved before the Data object
                    // is parsed, so they stay saved even if that parse fails below.
                    pDialog.dismiss();

                    SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                    // commit() writes each change synchronously. If several servers share the id,
                    // the loop writes the name of the last match.
                    settings.edit().putInt("server_id", selectedServerId).commit();
                    for (int i = 0; i < serverList.size(); i++) {
                        if (serverList.get(i).getServerId() == selectedServerId) {
                            settings.edit().putString("server_name", serverList.get(i).getServerName()).commit();
                        }
                    }

                    String sessionId = "";
                    int userId = 0;
                    boolean isAdmin = false;
                    boolean isImmobilizerAllowed = false;
                    try {
                        JSONObject jsonObject = new JSONObject(resultString);
                        // A missing Data, SessionId, UserId, IsAdmin, IsImmobilizerAllowed or
                        // UserApps key throws JSONException, which shows "Login failed" and
                        // returns before anything else is saved.
                        JSONObject dataObject = jsonObject.getJSONObject("Data");

                        sessionId = dataObject.getString("SessionId");
                        userId = dataObject.getInt("UserId");
                        isAdmin = dataObject.getBoolean("IsAdmin");
                        isImmobilizerAllowed = dataObject.getBoolean("IsImmobilizerAllowed");

                        JSONArray userAppsArray = dataObject.getJSONArray("UserApps");
                        List<UserApps> userAppsList = new ArrayList<UserApps>();
                        JSONObject userApps;

                        Timber.d("user apps array:" + userAppsArray);

                        // appId stays an empty string when UserApps is empty. Otherwise it is the
                        // first entry's application id as a string.
                        if (userAppsArray.length() != 0) {
                            for (int i = 0; i < userAppsArray.length(); i++) {
                                userApps = userAppsArray.getJSONObject(i);
                                userAppsList.add(new UserApps(userApps));

                                Timber.d("user apps jso:" + userApps);
                            }

                            appId = String.valueOf(userAppsList.get(0).getApplicationId());
                            Timber.d("appId:" + appId);
                        }

                        ((ApplicationLoader) getApplication()).setUserApps(userAppsList);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        new SweetAlertDialog(LoginActivity.this, SweetAlertDialog.ERROR_TYPE)
                                .setTitleText("Login failed. Please try again.")
                                .show();
                        return;
                    }

                    // Crashlytics is set up here, after a successful login.
                    // Crashlytics.setUserName below depends on this setup having run first.
                    Fabric.with(LoginActivity.this, new Crashlytics());

                    // Each value is written and committed in its own edit, so every write finishes
                    // before the next one starts.
                    settings.edit().putBoolean("is_admin", isAdmin).commit();
                    settings.edit().putBoolean("is_immobilizer_allowed", isImmobilizerAllowed).commit();

                    Crashlytics.setUserName(userIdEditText.getText().toString());
                    settings.edit().putBoolean("is_free", false).commit();
                    // Saves the entered user id and password together with the session id, the app
                    // id and the numeric user id from the reply.
                    settings.edit().putString("user_name", userIdEditText.getText().toString()).commit();
                    settings.edit().putString("password", passwordEditText.getText().toString()).commit();
                    settings.edit().putString("session_id", sessionId).commit();
                    settings.edit().putString("application_id", appId).commit();
                    settings.edit().putInt("user_id", userId).commit();

                    Timber.d("user id:" + userIdEditText.getText().toString());

                    Intent intent = new Intent(LoginActivity.this, MainDrawerActivity.class);
                    // NEW_TASK together with CLEAR_TASK removes the current task, including this
                    // activity, so pressing back on the main screen does not return here.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);

                    // Uses push_left_in for both the entering and the exiting animation.
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_in);
                }
            } else {
                // A null or empty response, including one left empty after a JSONException,
                // dismisses the dialog and shows "Login failed".
                pDialog.dismiss();
                new SweetAlertDialog(LoginActivity.this, SweetAlertDialog.ERROR_TYPE)
                        .setTitleText("Login failed. Please try again.")
                        .show();
            }
        }
    }

    /**
     * The activity parameter is not used. The lookup goes through this activity's content
     * resolver.
     */
    public String getIMEI(Activity activity){

        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        return deviceId;
    }
}
