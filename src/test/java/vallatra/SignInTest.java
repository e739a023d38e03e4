/*
 * Robolectric tests of the login screen. Each test launches the app, waits for the login activity,
 * and then uses signIn to fill the user and password fields and click the login button. They then
 * check which screen follows, what sign-in wrote to preferences, and which requests reached the
 * server. Request counts are taken before and after the click, so only traffic caused by the
 * sign-in is compared. The cases are a user accepted only by the second server tried, a password
 * refused everywhere, and blank fields that must be rejected before any request.
 */
package vallatra;

import android.app.Dialog;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.vallatra.fleetmanager.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import vallatra.activity.LoginActivity;
import vallatra.activity.MainDrawerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends AppTest {

    /**
     * Launches the app and returns the login activity that follow reaches from the splash screen,
     * with 15000 passed to follow as its limit.
     */
    private LoginActivity openLogin() {
        launch();
        return follow(LoginActivity.class, 15000);
    }

    /**
     * Both fields are set before the click so the click handler sees them. Idling the main looper
     * afterwards runs whatever the click posted.
     */
    private void signIn(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.userIdEditText)).setText(user);
        ((EditText) login.findViewById(R.id.passwordView)).setText(password);
        ((Button) login.findViewById(R.id.btnLogin)).performClick();
        // ButterKnife's click debouncer is released by a post to the main looper
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Counts recorded requests whose text contains the login path. Each server asked adds one, so
     * a before/after difference gives the number of servers tried.
     */
    private long logins() throws Exception {
        return serverRequests().stream().filter(r -> r.contains("/signin/login")).count();
    }

    @Test
    public void signsInOnTheServerThatKnowsTheUser() throws Exception {
        LoginActivity login = openLogin();
        // Taken after launch so the later difference counts only this sign-in: with 3 before, two
        // attempts must leave 5.
        long before = logins();
        signIn(login, "driver", "driver123");
        follow(MainDrawerActivity.class, 20000);
        // refused by the first server, accepted by the second
        assertEquals(before + 2, logins());
        // Server id 2 records that the second server accepted the user; the following keys are the
        // session values sign-in stores.
        assertEquals(2, prefs().getInt("server_id", 0));
        assertEquals("Fleet Europe", prefs().getString("server_name", ""));
        assertFalse(prefs().getString("session_id", "").isEmpty());
        assertEquals("200", prefs().getString("application_id", ""));
        assertEquals(601, prefs().getInt("user_id", 0));
        // Read with a true default, so a key that was never written fails the check instead of
        // passing as false.
        assertFalse(prefs().getBoolean("is_admin", true));
    }

    @Test
    public void wrongPasswordOnEveryServerShowsAlertAndStaysOnLogin() {
        LoginActivity login = openLogin();
        signIn(login, "driver", "wrong");
        // The alert comes from the SweetAlert library, so its title is found by that library's
        // view id. The condition also tolerates a missing dialog or title and simply keeps waiting
        // until the wrong-password text appears.
        waitFor("the wrong password alert", 20000, () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView title = dialog == null ? null : dialog.findViewById(cn.pedant.SweetAlert.R.id.title_text);
            return title != null && "Wrong password. Please try again.".equals(title.getText().toString());
        });
        // No activity was started and login is not finishing, so the user is left on the login
        // screen.
        assertNull(shadowOf(login.getApplication()).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    @Test
    public void emptyFieldsAreRefusedWithoutAsking() throws Exception {
        LoginActivity login = openLogin();
        // All requests are counted, not only login ones, so the final check proves blank input
        // sends nothing at all.
        int requests = serverRequests().size();
        signIn(login, "", "");
        // Both refusal signs are checked: an error on the user field and the failure toast.
        assertNotNull(((EditText) login.findViewById(R.id.userIdEditText)).getError());
        assertTrue(ShadowToast.showedToast("Login failed"));
        assertEquals(requests, serverRequests().size());
    }
}
