/*
 * Runs a self-rescheduling tick on a main-thread Handler. Each tick calls getPosition, which
 * either reuses a recent fix or registers this service with every enabled provider and arms a
 * one-minute stopListening timeout. The first accurate fix ends listening and goes to
 * sendPosition. sendPosition updates the running distance in the preferences, broadcasts the
 * position locally and queues the HTTP upload on a single background thread. previous links
 * consecutive sends, so bearing, distance and any derived speed come from that pair;
 * onStartCommand restarts the loop and onDestroy cancels timers and listeners.
 */
package vallatra.gpstracking;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.vallatra.fleetmanager.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Tracking service started and stopped by GpsTrackingFragment. Right away and then every
 * "intervalInMinutes" (prefs "com.websmithing.gpstracker.prefs") it takes a position: the last
 * known fix if under 5 minutes old, otherwise fresh updates until one is accurate to 500 m (given
 * up after a minute). Each position adds to "totalDistanceInMeters", is broadcast locally as
 * "location_send_event" (String extras lat, lon, bearing, speed, time), and is uploaded by a GET
 * to the upload website of the settings ("defaultUploadWebsite", else R.string.default_upload_website)
 * with query parameters latitude, longitude, speed, bearing, distance, time (epoch ms), imei,
 * sessionid and appid. The outcome is kept as HTML in lastServerResponse and announced by the
 * broadcast "org.example.selfhostedgpstracker", whose same-named extra is the upload address.
 */
public class SelfHostedGPSTrackerService extends Service implements LocationListener {
    /**
     * Set on the upload thread after every attempt, success or failure, just before the completion
     * broadcast, so a receiver of that broadcast can read it; null until the first upload
     * finishes.
     */
    public static String lastServerResponse;

    /**
     * 5 minutes in ms (300000): a last known fix older than this is not reused, and live updates
     * are requested instead.
     */
    private static final long REFRESH_TIME = 1000 * 60 * 5;
    /**
     * Meters; onLocationChanged only accepts fixes whose reported accuracy is strictly below this.
     */
    private static final float MINIMUM_ACCURACY = 500.0f;
    /**
     * 60000 ms: both the listening timeout and the unit for the interval preference.
     */
    private static final long ONE_MIN = 1000 * 60;

    /**
     * Created on the thread that constructs the service, so ticks and the timeout posted through
     * it run on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * One worker thread: uploads run one at a time, in the order the positions were sent.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private LocationManager locationManager;
    /**
     * True while this service is registered with the LocationManager; lets stopUpdates skip
     * removeUpdates when nothing was requested.
     */
    private boolean listening = false;
    // the last position sent, for bearing, distance and speed
    private Location previous;

    /**
     * Reschedules itself after each position request and reads the interval afresh each time, so a
     * changed preference applies from the next tick; e.g. 10 minutes gives 600000 ms.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            getPosition();
            int minutes = prefs().getInt("intervalInMinutes", 10);
            handler.postDelayed(this, minutes * ONE_MIN);
        }
    };

    /**
     * Timeout posted by getPosition: if no fix under 500 m arrived within the minute, it drops the
     * listeners and nothing is sent for this tick.
     */
    private final Runnable stopListening = new Runnable() {
        @Override
        public void run() {
            stopUpdates();
        }
    };

