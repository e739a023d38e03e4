/*
 * Robolectric tests of the vehicle detail screen and the track replay it opens. Most tests start
 * from openVehicle, which signs in as admin, taps a named row of the vehicle list and follows to
 * TabbedActivity. Small helpers then read list rows, the map, the toolbar badge and the recorded
 * server requests. The trip tests chain tripsOf, getTrack and drawTrips: open the trips panel,
 * pick a day, fetch trips, check rows and open TracksMapActivity. The replay there is driven by
 * advancing the main looper clock with idle. Other tests cover the ten-second reload, the sliding
 * panels, closing an alarm, a tapped push notification and the camera video grid.
 */
package vallatra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.wunderlist.slidinglayer.SlidingLayer;
import com.vallatra.fleetmanager.R;

import org.junit.Test;
import androidx.test.platform.app.InstrumentationRegistry;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import com.google.firebase.messaging.RemoteMessage;
import firebase.MyFirebaseMessagingService;

import cn.pedant.SweetAlert.SweetAlertDialog;

import org.telegram.messenger.ApplicationLoader;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import vallatra.activity.MainDrawerActivity;
import vallatra.activity.TabbedActivity;
import vallatra.activity.TracksMapActivity;
import vallatra.classes.Track_Fat_Points;
import vallatra.classes.Vehicle;
import vallatra.classes.VehicleTrack;
import vallatra.fragment.MapFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VehicleDetailTest extends AppTest {

    /** Signed in as the admin, taps the named row of the vehicle list and follows to the detail screen. */
    private TabbedActivity openVehicle(String name) {
        MainDrawerActivity main = launchAdmin();
        // drops the answered permission prompt from the started activities
        while (shadowOf((Application) context).getNextStartedActivity() != null) ;
        ListView list = main.findViewById(R.id.vehicleListView);
        // The rows arrive after the screen is up, so the adapter is awaited before it is read.
        waitFor("vehicle rows", 15000, () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        ListAdapter adapter = list.getAdapter();
        // Every row whose vehicle name matches is clicked. getView with a null convertView builds
        // a fresh row view, and clicking it runs whatever listener the adapter set on that view.
        for (int i = 0; i < adapter.getCount(); i++)
            if (name.equals(((Vehicle) adapter.getItem(i)).getName()))
                adapter.getView(i, null, list).performClick();
        return follow(TabbedActivity.class, 10000);
    }

    private GoogleMap map(TabbedActivity detail) {
        // The Google map sits inside the map page fragment and is reached through its child
        // fragment manager. getMapAsync delivers the map through a callback, so a one-element
        // array carries it out of the lambda. The wait also requires a marker, so callers can
        // safely index get(0).
        MapFragment page = (MapFragment) detail.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        SupportMapFragment mapPage = (SupportMapFragment) page.getChildFragmentManager().findFragmentById(R.id.mapView);
        GoogleMap[] map = new GoogleMap[1];
        mapPage.getMapAsync(m -> map[0] = m);
        waitFor("map", 5000, () -> map[0] != null && !map[0].getMarkers().isEmpty());
        return map[0];
    }

    /**
     * Collects each row's text for the given view id, recording an empty string for any hidden
     * view so blank cells can be asserted by position. For example, a five-row status list with
     * hidden values at rows 1 and 3 yields "" at indices 1 and 3.
     */
    private static List<String> texts(ListView list, int id) {
        List<String> out = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView t = adapter.getView(i, null, list).findViewById(id);
            out.add(t.getVisibility() == View.VISIBLE ? t.getText().toString() : "");
        }
        return out;
    }

    private void tapMenu(TabbedActivity detail, int id) {
        // Calls onOptionsItemSelected directly with the toolbar's menu item instead of clicking
        // the toolbar view.
        Toolbar toolbar = detail.findViewById(R.id.toolbar);
        detail.onOptionsItemSelected(toolbar.getMenu().findItem(id));
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String title(TabbedActivity detail) {
        // The action bar title view is looked up by an id from the spotlight library's resources.
        return text(detail, com.wooplr.spotlight.R.id.action_bar_title);
    }

    private static String badge(TabbedActivity detail) {
        // The badge view inside the notification item's action view is found by name at runtime
        // through getIdentifier. It holds the alarm count as text.
        Toolbar toolbar = detail.findViewById(R.id.toolbar);
        View action = toolbar.getMenu().findItem(R.id.menu_notification).getActionView();
        int id = detail.getResources().getIdentifier("menu_badge", "id", detail.getPackageName());
        return ((TextView) action.findViewById(id)).getText().toString();
    }

    /**
     * Counts recorded requests that contain every given fragment, so a path and a query part can
     * be matched together. The checked exception from serverRequests is rethrown unchecked, so
     * this can be called inside waitFor lambdas.
     */
    private static long asked(String... parts) {
        try {
            return serverRequests().stream().filter(r -> Arrays.stream(parts).allMatch(r::contains)).count();
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    @Test
    public void detailShowsTitleMapStatusAndAlarms() {
        TabbedActivity detail = openVehicle("SGX 1234A");
        // The title joins the plate and the driver name with a dash.
        assertEquals("SGX 1234A - Tan Ah Kow", title(detail));
        assertEquals("SGX 1234A", map(detail).getMarkers().get(0).getTitle());
        ListView status = detail.findViewById(R.id.gridView1);
        // Names and values are compared position by position. Engine and Immobilizer have hidden
        // value text, hence the empty strings, and row 3 shows the Immobilizer state through its
        // on/off icon.
        assertEquals(List.of("DriverName", "Engine", "Speed", "Immobilizer", "iccid"), texts(status, R.id.statusName));
        assertEquals(List.of("Tan Ah Kow", "", "60 km/h", "", "8965012345678901234"), texts(status, R.id.statusValue));
        assertEquals(View.VISIBLE, status.getAdapter().getView(3, null, status).findViewById(R.id.on_off_icon).getVisibility());
        ListView alarms = detail.findViewById(R.id.alarmList);
        assertEquals(List.of("Speeding", "Harsh Braking"), texts(alarms, R.id.eventNameText));
        String stamp = text(detail, R.id.timeStamp);
        // The timestamp depends on the current time, so only its shape is checked: two digits, two
        // digits, a four-digit year, then 12-hour time with AM or PM.
        assertTrue(stamp, stamp.matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d [AP]M"));
        assertEquals("2", badge(detail));

        // closing the screen ends its location updates
        Object tracker = ReflectionHelpers.getField(detail, "fusedLocationService");
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(lm).getLocationUpdateListeners().contains(tracker));
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(detail);
        assertFalse(shadowOf(lm).getLocationUpdateListeners().contains(tracker));
    }

    @Test
    public void everyTenSecondsTheVehicleIsReloadedAndTheMarkerFollows() throws Exception {
        // Together these fragments identify the update poll for vehicle 501 with the immobilizer
        // flag set.
        String[] poll = {"/Vehicle/GetUpdates?vehicleIds=501&", "getImmoblizerStatus=true"};
        // Counted before opening, so the opening load and the timed reload each add one: from 4,
        // the wait needs at least 6.
        long before = asked(poll);
        TabbedActivity detail = openVehicle("SGX 1234A");
        Marker marker = map(detail).getMarkers().get(0);
        LatLng first = marker.getPosition();
        // The marker must both have moved and sit exactly at the vehicle's reloaded lat/lon,
        // proving it follows the new data rather than just changing.
        waitFor("reload after 10 s", 25000, () -> asked(poll) >= before + 2 && !marker.getPosition().equals(first)
                && marker.getPosition().equals(new LatLng(detail.getVehicle().getLat(), detail.getVehicle().getLon())));
        // After the reload the status list still has five rows and the badge still counts two
        // alarms.
        assertEquals(5, ((ListView) detail.findViewById(R.id.gridView1)).getAdapter().getCount());
        assertEquals("2", badge(detail));
    }

    @Test
    public void menuItemsOpenAndCloseTheirPanels() {
        TabbedActivity detail = openVehicle("SGX 1234A");
        SlidingLayer layer = detail.findViewById(R.id.slidingLayer1);
        View status = detail.findViewById(R.id.statusLayout), alarms = detail.findViewById(R.id.alarmLayout),
                trips = detail.findViewById(R.id.trackLayout), overlay = detail.findViewById(R.id.overlayBackground);
        // Each toolbar item opens the sliding layer with its own panel and hides the panel shown
        // before; the overlay is visible while the layer is open.
        tapMenu(detail, R.id.menu_info);
        assertTrue(!layer.isClosed() && status.getVisibility() == View.VISIBLE && overlay.getVisibility() == View.VISIBLE);
        tapMenu(detail, R.id.menu_notification);
        assertTrue(!layer.isClosed() && alarms.getVisibility() == View.VISIBLE && status.getVisibility() == View.GONE);
        tapMenu(detail, R.id.menu_track);
        assertTrue(!layer.isClosed() && trips.getVisibility() == View.VISIBLE && alarms.getVisibility() == View.GONE);
        // Tapping the item of the panel already open closes the layer and hides the overlay.
        tapMenu(detail, R.id.menu_track);
        assertTrue(layer.isClosed() && overlay.getVisibility() == View.GONE);
        tapMenu(detail, R.id.menu_track);
        assertTrue(!layer.isClosed());
        // A touch-down on the overlay at (1,1) closes the layer as well.
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(layer.isClosed());
    }

    private TabbedActivity tripsOf(String name, int dayRadio) {
        // Returns the detail screen after a trip fetch has ended, either with the trip list filled
        // or with an error alert shown.
        TabbedActivity detail = openVehicle(name);
        tapMenu(detail, R.id.menu_track);
        detail.findViewById(dayRadio).performClick();
        getTrack(detail);
        return detail;
    }

    private void getTrack(TabbedActivity detail) {
        ListView trips = detail.findViewById(R.id.trackList);
        // The adapter is cleared first so the wait can tell a new answer from an earlier list. The
        // previous latest dialog is kept so that only a newly shown error alert counts.
        trips.setAdapter(null);
        Dialog before = ShadowDialog.getLatestDialog();
        detail.findViewById(R.id.getTrackButton).performClick();
        // The wait ends on either outcome, a fresh adapter or a new SweetAlert of error type, so
        // callers must check which one happened.
        waitFor("trip answer", 10000, () -> trips.getAdapter() != null
                || ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof SweetAlertDialog
                && ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getAlerType() == SweetAlertDialog.ERROR_TYPE);
    }

    @Test
    public void getTrackListsTheTripsOfTheChosenDay() {
        TabbedActivity detail = tripsOf("SGX 1234A", R.id.todayRadio);
        ListView trips = detail.findViewById(R.id.trackList);
        assertEquals(List.of("Jurong Port, Singapore", "Shenton Way, Singapore"), texts(trips, R.id.locationText));
        detail.findViewById(R.id.yesterdayRadio).performClick();
        getTrack(detail);
        assertEquals(List.of("Pasir Panjang Terminal, Singapore"), texts(trips, R.id.locationText));
        // For a custom date, the picker is set to two days back and confirmed. idle(0) runs the
        // posted work before the fetch. That day has no trips, so the fetch shows No Trip Found
        // and hides the list.
        detail.findViewById(R.id.customRadio).performClick();
        detail.findViewById(R.id.selectedDateTextView).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -2);
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        getTrack(detail);
        assertEquals("No Trip Found", ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getTitleText());
        assertEquals(View.GONE, trips.getVisibility());
    }

    @Test
    public void checkedTripsMakeTheTotals() {
        TabbedActivity detail = tripsOf("SGX 1234A", R.id.todayRadio);
        ListView trips = detail.findViewById(R.id.trackList);
        // Trip distances are in metres, and the totals show them in kilometres with two decimals:
        // 12340 m reads 12.34 KM.
        double first = ((VehicleTrack) trips.getAdapter().getItem(0)).getTotalDistance(),
                second = ((VehicleTrack) trips.getAdapter().getItem(1)).getTotalDistance();
        // Checking only the second trip makes its distance the total. The idle total reads 00h 50m
        // here and again with both trips checked.
        trips.getAdapter().getView(1, null, trips).findViewById(R.id.tripCheck).performClick();
        assertEquals(String.format("%.2f KM", second / 1000), text(detail, R.id.totalDistanceText));
        assertEquals("00h 50m", text(detail, R.id.totalIdleTimeText));
        CheckBox all = detail.findViewById(R.id.tripAllCheck);
        // With one of the two trips checked the all box stays clear; checking the other trip sets
        // it.
        assertTrue(!all.isChecked());
        trips.getAdapter().getView(0, null, trips).findViewById(R.id.tripCheck).performClick();
        assertEquals(String.format("%.2f KM", (first + second) / 1000), text(detail, R.id.totalDistanceText));
        assertTrue(all.isChecked());
        // Clicking the all box unchecks every trip and the total falls back to a dash. The
        // select-all toggle re-checks them once the looper runs.
        all.performClick();
        assertEquals("-", text(detail, R.id.totalDistanceText));
        detail.findViewById(R.id.selectAllTrackToggle).performClick();
        idle(0);
        assertEquals(String.format("%.2f KM", (first + second) / 1000), text(detail, R.id.totalDistanceText));
        assertEquals("00h 50m", text(detail, R.id.totalIdleTimeText));
    }

    private TracksMapActivity drawTrips(TabbedActivity detail, int... rows) {
        // Checks the given rows in order, then taps draw track and follows to the replay screen.
        ListView trips = detail.findViewById(R.id.trackList);
        for (int row : rows)
            trips.getAdapter().getView(row, null, trips).findViewById(R.id.tripCheck).performClick();
        detail.findViewById(R.id.drawTrackButton).performClick();
        return follow(TracksMapActivity.class, 10000);
    }

    private static GoogleMap trackMap(TracksMapActivity replay) {
        // Uses the same callback-to-array pattern as map, but idle(0) runs the pending delivery at
        // once instead of waiting for markers.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) replay.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        idle(0);
        return map[0];
    }

    @Test
    public void drawTrackFetchesTheCheckedTripsAndOpensTheReplay() throws Exception {
        TabbedActivity detail = tripsOf("SGX 1234A", R.id.todayRadio);
        TracksMapActivity replay = drawTrips(detail, 1);
        // The fetched track is kept on the ApplicationLoader. One checked trip yields one entry
        // with 7 track points and 2 fat points.
        List<Track_Fat_Points> fetched = ((ApplicationLoader) replay.getApplication()).getTrackFatPointList();
        assertEquals(1, fetched.size());
        assertEquals(7, fetched.get(0).getTrackPoints().size());
        assertEquals(2, fetched.get(0).getFatPoints().size());
        // Exactly one POST batch request for vehicle 501 was sent for the checked trip; the replay
        // shows that trip's start and end times.
        assertEquals(1, asked("POST ", "/track/GetTrackDataBatch?", "vehicleId=501"));
        assertEquals("09:00:00", text(replay, R.id.startTimeText));
        assertEquals("09:50:00", text(replay, R.id.endTimeText));
    }

    @Test
    public void trackReplayDrawsTheTripsAndPlaysThem() {
        TabbedActivity detail = tripsOf("SGX 1234A", R.id.todayRadio);
        TracksMapActivity replay = drawTrips(detail, 0, 1);
        GoogleMap map = trackMap(replay);
        // With both trips drawn, the map holds four polylines and three circles whose radii appear
        // in this order.
        assertEquals(4, map.getPolylines().size());
        assertEquals(List.of(100.0, 250.0, 500.0), map.getCircles().stream().map(Circle::getRadius).collect(Collectors.toList()));
        Marker start = marker(map, "Start"), end = marker(map, "Destination");
        assertEquals(new LatLng(1.2966, 103.7764), start.getPosition());
        assertEquals(new LatLng(1.276, 103.845), end.getPosition());
        Menu menu = ((Toolbar) replay.findViewById(R.id.toolbar)).getMenu();
        SeekBar seek = replay.findViewById(R.id.speedBar);
        // Play starts a timed animation. Advancing the looper 1500 ms brings up the vehicle
        // marker, and a further 600 ms must move it.
        menu.performIdentifierAction(R.id.menu_play, 0);
        idle(1500);
        Marker vehicle = marker(map, "SGX 1234A");
        LatLng at = vehicle.getPosition();
        idle(600);
        assertTrue(!vehicle.getPosition().equals(at));
        // Pause freezes both the marker and the seek bar across 3 s of looper time.
        menu.performIdentifierAction(R.id.menu_pause, 0);
        at = vehicle.getPosition();
        int progress = seek.getProgress();
        idle(3000);
        assertEquals(at, vehicle.getPosition());
        assertEquals(progress, seek.getProgress());
        // The second pause tap comes before the two forwards, after which 7 s of looper time
        // brings the seek bar to its maximum.
        menu.performIdentifierAction(R.id.menu_pause, 0);
        menu.performIdentifierAction(R.id.menu_forward, 0);
        menu.performIdentifierAction(R.id.menu_forward, 0);
        idle(7000);
        assertEquals(seek.getMax(), seek.getProgress());
        assertEquals(end.getPosition(), vehicle.getPosition()); // Forward mid-leg carries it no further
        // At the end, the progress time equals the trip's end time shown earlier.
        assertEquals("09:50:00", text(replay, R.id.progressTimeText));
        // A forward after the end and then stop removes the vehicle marker and shows Start again.
        // Stop also hides the speed controls and switches the menu back to Play.
        menu.performIdentifierAction(R.id.menu_forward, 0);
        menu.performIdentifierAction(R.id.menu_stop, 0);
        assertTrue(start.isVisible() && !map.getMarkers().contains(vehicle));
        assertEquals(View.GONE, replay.findViewById(R.id.speedControlLayout).getVisibility());
        assertTrue(menu.findItem(R.id.menu_play).isVisible() && !menu.findItem(R.id.menu_stop).isVisible());
    }

    private static Marker marker(GoogleMap map, String title) {
        // The first marker with the given title wins. If none matches, the test fails with the
        // markers present.
        for (Marker m : map.getMarkers()) if (title.equals(m.getTitle())) return m;
        throw new AssertionError("no marker " + title + " in " + map.getMarkers());
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by the given time and runs every task due by then;
        // idle(0) runs only the tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void closingAnAlarmClosesTheEventOnTheServer() throws Exception {
        // This vehicle has a single Idling alarm, so closing it must leave the list empty.
        TabbedActivity detail = openVehicle("SGY 5678B");
        tapMenu(detail, R.id.menu_notification);
        ListView alarms = detail.findViewById(R.id.alarmList);
        assertEquals(List.of("Idling"), texts(alarms, R.id.eventNameText));
        alarms.getAdapter().getView(0, null, alarms).findViewById(R.id.action_delete).performClick();
        SweetAlertDialog confirm = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Close Alarm", confirm.getTitleText());
        // The SweetAlert confirm button id is resolved by name at runtime.
        confirm.findViewById(detail.getResources().getIdentifier("confirm_button", "id", detail.getPackageName())).performClick();
        waitFor("row removed", 10000, () -> alarms.getAdapter().getCount() == 0);
        // serverState exposes what the test server recorded. The closed event carries the alarm's
        // id and the signed-in user's id, as Long values, so the int user id is widened before
        // comparing.
        Map<String, Object> closed = ((List<Map<String, Object>>) serverState("closedEvents")).get(0);
        assertEquals(7003L, closed.get("EventId"));
        assertEquals((long) prefs().getInt("user_id", 0), closed.get("ClosedBy"));
        Vehicle shown = detail.getVehicle();
        // Waits for the periodic reload to replace the vehicle object, then checks the closed
        // alarm did not return and the second notification item is visible.
        waitFor("next refresh", 20000, () -> detail.getVehicle() != shown);
        assertEquals(0, alarms.getAdapter().getCount());
        assertTrue(((Toolbar) detail.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_notification2).isVisible());
    }

    @Test
    public void tappedVehiclePushOpensTheDetailOfThatVehicle() {
        MainDrawerActivity main = launchAdmin();
        // The push payload names vehicle 501 with its plate, position, address and alert text.
        Map<String, String> data = new HashMap<>(Map.of("pushType", "0", "vehicleId", "501", "viewId", "1",
                "vehicleName", "SGX 1234A", "lat", "1.2966", "lng", "103.7764", "alert", "Speeding",
                "address", "Ayer Rajah Expressway", "title", "Vehicle alert"));
        // The messaging service is built and handed the message directly. It posts a notification
        // whose content intent is the one a tap would deliver.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage("fcm", data, null));
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent tap = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        // onNewIntent is protected on Activity, so it is called by reflection on the running main
        // screen, which must then start the detail screen.
        ReflectionHelpers.callInstanceMethod(main, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, tap));
        TabbedActivity detail = follow(TabbedActivity.class, 10000);
        assertEquals("SGX 1234A", map(detail).getMarkers().get(0).getTitle());
        ListView alarms = detail.findViewById(R.id.alarmList);
        // The title and alarms are checked only once the alarm list has reached two rows.
        waitFor("vehicle loaded", 10000, () -> alarms.getAdapter().getCount() == 2);
        assertEquals("SGX 1234A - Tan Ah Kow", title(detail));
        assertEquals(List.of("Speeding", "Harsh Braking"), texts(alarms, R.id.eventNameText));
    }

    private static List<String> cells(GridView grid) {
        // Returns each grid cell's camera name, or an empty string where the no-camera text is
        // visible.
        List<String> out = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            out.add(cell.findViewById(R.id.noCameraTextView).getVisibility() == View.VISIBLE ? ""
                    : ((TextView) cell.findViewById(R.id.textview_book_name)).getText().toString());
        }
        return out;
    }

    @Test
    public void mapPageShowsTheVehiclesCameraVideos() throws Exception {
        TabbedActivity detail = openVehicle("SGX 1234A");
        GridView grid = detail.findViewById(R.id.videoGridView);
        waitFor("videos", 10000, () -> grid.getVisibility() == View.VISIBLE);
        // The camera request is sent with serverId 1 and user_id 501.
        assertTrue(asked("/camera/GetForUser?serverId=1&user_id=501") > 0);
        assertEquals(List.of("Front camera", "Cabin camera"), cells(grid));
        assertEquals(2, grid.getNumColumns());
        // Tapping a cell narrows the grid to that camera in one column. Tapping the remaining cell
        // restores both cameras in two columns.
        grid.getAdapter().getView(1, null, grid).performClick();
        idle(100);
        assertEquals(List.of("Cabin camera"), cells(grid));
        assertEquals(1, grid.getNumColumns());
        grid.getAdapter().getView(0, null, grid).performClick();
        assertEquals(List.of("Front camera", "Cabin camera"), cells(grid));
    }

    @Test
    public void drawTrackWithoutTripsOrChecksOpensNoReplay() throws Exception {
        TabbedActivity detail = openVehicle("SGX 1234A");
        tapMenu(detail, R.id.menu_track);
        // With no trips loaded, draw track shows a plain AlertDialog; the expected message ends
        // with a space.
        detail.findViewById(R.id.drawTrackButton).performClick();
        assertEquals("No trip Found ", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        getTrack(detail);
        // After trips are fetched but none checked, draw track still sends one more batch request,
        // yet no activity starts.
        long batches = asked("/track/GetTrackDataBatch");
        detail.findViewById(R.id.drawTrackButton).performClick();
        // The dialog shown by the click is taken as the progress dialog and awaited until it
        // closes.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor("track data answer", 10000, () -> !progress.isShowing());
        assertEquals(batches + 1, asked("/track/GetTrackDataBatch"));
        idle(100);
        assertEquals(null, shadowOf((Application) context).getNextStartedActivity());
    }
}
