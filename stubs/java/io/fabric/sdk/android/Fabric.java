// Stand-in for Fabric (no Fabric service in this host): starting kits needs nothing here.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private Fabric() {}

    public static Fabric with(Context context, Kit... kits) { return new Fabric(); }
}
