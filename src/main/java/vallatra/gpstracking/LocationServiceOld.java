/*
 * Runs a foreground service that repeatedly gets a device location from the fused location
 * provider and reports it. onStartCommand starts tracking once, which connects a GoogleApiClient.
 * onConnected, and each expiry of the repeating countdown, either reuse a last known fix younger
 * than five minutes or request fresh updates for one minute, and onLocationChanged keeps the most
 * accurate fix of that round. sendLocationDataToWebsite turns a fix into degree-and-decimal-minute
 * text, broadcasts it locally, appends a log line to a dated file on external storage and sends
 * one command line over a TCP socket through ClientAsyncTask. The fields location, mLastLocation,
 * firstPoint, speed and currentlyProcessingLocation carry state between these callbacks.
 */
package vallatra.gpstracking;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.vallatra.fleetmanager.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import vallatra.activity.MainDrawerActivity;
import vallatra.utils.Constants;

import timber.log.Timber;

/**
 * Registers itself as the location listener and as both connection listeners of the client built
 * in startTracking, so every fused-provider callback arrives on this one instance.
 */
public class LocationServiceOld extends Service implements LocationListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = "LocationServiceOld";

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is driven only through start
        // requests and onStartCommand.
        return null;
    }

    SensorManager mySensorManager;
    SensorEventListener mySensorEventListener;
    /**
     * Repeating report clock created in onCreate; it restarts itself in onFinish, and onDestroy
     * cancels it.
     */
    CountDownTimer countdownTimer;
    Activity locationActivity;
    Context context;

    @Override
    public void onCreate() {
        super.onCreate();

        defaultUploadWebsite = getString(R.string.default_upload_website);

        SharedPreferences sp = getSharedPreferences("com.websmithing.gpstracker.prefs", Context.MODE_PRIVATE);
        // time * 60 is computed as an int and then widened by the 1000L factor, so a stored 2
        // gives a 120 000 ms countdown.
        int time = sp.getInt("intervalInMinutes", 10);

        context = this;

        // The stored value is in minutes. The default 10 gives a 600 000 ms countdown, and onTick
        // does nothing.
        countdownTimer = new CountDownTimer(time * 60 * 1000L, 1000) {
            public void onTick(long millisUntilFinished) {

            }

            // Makes the same choice as onConnected. A fix 4 minutes old is younger than
            // REFRESH_TIME and is sent as is, while a fix 6 minutes old, or none, starts a
            // one-minute round of fresh updates.
            public void onFinish() {
                Location location = fusedLocationProviderApi.getLastLocation(
                        googleApiClient);
                Timber.d("on location changed 88 location service:" + location);
                // getTime is the fix's wall-clock time in ms, so the difference is the fix's age.
                if (location != null && System.currentTimeMillis() - location.getTime() < REFRESH_TIME) {
                    Timber.d("on location changed 00");
                    Timber.d("on location changed 11:" + Constants.currentLocation);
                    // Kept in the shared location field, which onLocationChanged uses as its
                    // accuracy baseline.
                    LocationServiceOld.this.location = location;
                    sendLocationDataToWebsite(LocationServiceOld.this.location);
                } else {
                    // request fresh updates and stop them again after one minute; the round
                    // starts with no fix, so the first one it gets is accepted
                    LocationServiceOld.this.location = null;
                    fusedLocationProviderApi.requestLocationUpdates(
                            googleApiClient,
                            locationRequest,
                            LocationServiceOld.this);

                    // One single-thread scheduler is made per round, only to run
                    // stopLocationUpdates after ONE_MIN (60 000 ms).
                    ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(1);
                    scheduledExecutorService.schedule(new Runnable() {
                        @Override
                        public void run() {
                            stopLocationUpdates();
                        }
                    }, 1 * ONE_MIN, TimeUnit.MILLISECONDS);
                    // shutdown still lets the delayed task run, because a scheduled pool by
                    // default executes delayed tasks already queued, and the thread then ends.
                    scheduledExecutorService.shutdown();
                }

                // Restarting here makes the timer periodic: the next expiry comes a full interval
                // after this one, whether or not the fresh-update round has finished.
                countdownTimer.start();
            }
        }.start();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand:" + currentlyProcessingLocation);
        // The flag makes repeated start commands do nothing while it is set.
        // sendLocationDataToWebsite clears it, and so does onLocationChanged when a fix is too
        // inaccurate, so a later start command would rebuild the client.
        if (!currentlyProcessingLocation) {
            currentlyProcessingLocation = true;
            startTracking();
        }

        // START_NOT_STICKY tells the system not to recreate the service after killing it unless
        // start intents are still pending.
        return START_NOT_STICKY;
    }

    private String defaultUploadWebsite;
    private boolean currentlyProcessingLocation = false;
    private LocationRequest locationRequest;
    private GoogleApiClient googleApiClient;
    private FusedLocationProviderApi fusedLocationProviderApi = LocationServices.FusedLocationApi;

    /**
     * 300 000 ms: the largest age of a last known fix that is reused instead of requesting fresh
     * updates.
     */
    private final static long REFRESH_TIME = 1000 * 60 * 5;
    /**
     * Accuracy radius in metres, as returned by getAccuracy; a fix below it ends the round.
     */
    private final static float MINIMUM_ACCURACY = 500.0f;
    private final static long ONE_MIN = 1000 * 60;
    private static final long FASTEST_INTERVAL = 5000; /* 5 secs */
    private static final long INTERVAL = 1000 * 30; /* 30 sec */

    /**
     * Builds the request, replaces any earlier client and connects the new one, then moves the
     * service to the foreground. Removing updates is guarded by isConnected.
     */
    private void startTracking() {
        Log.d(TAG, "startTracking");

        locationRequest = LocationRequest.create();


        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(INTERVAL);
        locationRequest.setFastestInterval(FASTEST_INTERVAL);
        if (googleApiClient != null) {
            if (googleApiClient.isConnected()) {
                stopLocationUpdates();
            }
            googleApiClient.disconnect();
        }
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();


        if (googleApiClient != null) {
            // connect returns at once; the result arrives later through onConnected or
            // onConnectionFailed.
            googleApiClient.connect();
        }

        Intent notificationIntent = new Intent(getApplicationContext(), MainDrawerActivity.class);

        // ACTION_MAIN with CATEGORY_LAUNCHER plus CLEAR_TOP and SINGLE_TOP make a tap bring back
        // an existing MainDrawerActivity at the top of its task instead of stacking a new one.
        notificationIntent.setAction(Intent.ACTION_MAIN);

        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |

                Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),

                0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification  = new Notification.Builder(getApplicationContext())
                 .setContentTitle("Fleet Manager")
                 .setContentText("Tracking")
                 .setSmallIcon(R.drawable.ic_tracking)
                 .setWhen(System.currentTimeMillis())
                 .setContentIntent(pendingIntent)
                 .setAutoCancel(true)
                 .build();

        SharedPreferences settings = getSharedPreferences("MyPrefsFile", 0);
        String imeistr = settings.getString("imei", "");

        // startForeground with id 1337 shows the notification for as long as the service stays in
        // the foreground state.
        startForeground(1337, notification);

    }

    private float xAccel;
    private float yAccel;
    private float zAccel;
    private float xPreviousAccel;
    private float yPreviousAccel;
    private float zPreviousAccel;
    private boolean firstUpdate = true;
    private final float shakeThreshold = 0.5f; // m/S**2
    private boolean shakeInitiated = false;
    /**
     * Set by the shake timer below and only logged in sendLocationDataToWebsite.
     */
    boolean isShaking = false;
    /**
     * Anonymous listener whose own countdownTimer field hides the service's field, so
     * executeShakeAction never touches the periodic report timer.
     */
    private final SensorEventListener mSensorListener = new SensorEventListener() {
        final Handler handler = new Handler();
        Runnable runnable;
        CountDownTimer countdownTimer;
        boolean isRunning = false;

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {

        }

        // True when at least two of the three axes changed by more than shakeThreshold since the
        // previous reading. Deltas 0.6, 0.7 and 0.1 pass through X and Y; deltas 0.9, 0.2 and 0.1
        // do not.
        private boolean isAccelerationChanged() {
            float deltaX = Math.abs(xPreviousAccel - xAccel);
            float deltaY = Math.abs(yPreviousAccel - yAccel);
            float deltaZ = Math.abs(zPreviousAccel - zAccel);
            return (deltaX > shakeThreshold && deltaY > shakeThreshold) ||
                    (deltaX > shakeThreshold && deltaZ > shakeThreshold) ||
                    (deltaY > shakeThreshold && deltaZ > shakeThreshold);
        }

        // On the first reading, previous and current get the same values, so the first deltas are
        // zero on every axis. Afterwards the old current values become the previous ones.
        private void updateAccelParameters(float xNewAccel, float yNewAccel, float zNewAccel) {
            if(firstUpdate) {
                xPreviousAccel = xNewAccel;
                yPreviousAccel = yNewAccel;
                zPreviousAccel = zNewAccel;
                firstUpdate = false;
            }
            else {
                xPreviousAccel = xAccel;
                yPreviousAccel = yAccel;
                zPreviousAccel = zAccel;
            }

            xAccel = xNewAccel;
            yAccel = yNewAccel;
            zAccel = zNewAccel;
        }

        private void executeShakeAction() {



            // Cancelling a running timer first means repeated shakes restart the 30-second window,
            // so an older timer cannot clear the flag early.
            if (isRunning) countdownTimer.cancel();

            // keep the device flagged as shaking for 30 seconds
            countdownTimer = new CountDownTimer(30 * 1000, 1 * 1000) {

                public void onTick(long millisUntilFinished) {
                    // The flags are set again on every tick, so isShaking reads true from the
                    // first tick until onFinish.
                    isRunning = true;
                    isShaking = true;
                    Timber.d("count down timer on tick:" + isShaking);
                }

                public void onFinish() {
                    isRunning = false;
                    isShaking = false;
                    Timber.d("count down timer on finish:" + isShaking);

                }
            }.start();
        }

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
        }
    };


    @Override
    public void onDestroy() {
        // The timer is cancelled first so no later onFinish reaches a disconnected client; updates
        // are removed only while connected.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        if (googleApiClient != null) {
            if (googleApiClient.isConnected()) {
                stopLocationUpdates();
            }
            googleApiClient.disconnect();
        }
        super.onDestroy();
    }

    /**
     * Previously sent fix, used as the origin for the next bearing; it stays null until the first
     * send.
     */
    private Location firstPoint = null;

    @Override
    public void onLocationChanged(Location location) {

        Timber.d("on location changed location service:" + Constants.currentLocation);
        // only accept an update that is more accurate than the one this round already has
        if (this.location == null || location.getAccuracy() < this.location.getAccuracy()) {
            this.location = location;


            // Distance in metres over seconds, used only when the fix carries no speed
            // of its own.
            if (mLastLocation != null) {
                // A fix 150 m from the previous one and 30 000 ms later gives 150 / 30.0 = 5 m/s.
                // Dividing by 1000.0 keeps the seconds fractional.
                speed = location.distanceTo(mLastLocation) / ((location.getTime() - mLastLocation.getTime()) / 1000.0);
            }
            if (location.hasSpeed()) {
                speed = location.getSpeed();
            }

            // Only accepted fixes become mLastLocation, and it persists across rounds, so the next
            // estimate may span a whole reporting interval.
            mLastLocation = location;

            // A fix with a 120 m radius is sent at once, while one of 800 m waits for a better
            // update or for the one-minute stop.
            if (this.location.getAccuracy() < MINIMUM_ACCURACY) {

                // accurate enough: stop updates and send this location
                fusedLocationProviderApi.removeLocationUpdates(googleApiClient, this);
                sendLocationDataToWebsite(location);
            } else {
                // not accurate enough yet, keep listening for updates
                currentlyProcessingLocation = false;
            }
        }
    }
    private Location mLastLocation;
    private Location location;

    /**
     * Rounds to whole arc-seconds, splits them into degrees, minutes and seconds, then recombines
     * them as decimal degrees with the sign and adds a hemisphere letter. Latitude 12.5 gives
     * 45000 s, then 12, 30 and 0, and returns "12.5N"; -12.5 returns "-12.5S".
     */
    public static String getFormattedLocationInDegree(double coordinate, boolean isLatitude) {
        try {
            int seconds = (int) Math.round(coordinate * 3600);
            int degrees = seconds / 3600;
            seconds = Math.abs(seconds % 3600);
            int minutes = seconds / 60;
            seconds %= 60;
            String direction;
            if (isLatitude) {
                direction = coordinate >= 0 ? "N" : "S";
            } else {
                direction = coordinate >= 0 ? "E" : "W";
            }
            return Math.signum(coordinate) * (Math.abs(degrees) + minutes / 60.0 + seconds / 3600.0) + direction;
        } catch (Exception e) {
            // Falls back to the plain coordinate, padded to width 8 with five decimals.
            return "" + String.format("%8.5f", coordinate);
        }
    }

    /**
     * Last speed in m/s: the fix's own speed when it has one, otherwise distance over time. The
     * send thread reads it when it runs, not when it is created.
     */
    double speed;
    boolean firstLoad = true;

    /**
     * Formats the fix on the calling thread, then hands all I/O to a new thread: the log-file
     * append, the local broadcast and a ClientAsyncTask for the socket send.
     */
    protected void sendLocationDataToWebsite(Location location) {
        Timber.d("device shaking:" + isShaking);

        currentlyProcessingLocation = false;

        final float finalLocationBearing;
        // The first sent fix gets bearing 0. Each later one gets bearingTo from the previous sent
        // fix, in degrees east of true north, so a fix due east gives about 90.
        if (firstPoint == null) {
            finalLocationBearing = 0.0f;
            firstPoint = location;
        } else {
            finalLocationBearing = firstPoint.bearingTo(location);
            firstPoint = location;
        }

        // The hemisphere letters follow the coordinate's sign, also below one degree: -0.5 gives "S".
        final String latDegree = location.getLatitude() >= 0 ? "N" : "S";
        final String lonDegrees = location.getLongitude() >= 0 ? "E" : "W";

        double lat_s = Math.abs(location.getLatitude());

        // whole degrees followed by the decimal minutes, always two digits before the point
        int int_part_lat = (int) lat_s;
        double fract_part_lat = lat_s - int_part_lat;
        double minutes_part_lat = fract_part_lat * 60;
        // Latitude 48.8566 gives 48 and 0.8566 * 60 = 51.396; %08.5f pads this to width 8, giving
        // "4851.39600". Locale.US keeps the point as the separator on any device locale.
        final String newLatitude = int_part_lat + String.format(Locale.US, "%08.5f", minutes_part_lat);


        double lon_s = Math.abs(location.getLongitude());

        int int_part_lon = (int) lon_s;
        double fract_part_lon = lon_s - int_part_lon;
        double minutes_part_lon = fract_part_lon * 60;

        // Same split: longitude 2.3522 gives 2 and 21.132, so "221.13200". The degrees are not
        // padded.
        final String newLongitude = int_part_lon + String.format(Locale.US, "%08.5f", minutes_part_lon);
        final double latitude = location.getLatitude();
        final double longitude = location.getLongitude();


        // The thread below captures these effectively final locals.
        final Location finalLocation = location;
        final Thread thread = new Thread(new Runnable() {
            public void run() {


                try {

                    // Hours, minutes, seconds, day and month come from a UTC calendar. MONTH is
                    // zero-based, hence the +1.
                    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    int seconds = cal.get(Calendar.SECOND);
                    int minutes = cal.get(Calendar.MINUTE);
                    int hours = cal.get(Calendar.HOUR_OF_DAY);
                    int month = cal.get(Calendar.MONTH);
                    month += 1;
                    int day = cal.get(Calendar.DATE);
                    DateFormat formatter;
                    formatter = new SimpleDateFormat("yy");
                    // The two-digit year is formatted with the device's default time zone.
                    String year = formatter.format(Calendar.getInstance().getTime());
                    NumberFormat f = new DecimalFormat("00");
                    // DecimalFormat "00" zero-pads, so day 5 and month 3 give "0503", followed by
                    // the two-digit year.
                    String date = f.format(day) + f.format(month) + year;


                    NumberFormat time = new DecimalFormat("00");
                    // 9:05:07 UTC gives "090507".
                    String current_time = time.format(hours) + time.format(minutes) + time.format(seconds);
                    Timber.d("gps gate location lat format" + newLatitude + "," + latDegree + ", lon format:" + newLongitude + "," + lonDegrees + "date:" + date + "time:" + current_time + "bearing:" + finalLocationBearing + "speed:" + speed);



                    SharedPreferences settings = getSharedPreferences("MyPrefsFile", 0);
                    String imeistr = settings.getString("imei", "");

                    finalLocation.getSpeed();


                    // Local broadcast with action "location_send_event". Every extra is a string
                    // (decimal degrees, bearing in degrees, speed in m/s), so receivers must parse
                    // them.
                    Intent intent = new Intent("location_send_event");

                    intent.putExtra("lat", String.valueOf(latitude));
                    intent.putExtra("lon", String.valueOf(longitude));
                    intent.putExtra("bearing", String.valueOf(finalLocationBearing));
                    intent.putExtra("speed", String.valueOf(speed));

                    // Log line: local date-time, then host, port and command line as
                    // Arrays.toString renders them in brackets. Altitude has one decimal, speed
                    // two and bearing one, all in Locale.US. The same command text is built again
                    // for ClientAsyncTask below, so both must be changed together.
                    String logString = String.format(
                            "%s", java.text.DateFormat.getDateTimeInstance().format(new Date())
                                    + "  " + Arrays.toString(new String[]{LocationUpdateService.TRACKING_HOST, String.valueOf(LocationUpdateService.TRACKING_PORT)
                                    , "$FRCMD," + imeistr + ",_SendMessage,"
                                    + newLatitude + "," + latDegree + ","
                                    + newLongitude + "," + lonDegrees + ","
                                    + String.format(Locale.US, "%.1f", location.getAltitude()) + ","
                                    + String.format(Locale.US, "%.2f", speed)
                                    + "," + String.format(Locale.US, "%.1f", finalLocationBearing) + ","
                                    + date + "," + current_time + ".000,1*58"})

                    );


                    // "Report Files" folder on shared external storage; mkdir creates only this
                    // one level, and its result is only logged.
                    File root = new File(Environment.getExternalStorageDirectory(), "Report Files");

                    if (!root.exists()) {
                        boolean dirSuccess = root.mkdir();
                        Timber.d("success make dir" + dirSuccess);
                    }

                    FileWriter gpxwriter = null;
                    try {
                        // One file per local calendar day, named like yyyy_MM_dd.txt and opened
                        // for appending, so each send adds its line and a blank line.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd");
                        String currentDateandTime = sdf.format(new Date());

                        String currentDateandTimeNew = currentDateandTime + ".txt";
                        File gpxfile = new File(root, currentDateandTimeNew);
                        Timber.d("GPS FILE:" + root.getAbsolutePath() + "gpx file:" + gpxfile.getAbsolutePath() + "external:" + Environment.getExternalStorageDirectory().getAbsolutePath());
                        gpxwriter = new FileWriter(gpxfile, true);
                        Timber.d("GPS writter: " + gpxwriter);

                        gpxwriter.append(logString + "\n\n");

                        gpxwriter.flush();
                        gpxwriter.close();
                    } catch (Exception e) {
                    } finally {
                        // Closes the writer when append or flush threw before the close above.
                        if (gpxwriter != null) {
                            try {
                                gpxwriter.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }


                    // Sent after the file write. A failed write is caught inside, so the broadcast
                    // still goes out.
                    LocalBroadcastManager.getInstance(LocationServiceOld.this).sendBroadcast(intent);

                    // Host and port come from LocationUpdateService constants; the port goes as
                    // text and is parsed back in doInBackground.
                    new ClientAsyncTask().execute(LocationUpdateService.TRACKING_HOST, String.valueOf(LocationUpdateService.TRACKING_PORT), "$FRCMD," + imeistr + ",_SendMessage,"
                            + newLatitude + "," + latDegree + ","
                            + newLongitude + "," + lonDegrees + ","
                            + String.format(Locale.US, "%.1f", location.getAltitude()) + ","
                            + String.format(Locale.US, "%.2f", speed)
                            + "," + String.format(Locale.US, "%.1f", finalLocationBearing) + ","
                            + date + "," + current_time + ".000,1*58");


                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        });

        thread.start();

    }

    /**
     * Called on the main thread from onDestroy, startTracking and onConnectionFailed, and on the
     * scheduler thread at the end of a one-minute round.
     */
    private void stopLocationUpdates() {

        fusedLocationProviderApi.removeLocationUpdates(
                googleApiClient,
                this);
    }



    @Override
    public void onConnected(Bundle dataBundle) {
        Log.d(TAG, "onConnected");

        Location location = fusedLocationProviderApi.getLastLocation(
                googleApiClient);
        Timber.d("on location changed 88 location service:" + location);
        if (location != null && System.currentTimeMillis() - location.getTime() < REFRESH_TIME) {
            Timber.d("on location changed 00");
            Timber.d("on location changed 11:" + Constants.currentLocation);
            LocationServiceOld.this.location = location;
            sendLocationDataToWebsite(LocationServiceOld.this.location);
        } else {
            // request fresh updates and stop them again after one minute; the round starts with
            // no fix, so the first one it gets is accepted
            LocationServiceOld.this.location = null;
            fusedLocationProviderApi.requestLocationUpdates(
                    googleApiClient,
                    locationRequest,
                    LocationServiceOld.this);

            ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(1);
            scheduledExecutorService.schedule(new Runnable() {
                @Override
                public void run() {
                    stopLocationUpdates();
                }
            }, 1 * ONE_MIN, TimeUnit.MILLISECONDS);
            scheduledExecutorService.shutdown();
        }


    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    /**
     * Gives up: stopSelf leads to onDestroy, which cancels the timer and disconnects the client.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e(TAG, "onConnectionFailed");
        Timber.d("on connection failed location");
        if (googleApiClient.isConnected()) {
            stopLocationUpdates();
        }
        stopSelf();
    }

    /**
     * Parameters are host, port text and one line to send. The result is the server's first reply
     * line, or null on any caught error or if the server closes without sending a line.
     */
    class ClientAsyncTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {

            try {
                Socket sock = new Socket(params[0], Integer.parseInt(params[1]));
                try {
                    InputStream in = sock.getInputStream();
                    PrintWriter out = new PrintWriter(sock.getOutputStream(), true);
                    // The writer was created with autoflush, so println pushes the line to the
                    // server before the blocking read.
                    out.println(params[2]);
                    // readLine blocks until the server sends a line end or closes the connection.
                    String mesg = new BufferedReader(new InputStreamReader(in)).readLine();
                    sock.close();
                    return mesg;
                } finally {
                    sock.close();
                }

            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (UnknownHostException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;

        }

        @Override
        protected void onPostExecute(String mesg) {
            // Runs on the main thread and only logs the reply, which may be null.
            Timber.d("'server mesg:" + mesg);
        }
    }
}
