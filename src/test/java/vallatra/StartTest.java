/*
 * Robolectric tests of app start-up. The package's launcher entry must be the splash activity,
 * which moves on to login when no user is stored and to the main drawer screen when launchAdmin
 * provides one. The alternative splash activity is also built once per animation option, and each
 * option must end on login.
 */
package vallatra;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.vallatra.fleetmanager.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.telegram.messenger.ApplicationLoader;

import vallatra.activity.LoginActivity;
import vallatra.activity.MainDrawerActivity;
import vallatra.activity.SplashActivity;
import vallatra.activity.SplashScreensNewActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTest {

    @Test
    public void launcherShowsSplashThenLoginWithoutStoredUser() {
        // Resolves the launcher intent through the package manager, so the check covers the
        // activity the manifest actually declares.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        Activity splash = launch();
        // The detail tests cast the application to ApplicationLoader, so its type is checked here.
        assertTrue(splash.getApplication() instanceof ApplicationLoader);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.textViewSubTitle).getVisibility());
        follow(LoginActivity.class, 15000);
    }

    @Test
    public void withStoredUserSplashOpensMainScreen() {
        // launchAdmin yields the main drawer screen; its toolbar title shows the vehicle list is
        // the first page.
        MainDrawerActivity main = launchAdmin();
        assertEquals("Vehicle list", main.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void otherSplashFinishesWithEachAnimationOption() {
        // All three options are tried in turn, and each one must independently reach login.
        for (String option : new String[]{SplashScreensNewActivity.SPLASH_SCREEN_OPTION_1,
                SplashScreensNewActivity.SPLASH_SCREEN_OPTION_2, SplashScreensNewActivity.SPLASH_SCREEN_OPTION_3}) {
            Intent intent = new Intent(context, SplashScreensNewActivity.class)
                    .putExtra(SplashScreensNewActivity.SPLASH_SCREEN_OPTION, option);
            // A fresh activity is built for each option and stored in the shared current field
            // before follow, replacing the previous iteration's activity.
            current = Robolectric.buildActivity(SplashScreensNewActivity.class, intent).setup().get();
            follow(LoginActivity.class, 20000);
        }
    }
}
