// Stand-in for Google Play services maps (not usable in this host): the visible part of the map, worked out
// from the camera and the map view's size on a Web Mercator world 256 dp wide at zoom 0.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final VisibleRegion region;

    Projection(GoogleMap map) {
        LatLng t = map.getCameraPosition().target;
        double scale = 256 * Math.pow(2, map.getCameraPosition().zoom);
        double halfW = map.widthDp() / scale / 2, halfH = map.heightDp() / scale / 2, y = mercatorY(t.latitude);
        double west = halfW >= 0.5 ? -180 : t.longitude - halfW * 360, east = halfW >= 0.5 ? 179.999999 : t.longitude + halfW * 360;
        region = new VisibleRegion(new LatLngBounds(new LatLng(latitude(y + halfH), west), new LatLng(latitude(y - halfH), east)));
    }

    public VisibleRegion getVisibleRegion() { return region; }

    /** 0 at the top edge of the world, 1 at the bottom. */
    static double mercatorY(double lat) {
        double s = Math.sin(Math.toRadians(Math.max(-85.05113, Math.min(85.05113, lat))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    static double latitude(double mercatorY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * Math.max(0, Math.min(1, mercatorY))))));
    }
}
