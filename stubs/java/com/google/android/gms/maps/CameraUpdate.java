// Stand-in for Google Play services maps (not usable in this host): a camera move, worked out against the map's
// current camera and size when the app applies it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    interface Move { CameraPosition apply(GoogleMap map, CameraPosition from); }

    final Move move;

    CameraUpdate(Move move) { this.move = move; }
}
