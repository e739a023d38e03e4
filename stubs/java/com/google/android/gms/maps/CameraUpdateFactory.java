// Stand-in for Google Play services maps (not usable in this host): makes camera moves.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {}

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate((map, from) -> position);
    }

    public static CameraUpdate newLatLng(LatLng target) {
        return new CameraUpdate((map, from) -> new CameraPosition(target, from.zoom, from.tilt, from.bearing));
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate((map, from) -> new CameraPosition(target, zoom, from.tilt, from.bearing));
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate((map, from) -> new CameraPosition(from.target, zoom, from.tilt, from.bearing));
    }

    public static CameraUpdate zoomIn() {
        return new CameraUpdate((map, from) -> new CameraPosition(from.target, from.zoom + 1, from.tilt, from.bearing));
    }

    /** Centres the bounds and takes the largest zoom at which they fit the map view less the padding (pixels). */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        // Before the map view is laid out, the stub fits the bounds to the screen size, while the
        // public map throws IllegalStateException for this update until layout.
        return new CameraUpdate((map, from) -> {
            double w = map.widthDp() - 2 * padding / map.density(), h = map.heightDp() - 2 * padding / map.density();
            double dx = (bounds.northeast.longitude - bounds.southwest.longitude + 360) % 360 / 360;
            double dy = Projection.mercatorY(bounds.southwest.latitude) - Projection.mercatorY(bounds.northeast.latitude);
            double zx = dx > 0 ? Math.log(w / (256 * dx)) / Math.log(2) : GoogleMap.MAX_ZOOM;
            double zy = dy > 0 ? Math.log(h / (256 * dy)) / Math.log(2) : GoogleMap.MAX_ZOOM;
            float zoom = (float) Math.max(GoogleMap.MIN_ZOOM, Math.min(GoogleMap.MAX_ZOOM, Math.min(zx, zy)));
            LatLng center = new LatLng(Projection.latitude((Projection.mercatorY(bounds.southwest.latitude)
                    + Projection.mercatorY(bounds.northeast.latitude)) / 2), bounds.southwest.longitude + dx * 180);
            return new CameraPosition(center, zoom, 0, 0);
        });
    }
}
