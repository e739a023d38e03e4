// Stand-in for Crashlytics (Fabric; no crash-report service in this host): the user name and log lines go to
// Android's log.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static String userName;

    public static void setUserName(String name) { userName = name; }

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, (userName == null ? "" : "[" + userName + "] ") + msg);
    }
}