    private SharedPreferences prefs() {
        return getSharedPreferences("com.websmithing.gpstracker.prefs", Context.MODE_PRIVATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started service only; binding is not supported.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Removing the pending tick first keeps a second start from running two parallel loops;
        // the new loop begins immediately.
        handler.removeCallbacks(tick);
        handler.post(tick);
        // If the process is killed, the system does not restart the service by itself.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cancels the next tick and the listening timeout; shutdown lets already queued uploads
        // finish but accepts no new ones.
        handler.removeCallbacks(tick);
        stopUpdates();
        executor.shutdown();
        super.onDestroy();
    }

    private void getPosition() {
        Location last = LocationUpdateService.lastKnownLocation(this);
        // A recent enough fix is sent directly, without touching the providers.
        if (last != null && System.currentTimeMillis() - last.getTime() < REFRESH_TIME) {
            sendPosition(last);
            return;
        }
        try {
            // Registers for each enabled provider with a 5 s minimum interval and no minimum
            // distance; any of them can deliver the accepted fix.
            for (String provider : locationManager.getProviders(true)) {
                locationManager.requestLocationUpdates(provider, 5000, 0, this);
                listening = true;
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        // Restarting the timeout keeps an earlier pending one from cutting this request short.
        handler.removeCallbacks(stopListening);
        handler.postDelayed(stopListening, ONE_MIN);
    }

    private void stopUpdates() {
        if (listening) {
            locationManager.removeUpdates(this);
            listening = false;
        }
        // Also cancels the timeout, since either a fix arrived or the service is ending.
        handler.removeCallbacks(stopListening);
    }

    @Override
    public void onLocationChanged(Location location) {
        // E.g. 480 m is accepted and ends listening; 500 m is ignored, and listening continues
        // until a better fix or the timeout.
        if (location.getAccuracy() < MINIMUM_ACCURACY) {
            // Stopping before sending keeps later callbacks from other providers from sending a
            // second position.
            stopUpdates();
            sendPosition(location);
        }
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

    private void sendPosition(final Location location) {
        SharedPreferences settings = prefs();
        SharedPreferences.Editor editor = settings.edit();
        float bearing = 0f;
        double speed = location.hasSpeed() ? location.getSpeed() : 0;
        float totalDistance = settings.getFloat("totalDistanceInMeters", 0f);
        // There is no predecessor on the very first position ever, nor on the first after the
        // service was recreated with previous null; in those cases bearing, distance and derived
        // speed are skipped, and the flag is written false once.
        if (settings.getBoolean("firstTimeGettingPosition", true) || previous == null) {
            editor.putBoolean("firstTimeGettingPosition", false);
        } else {
            bearing = previous.bearingTo(location);
            float distance = previous.distanceTo(location);
            totalDistance += distance;
            // Speed is derived only when the provider gave none and time moved forward: meters
            // times 1000 over elapsed ms gives m/s, e.g. 120 m in 60000 ms gives 2.0 m/s.
            if (!location.hasSpeed() && location.getTime() > previous.getTime()) {
                speed = distance * 1000.0 / (location.getTime() - previous.getTime());
            }
        }
        // Held in memory only; the accumulated distance is what survives in the preferences.
        previous = location;
        editor.putFloat("totalDistanceInMeters", totalDistance);
        // apply writes in the background, while the in-memory preferences already hold the new
        // total.
        editor.apply();

        // Display time in the device's default format; the upload uses the raw epoch ms instead.
        String time = DateFormat.getDateTimeInstance().format(new Date(location.getTime()));
        Intent local = new Intent("location_send_event");
        local.putExtra("lat", String.valueOf(location.getLatitude()));
        local.putExtra("lon", String.valueOf(location.getLongitude()));
        local.putExtra("bearing", String.valueOf(bearing));
        local.putExtra("speed", String.valueOf(speed));
        local.putExtra("time", time);
        LocalBroadcastManager.getInstance(this).sendBroadcast(local);

        final String website = settings.getString("defaultUploadWebsite", getString(R.string.default_upload_website));
        // appendQueryParameter encodes each value; the distance uses Locale.US so its decimal
        // separator is a dot, e.g. 1234.56 becomes 1234.6. imei is read from a different
        // preferences file than the other values.
        final String url = Uri.parse(website).buildUpon()
                .appendQueryParameter("latitude", String.valueOf(location.getLatitude()))
                .appendQueryParameter("longitude", String.valueOf(location.getLongitude()))
                .appendQueryParameter("speed", String.valueOf(speed))
                .appendQueryParameter("bearing", String.valueOf(bearing))
                .appendQueryParameter("distance", String.format(Locale.US, "%.1f", totalDistance))
                .appendQueryParameter("time", String.valueOf(location.getTime()))
                .appendQueryParameter("imei", getSharedPreferences("MyPrefsFile", 0).getString("imei", ""))
                .appendQueryParameter("sessionid", settings.getString("sessionID", ""))
                .appendQueryParameter("appid", settings.getString("appID", ""))
                .build().toString();
        // Summary for the response text, built here because the upload runs later on the worker
        // thread.
        final String sent = "lat " + location.getLatitude() + ", lon " + location.getLongitude() + ", " + time;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String response;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    try {
                        // 30 s to connect and 30 s per read; a timeout lands in the catch as a
                        // failed upload.
                        connection.setConnectTimeout(30000);
                        connection.setReadTimeout(30000);
                        // getInputStream throws on HTTP error statuses, so those also count as
                        // failed uploads.
                        BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        StringBuilder reply = new StringBuilder();
                        try {
                            // Lines are joined without separators, so a multi-line reply becomes
                            // one run of HTML.
                            for (String l; (l = in.readLine()) != null; ) {
                                reply.append(l);
                            }
                        } finally {
                            in.close();
                        }
                        response = "<b>Sent</b> " + sent + "<br>Server: " + reply;
                    } finally {
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    response = "<b>Upload failed</b> (" + website + "): " + e;
                }
                lastServerResponse = response;
                Intent done = new Intent("org.example.selfhostedgpstracker");
                // setPackage limits delivery to receivers inside this app.
                done.setPackage(getPackageName());
                done.putExtra("org.example.selfhostedgpstracker", website);
                sendBroadcast(done);
            }
        });
    }
}
