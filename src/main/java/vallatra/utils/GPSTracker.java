/*
 * The constructor registers the tracker with each enabled provider and seeds the position from the
 * providers' last known fixes. For an Activity context it also watches the app's activity
 * lifecycle, so it can unregister when that activity dies. Afterwards onLocationChanged and
 * getLocation both route through store, so the instance field and the shared values in Constants
 * change together. getLocation falls back to the last known fixes only while no fix has been
 * stored.
 */
package vallatra.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

/**
 * Device position from Android's LocationManager (GPS and network providers). Every fix is also
 * stored in Constants.currentLocation / current_lat / current_lon. The updates stop when the
 * activity that created the tracker is destroyed.
 */
public class GPSTracker implements LocationListener {

    /**
     * Providers are asked for updates no more often than every 10 s and only after 10 m of
     * movement.
     */
    private static final long MIN_TIME_MS = 10000;
    private static final float MIN_DISTANCE_M = 10;

    private final Context context;
    private final LocationManager locationManager;
    private Location location;

    public GPSTracker(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Registers nothing when both providers are off.
        if (canGetLocation()) {
            try {
                for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
                    if (locationManager.isProviderEnabled(provider)) {
                        // Callbacks are delivered on the main thread, whatever thread builds the
                        // tracker.
                        locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this, Looper.getMainLooper());
                    }
                }
            } catch (SecurityException e) {
                // location permission not granted: only getLocation() stays null
            }
        }
        // Fills location and Constants right away from the last known fixes, if there are any.
        getLocation();
        // With a non-Activity context no lifecycle callback is registered, so nothing here removes
        // the updates.
        if (context instanceof Activity) {
            ((Activity) context).getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                public void onActivityDestroyed(Activity activity) {
                    // Callbacks arrive for every activity of the app; only the creating one ends
                    // tracking, and the callback then unregisters itself.
                    if (activity == GPSTracker.this.context) {
                        locationManager.removeUpdates(GPSTracker.this);
                        activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                    }
                }
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
                public void onActivityStarted(Activity activity) { }
                public void onActivityResumed(Activity activity) { }
                public void onActivityPaused(Activity activity) { }
                public void onActivityStopped(Activity activity) { }
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
            });
        }
    }

    /** True when the GPS or the network provider is switched on. */
    public boolean canGetLocation() {
        return locationManager != null
                && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /** The latest fix, or null when none is known yet. */
    public Location getLocation() {
        // Once a fix is stored, the last known fixes are no longer consulted; later fixes arrive
        // only through onLocationChanged.
        if (location == null && locationManager != null) {
            try {
                Location gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                Location network = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                Location best = gps;
                // Takes the newer of the two: e.g. GPS at time 1000 and network at 2000 gives
                // network, while equal times keep GPS. A missing GPS fix falls back to network,
                // which may also be null.
                if (best == null || (network != null && network.getTime() > best.getTime())) {
                    best = network;
                }
                if (best != null) {
                    store(best);
                }
            } catch (SecurityException e) {
                // no permission: no position
            }
        }
        return location;
    }

    /** Asks the user to switch on location in the system settings. */
    public void showSettingsAlert() {
        new AlertDialog.Builder(context)
                .setTitle("GPS settings")
                .setMessage("Location is not enabled. Do you want to go to the settings menu?")
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * The one place that writes the position, keeping the field and Constants in step.
     */
    private void store(Location newLocation) {
        location = newLocation;
        Constants.currentLocation = newLocation;
        Constants.current_lat = newLocation.getLatitude();
        Constants.current_lon = newLocation.getLongitude();
    }

    @Override
    public void onLocationChanged(Location newLocation) {
        store(newLocation);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
