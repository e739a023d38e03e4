// Stand-in for Google Play services maps (not usable in this host): nothing needs loading before the maps stand-in is used.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {}

    /** Returns ConnectionResult.SUCCESS. */
    public static int initialize(Context context) { return 0; }
}
