// Stand-in for Google Play services location (not usable in this host): receives fixes from FusedLocationApi.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
