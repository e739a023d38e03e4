// Stand-in for Google Play services maps (not usable in this host): a circle the app drew on a GoogleMap.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Circle {
    private final GoogleMap map;
    private final LatLng center;
    private final double radius;
    private final float strokeWidth;
    private final int fillColor;
    private float zIndex;

    public Circle(GoogleMap map, CircleOptions o) {
        this.map = map;
        center = o.center;
        radius = o.radius;
        strokeWidth = o.strokeWidth;
        fillColor = o.fillColor;
    }

    public LatLng getCenter() { return center; }
    public double getRadius() { return radius; }
    public float getStrokeWidth() { return strokeWidth; }
    public int getFillColor() { return fillColor; }
    public float getZIndex() { return zIndex; }
    public void setZIndex(float zIndex) { this.zIndex = zIndex; }
    public void remove() { map.removeCircle(this); }
}
