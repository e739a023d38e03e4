// Stand-in for kobakei's RateThisApp (library not served): counts launches from the first one, and once the app
// has been launched 10 times or first launched 7 days ago asks the user to rate it (Rate now opens the store
// page; Later starts the count again; No thanks stops asking).
package com.kobakei.ratethisapp;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class RateThisApp {
    private static final String PREFS = "RateThisApp";
    private static final int LAUNCH_TIMES = 10;
    private static final long INSTALL_DAYS_MS = 7L * 24 * 60 * 60 * 1000;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void onStart(Context context) {
        SharedPreferences p = prefs(context);
        SharedPreferences.Editor e = p.edit();
        if (!p.contains("install_date")) e.putLong("install_date", System.currentTimeMillis());
        e.putInt("launch_times", p.getInt("launch_times", 0) + 1).apply();
    }

    public static boolean showRateDialogIfNeeded(Context context) {
        SharedPreferences p = prefs(context);
        boolean due = p.getInt("launch_times", 0) >= LAUNCH_TIMES
                || System.currentTimeMillis() - p.getLong("install_date", System.currentTimeMillis()) >= INSTALL_DAYS_MS;
        if (p.getBoolean("opt_out", false) || !due) return false;
        new AlertDialog.Builder(context)
                .setTitle("Rate this app")
                .setMessage("If you enjoy using this app, please take a moment to rate it. Thanks for your support!")
                .setPositiveButton("Rate now", (d, w) -> {
                    p.edit().putBoolean("opt_out", true).apply();
                    try {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
                    } catch (ActivityNotFoundException ignored) {
                    }
                })
                .setNeutralButton("Later", (d, w) -> p.edit().remove("install_date").putInt("launch_times", 0).apply())
                .setNegativeButton("No, thanks", (d, w) -> p.edit().putBoolean("opt_out", true).apply())
                .show();
        return true;
    }
}
