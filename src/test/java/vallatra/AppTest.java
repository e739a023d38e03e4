package vallatra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;



import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import android.widget.ListAdapter;
import android.widget.ListView;

import com.android.providers.media.MediaProvider;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.model.interfaces.Nameable;

import org.telegram.messenger.ApplicationLoader;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import vallatra.activity.MainDrawerActivity;
import vallatra.activity.SplashActivity;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the replacement server (stubs/server) runs once per JVM, outside
 * Robolectric's sandbox, and each test starts the app from its launcher as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    private static Class<?> server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ClassLoader.getSystemClassLoader().loadClass("fleetserver.FleetServer");
        server.getMethod("start", String.class, String.class)
                .invoke(null, "stubs/server/data.json", "target/server/keystore.jks");
    }

    /** The replacement server's state (a deep copy as plain maps and lists), e.g. "jobs". */
    protected static Object serverState(String key) throws Exception {
        return server.getMethod("state", String.class).invoke(null, key);
    }

    @SuppressWarnings("unchecked")
    protected static java.util.List<String> serverRequests() throws Exception {
        return (java.util.List<String>) server.getMethod("requests").invoke(null);
    }

    protected Context context;
    protected Activity current;

    @Before
    public void setUpContext() {
        if (System.getenv("FLEET_LOG") != null)
            org.robolectric.shadows.ShadowLog.stream = System.out;
        context = RuntimeEnvironment.getApplication();
        // the device's media store (stubs/), which the host lacks
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    /** Lets the app's queued background work end, so that it does not hold up the next test's. */
    @After
    public void settle() {
        boolean[] done = {false};
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... v) { return null; }
            protected void onPostExecute(Void v) { done[0] = true; }
        }.execute();
        waitFor("background work", 30000, () -> done[0]);
    }

    protected SharedPreferences prefs() {
        return context.getSharedPreferences("MyPrefsFile", 0);
    }

    /** Starts the launcher activity, the way the launcher does. */
    protected Activity launch() {
        current = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        return current;
    }

    /** Starts the app with a user stored as a sign-in leaves it, and waits for the main screen's re-login. */
    protected MainDrawerActivity launchSignedIn(String user, String password, int serverId, String applicationId, boolean admin, int userId) {
        prefs().edit().putString("user_name", user).putString("password", password).putInt("server_id", serverId)
                .putString("application_id", applicationId).putBoolean("is_admin", admin).putInt("user_id", userId).commit();
        launch();
        MainDrawerActivity main = follow(MainDrawerActivity.class, 30000);
        grantAskedPermissions(main);
        waitFor("re-login", 30000, () -> ((ApplicationLoader) main.getApplication()).getSelectedViewId() != 0);
        return main;
    }

    /** The user allows what the activity asks for in the system's permission prompt. */
    protected void grantAskedPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked == null)
            return;
        shadowOf((android.app.Application) context).grantPermissions(asked.requestedPermissions);
        int[] granted = new int[asked.requestedPermissions.length];
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
    }

    protected MainDrawerActivity launchAdmin() {
        return launchSignedIn("admin", "admin123", 1, "100", true, 11);
    }

    protected MainDrawerActivity launchDriver() {
        return launchSignedIn("driver", "driver123", 2, "200", false, 601);
    }

    /** Taps the drawer entry with that label, as a user does. */
    protected void openDrawerItem(String label) throws Exception {
        Field field = MainDrawerActivity.class.getDeclaredField("result");
        field.setAccessible(true);
        Drawer.Result drawer = (Drawer.Result) field.get(current);
        ListView list = drawer.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Nameable && label.equals(((Nameable) item).getName())) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("No drawer entry " + label);
    }

    /** Runs the main looper (and its clock) until the condition holds, or fails after the timeout. */
    protected void waitFor(String what, long timeoutMs, BooleanSupplier condition) {
        long last = System.currentTimeMillis(), end = last + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // the looper's clock keeps pace with real time, as the app's time-outs expect
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, now - last)));
            last = now;
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        if (System.getenv("FLEET_LOG") != null)
            Thread.getAllStackTraces().forEach((t, st) -> System.out.println(t + "\n  " + java.util.Arrays.toString(st)));
        fail("Timed out waiting for " + what);
    }

    /** Waits until the current activity starts another one, then builds and shows that one. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T follow(Class<T> expected, long timeoutMs) {
        ShadowApplication app = shadowOf((android.app.Application) context);
        final Intent[] next = new Intent[1];
        // the system's permission prompt is started too: skip it
        waitFor("start of " + expected.getSimpleName(), timeoutMs, () -> {
            do next[0] = app.getNextStartedActivity();
            while (next[0] != null && next[0].getComponent() == null);
            return next[0] != null;
        });
        if (!next[0].getComponent().getClassName().equals(expected.getName()))
            fail("Started " + next[0].getComponent().getClassName() + " instead of " + expected.getName());
        ActivityController<T> controller = Robolectric.buildActivity(expected, next[0]);
        current = controller.setup().get();
        return (T) current;
    }
}
