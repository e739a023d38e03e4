package vallatra.gpstracking;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import timber.log.Timber;

/**
 * Pushes a position to the tracking server as one "$FRCMD" line over TCP (the protocol of
 * LocationServiceOld). Started through LocationUpdateService_.intent(context).start(), it sends
 * the device's last known position once and stops; updateLocation runs in the background in the
 * generated subclass. LocationServiceOld sends to the same TRACKING_HOST/PORT.
 */
public class LocationUpdateService extends Service {

    /**
     * The tracking server. This is the one place it is set: the JVM/system properties
     * "vallatra.tracking.host" and "vallatra.tracking.port"; without them, the first
     * commit's address 69.64.64.45 and port 30175 (test and start runs set 127.0.0.1).
     */
    public static final String TRACKING_HOST = System.getProperty("vallatra.tracking.host", "69.64.64.45");
    public static final int TRACKING_PORT = Integer.parseInt(System.getProperty("vallatra.tracking.port", "30175"));

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Location last = lastKnownLocation(this);
        if (last != null) {
            updateLocation(last);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * Sends the position with the fix's own bearing and speed; the server's reply is logged.
     */
    void updateLocation(Location location) {
        try {
            Timber.d("tracking server reply:" + send(positionLine(this, location, location.getBearing(), location.getSpeed())));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The newest fix any enabled provider knows, or null (also when location access is denied).
     */
    static Location lastKnownLocation(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            for (String provider : locationManager.getProviders(true)) {
                Location l = locationManager.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return best;
    }

    /**
     * $FRCMD,{imei},_SendMessage,{ddmm.mmmmm},{N|S},{dddmm.mmmmm},{E|W},{altitude},{speed},
     * {bearing},{ddMMyy},{HHmmss}.000,1*58 with the time in UTC; imei is MyPrefsFile "imei".
     * E.g. lat 1.3521, lon 103.8198 gives "121.12600,N,10349.18800,E".
     */
    static String positionLine(Context context, Location location, float bearing, double speed) {
        String imei = context.getSharedPreferences("MyPrefsFile", 0).getString("imei", "");
        SimpleDateFormat date = new SimpleDateFormat("ddMMyy,HHmmss", Locale.US);
        date.setTimeZone(TimeZone.getTimeZone("UTC"));
        return "$FRCMD," + imei + ",_SendMessage,"
                + degreesMinutes(location.getLatitude()) + "," + (location.getLatitude() >= 0 ? "N" : "S") + ","
                + degreesMinutes(location.getLongitude()) + "," + (location.getLongitude() >= 0 ? "E" : "W") + ","
                + String.format(Locale.US, "%.1f,%.2f,%.1f,", location.getAltitude(), speed, bearing)
                + date.format(new Date()) + ".000,1*58";
    }

    // Whole degrees followed by zero-padded decimal minutes, of the absolute value.
    private static String degreesMinutes(double coordinate) {
        double abs = Math.abs(coordinate);
        int degrees = (int) abs;
        return degrees + String.format(Locale.US, "%08.5f", (abs - degrees) * 60);
    }

    /**
     * One connection per line: sends it, reads one reply line (null if the server closes
     * without one) and closes.
     */
    static String send(String line) throws IOException {
        Socket socket = new Socket(TRACKING_HOST, TRACKING_PORT);
        try {
            socket.setSoTimeout(30000);
            new PrintWriter(socket.getOutputStream(), true).println(line);
            return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
        } finally {
            socket.close();
        }
    }
}
