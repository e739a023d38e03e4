/*
 * Exercises the geofence, toll, camera and incident screens against the test server. Each test
 * signs in, opens a drawer entry and finds its fragment, then waits for the adapter to reach an
 * expected size. It then checks rendered rows, dialogs, map screens and the recorded requests.
 * Rows are built fresh with getView or getChildView, so off-screen entries can be read, and map
 * screens are read through the map handed to getMapAsync. Request counts taken before a refresh
 * show how many fetches it caused, and analytics screen views are read from the application's
 * tracker.
 */
package vallatra;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.vallatra.fleetmanager.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.telegram.messenger.ApplicationLoader;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import vallatra.activity.CameraMapActivity;
import vallatra.activity.GeofenceMapActivity;
import vallatra.activity.IncidentMapActivity;
import vallatra.activity.MainDrawerActivity;
import vallatra.activity.TollMapActivity;
import vallatra.fragment.CameraFragment;
import vallatra.fragment.GeofenceFragment;
import vallatra.fragment.IncidentFragment;
import vallatra.fragment.TollFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GeoTrafficTest extends AppTest {

    private MainDrawerActivity main;

    /**
     * Opens the drawer entry and returns the first top-level fragment of the requested type,
     * failing the test with an AssertionError when none is attached.
     */
    private <T extends Fragment> T open(MainDrawerActivity signedIn, String drawerLabel, Class<T> type) throws Exception {
        main = signedIn;
        openDrawerItem(drawerLabel);
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private void tapMenu(int id) {
        ((Toolbar) current.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        // Idling the main looper runs the work the menu action posted before the caller's next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long requestsTo(String path) {
        // Counts recorded requests whose text contains path; the checked exception becomes an
        // AssertionError so the call fits inside waitFor conditions and plain assertions alike.
        try {
            return serverRequests().stream().filter(r -> r.contains(path)).count();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private boolean screenViewSent(String screen) {
        // Hits are maps of parameters in which "&cd" holds the screen name; the scan holds the
        // list's monitor so it does not interleave with other code synchronized on the same list.
        List<Map<String, String>> hits = ((ApplicationLoader) context).getDefaultTracker().hits;
        synchronized (hits) {
            return hits.stream().anyMatch(h -> screen.equals(h.get("&cd")));
        }
    }

    private GoogleMap mapOf(android.support.v4.app.FragmentActivity activity) {
        // The callback stores the map in the one-element array, and the wait fails after 5000 ms
        // if it never arrives.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        waitFor("map", 5000, () -> map[0] != null);
        return map[0];
    }

    /**
     * Depth-first search returning the first WebView in child order, or null when the tree has
     * none.
     */
    private static WebView webViewIn(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = webViewIn(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        return null;
    }

    private static String loadedIn(Dialog dialog) {
        // Searches the dialog's decor view, then asks Robolectric's WebView shadow for the last
        // URL loaded into it.
        return shadowOf(webViewIn(dialog.getWindow().getDecorView())).getLastLoadedUrl();
    }

    private ListView geofenceList(GeofenceFragment f, int rows) {
        ListView list = f.getView().findViewById(R.id.geofenceList);
        // Waits for the exact count, so a later call with a larger number also waits for the next
        // page to arrive.
        waitFor(rows + " geofences", 15000, () -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return list;
    }

    private String geofenceName(ListView list, int row) {
        return text(list.getAdapter().getView(row, null, list), R.id.geofenceName);
    }

    @Test
    public void geofenceListShowsFirstPageThenNextOnScroll() throws Exception {
        MainDrawerActivity signedIn = launchAdmin();
        // The simulated fix is set before the screen opens; rows then read 444 m for Keppel Wharf
        // and 11.54 KM for the second entry.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(1.2690);
        here.setLongitude(103.8250);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        GeofenceFragment f = open(signedIn, "Geofence", GeofenceFragment.class);
        ListView list = geofenceList(f, 10);
        assertEquals("Keppel Wharf", geofenceName(list, 0));
        assertEquals("444 m from you", text(list.getAdapter().getView(0, null, list), R.id.geofenceDistance));
        assertEquals("11.54 KM from you", text(list.getAdapter().getView(1, null, list), R.id.geofenceDistance));
        assertTrue(screenViewSent("Geofence List Screen"));
        // Selecting the last of the ten rows brings the list's end into view, which fetches the
        // next page with offset=10 and grows the list to 13.
        list.setSelection(9);
        geofenceList(f, 13);
        View jurong = list.getAdapter().getView(12, null, list);
        assertEquals("Jurong Port", text(jurong, R.id.geofenceName));
        // The tag row's second child is the Customer label, padded with three spaces on each side
        // and backed by a GradientDrawable in #27AE60.
        ViewGroup tags = (ViewGroup) ((ViewGroup) jurong.findViewById(R.id.horizontalLinearLayout)).getChildAt(0);
        assertEquals("   Customer   ", ((TextView) tags.getChildAt(1)).getText().toString());
        assertEquals(Color.parseColor("#27AE60"), ((GradientDrawable) tags.getChildAt(1).getBackground()).getColor().getDefaultColor());
        assertTrue(serverRequests().stream().anyMatch(r -> r.contains("/Geofence/all") && r.contains("offset=10")));
    }

    @Test
    public void driverSeesGeofencesOnlyBySearch() throws Exception {
        GeofenceFragment f = open(launchDriver(), "Geofence", GeofenceFragment.class);
        // For the driver the list starts empty, with the empty view showing, until a search is
        // made.
        assertEquals(View.VISIBLE, f.getView().findViewById(R.id.empty).getVisibility());
        android.view.MenuItem searchItem = ((Toolbar) current.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search);
        searchItem.expandActionView();
        EditText search = searchItem.getActionView().findViewById(R.id.searchEditText);
        // Pressing search with an empty field shows an alert instead of sending a request.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("Please type something to search.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Typing alone, without pressing search, starts the fetch; the request carries the
        // driver's appId=200 and query=orch.
        search.setText("orch");
        ListView list = geofenceList(f, 1);
        assertEquals("Orchard", geofenceName(list, 0));
        assertTrue(serverRequests().stream().anyMatch(r -> r.contains("/Geofence/all?appId=200") && r.contains("query=orch")));
        // Collapsing the search clears the field and returns to the empty state.
        searchItem.collapseActionView();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", search.getText().toString());
        assertEquals(View.VISIBLE, f.getView().findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void geofenceSortAndRefreshReload() throws Exception {
        GeofenceFragment f = open(launchAdmin(), "Geofence", GeofenceFragment.class);
        ListView list = geofenceList(f, 10);
        tapMenu(R.id.menu_sort);
        AlertDialog sort = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) sort.findViewById(R.id.sort_spinner)).setSelection(0);
        ((RadioButton) sort.findViewById(R.id.radioAces)).setChecked(true);
        // Spinner index 0 with ascending order puts Ang Mo Kio first and Bedok North second, and
        // tapping Sort closes the dialog.
        sort.findViewById(R.id.sort).performClick();
        waitFor("sorted", 15000, () -> list.getAdapter().getCount() == 10 && geofenceName(list, 0).equals("Ang Mo Kio"));
        assertEquals("Bedok North", geofenceName(list, 1));
        assertFalse(sort.isShowing());
        // Refresh must send exactly one more /Geofence/all request and keep the chosen order.
        long before = requestsTo("/Geofence/all");
        tapMenu(R.id.menu_refresh);
        waitFor("refresh", 15000, () -> list.getAdapter().getCount() == 10 && geofenceName(list, 0).equals("Ang Mo Kio"));
        assertEquals(before + 1, requestsTo("/Geofence/all"));
    }

    @Test
    public void geofenceRowOpensItsShapeOnMap() throws Exception {
        GeofenceFragment f = open(launchAdmin(), "Geofence", GeofenceFragment.class);
        ListView list = geofenceList(f, 10);
        assertEquals("West Route", geofenceName(list, 8));
        // Row 8 is West Route; tapping it opens the geofence map titled with its name, drawing a
        // three-point polyline and a marker.
        list.getAdapter().getView(8, null, list).performClick();
        GeofenceMapActivity map = follow(GeofenceMapActivity.class, 5000);
        assertEquals("West Route", map.getSupportActionBar().getTitle().toString());
        GoogleMap g = mapOf(map);
        assertEquals(3, g.getPolylines().get(0).getPoints().size());
        assertEquals("West Route", g.getMarkers().get(0).getTitle());
    }

    @Test
    public void tollsListedWithRatesDialogAndMap() throws Exception {
        TollFragment f = open(launchAdmin(), "Erp", TollFragment.class);
        ListView list = f.getView().findViewById(R.id.tollList);
        waitFor("tolls", 15000, () -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        assertTrue(screenViewSent("Toll List Screen"));
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("Orchard Road", text(row, R.id.tollName));
        // Tapping row 2, Orchard Road, opens a rates dialog whose WebView loads rate page 3; the
        // map pin at index 1 later loads page 2.
        row.performClick();
        AlertDialog rates = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Orchard Road", shadowOf(rates).getTitle().toString());
        assertEquals("http://maps.traffic-service.example/rates/3", loadedIn(rates));
        rates.dismiss();

        tapMenu(R.id.menu_map);
        TollMapActivity tollMap = follow(TollMapActivity.class, 5000);
        GoogleMap g = mapOf(tollMap);
        // The toll map shows four pins, and a pin tap opens the same kind of rates dialog as a row
        // tap.
        waitFor("toll pins", 5000, () -> g.getMarkers().size() == 4);
        Marker pin = g.getMarkers().get(1);
        assertEquals("CTE before Braddell Road", pin.getTitle());
        g.performMarkerClick(pin);
        AlertDialog pinRates = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("http://maps.traffic-service.example/rates/2", loadedIn(pinRates));
    }

    private ExpandableListView cameraList(CameraFragment f) {
        ExpandableListView list = f.getView().findViewById(R.id.lvExp);
        // Both camera groups must be present before any row is read.
        waitFor("cameras", 15000, () -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == 2);
        return list;
    }

    @Test
    public void camerasGroupedWithImageDialogRefreshAndMap() throws Exception {
        CameraFragment f = open(launchAdmin(), "Cameras", CameraFragment.class);
        ExpandableListView list = cameraList(f);
        // Only the first group starts expanded.
        assertTrue(list.isGroupExpanded(0));
        assertFalse(list.isGroupExpanded(1));
        assertEquals("Ayer Rajah Expressway", list.getExpandableListAdapter().getGroup(0));
        View child = list.getExpandableListAdapter().getChildView(0, 1, true, null, list);
        assertEquals("AYE Clementi", text(child, R.id.cameraName));
        // Flat position 2 is the tapped child: group 0's header is 0, its first camera 1 and AYE
        // Clementi 2, because group 0 is expanded.
        list.performItemClick(child, 2, 1);
        Dialog images = ShadowDialog.getLatestDialog();
        // The gallery holds two entries; entry 1 carries the tapped camera's name at child 1 and
        // an Updated at: line at child 2.
        LinearLayout gallery = images.findViewById(R.id.linearImage);
        assertEquals(2, gallery.getChildCount());
        assertEquals("AYE Clementi", ((TextView) ((ViewGroup) gallery.getChildAt(1)).getChildAt(1)).getText().toString());
        assertTrue(((TextView) ((ViewGroup) gallery.getChildAt(1)).getChildAt(2)).getText().toString().startsWith("Updated at:"));
        View scroll = images.findViewById(R.id.HSVImage);
        // The gallery scrolls right to bring the tapped, second entry into view.
        waitFor("centred on the tapped camera", 5000, () -> scroll.getScrollX() > 0);
        images.dismiss();

        // The expansion is changed before the menu refresh to show that the refresh resets it:
        // group 0 open and group 1 closed again.
        list.collapseGroup(0);
        list.expandGroup(1);
        long before = requestsTo("/traffic/trafficcameras");
        tapMenu(R.id.menu_refresh);
        waitFor("refresh", 15000, () -> requestsTo("/traffic/trafficcameras") > before && list.isGroupExpanded(0));
        assertFalse(list.isGroupExpanded(1));

        tapMenu(R.id.menu_map);
        CameraMapActivity cameraMap = follow(CameraMapActivity.class, 5000);
        GoogleMap g = mapOf(cameraMap);
        // The camera map has three markers; tapping the one at index 2 opens an alert titled
        // Woodlands Causeway.
        assertEquals(3, g.getMarkers().size());
        g.performMarkerClick(g.getMarkers().get(2));
        assertEquals("Woodlands Causeway", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void camerasRefreshThemselvesEvery20sKeepingExpansion() throws Exception {
        CameraFragment f = open(launchAdmin(), "Cameras", CameraFragment.class);
        ExpandableListView list = cameraList(f);
        list.collapseGroup(0);
        list.expandGroup(1);
        long before = requestsTo("/traffic/trafficcameras");
        // Advancing the main looper's clock by 20 s fires the timed refresh, and exactly one new
        // request must follow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        waitFor("background refresh", 15000, () -> requestsTo("/traffic/trafficcameras") == before + 1);
        // Unlike the menu refresh, the timed one keeps the user's expansion, with group 1 open and
        // group 0 closed, and leaves no dialog showing.
        waitFor("new adapter", 5000, () -> list.isGroupExpanded(1));
        assertFalse(list.isGroupExpanded(0));
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void incidentsGroupedRefreshedAndOpenedOnMap() throws Exception {
        IncidentFragment f = open(launchAdmin(), "Incidents", IncidentFragment.class);
        ExpandableListView list = f.getView().findViewById(R.id.lvExp);
        waitFor("incidents", 15000, () -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == 2);
        assertTrue(list.isGroupExpanded(0));
        assertEquals("Roadwork", list.getExpandableListAdapter().getGroup(1));
        View child = list.getExpandableListAdapter().getChildView(1, 1, true, null, list);
        assertEquals("Roadwork", text(child, R.id.incidentTitle));
        assertEquals("Lane closure on PIE towards Changi", text(child, R.id.incidentMessage));
        // The seed incident's relative time is expected as 2 hours ago.
        assertEquals("2 hours ago", text(child, R.id.incidentTimeAgo));
        assertTrue(screenViewSent("Incident List Screen"));

        list.collapseGroup(0);
        list.expandGroup(1);
        long before = requestsTo("/traffic/incidents");
        tapMenu(R.id.menu_refresh);
        // After the menu refresh, group 0 is expanded again and both groups remain.
        waitFor("refresh", 15000, () -> requestsTo("/traffic/incidents") > before && list.isGroupExpanded(0));
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());

        list.expandGroup(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The flat position comes from the packed child position because it shifts with which
        // groups are open; with both expanded, group 0's rows come first, so child 1 of group 1
        // sits after them.
        list.performItemClick(child, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 1)), 1);
        // The incident map opens with three markers and the tapped incident's info window showing,
        // with the camera centred on 1.34, 103.94.
        IncidentMapActivity map = follow(IncidentMapActivity.class, 5000);
        GoogleMap g = mapOf(map);
        assertEquals(3, g.getMarkers().size());
        assertEquals("Lane closure on PIE towards Changi", g.getInfoWindowMarker().getSnippet());
        assertEquals(1.34, g.getCameraPosition().target.latitude, 1e-6);
        assertEquals(103.94, g.getCameraPosition().target.longitude, 1e-6);
    }
}
