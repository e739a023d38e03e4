/*
 * A single test walks the launch path with AppTest's helpers. It launches the splash screen,
 * follows to LoginActivity, fills in and submits the form, and follows to MainDrawerActivity,
 * granting its permission prompt. It then prints each screen's visible text tree to standard
 * output.
 */
package vallatra;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.vallatra.fleetmanager.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import vallatra.activity.LoginActivity;
import vallatra.activity.MainDrawerActivity;

/**
 * The README's start command (not part of the test run): starts the replacement server and the app
 * from its launcher, signs in as -Duser/-Dpassword (admin/admin123) and prints what each screen shows.
 */
public class AppStart extends AppTest {

    @Test
    public void start() {
        print(launch());
        LoginActivity login = follow(LoginActivity.class, 20000);
        print(login);
        ((EditText) login.findViewById(R.id.userIdEditText)).setText(System.getProperty("user", "admin"));
        ((EditText) login.findViewById(R.id.passwordView)).setText(System.getProperty("password", "admin123"));
        login.findViewById(R.id.btnLogin).performClick();
        MainDrawerActivity main = follow(MainDrawerActivity.class, 30000);
        grantAskedPermissions(main);
        waitFor("the first screen", 30000, () -> main.getSupportFragmentManager().findFragmentById(R.id.frame_container) != null);
        // The condition stays false until 5 s have passed, so waitFor keeps idling the main looper
        // that long while the screen's requests are answered; the 10 s timeout leaves room for
        // this.
        long loaded = System.currentTimeMillis() + 5000;
        waitFor("its data", 10000, () -> System.currentTimeMillis() > loaded);
        print(main);
    }

    private static void print(Activity activity) {
        System.out.println("\n=== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView(), "  ");
        // Only the most recent dialog is printed, and only while it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  [dialog]");
            print(dialog.getWindow().getDecorView(), "    ");
        }
    }

    private static void print(View view, String indent) {
        // GONE and INVISIBLE views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            // An EditText prints its hint, not typed text, so filled-in fields still show their
            // label. Buttons print in brackets, edits in angle brackets and other text plain;
            // empty text prints nothing.
            CharSequence text = view instanceof EditText ? ((EditText) view).getHint() : ((TextView) view).getText();
            if (text != null && text.length() > 0)
                System.out.println(indent + (view instanceof Button ? "[" + text + "]" : view instanceof EditText ? "<" + text + ">" : text));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent);
        }
    }
}
