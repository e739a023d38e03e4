// Stand-in for Google Play services maps (not usable in this host): told when a GoogleMap is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
