/*
 * Robolectric tests against the replacement server. They cover the APSG screen's live totals,
 * per-geofence rows, hourly list, five-minute refresh and share actions, compared with sums over
 * the server's "apsg" state. They also cover the tracking settings screen that starts and stops
 * SelfHostedGPSTrackerService, and LocationServiceOld and LocationUpdateService_, whose $FRCMD
 * lines are read back from the server. Positions come from the shadow LocationManager through
 * fix(), and the device ID comes from the shadow TelephonyManager, set before each test.
 */
package vallatra;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.vallatra.fleetmanager.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalTime;
import java.util.Date;
import java.util.List;
import java.util.Map;

import vallatra.activity.MainDrawerActivity;
import vallatra.fragment.APSGFragment;
import vallatra.gpstracking.LocationServiceOld;
import vallatra.gpstracking.LocationUpdateService_;
import vallatra.gpstracking.SelfHostedGPSTrackerActivity;
import vallatra.gpstracking.SelfHostedGPSTrackerService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 11: APSG vehicle counts (APSGFragment in the main screen) and GPS position reporting. */
public class ApsgGpsTest extends AppTest {
    /**
     * Device ID reported by the shadow TelephonyManager; the tests expect it in the tracker's user
     * field, in stored positions and in every $FRCMD line.
     */
    private static final String IMEI = "356938035643809";

    @Before
    public void device() {
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
    }

    private ShadowApplication app() {
        return shadowOf((Application) context);
    }

    /** Shows MainDrawerActivity's own APSGFragment in its frame_container, as its sibling screens are shown; its feeds are still on their way. */
    private APSGFragment showApsg(MainDrawerActivity main) throws Exception {
        // The fragment is a private field, so it is read by reflection and placed in the content
        // frame directly instead of being reached through the drawer.
        Field field = MainDrawerActivity.class.getDeclaredField("apsgFragment");
        field.setAccessible(true);
        APSGFragment apsg = (APSGFragment) field.get(main);
        main.getSupportFragmentManager().beginTransaction().replace(main.getContentFrame(), apsg).commitNow();
        return apsg;
    }

    /** Waits until the Live tab shows the server's current total and today's peak; gives the peak hour. */
    private int awaitCounts(MainDrawerActivity main) throws Exception {
        long[] totals = hourlyTotals();
        int hour = LocalTime.now().getHour(), peak = 0;
        // The peak is the hour from 0 to now with the largest total, and the earliest hour wins on
        // ties because of the strict >; for example, totals 3, 7, 7 at hours 0 to 2 give peak 1.
        for (int h = 1; h <= hour; h++) if (totals[h] > totals[peak]) peak = h;
        String total = String.valueOf(totals[hour]), peakCount = String.valueOf(totals[peak]);
        waitFor("APSG counts " + total + ", peak " + peakCount, 15000, () ->
                total.equals(((TextView) main.findViewById(R.id.totalVehicle)).getText().toString())
                        && peakCount.equals(((TextView) main.findViewById(R.id.peakHourVehicles)).getText().toString()));
        return peak;
    }

    @SuppressWarnings("unchecked")
    private static long[] hourlyTotals() throws Exception {
        // Each geofence entry carries a 24-slot _Hourly list; summing slot by slot gives the total
        // across all geofences for each hour of the day.
        long[] totals = new long[24];
        for (Map<String, Object> g : (List<Map<String, Object>>) serverState("apsg"))
            for (int h = 0; h < 24; h++)
                totals[h] += ((Number) ((List<Object>) g.get("_Hourly")).get(h)).longValue();
        return totals;
    }

    /**
     * Counts lines that contain the fragment anywhere; used for request paths and $FRCMD bodies
     * alike.
     */
    private static int count(List<String> lines, String part) {
        int n = 0;
        for (String l : lines) if (l.contains(part)) n++;
        return n;
    }

