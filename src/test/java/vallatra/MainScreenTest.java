/*
 * Drives the app's main drawer screen end to end under Robolectric against a server whose request
 * log and stored data the test can read. The tests check that a stored or typed login refreshes
 * the session, fills the account header and view spinner, and opens the right fragment for each
 * drawer entry. Helpers read private fields by reflection and wait on conditions. They count only
 * the server requests sent since the current test began, using the log size captured before each
 * test. Push tests start the messaging services directly with string extras, then inspect the
 * posted notifications and the intents those notifications carry when tapped. Avatar tests feed
 * camera, crop and gallery results back to the activity and measure the bitmap it ends up showing.
 */
package vallatra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.app.Notification;
import android.app.Service;
import android.app.NotificationManager;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.accountswitcher.AccountHeader;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;
import com.vallatra.fleetmanager.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.ui.LaunchActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import firebase.MyFirebaseInstanceIDService;
import firebase.MyFirebaseMessagingService;
import gcm.MyGcmListenerService;
import vallatra.activity.LoginActivity;
import vallatra.activity.MainDrawerActivity;
import vallatra.activity.TabbedActivity;
import vallatra.fragment.*;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTest {

    /**
     * Looks only at fields declared on the target's own class, so an inherited field is not found.
     * Any reflection failure is rethrown unchecked, so test methods need not declare it.
     */
    private static Object field(Object target, String name) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void storeUser(String user, String password, int server, String app) {
        // These are the values the app reads at start, and the admin flag is always set. commit()
        // writes synchronously, so the values are stored before the following launch reads them.
        prefs().edit().putString("user_name", user).putString("password", password).putInt("server_id", server)
                .putString("application_id", app).putBoolean("is_admin", true).commit();
    }

    private MainDrawerActivity startStored(String user, String password, String app) {
        // Server id is fixed at 1. The app starts from stored credentials rather than the login
        // form. The wait gives the main activity up to 15 s, and the permissions it asked for are
        // then answered so no permission screen blocks later steps.
        storeUser(user, password, 1, app);
        launch();
        MainDrawerActivity main = follow(MainDrawerActivity.class, 15000);
        grantAskedPermissions(main);
        return main;
    }

    /**
     * The drawer library's header and drawer are private fields of the activity. drawer() reads
     * from current, the activity last tracked, rather than from a parameter.
     */
    private AccountHeader.Result header(MainDrawerActivity main) { return (AccountHeader.Result) field(main, "headerResult"); }

    private Drawer.Result drawer() { return (Drawer.Result) field(current, "result"); }

    private List<String> drawerLabels() {
        List<String> labels = new ArrayList<>();
        // Only primary items carry a label here, so dividers and other item kinds are skipped and
        // the list reads as the user sees it, Logout included.
        for (Object item : drawer().getDrawerItems())
            if (item instanceof PrimaryDrawerItem) labels.add(((PrimaryDrawerItem) item).getName());
        return labels;
    }

    private List<String> viewSpinnerItems(MainDrawerActivity main) {
        // The spinner sits in the action bar's custom view. Its adapter items are turned into
        // strings in adapter order.
        Spinner spinner = main.getSupportActionBar().getCustomView().findViewById(R.id.view_spinner);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) items.add(spinner.getAdapter().getItem(i).toString());
        return items;
    }

    private Fragment screen(MainDrawerActivity main) {
        // Null until the first fragment is committed into frame_container.
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    // the user looks at the loaded screen
    private void loaded(MainDrawerActivity main) {
        // Besides a fragment being present and no dialog showing, at least 800 ms must pass. A
        // dialog that opens just after the fragment appears is therefore still waited out.
        long seen = System.currentTimeMillis() + 800;
        waitFor("loaded screen", 10000, () -> System.currentTimeMillis() > seen && screen(main) != null
                && (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()));
    }

    private String title(MainDrawerActivity main) { return main.getSupportActionBar().getTitle().toString(); }

    private int id(String name) { return context.getResources().getIdentifier(name, "id", context.getPackageName()); }

    /**
     * Size of the server's request log before this test. requested() ignores the earlier part,
     * which belongs to tests that ran before.
     */
    private int firstRequest;

    @Before
    public void markRequests() throws Exception {
        firstRequest = serverRequests().size();
    }

    /** Whether this test's run sent a request to that path. */
    private boolean requested(String part) {
        try {
            List<String> all = serverRequests();
            // Matching is by plain substring, so callers add a trailing "&" where a shorter value
            // could match a longer one. For example, "viewId=2&" does not match "viewId=20&".
            return all.subList(firstRequest, all.size()).stream().anyMatch(r -> r.contains(part));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private Intent started(Class<?> c, long ms) {
        // A one-element array because the lambda cannot assign a local variable.
        Intent[] hit = new Intent[1];
        waitFor("start of " + c.getSimpleName(), ms, () -> {
            // Drains the application's started-activity queue until an intent for class c turns
            // up. Intents for other classes are taken off the queue and cannot be seen by a later
            // call.
            for (Intent i; hit[0] == null && (i = shadowOf((Application) context).getNextStartedActivity()) != null; )
                if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) hit[0] = i;
            return hit[0] != null;
        });
        return hit[0];
    }

    /**
     * Server data may hold Integer, Long or Double. Going through Number lets all of them compare
     * as long.
     */
    private static long num(Map<String, Object> m, String key) { return ((Number) m.get(key)).longValue(); }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) context.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private MainDrawerActivity signIn(String user, String password) {
        // Goes through the login form instead of stored preferences.
        launch();
        LoginActivity login = follow(LoginActivity.class, 15000);
        ((EditText) login.findViewById(R.id.userIdEditText)).setText(user);
        ((EditText) login.findViewById(R.id.passwordView)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        MainDrawerActivity main = follow(MainDrawerActivity.class, 20000);
        grantAskedPermissions(main);
        // A non-zero selected view id is the sign that the post-login fetch finished.
        waitFor("re-login", 15000, () -> ((ApplicationLoader) main.getApplication()).getSelectedViewId() != 0);
        return main;
    }

    // a stored user taps a notification: the main screen starts with its intent
    private MainDrawerActivity tapNotificationSignedIn(Intent tap) {
        storeUser("admin", "admin123", 1, "100");
        // The activity is built directly with the tap intent, so that intent is the one it handles
        // at creation. current is set by hand so that drawer() and the other helpers read this
        // activity.
        MainDrawerActivity main = Robolectric.buildActivity(MainDrawerActivity.class, tap).setup().get();
        current = main;
        grantAskedPermissions(main);
        waitFor("re-login", 15000, () -> ((ApplicationLoader) main.getApplication()).getSelectedViewId() != 0);
        return main;
    }

    private static void deliver(Class<? extends Service> service, String... keyValues) {
        Intent intent = new Intent();
        // keyValues alternates key and value, so it must have an even length. For example,
        // "title", "Dispatch" becomes the extra title=Dispatch.
        for (int i = 0; i < keyValues.length; i += 2) intent.putExtra(keyValues[i], keyValues[i + 1]);
        // Creates the service and hands it the intent as one start command with flags 0 and start
        // id 1.
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
    }

    /**
     * A job push: pushType 1 with jobId 2001. jobNotificationTapOpensJobScreen expects 2001 to
     * reach JobFragment's pushJobId.
     */
    private static final String[] JOB_PUSH = {"title", "Dispatch", "alert", "New job for you", "pushType", "1", "jobId", "2001",
            "jobStateId", "1", "location", "Orchard Road", "lat", "1.30", "lng", "103.83",
            "timestamp", "2026-12-17T08:00:00", "description", "Parcel drop Orchard"};

    @Test
    public void startRefreshesSessionHeaderAndViews() {
        // A stale session id is planted so the next assertion can show that start replaced it.
        prefs().edit().putString("session_id", "stale").commit();
        MainDrawerActivity main = launchAdmin();
        // The stored id is neither empty nor the planted value, so a new session id was saved.
        assertFalse(Arrays.asList("", "stale").contains(prefs().getString("session_id", "")));
        List<String> apps = new ArrayList<>();
        // For each profile, the email slot holds an application name, and those names are
        // collected here.
        for (Object p : header(main).getProfiles()) apps.add(((IProfile) p).getEmail());
        assertEquals(Arrays.asList("Fleet Demo", "Fleet Logistics"), apps);
        assertEquals(Arrays.asList("All Vehicles", "Trucks"), viewSpinnerItems(main));
        // Spinner index 1 later stores view id 2 (see pickingAnotherViewReloadsVehicles), so the
        // first entry, "All Vehicles", corresponds to id 1 here.
        assertEquals(1, ((ApplicationLoader) main.getApplication()).getSelectedViewId());
        assertEquals("Vehicle list", title(main));
        assertTrue(screen(main) instanceof VehicleListFragment);
    }

    @Test
    public void refusedReLoginSignsOutToLoginScreen() {
        // The password differs from the server's, so the stored re-login is refused. The app then
        // starts LoginActivity and leaves user_name as an empty string.
        startStored("admin", "changed", "100");
        started(LoginActivity.class, 20000);
        assertEquals("", prefs().getString("user_name", null));
    }

    @Test
    public void appWithoutViewsOffersAppPicker() {
        // Application 102 gives this user no views, so a dialog appears instead of a working
        // screen.
        MainDrawerActivity main = startStored("viewer", "viewer123", "102");
        waitFor("no-views dialog", 15000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(error).getMessage().toString().startsWith("No Views detected"));
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The wait is for a different dialog instance, because the error dialog stays the latest
        // one until the picker replaces it.
        waitFor("app picker", 5000, () -> ShadowAlertDialog.getLatestAlertDialog() != error);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Applications", shadowOf(picker).getTitle().toString());
        ListView apps = picker.getListView();
        // Row 1 is Fleet Demo. Clicking it and confirming signs in to application 100, as the
        // stored application_id then shows.
        assertEquals("Fleet Demo", apps.getAdapter().getItem(1).toString());
        apps.performItemClick(apps.getAdapter().getView(1, null, apps), 1, 1);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("re-login for Fleet Demo", 15000, () -> ((ApplicationLoader) main.getApplication()).getSelectedViewId() != 0);
        assertEquals("100", prefs().getString("application_id", ""));
        // The viewer gets one view in application 100, where the admin got two.
        assertEquals(Arrays.asList("All Vehicles"), viewSpinnerItems(main));
        assertEquals("Vehicle list", title(main));
    }

    @Test
    public void adminDrawerOpensEachScreenWithItsTitle() throws Exception {
        MainDrawerActivity main = launchAdmin();
        assertEquals(Arrays.asList("Dashboard", "Vehicle list", "Vehicle Map Overview", "Geofence", "Poi", "Job", "Incidents",
                "Cameras", "Erp", "Dispatch Job", "Manage Poi", "About", "Logout"), drawerLabels());
        // Each row holds a drawer label, the expected fragment class and, when it differs from the
        // label, the title (Erp shows "ERP"). Vehicle list is already showing at start, so placing
        // it last makes it a real switch back from About.
        Object[][] screens = {{"Dashboard", VehicleSummaryFragment.class}, {"Vehicle Map Overview", VehicleOverviewFragment.class},
                {"Geofence", GeofenceFragment.class}, {"Poi", PoiFragment.class}, {"Job", JobFragment.class},
                {"Incidents", IncidentFragment.class}, {"Cameras", CameraFragment.class}, {"Erp", TollFragment.class, "ERP"},
                {"Dispatch Job", JobDispatchFragment.class}, {"Manage Poi", ManagePoiFragment.class}, {"About", AboutFragment.class},
                {"Vehicle list", VehicleListFragment.class}};
        for (Object[] s : screens) {
            openDrawerItem((String) s[0]);
            // s is effectively final for each pass, so the lambda can capture it.
            waitFor(s[0] + " screen", 5000, () -> ((Class<?>) s[1]).isInstance(screen(main)));
            // Three-element rows supply their own title. Otherwise the label itself is the
            // expected title.
            assertEquals(s.length > 2 ? s[2] : s[0], title(main));
            // The next drawer tap waits until this screen has loaded and no dialog is showing.
            loaded(main);
        }
    }

    @Test
    public void driverDrawerOpensJobAndAbout() throws Exception {
        MainDrawerActivity main = launchDriver();
        assertEquals(Arrays.asList("Geofence", "Poi", "Job", "Incidents", "Cameras", "Erp", "About", "Logout"), drawerLabels());
        // A driver starts on Job, not on the vehicle list.
        assertEquals("Job", title(main));
        assertTrue(screen(main) instanceof JobFragment);
        openDrawerItem("About");
        assertTrue(screen(main) instanceof AboutFragment);
        assertEquals("About", title(main));
    }

    @Test
    public void pickingAnotherViewReloadsVehicles() {
        MainDrawerActivity main = launchAdmin();
        ((Spinner) main.getSupportActionBar().getCustomView().findViewById(R.id.view_spinner)).setSelection(1);
        waitFor("view stored", 5000, () -> prefs().getInt("view_id", 0) == 2);
        waitFor("vehicles of view 2", 10000, () -> requested("viewId=2&"));
    }

    @Test
    public void tappingAnotherProfileSwitchesApp() {
        MainDrawerActivity main = launchAdmin();
        // Clicking the header makes the drawer's list hold profiles. The loop then finds the row
        // whose email slot is "Fleet Logistics".
        header(main).getView().performClick();
        ListView list = drawer().getListView();
        ListAdapter adapter = list.getAdapter();
        // If no profile matches, row stays -1 and the click below cannot find a row.
        int row = -1;
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) instanceof IProfile && "Fleet Logistics".equals(((IProfile) adapter.getItem(i)).getEmail())) row = i;
        list.performItemClick(adapter.getView(row, null, list), row, adapter.getItemId(row));
        // The switch is complete when the spinner shows "Logistics Vans", the only view of
        // application 101.
        waitFor("re-login for Fleet Logistics", 15000, () -> viewSpinnerItems(main).equals(Arrays.asList("Logistics Vans")));
        assertEquals("101", prefs().getString("application_id", ""));
        waitFor("vehicles of app 101", 10000, () -> requested("appId=101"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void jobBadgeCountsTodaysOngoingJobs() throws Exception {
        MainDrawerActivity main = signIn("driver", "driver123");
        // A request to "/dispatch/?" marks the job sync.
        waitFor("job sync", 15000, () -> requested("/dispatch/?"));
        LocalDate today = LocalDate.now();
        // Counts jobs of application 200 in state 1 or 3 whose _When falls on today in the
        // device's time zone. For example, a state-3 job dated today counts, while a state-2 job
        // or one dated yesterday does not.
        long expected = ((List<Map<String, Object>>) serverState("jobs")).stream().filter(j -> num(j, "ApplicationId") == 200
                && (num(j, "JobStateId") == 1 || num(j, "JobStateId") == 3)
                && Instant.ofEpochMilli(num(j, "_When")).atZone(ZoneId.systemDefault()).toLocalDate().equals(today)).count();
        // Without jobs to count, a badge of 0 would prove nothing.
        assertTrue(expected > 0);
        Drawer.Result drawer = drawer();
        waitFor("badge " + expected, 20000, () -> {
            // the user opens the drawer again until the synced jobs are counted
            drawer.getDrawerLayout().closeDrawer(GravityCompat.START, false);
            drawer.getDrawerLayout().openDrawer(GravityCompat.START, false);
            // Index 2 is Job in the driver's drawer (Geofence, Poi, Job).
            return String.valueOf(expected).equals(((PrimaryDrawerItem) drawer.getDrawerItems().get(2)).getBadge());
        });
    }

    @Test
    public void logoutFromDrawerSignsOutAndOpensLogin() throws Exception {
        // Waiting for the loaded screen first means the logout confirm dialog is the latest
        // dialog, not a loading one.
        loaded(launchAdmin());
        openDrawerItem("Logout");
        // confirm_button is looked up by name at run time through the app's resources.
        ShadowDialog.getLatestDialog().findViewById(id("confirm_button")).performClick();
        started(LoginActivity.class, 15000);
        assertEquals("", prefs().getString("user_name", null));
        assertTrue(requested("/signin/logout"));
    }

    @Test
    public void refusedLogoutShowsFailedDialog() {
        // The server refuses "ghost", and the app answers that refusal with a failed-logout
        // dialog.
        startStored("ghost", "x", "100");
        waitFor("failed-logout dialog", 15000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Failed to logout. Please try again.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** Taps the avatar and the photo source (0 camera, 1 gallery); gives what the app starts for its result. */
    private Intent photoFrom(MainDrawerActivity main, int source) {
        // Kept so the wait below can tell when a new dialog appears.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        avatar(main).performClick();
        waitFor("photo source dialog", 5000, () -> ShadowAlertDialog.getLatestAlertDialog() != before);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(source == 0 ? "Take from camera" : "Select from gallery", dialog.getListView().getAdapter().getItem(source));
        shadowOf(dialog).clickOnItem(source);
        // After the result-started intent is taken, the plain started queue is drained so its
        // leftovers do not show up in later assertions.
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        while (shadowOf(main).getNextStartedActivity() != null) ;
        return started;
    }

    @Test
    public void cameraPhotoBecomesAvatar() throws Exception {
        MainDrawerActivity main = launchAdmin();
        // Camera permission is granted up front. The drain removes starts queued during launch.
        shadowOf((Application) context).grantPermissions(android.Manifest.permission.CAMERA);
        while (shadowOf(main).getNextStartedActivity() != null) ;
        Intent capture = photoFrom(main, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        shadowOf(main).receiveResult(capture, Activity.RESULT_CANCELED, null);
        assertEquals(null, shadowOf(main).getNextStartedActivity()); // a cancelled camera opens no crop screen
        capture = photoFrom(main, 0);
        // the camera writes its picture where EXTRA_OUTPUT points: the media store's uri of the app's file
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        // The picture is written through the content resolver, so the file behind the uri has
        // bytes before the result comes back.
        try (java.io.OutputStream out = context.getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);
        Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop's data is a file path. A non-zero length shows the camera's picture reached it.
        assertTrue("the crop gets the camera's picture", new File(crop.getData().getPath()).length() > 0);
        // -1 means the avatar does not yet hold a bitmap drawable. After the crop result it is 626
        // pixels wide, not the 80-pixel width of the source picture.
        assertEquals(-1, avatarWidth(main));
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent());
        assertEquals(626, avatarWidth(main));
    }

    @Test
    public void galleryPhotoBecomesAvatar() throws Exception {
        MainDrawerActivity main = launchAdmin();
        while (shadowOf(main).getNextStartedActivity() != null) ;
        Intent chooser = photoFrom(main, 1);
        File picked = new File(context.getExternalFilesDir(null), "beach.png");
        // A real PNG is written to the app's external files directory so the picked path points to
        // readable bytes.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(picked));
        Uri uri = Uri.parse("content://com.example.gallery/images/7");
        // Every column of this cursor yields the PNG's path, so however the app reads the picked
        // uri's row, it gets that file.
        BaseCursor row = new BaseCursor() {
            public boolean moveToFirst() { return true; }
            public int getColumnIndex(String c) { return 0; }
            public String getString(int c) { return picked.getAbsolutePath(); }
            public void close() {}
        };
        shadowOf(main.getContentResolver()).setCursor(uri, row);
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals(626, avatarWidth(main));
        // The activity is finished, the start queue drained and the app launched again. An avatar
        // still 626 wide then shows the picture was kept across starts.
        main.finish();
        while (shadowOf((Application) context).getNextStartedActivity() != null) ;
        MainDrawerActivity again = launchAdmin();
        waitFor("avatar at next start", 15000, () -> avatarWidth(again) == 626);
    }

    private ImageView avatar(MainDrawerActivity main) {
        // Looked up by name because the view comes from the drawer library's header layout.
        return header(main).getView().findViewById(id("account_header_drawer_current"));
    }

    private int avatarWidth(MainDrawerActivity main) {
        Drawable d = avatar(main).getDrawable();
        // -1 when the drawable is missing or is not a BitmapDrawable.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
    }

    @Test
    public void firebasePushNotifiesOnlyWhileUserStored() {
        deliver(MyFirebaseMessagingService.class, JOB_PUSH);
        // With no stored user the push posts nothing. After a user name is stored, the same push
        // posts one notification on the app's channel, titled from the push.
        assertEquals(0, notifications().size());
        prefs().edit().putString("user_name", "driver").commit();
        deliver(MyFirebaseMessagingService.class, JOB_PUSH);
        assertEquals(1, notifications().size());
        assertEquals("com.vallatra.fleetmanager", notifications().get(0).getChannelId());
        assertEquals("Dispatch", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void relayedJobPushOnJobScreenAsksToRefresh() throws Exception {
        launchAdmin();
        openDrawerItem("Job");
        // With the Job screen in front, the relayed job push shows a "New Job" dialog and posts no
        // notification.
        deliver(MyGcmListenerService.class, JOB_PUSH);
        waitFor("New Job dialog", 5000, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(id("title_text")) instanceof TextView
                && "New Job".contentEquals(((TextView) ShadowDialog.getLatestDialog().findViewById(id("title_text"))).getText()));
        assertEquals(0, notifications().size());
    }

    @Test
    public void relayedPushInBackgroundNotifies() {
        // No activity is started in this test, and the relayed push becomes a notification.
        deliver(MyGcmListenerService.class, JOB_PUSH);
        waitFor("notification", 5000, () -> notifications().size() == 1);
        assertEquals("Dispatch", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void refreshedTokenIsSentWithSignIn() throws Exception {
        deliver(MyFirebaseInstanceIDService.class);
        String token = FirebaseInstanceId.getInstance().getToken();
        // The refreshed token is stored under two keys. After sign-in, the server's record for the
        // driver holds the same token.
        assertEquals(token, prefs().getString("registration_id", null));
        assertEquals(token, prefs().getString("gcmToken", null));
        signIn("driver", "driver123");
        for (Map<String, Object> u : (List<Map<String, Object>>) serverState("users"))
            if ("driver".equals(u.get("UserName"))) assertEquals(token, u.get("_RegistrationId"));
    }

    @Test
    public void jobNotificationTapOpensJobScreen() throws Exception {
        prefs().edit().putString("user_name", "admin").commit();
        deliver(MyFirebaseMessagingService.class, JOB_PUSH);
        Thread.sleep(200); // the notification id follows the clock in tenths of a second
        // A second push of another type, so the test must pick the job notification's own intent.
        deliver(MyFirebaseMessagingService.class, "title", "Alarm", "alert", "Overspeed", "pushType", "0", "vehicleId", "502");
        assertEquals(2, notifications().size());
        Notification job = notifications().stream()
                .filter(n -> "Dispatch".equals(n.extras.getString(Notification.EXTRA_TITLE))).findFirst().get();
        Intent tap = shadowOf(job.contentIntent).getSavedIntent(); // its own push, not the latest
        MainDrawerActivity main = tapNotificationSignedIn(tap);
        waitFor("Job screen", 5000, () -> screen(main) instanceof JobFragment);
        assertEquals("Job", title(main));
        // The jobId extra "2001" arrives in the fragment's pushJobId field as the integer 2001.
        assertEquals(2001, field(screen(main), "pushJobId"));
    }

    @Test
    public void vehicleNotificationTapOpensVehicleDetail() {
        prefs().edit().putString("user_name", "admin").commit();
        deliver(MyFirebaseMessagingService.class, "title", "Alarm", "alert", "Overspeed", "pushType", "0",
                "vehicleId", "501", "vehicleName", "SGX 1234A", "viewId", "1", "address", "AYE", "lat", "1.29", "lng", "103.77");
        Intent tap = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        tapNotificationSignedIn(tap);
        // A vehicle push (pushType 0): tapping it starts TabbedActivity with the vehicle's id and
        // name as extras.
        Intent detail = started(TabbedActivity.class, 5000);
        assertEquals("501", detail.getStringExtra("vehicle_id"));
        assertEquals("SGX 1234A", detail.getStringExtra("vehicle_name"));
    }

    @Test
    public void chatIntentOpensMessenger() {
        // The OPEN_ACCOUNT action with a chat_id is passed on to the messenger's LaunchActivity.
        Intent chat = new Intent("org.telegram.messenger.OPEN_ACCOUNT").putExtra("chat_id", "42");
        tapNotificationSignedIn(chat);
        LaunchActivity messenger = follow(LaunchActivity.class, 5000);
        String shown = ((TextView) ((ViewGroup) messenger.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
        // The messenger screen shows the action and extras as text. The assertion message carries
        // that text so a failure shows what appeared.
        assertTrue(shown, shown.contains("org.telegram.messenger.OPEN_ACCOUNT") && shown.contains("chat_id: 42"));
    }
}
