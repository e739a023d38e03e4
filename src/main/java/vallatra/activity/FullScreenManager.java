package vallatra.activity;

import android.app.Activity;

/**
 * Full-screen state of one activity, for full-screen video. The video adapter only creates it.
 */
public class FullScreenManager {

    private final Activity activity;

    public FullScreenManager(Activity activity) {
        this.activity = activity;
    }
}
