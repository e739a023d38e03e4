// Stand-in for Google Play services maps (not usable in this host). It draws nothing: it keeps the markers,
// polylines, circles and camera the app sets, and calls the app's listeners the way the real map does, on the
// main thread: onMapReady, then once "loaded" the first onCameraChange and onMapLoaded; onCameraChange after
// each camera change; an animation's CancelableCallback at its end (onCancel when another move replaces it).
// The perform* methods are the user's touches (marker, info window, map, pan, drag, my-location button), for the host.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    static final float MIN_ZOOM = 2, MAX_ZOOM = 21;

    public interface OnCameraChangeListener { void onCameraChange(CameraPosition position); }
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnInfoWindowClickListener { void onInfoWindowClick(Marker marker); }
    public interface OnMapClickListener { void onMapClick(LatLng point); }
    public interface OnMapLongClickListener { void onMapLongClick(LatLng point); }
    public interface OnMapLoadedCallback { void onMapLoaded(); }
    public interface OnMyLocationButtonClickListener { boolean onMyLocationButtonClick(); }
    public interface CancelableCallback { void onFinish(); void onCancel(); }
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }
    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);
        void onMarkerDrag(Marker marker);
        void onMarkerDragEnd(Marker marker);
    }

    final Handler handler = new Handler(Looper.getMainLooper());
    private final View view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled, loaded, changePosted;
    private int paddingLeft, paddingTop, paddingRight, paddingBottom;
    private Runnable animation;
    private CancelableCallback animationCallback;
    private Marker infoWindowMarker;
    private View infoWindowView;
    private OnCameraChangeListener cameraChangeListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMarkerDragListener markerDragListener;
    private OnMapClickListener mapClickListener;
    private OnMapLongClickListener mapLongClickListener;
    private OnMapLoadedCallback mapLoadedCallback;
    private OnMyLocationButtonClickListener myLocationButtonClickListener;
    private InfoWindowAdapter infoWindowAdapter;

    GoogleMap(View view) { this.view = view; }

    // ---- drawing ----
    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, options);
        polylines.add(polyline);
        return polyline;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(this, options);
        circles.add(circle);
        return circle;
    }

    public void clear() {
        showInfoWindow(null);
        markers.clear();
        polylines.clear();
        circles.clear();
    }

    public void removeMarker(Marker marker) {
        if (marker == infoWindowMarker) showInfoWindow(null);
        markers.remove(marker);
    }

    public void removePolyline(Polyline polyline) { polylines.remove(polyline); }
    public void removeCircle(Circle circle) { circles.remove(circle); }

    /** What is on the map now, in the order it was added. */
    public List<Marker> getMarkers() { return new ArrayList<>(markers); }
    public List<Polyline> getPolylines() { return new ArrayList<>(polylines); }
    public List<Circle> getCircles() { return new ArrayList<>(circles); }

    // ---- camera ----
    public CameraPosition getCameraPosition() { return camera; }

    public Projection getProjection() { return new Projection(this); }

    public void moveCamera(CameraUpdate update) {
        CameraPosition to = target(update);
        cancelAnimation();
        setCamera(to);
    }

    public void animateCamera(CameraUpdate update) { animateCamera(update, 0, null); }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) { animateCamera(update, 0, callback); }

    /** The camera reaches the target after durationMs on the main looper's clock. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        CameraPosition to = target(update);
        cancelAnimation();
        animationCallback = callback;
        animation = () -> {
            animation = null;
            animationCallback = null;
            setCamera(to);
            if (callback != null) callback.onFinish();
        };
        handler.postDelayed(animation, durationMs);
    }

    private CameraPosition target(CameraUpdate update) {
        CameraPosition p = update.move.apply(this, camera);
        return new CameraPosition(p.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, p.zoom)),
                Math.max(0, Math.min(90, p.tilt)), ((p.bearing % 360) + 360) % 360);
    }

    private void cancelAnimation() {
        if (animation == null) return;
        handler.removeCallbacks(animation);
        CancelableCallback callback = animationCallback;
        animation = null;
        animationCallback = null;
        if (callback != null) callback.onCancel();
    }

    private void setCamera(CameraPosition to) {
        if (to.equals(camera)) return;
        camera = to;
        if (changePosted || !loaded) return;
        changePosted = true;
        handler.post(() -> {
            changePosted = false;
            if (cameraChangeListener != null) cameraChangeListener.onCameraChange(camera);
        });
    }

    /** First render: the first camera change and onMapLoaded. */
    void onLoaded() {
        if (loaded) return;
        loaded = true;
        handler.post(() -> {
            if (cameraChangeListener != null) cameraChangeListener.onCameraChange(camera);
            if (mapLoadedCallback != null) mapLoadedCallback.onMapLoaded();
        });
    }

    float density() { return view.getResources().getDisplayMetrics().density; }

    /** Map view size less the padding, in dp (the screen's size before the view is laid out). */
    double widthDp() {
        int w = view.getWidth() > 0 ? view.getWidth() : view.getResources().getDisplayMetrics().widthPixels;
        return Math.max(1, w - paddingLeft - paddingRight) / density();
    }

    double heightDp() {
        int h = view.getHeight() > 0 ? view.getHeight() : view.getResources().getDisplayMetrics().heightPixels;
        return Math.max(1, h - paddingTop - paddingBottom) / density();
    }

    // ---- settings ----
    public int getMapType() { return mapType; }
    public void setMapType(int type) { mapType = type; }
    public UiSettings getUiSettings() { return uiSettings; }

    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
    }

    public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }
    public boolean isMyLocationEnabled() { return myLocationEnabled; }

    /** The newest last-known fix of the device's location providers while the my-location layer is on, else null. */
    public Location getMyLocation() {
        if (!myLocationEnabled) return null;
        LocationManager lm = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : lm.getProviders(true)) {
            Location l = lm.getLastKnownLocation(provider);
            if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
        }
        return best;
    }

    // ---- listeners ----
    public void setOnCameraChangeListener(OnCameraChangeListener l) { cameraChangeListener = l; }
    public void setOnMarkerClickListener(OnMarkerClickListener l) { markerClickListener = l; }
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener l) { infoWindowClickListener = l; }
    public void setOnMarkerDragListener(OnMarkerDragListener l) { markerDragListener = l; }
    public void setOnMapClickListener(OnMapClickListener l) { mapClickListener = l; }
    public void setOnMapLongClickListener(OnMapLongClickListener l) { mapLongClickListener = l; }
    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener l) { myLocationButtonClickListener = l; }
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) { infoWindowAdapter = adapter; }

    /** Called at the first render, or on the main thread soon if the map has already rendered. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
        if (loaded && callback != null) handler.post(callback::onMapLoaded);
    }

    // ---- info window ----
    /** Builds the marker's info window from the adapter (or its title and snippet); null hides it. */
    public void showInfoWindow(Marker marker) {
        infoWindowMarker = marker;
        infoWindowView = null;
        if (marker == null) return;
        if (infoWindowAdapter != null) {
            infoWindowView = infoWindowAdapter.getInfoWindow(marker);
            if (infoWindowView == null) infoWindowView = infoWindowAdapter.getInfoContents(marker);
        }
        if (infoWindowView == null && marker.getTitle() != null) {
            TextView text = new TextView(view.getContext());
            text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
            infoWindowView = text;
        }
        if (infoWindowView == null) infoWindowMarker = null;
    }

    public Marker getInfoWindowMarker() { return infoWindowMarker; }
    public View getInfoWindowView() { return infoWindowView; }

    // ---- the user's touches ----
    /** A tap on a marker: the app's listener, else the default of opening its info window and centring it. */
    public void performMarkerClick(Marker marker) {
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) return;
        marker.showInfoWindow();
        animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
    }

    public void performInfoWindowClick() {
        if (infoWindowMarker != null && infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(infoWindowMarker);
    }

    /** A tap on the map closes the open info window, then reaches the app's listener. */
    public void performMapClick(LatLng point) {
        showInfoWindow(null);
        if (mapClickListener != null) mapClickListener.onMapClick(point);
    }

    /** The user drags the map until the point is in its centre. */
    public void performPan(LatLng point) { moveCamera(CameraUpdateFactory.newLatLng(point)); }

    public void performMapLongClick(LatLng point) {
        if (mapLongClickListener != null) mapLongClickListener.onMapLongClick(point);
    }

    public void performMarkerDrag(Marker marker, LatLng to) {
        if (markerDragListener != null) markerDragListener.onMarkerDragStart(marker);
        marker.setPosition(to);
        if (markerDragListener != null) {
            markerDragListener.onMarkerDrag(marker);
            markerDragListener.onMarkerDragEnd(marker);
        }
    }

    /** The app's listener, else centring on the device location when it is known. */
    public void performMyLocationButtonClick() {
        if (myLocationButtonClickListener != null && myLocationButtonClickListener.onMyLocationButtonClick()) return;
        Location l = getMyLocation();
        if (l != null) animateCamera(CameraUpdateFactory.newLatLng(new LatLng(l.getLatitude(), l.getLongitude())));
    }
}
