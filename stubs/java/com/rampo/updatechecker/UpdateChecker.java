// Stand-in for rampo's UpdateChecker (library not served): it would compare the app's version with its store
// listing after the given number of successful checks; no store is reachable from this host, so a check never
// finds a newer version and nothing is shown.
package com.rampo.updatechecker;

import android.app.Activity;

public class UpdateChecker {
    public UpdateChecker(Activity activity) {}

    public void setSuccessfulChecksRequired(int checks) {}

    public static void start() {}
}
