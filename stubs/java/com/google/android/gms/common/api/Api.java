// Stand-in for Google Play services base (not usable in this host): names a services API a client asks for.
package com.google.android.gms.common.api;

public final class Api {
    private final String name;

    public Api(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
