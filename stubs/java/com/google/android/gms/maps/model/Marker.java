// Stand-in for Google Play services maps (not usable in this host): a marker the app put on a GoogleMap.
// It keeps what the app sets; remove() and the info window go through its map.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/**
 * Keeps every setting in plain fields and passes remove() and the info window to the GoogleMap it
 * was built with; it counts as showing the info window only while that map names this marker.
 */
public final class Marker {
    private static int count;
    private final GoogleMap map;
    private final String id = "m" + count++;
    private LatLng position;
    private String title, snippet;
    private BitmapDescriptor icon;
    private float anchorU, anchorV, rotation, zIndex;
    private boolean flat, visible = true;
    private Object tag;

    public Marker(GoogleMap map, MarkerOptions o) {
        this.map = map;
        position = o.position;
        title = o.title;
        snippet = o.snippet;
        icon = o.icon;
        anchorU = o.anchorU;
        anchorV = o.anchorV;
        rotation = o.rotation;
        flat = o.flat;
    }

    public String getId() { return id; }
    public LatLng getPosition() { return position; }
    public void setPosition(LatLng position) { this.position = position; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getSnippet() { return snippet; }
    public void setSnippet(String snippet) { this.snippet = snippet; }
    public BitmapDescriptor getIcon() { return icon; }
    public void setIcon(BitmapDescriptor icon) { this.icon = icon; }
    public void setAnchor(float u, float v) { anchorU = u; anchorV = v; }
    public float getRotation() { return rotation; }
    public void setRotation(float rotation) { this.rotation = rotation; }
    public void setFlat(boolean flat) { this.flat = flat; }
    public float getZIndex() { return zIndex; }
    public void setZIndex(float zIndex) { this.zIndex = zIndex; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; if (!visible) hideInfoWindow(); }
    public Object getTag() { return tag; }
    public void setTag(Object tag) { this.tag = tag; }

    public void remove() { map.removeMarker(this); }
    public void showInfoWindow() { map.showInfoWindow(this); }
    public void hideInfoWindow() { if (isInfoWindowShown()) map.showInfoWindow(null); }
    public boolean isInfoWindowShown() { return map.getInfoWindowMarker() == this; }

    @Override public String toString() { return "Marker{" + title + " at " + position + "}"; }
}
