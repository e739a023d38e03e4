/*
 * Robolectric tests sign in as the admin and drive three screens through their widgets: the
 * dashboard's summary charts, the vehicle list and the vehicle map overview. Most tests launch the
 * activity and open a drawer item. They then wait, with a time limit, until the screen has been
 * filled from the server's answers, and assert on widget text, chart labels, map markers and the
 * logged requests. A request count taken before a wait lets a test show that polling carried on or
 * stopped. The map helpers read the fragment's private googleMap by reflection and tell markers
 * apart by tag: 1 for vehicles and their labels, 2 for incidents, 3 for cameras and none for a
 * cluster.
 */
package vallatra;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.vallatra.fleetmanager.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import vallatra.activity.MainDrawerActivity;
import vallatra.activity.TabbedActivity;
import vallatra.fragment.VehicleOverviewFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 5: dashboard, vehicle list and vehicle map overview, each from the signed-in admin's start. */
public class VehiclesTest extends AppTest {

    // ---- helpers ----

    /** The device knows where it is (a fix near the centre of Singapore), as the location providers report it. */
    private MainDrawerActivity startAdminHere() {
        // Enables the GPS provider and gives it a last known fix before launch, so the activity
        // has a position to measure each row's distance from.
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(1.3);
        here.setLongitude(103.8);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        return launchAdmin();
    }