    @SuppressWarnings("unchecked")
    private static List<String> received() {
        try {
            // Loads the server class through the system class loader, the one AppTest starts it in
            // outside Robolectric's sandbox, so the same static state is read.
            Class<?> server = ClassLoader.getSystemClassLoader().loadClass("fleetserver.FleetServer");
            return (List<String>) server.getMethod("receivedLines").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private Location fix(double lat, double lon) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Enables GPS and stores the fix, stamped with the current time, as that provider's last
        // known location; callers may change the returned object and store it again.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAltitude(15);
        l.setAccuracy(10);
        l.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
        return l;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void liveTabShowsServerCountsAndRefreshesEveryFiveMinutes() throws Exception {
        MainDrawerActivity main = launchAdmin();
        showApsg(main);
        int peak = awaitCounts(main), hour = LocalTime.now().getHour();
        ViewGroup rows = main.findViewById(R.id.geofencesLayout);
        assertEquals(2, rows.getChildCount());
        assertEquals("Eastern Anchorage", ((TextView) rows.getChildAt(0).findViewById(R.id.geofenceName)).getText().toString());
        assertEquals("SC JETTY", ((TextView) rows.getChildAt(1).findViewById(R.id.geofenceName)).getText().toString());
        List<Map<String, Object>> apsg = (List<Map<String, Object>>) serverState("apsg");
        long jetty = 0;
        // Several entries can share a JETTY name, so the expected row count sums their
        // current-hour slots.
        for (Map<String, Object> g : apsg)
            if (g.get("Geofence").toString().contains("JETTY"))
                jetty += ((Number) ((List<Object>) g.get("_Hourly")).get(hour)).longValue();
        assertEquals(String.valueOf(jetty), ((TextView) rows.getChildAt(1).findViewById(R.id.geofenceCount)).getText().toString());
        // The peak hour number is parsed as HH and shown in 12-hour form; for example, 14 gives
        // 02:00 PM.
        assertEquals(new SimpleDateFormat("hh:mm a").format(new SimpleDateFormat("HH").parse(String.valueOf(peak))),
                ((TextView) main.findViewById(R.id.peakHour)).getText().toString());
        String today = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
        assertTrue(serverRequests().contains("GET api.fleetfeed.example/v1/ApsgFeed/GetHourly?date=" + today));

        // Counts the GetCurrent requests made so far, then moves the looper clock ahead five
        // minutes; only a new request after that proves the timer fired.
        int before = count(serverRequests(), "/ApsgFeed/GetCurrent");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        waitFor("the 5-minute refresh", 10000, () -> {
            try {
                return count(serverRequests(), "/ApsgFeed/GetCurrent") > before;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void historicalTabListsTodaysHourlyCounts() throws Exception {
        MainDrawerActivity main = launchAdmin();
        showApsg(main);
        // the Past tab is open before the hourly feed arrives: its rows come with the feed
        ((ViewGroup) main.findViewById(R.id.tabHost)).getChildAt(1).performClick();
        long[] totals = hourlyTotals();
        int hour = LocalTime.now().getHour();
        // Rows run from hour 0 to the current hour, so there are hour + 1 of them, and the last
        // one is checked against the server's total for that hour.
        String last = String.format("%02d:00   %d vehicles", hour, totals[hour]);
        waitFor("hourly rows up to " + last, 15000, () -> {
            ListView list = main.findViewById(R.id.historicalList);
            // isShown confirms that the Past tab is the one displayed, not merely that the list
            // exists.
            return list != null && list.isShown() && list.getAdapter().getCount() == hour + 1 && last.equals(list.getAdapter().getItem(hour));
        });
        assertEquals("00:00   " + totals[0] + " vehicles", ((ListView) main.findViewById(R.id.historicalList)).getAdapter().getItem(0));
    }

    @Test
    public void shareButtonAndMenuSendTheCurrentTotal() throws Exception {
        MainDrawerActivity main = launchAdmin();
        showApsg(main);
        awaitCounts(main);
        String total = ((TextView) main.findViewById(R.id.totalVehicle)).getText().toString();
        main.findViewById(R.id.shareButton).performClick();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.menu_share, 0);
        // The button and the menu item each start one chooser; both are checked in start order for
        // the same subject and total.
        for (int i = 0; i < 2; i++) {
            Intent chooser = app().getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("Total Vehicles in APSG now", send.getStringExtra(Intent.EXTRA_SUBJECT));
            assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(total + ". "));
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void trackingSettingsStartAndStopTheServiceAndLogTheReply() throws Exception {
        MainDrawerActivity main = launchAdmin();
        // as the drawer's tracking item (ADMIN_TRACKING) does
        main.startActivity(new Intent(main, SelfHostedGPSTrackerActivity.class));
        SelfHostedGPSTrackerActivity tracker = follow(SelfHostedGPSTrackerActivity.class, 5000);
        assertEquals("Tracking Settings", tracker.getSupportActionBar().getTitle().toString());
        assertEquals(IMEI, ((TextView) tracker.findViewById(R.id.txtUserName)).getText().toString());
        RadioButton thirty = tracker.findViewById(R.id.i5);
        assertEquals("30 min", thirty.getText().toString());
        // Selects the 30-minute interval, which is checked later as intervalInMinutes 30.
        thirty.performClick();
        ((TextView) tracker.findViewById(R.id.txtWebsite)).setText("http://maps.fleet.example/gpstracker/update");
        fix(1.3521, 103.8198);
        tracker.findViewById(R.id.trackingButton).performClick();

        SharedPreferences prefs = context.getSharedPreferences("com.websmithing.gpstracker.prefs", 0);
        assertTrue(prefs.getBoolean("currentlyTracking", false));
        assertEquals(30, prefs.getInt("intervalInMinutes", 0));
        assertEquals(36, prefs.getString("sessionID", "").length());
        assertEquals("http://maps.fleet.example/gpstracker/update", prefs.getString("defaultUploadWebsite", ""));
        // The click only queues the service start; the test builds and starts that service itself,
        // since Robolectric does not run started services.
        Intent started = app().getNextStartedService();
        assertEquals(SelfHostedGPSTrackerService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(SelfHostedGPSTrackerService.class, started).create().startCommand(0, 1);
        TextView log = tracker.findViewById(R.id.logTextView);
        // Waits for the server's reply in the activity's log, then checks that the log begins with
        // the sent coordinates.
        waitFor("server reply in the log", 10000, () -> log.getText().toString().contains("Position recorded (1 in this session)"));
        assertTrue(log.getText().toString().startsWith("Sent lat 1.3521, lon 103.8198"));
        List<Map<String, Object>> positions = (List<Map<String, Object>>) serverState("trackerPositions");
        assertEquals(1, positions.size());
        assertTrue(serverRequests().stream().anyMatch(r -> r.contains(" maps.fleet.example/gpstracker/update?")));
        // The stored position must carry the session ID saved in the prefs, the device ID and the
        // exact coordinates.
        assertEquals(prefs.getString("sessionID", ""), positions.get(0).get("SessionId"));
        assertEquals(IMEI, positions.get(0).get("Imei"));
        assertEquals(1.3521, (Double) positions.get(0).get("Latitude"), 1e-9);
        assertEquals(103.8198, (Double) positions.get(0).get("Longitude"), 1e-9);

        // A second click turns tracking off: the service is stopped, the flag is cleared and the
        // button shows tracking_is_off.
        tracker.findViewById(R.id.trackingButton).performClick();
        assertEquals(SelfHostedGPSTrackerService.class.getName(), app().getNextStoppedService().getComponent().getClassName());
        assertTrue(!prefs.getBoolean("currentlyTracking", true));
        assertEquals(tracker.getString(R.string.tracking_is_off), ((TextView) tracker.findViewById(R.id.trackingButton)).getText().toString());
    }

    @Test
    public void locationServiceOldSendsEachFixAndKeepsTheDailyFile() throws Exception {
        launchAdmin();
        fix(1.335, 104.02);
        // Notes how many lines were received before, so only lines sent by this service are looked
        // at.
        int before = received().size();
        Robolectric.buildService(LocationServiceOld.class, new Intent(context, LocationServiceOld.class)).create().startCommand(0, 1);
        // The fix goes out at once, then the newest fix again at each countdown of intervalInMinutes (10) minutes.
        waitFor("first $FRCMD line", 10000, () -> received().size() > before);
        // the same line as LocationUpdateService: minutes always with two digits before the point
        String first = received().get(before);
        // 1.335 is 1° 20.1′ and 104.02 is 104° 1.2′, written as degrees followed by two-digit
        // minutes: 120.10000 and 10401.20000.
        assertTrue(first, first.startsWith("$FRCMD," + IMEI + ",_SendMessage,120.10000,N,10401.20000,E,15.0,"));
        File day = new File(new File(Environment.getExternalStorageDirectory(), "Report Files"),
                new SimpleDateFormat("yyyy_MM_dd").format(new Date()) + ".txt");
        assertTrue(new String(Files.readAllBytes(day.toPath())).contains("120.10000,N,10401.20000,E"));
        // a minute later it has not been sent again: the interval is in minutes, not seconds
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // Gives any send triggered by the one-minute advance time to finish before counting;
        // settle also drains queued AsyncTasks.
        Thread.sleep(2000);
        settle();
        assertEquals(1, count(received(), "_SendMessage,120.10000,N,10401.20000,E,15.0,"));

        // 1.3048 is 1° 18.288′ and 103.8318 is 103° 49.908′, which gives 118.28800 and
        // 10349.90800; the ten-minute advance lets the countdown send it.
        fix(1.3048, 103.8318);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        waitFor("second $FRCMD line", 20000, () -> count(received(), "_SendMessage,118.28800,N,10349.90800,E,15.0,") > 0);

        // south and west of zero, below one degree: unsigned minutes and the hemisphere letters
        fix(-0.5, -78.5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        // -0.5 is 0° 30′ S and -78.5 is 78° 30′ W, which gives 030.00000,S and 7830.00000,W.
        waitFor("southern $FRCMD line", 20000, () -> count(received(), "_SendMessage,030.00000,S,7830.00000,W,15.0,") > 0);

        // the last fix is over five minutes old: the round asks for fresh fixes and takes the first,
        // although it is less exact than the one sent before (its age keeps the countdown from sending it)
        Location moved = fix(1.25, 103.75);
        // Backdating by six minutes makes the fix stale. It is stored again for GPS and for the
        // passive provider, and after the ten-minute advance simulateLocation delivers it as the
        // fresh fix the round asked for.
        moved.setTime(System.currentTimeMillis() - 6 * 60 * 1000);
        moved.setAccuracy(50);
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, moved);
        shadowOf(lm).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, moved);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        shadowOf(lm).simulateLocation(moved);
        // 1.25 is 1° 15′ and 103.75 is 103° 45′, which gives 115.00000 and 10345.00000.
        waitFor("fresh $FRCMD line", 20000, () -> count(received(), "_SendMessage,115.00000,N,10345.00000,E,15.0,") > 0);
    }

    @Test
    public void locationUpdateServiceSendsThePosition() throws Exception {
        launchAdmin();
        fix(1.3644, 103.9915);
        LocationUpdateService_.intent(context).start();
        // intent(...).start() only queues the start; the queued intent is used to build and start
        // the service directly.
        Intent started = app().getNextStartedService();
        Robolectric.buildService(LocationUpdateService_.class, started).create().startCommand(0, 1);
        // 1.3644 is 1° 21.864′ and 103.9915 is 103° 59.49′; exactly one matching line is expected.
        waitFor("$FRCMD line", 10000, () -> count(received(), "$FRCMD," + IMEI + ",_SendMessage,121.86400,N,10359.49000,E,15.0,") == 1);
    }
}
