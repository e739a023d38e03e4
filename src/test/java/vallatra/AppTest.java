package vallatra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;



import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.BooleanSupplier;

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
        context = RuntimeEnvironment.getApplication();
    }

    protected SharedPreferences prefs() {
        return context.getSharedPreferences("MyPrefsFile", 0);
    }

    /** Starts the launcher activity, the way the launcher does. */
    protected Activity launch() {
        current = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        return current;
    }

    /** Runs the main looper (and its clock) until the condition holds, or fails after the timeout. */
    protected void waitFor(String what, long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("Timed out waiting for " + what);
    }

    /** Waits until the current activity starts another one, then builds and shows that one. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T follow(Class<T> expected, long timeoutMs) {
        ShadowApplication app = shadowOf((android.app.Application) context);
        final Intent[] next = new Intent[1];
        waitFor("start of " + expected.getSimpleName(), timeoutMs, () -> (next[0] = app.getNextStartedActivity()) != null);
        if (!next[0].getComponent().getClassName().equals(expected.getName()))
            fail("Started " + next[0].getComponent().getClassName() + " instead of " + expected.getName());
        ActivityController<T> controller = Robolectric.buildActivity(expected, next[0]);
        current = controller.setup().get();
        return (T) current;
    }
}