    /**
     * Walks from the object's own class up through its superclasses, because getDeclaredField sees
     * only fields declared on that one class. The first class that declares the name wins, so a
     * subclass field hides a same-named one above it. The cast is unchecked, so a wrong T fails at
     * the caller's assignment, not here.
     */
    @SuppressWarnings("unchecked")
    private static <T> T field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(o);
            } catch (NoSuchFieldException ignored) {
            }
        }
        // Reached only when no class in the chain, up to Object, declares the name.
        throw new NoSuchFieldException(name);
    }

    /**
     * Counts each logged request whose text contains the path as a substring, so query strings and
     * longer paths that contain it match too.
     */
    private static int requests(String path) throws Exception {
        int n = 0;
        for (String r : serverRequests())
            if (r.contains(path)) n++;
        return n;
    }

    /**
     * Overwrites on each match, so it returns the last matching request in log order, or null when
     * none matches.
     */
    private static String lastRequest(String path) throws Exception {
        String last = null;
        for (String r : serverRequests())
            if (r.contains(path)) last = r;
        return last;
    }

    /**
     * Null while the chart has no data, so a comparison fails instead of throwing.
     */
    private static List<String> xVals(PieChart chart) {
        return chart.getData() == null ? null : chart.getData().getXVals();
    }

    /** A finger tap at (x, y) inside the view. */
    private static void tap(View v, float x, float y) {
        // Both events share the down time t, and the up event is stamped 50 ms later, so the view
        // sees one short press at one point rather than a drag.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Builds each row afresh from the adapter (null convertView), so rows that are off screen are
     * found too. The first row with the name wins, and null means no row has it.
     */
    private static View row(ListView list, String name) {
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            View row = a.getView(i, null, list);
            if (name.equals(text(row, R.id.vehicleName)))
                return row;
        }
        return null;
    }

    /**
     * Keeps adapter order, which the Trucks check relies on to test the sort.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(text(list.getAdapter().getView(i, null, list), R.id.vehicleName));
        return names;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static Menu toolbarMenu(MainDrawerActivity main) {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * Selects every position whose item equals the name, so with duplicates the last one wins. A
     * name that is absent selects nothing, and the caller's wait then runs out.
     */
    private void selectView(MainDrawerActivity main, String viewName) {
        Spinner spinner = main.findViewById(R.id.view_spinner);
        for (int i = 0; i < spinner.getCount(); i++)
            if (viewName.equals(spinner.getItemAtPosition(i)))
                spinner.setSelection(i);
    }

    /**
     * Five is the vehicle count the default view gives in these tests.
     */
    private VehicleOverviewFragment openMap(MainDrawerActivity main) throws Exception {
        return openMap(main, 5);
    }

    /**
     * Takes the last VehicleOverviewFragment the manager lists, then waits for exactly the
     * expected number of titled vehicle markers, so labels and clusters do not count.
     */
    private VehicleOverviewFragment openMap(MainDrawerActivity main, int vehicles) throws Exception {
        openDrawerItem("Vehicle Map Overview");
        VehicleOverviewFragment f = null;
        for (Fragment x : main.getSupportFragmentManager().getFragments())
            if (x instanceof VehicleOverviewFragment) f = (VehicleOverviewFragment) x;
        // Copied into a final local because the lambda below may capture only effectively final
        // variables.
        final VehicleOverviewFragment map = f;
        waitFor("vehicle markers", 20000, () -> vehicleMarkers(map).size() == vehicles);
        return map;
    }

    /**
     * Wraps the checked reflection exception so the helper can be called inside waitFor lambdas.
     */
    private static GoogleMap map(VehicleOverviewFragment f) {
        try {
            return field(f, "googleMap");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The vehicle markers the cluster renderer put on the map (titled with the vehicle name). */
    private static List<Marker> vehicleMarkers(VehicleOverviewFragment f) {
        // Name labels also carry tag 1 but have no title, so the title check leaves them out. A
        // map that is not ready yet (null) gives an empty list.
        List<Marker> out = new ArrayList<>();
        GoogleMap m = map(f);
        if (m != null)
            for (Marker marker : m.getMarkers())
                if (Integer.valueOf(1).equals(marker.getTag()) && marker.getTitle() != null) out.add(marker);
        return out;
    }

    /**
     * Null when no marker has both the tag and the title.
     */
    private static Marker marker(VehicleOverviewFragment f, int tag, String title) {
        for (Marker marker : map(f).getMarkers())
            if (Integer.valueOf(tag).equals(marker.getTag()) && title.equals(marker.getTitle())) return marker;
        return null;
    }

    private static int markersTagged(VehicleOverviewFragment f, int tag) {
        int n = 0;
        for (Marker marker : map(f).getMarkers())
            if (Integer.valueOf(tag).equals(marker.getTag())) n++;
        return n;
    }

    /**
     * Waits until the total reads 5 and the large chart has data, then returns the large chart at
     * index 0 and the two small ones at 1 and 2.
     */
    private PieChart[] openDashboard(MainDrawerActivity main) throws Exception {
        openDrawerItem("Dashboard");
        TextView total = main.findViewById(R.id.totalVehicleTextView);
        PieChart big = main.findViewById(R.id.chart1);
        waitFor("summary", 15000, () -> "Total Vehicle: 5".equals(total.getText().toString()) && big.getData() != null);
        return new PieChart[]{big, main.findViewById(R.id.chart2), main.findViewById(R.id.chart3)};
    }

    // ---- dashboard ----

    @Test
    public void dashboardShowsTotalAndThreeChartsFromTheSummaryAndPolls() throws Exception {
        MainDrawerActivity main = launchAdmin();
        PieChart[] charts = openDashboard(main);
        assertEquals("Dashboard", main.getSupportActionBar().getTitle().toString());
        assertEquals(Arrays.asList("On", "Off"), xVals(charts[0]));
        // The large chart starts with the On/Off split, whose first slice holds 60.
        assertEquals(60f, charts[0].getData().getDataSet().getYVals().get(0).getVal(), 0.01);
        assertEquals(Arrays.asList("Online", "Offline"), xVals(charts[1]));
        assertEquals(Arrays.asList("Active", "InActive"), xVals(charts[2]));
        // Counting first makes the check relative: with 4 fetches logged so far, the wait ends
        // once 6 are logged.
        int polls = requests("/vehiclesummary/getsummary");
        waitFor("two more polls", 12000, () -> {
            try {
                return requests("/vehiclesummary/getsummary") >= polls + 2;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertTrue(lastRequest("/vehiclesummary/getsummary").contains("appid=100"));
    }

    @Test
    public void tappingASmallChartSwapsItWithTheLargeOneAndTheOrderIsKept() throws Exception {
        MainDrawerActivity main = launchAdmin();
        PieChart[] charts = openDashboard(main);
        // A tap on the left small chart swaps it with the large one, and the new order is stored
        // as chart_one 2 and chart_two 1.
        main.findViewById(R.id.leftChartLayout).performClick();
        assertEquals(Arrays.asList("Online", "Offline"), xVals(charts[0]));
        assertEquals(Arrays.asList("On", "Off"), xVals(charts[1]));
        assertEquals(2, prefs().getInt("chart_one", 0));
        assertEquals(1, prefs().getInt("chart_two", 0));

        // Leaving the screen and opening it again rebuilds the dashboard, which must restore the
        // stored order, third chart unchanged.
        openDrawerItem("Vehicle list");
        PieChart[] again = openDashboard(main);
        assertEquals(Arrays.asList("Online", "Offline"), xVals(again[0]));
        assertEquals(Arrays.asList("On", "Off"), xVals(again[1]));
        assertEquals(Arrays.asList("Active", "InActive"), xVals(again[2]));
    }

    @Test
    public void selectingASliceListsThatSlicesVehicles() throws Exception {
        MainDrawerActivity main = launchAdmin();
        PieChart big = openDashboard(main)[0];
        // a point on the ring just past the start of the first slice (engine on, 60 %)
        float r = Math.min(big.getWidth(), big.getHeight()) / 2f;
        // With r half the shorter side, the tap lands 0.6 r straight below the centre; for a 400
        // by 300 chart r is 150 and the tap is 90 px below centre.
        tap(big, big.getWidth() / 2f, big.getHeight() / 2f + r * 0.6f);
        waitFor("vehicle list dialog", 20000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The title names the slice's status, and the list holds only that slice's three vehicles
        // with their engine state and driver.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("EngineOn", shadowOf(dialog).getTitle().toString());
        ListView list = dialog.findViewById(R.id.vehicleList);
        assertEquals(Arrays.asList("SGX 1234A", "SGY 5678B", "SGZ 9012C"), names(list));
        View row = row(list, "SGY 5678B");
        assertEquals("On", text(row, R.id.engineText));
        assertEquals("Kumar Raj", text(row, R.id.driverName));
        // OK closes the list and the charts poll again
        int polls = requests("/vehiclesummary/getsummary");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("list closed, polling again", 8000, () -> {
            try {
                return !dialog.isShowing() && requests("/vehiclesummary/getsummary") > polls;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void aSliceWhoseListIsRefusedOrOutlastsTenSecondsFreesTheScreenAndPollsAgain() throws Exception {
        MainDrawerActivity main = launchAdmin();
        PieChart big = openDashboard(main)[0];
        // The loading dialog is read from the current content fragment's private field, so the
        // test can watch it close.
        Dialog loading = field(main.getSupportFragmentManager().findFragmentById(main.getContentFrame()), "vehicleListpd");
        float r = Math.min(big.getWidth(), big.getHeight()) / 2f;

        // the session has ended meanwhile: the status request is refused
        String session = prefs().getString("session_id", "");
        // A replaced session makes the server refuse the request; the real value is put back
        // afterwards so the second half runs with a valid session.
        prefs().edit().putString("session_id", "ended").commit();
        tap(big, big.getWidth() / 2f, big.getHeight() / 2f + r * 0.6f);
        Thread.sleep(1000); // polls already under way reach the server
        // Counting after the pause keeps polls started before the tap from satisfying the wait.
        int polls = requests("/vehiclesummary/getsummary");
        waitFor("loading closed, polling again", 8000, () -> {
            try {
                return !loading.isShowing() && requests("/vehiclesummary/getsummary") > polls;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        prefs().edit().putString("session_id", session).commit();

        // the list fetch is still queued after ten seconds: it is given up
        CountDownLatch hold = new CountDownLatch(1);
        // A task that blocks on the latch keeps AsyncTask's default serial executor busy, so a
        // fetch started with execute waits behind it.
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... v) {
                try {
                    hold.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                return null;
            }
        }.execute();
        try {
            tap(big, big.getWidth() / 2f, big.getHeight() / 2f + r * 0.6f);
            // The loading dialog shows at once, even though the fetch cannot run.
            assertTrue(loading.isShowing());
            Thread.sleep(1000);
            int before = requests("/vehiclesummary/getsummary");
            // Advancing the main looper's clock by ten seconds runs work posted with delays up to
            // that, without waiting in real time.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
            waitFor("loading closed, polling again", 8000, () -> {
                try {
                    return !loading.isShowing() && requests("/vehiclesummary/getsummary") > before;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
        } finally {
            // Releasing the latch in finally frees the executor even when an assertion fails.
            hold.countDown();
        }
    }

    // ---- vehicle list ----

    @Test
    public void vehicleListShowsRowsRefreshesAndFollowsTheView() throws Exception {
        // Starts with a known position so each row can show its distance.
        MainDrawerActivity main = startAdminHere();
        ListView list = main.findViewById(R.id.vehicleListView);
        // Waiting for the visible engine text as well as for five rows ensures the status answer
        // has been applied, not just the names.
        waitFor("rows with status", 20000, () -> list.getAdapter().getCount() == 5
                && row(list, "SGY 5678B").findViewById(R.id.engineText).getVisibility() == View.VISIBLE);
        View row = row(list, "SGY 5678B");
        assertEquals("0 km/h", text(row, R.id.speedText));
        // Only the shape is checked, a number with two decimals, and the actual text is the
        // failure message.
        assertTrue(text(row, R.id.distanceText), text(row, R.id.distanceText).matches("\\d+\\.\\d\\d KM from you"));
        assertEquals("On", text(row, R.id.engineText));
        assertEquals("Kumar Raj", text(row, R.id.driverName));
        assertEquals("Pasir Panjang Terminal, Singapore", text(row, R.id.location));
        assertTrue(text(row, R.id.timeStamp).matches("\\d+ min ago"));
        assertEquals("1", text(row, R.id.eventNum));
        ImageView icon = row.findViewById(R.id.icon);
        // Icons are compared by the resource they were created from: online for this vehicle,
        // offline for SHA 3456D.
        assertEquals(R.drawable.online, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.offline, shadowOf(((ImageView) row(list, "SHA 3456D").findViewById(R.id.icon))
                .getDrawable()).getCreatedFromResId());

        // A new GetUpdates request within 10 s shows that the list refreshes by itself.
        int polls = requests("/Vehicle/GetUpdates");
        waitFor("next refresh", 10000, () -> {
            try {
                return requests("/Vehicle/GetUpdates") > polls;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });

        selectView(main, "Trucks");
        waitFor("the Trucks view's vehicles", 15000, () -> list.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("SGY 5678B", "SGX 1234A"), names(list)); // by name, descending (sOrder 1)
        // The last GetVehicles request must carry viewId=2, so the chosen view reaches the server.
        assertTrue(lastRequest("/Vehicle/GetVehicles").contains("viewId=2"));
        // the chosen view holds on the other screens
        openMap(main, 2);
    }

    @Test
    public void tappingAListRowOpensThatVehicle() throws Exception {
        MainDrawerActivity main = launchAdmin();
        ListView list = main.findViewById(R.id.vehicleListView);
        waitFor("rows", 20000, () -> list.getAdapter().getCount() == 5
                && row(list, "SGY 5678B").findViewById(R.id.engineText).getVisibility() == View.VISIBLE);
        // A row click must start TabbedActivity, whose title joins the vehicle name and the driver
        // with a dash.
        row(list, "SGY 5678B").performClick();
        TabbedActivity detail = follow(TabbedActivity.class, 5000);
        assertEquals("SGY 5678B - Kumar Raj", text(detail.getWindow().getDecorView(), com.wooplr.spotlight.R.id.action_bar_title));
    }

    // ---- vehicle map overview ----

    @Test
    public void mapShowsAMarkerPerVehicleWithLabelsTrailsAndLiveToggle() throws Exception {
        MainDrawerActivity main = launchAdmin();
        VehicleOverviewFragment f = openMap(main);
        List<String> titles = new ArrayList<>();
        for (Marker m : vehicleMarkers(f)) titles.add(m.getTitle());
        assertTrue(titles.containsAll(Arrays.asList("SGX 1234A", "SGY 5678B", "SGZ 9012C", "SHA 3456D", "SHB 7890E")));
        // the moving truck leaves a trail of distinct positions; every vehicle has a name label
        waitFor("a trail", 20000, () -> {
            // A trail counts only when a polyline has at least two points and its first and last
            // differ, so repeated positions do not pass.
            for (Polyline p : map(f).getPolylines())
                if (p.getPoints().size() >= 2 && !p.getPoints().get(0).equals(p.getPoints().get(p.getPoints().size() - 1)))
                    return true;
            return false;
        });
        // Labels are tag 1 markers with no title, and one per vehicle gives 5.
        int labels = 0;
        for (Marker m : map(f).getMarkers())
            if (Integer.valueOf(1).equals(m.getTag()) && m.getTitle() == null) labels++;
        assertEquals(5, labels);

        // The first refresh action turns live updates off. After one second to settle, the count
        // is taken, and 13 more seconds of looper time must add no GetUpdates request.
        MenuItem live = toolbarMenu(main).findItem(R.id.menu_refresh);
        toolbarMenu(main).performIdentifierAction(R.id.menu_refresh, 0);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        int off = requests("/Vehicle/GetUpdates");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(13));
        // A real-time pause gives background requests time to reach the log before the comparison.
        Thread.sleep(500);
        assertEquals(off, requests("/Vehicle/GetUpdates"));
        assertEquals(R.drawable.live_off_icon, shadowOf(live.getIcon()).getCreatedFromResId());
        // A second action turns live updates back on, which a new GetUpdates request shows.
        toolbarMenu(main).performIdentifierAction(R.id.menu_refresh, 0);
        waitFor("live again", 10000, () -> {
            try {
                return requests("/Vehicle/GetUpdates") > off;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void vehicleInfoWindowShowsDriverAndOpensTheVehicle() throws Exception {
        MainDrawerActivity main = launchAdmin();
        VehicleOverviewFragment f = openMap(main);
        GoogleMap m = map(f);
        // Clicking the vehicle marker fills the info window with name and driver, and clicking the
        // window opens the vehicle's detail screen.
        m.performMarkerClick(marker(f, 1, "SGY 5678B"));
        View window = m.getInfoWindowView();
        assertEquals("SGY 5678B", text(window, R.id.poi_name));
        assertEquals("Kumar Raj", text(window, R.id.driverName));
        m.performInfoWindowClick();
        TabbedActivity detail = follow(TabbedActivity.class, 5000);
        assertEquals("SGY 5678B - Kumar Raj", text(detail.getWindow().getDecorView(), com.wooplr.spotlight.R.id.action_bar_title));

        // zoomed out, the vehicles make one cluster marker, which carries no tag: a tap opens no window
        m.moveCamera(CameraUpdateFactory.zoomTo(3));
        // A one-slot array lets the lambda hand out the marker it found, since captured locals
        // must be effectively final.
        Marker[] group = new Marker[1];
        waitFor("cluster marker", 15000, () -> (group[0] = map(f).getMarkers().stream()
                .filter(x -> x.getTag() == null).findFirst().orElse(null)) != null);
        m.performMarkerClick(group[0]);
        assertNull(m.getInfoWindowView());
    }

    @Test
    public void incidentAndCameraLayersShowAndHide() throws Exception {
        MainDrawerActivity main = launchAdmin();
        VehicleOverviewFragment f = openMap(main);
        // Incident markers carry tag 2 and camera markers tag 3.
        waitFor("incident markers", 15000, () -> markersTagged(f, 2) > 0);
        Marker accident = marker(f, 2, "Accident");
        assertEquals("Accident on AYE towards Tuas after Clementi exit", accident.getSnippet());

        main.findViewById(R.id.incidentButton).performClick(); // "Hide Incident"
        // Hiding removes the incident markers at once, with no wait.
        assertEquals(0, markersTagged(f, 2));

        main.findViewById(R.id.cameraButton).performClick();
        waitFor("camera markers", 15000, () -> markersTagged(f, 3) > 0);
        map(f).performMarkerClick(marker(f, 3, "AYE Clementi"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("AYE Clementi", shadowOf(dialog).getTitle().toString());
        // the camera's image, its name below it, then the time
        android.view.ViewGroup cell = (android.view.ViewGroup) ((android.view.ViewGroup) dialog.findViewById(R.id.linearImage)).getChildAt(0);
        // Running pending main-looper work fills and lays out the cell's image, name and time
        // before they are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("AYE Clementi", ((TextView) cell.getChildAt(1)).getText().toString());
        View image = cell.getChildAt(0), name = cell.getChildAt(1);
        // The image must have height and the name must start at or below its bottom; the message
        // shows both edges on failure.
        assertTrue(image.getTop() + "-" + image.getBottom() + " / " + name.getTop(), image.getBottom() > 0 && name.getTop() >= image.getBottom());
        assertTrue(((TextView) cell.getChildAt(2)).getText().toString().startsWith("Updated at:"));
        dialog.dismiss();

        main.findViewById(R.id.cameraButton).performClick(); // "Hide Camera"
        assertEquals(0, markersTagged(f, 3));
    }

    @Test
    public void searchingANameCentresTheMapOnThatVehicle() throws Exception {
        MainDrawerActivity main = launchAdmin();
        VehicleOverviewFragment f = openMap(main);
        MenuItem search = toolbarMenu(main).findItem(R.id.menu_search);
        search.expandActionView();
        EditText box = search.getActionView().findViewById(R.id.searchEditText);
        // Lower-case input must still match SGY 5678B, and only it; the drop-down is the
        // application's latest popup window.
        box.setText("sgy");
        waitFor("drop-down", 5000, () -> {
            PopupWindow p = shadowOf(main.getApplication()).getLatestPopupWindow();
            return p != null && p.isShowing();
        });
        ListView drop = (ListView) shadowOf(main.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(1, drop.getAdapter().getCount());
        View item = drop.getAdapter().getView(0, null, drop);
        assertEquals("SGY 5678B", ((TextView) item).getText().toString());
        // Picking the item shows the vehicle's id in a toast, then centres the map at zoom 18 on
        // the vehicle and opens its info window.
        item.performClick();
        assertEquals("Vehicle ID is: 502", ShadowToast.getTextOfLatestToast());
        waitFor("info window", 8000, () -> map(f).getInfoWindowMarker() != null);
        assertEquals(18f, map(f).getCameraPosition().zoom, 0.01);
        assertEquals(1.2721, map(f).getCameraPosition().target.latitude, 1e-4);
        assertEquals("SGY 5678B", map(f).getInfoWindowMarker().getTitle());
    }

    @Test
    public void switchingTheViewOnTheMapReloadsItsVehicles() throws Exception {
        MainDrawerActivity main = launchAdmin();
        VehicleOverviewFragment f = openMap(main);
        // Switching to Trucks on the map must reload two vehicles with no dialog left showing, and
        // ask for viewId=2.
        selectView(main, "Trucks");
        waitFor("two vehicle markers", 20000, () -> vehicleMarkers(f).size() == 2);
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(lastRequest("/Vehicle/GetVehicles").contains("viewId=2"));
    }
}
