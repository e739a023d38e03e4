// Stand-in for Google Play services base (not usable in this host): the stand-ins serve the services the app
// uses (location goes to Android's LocationManager), so they are reported available.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {}

    public static int isGooglePlayServicesAvailable(Context context) { return ConnectionResult.SUCCESS; }
}
