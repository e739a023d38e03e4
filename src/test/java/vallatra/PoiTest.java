/*
 * Exercises the point-of-interest list and manage screens against a server started fresh before
 * each test. The device stands at a fixed GPS fix, so distances and reverse-geocoded addresses
 * come out the same each run. List helpers read the fragment in the main activity's content frame
 * and collect POI names from its ListView only while it is visible. Editor tests open
 * PoiManageMapActivity, drive its map and form, confirm SweetAlert dialogs and then check the POIs
 * stored on the server. Many helpers idle the main looper so posted work runs before views are
 * read.
 */
package vallatra;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.vallatra.fleetmanager.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import vallatra.activity.MainDrawerActivity;
import vallatra.activity.PoiManageMapActivity;
import vallatra.activity.PoiMapActivity;
import vallatra.classes.Poi;
import vallatra.utils.MultiSelectionSpinner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PoiTest extends AppTest {

    /**
     * Main activity of the running test, set by open() or directly, and read by every screen
     * helper.
     */
    private MainDrawerActivity main;

    /** Each test starts from the server's seeded data. */
    @Before
    public void freshServer() throws Exception {
        startServer();
    }

    /** The device stands at Raffles Place (the "Main Depot" POI). */
    private void deviceAtRafflesPlace() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        // The fix equals Main Depot's coordinates, so its row reads "0 m from you". The GPS
        // provider is enabled before the fix is simulated, and the fix is stamped with the current
        // time.
        l.setLatitude(1.284);
        l.setLongitude(103.8514);
        l.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(l);
    }

    private Fragment screen() {
        // The fragment sits in the frame whose id the activity itself reports.
        return main.getSupportFragmentManager().findFragmentById(main.getContentFrame());
    }

    private ListView list() {
        return (ListView) screen().getView().findViewById(R.id.poiList);
    }

    private List<String> names() {
        List<String> out = new ArrayList<>();
        ListView l = list();
        // Returns an empty list while there is no adapter or the list is hidden, so waits on a
        // non-empty list keep waiting. Adapter items that are not Poi are skipped.
        if (l.getAdapter() == null || l.getVisibility() != View.VISIBLE) return out;
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            Object o = l.getAdapter().getItem(i);
            if (o instanceof Poi) out.add(((Poi) o).getName());
        }
        return out;
    }

    private View row(int i) {
        // Builds a fresh row view from the adapter rather than taking an on-screen child, so rows
        // out of view can be read. Clicks go through child() instead.
        return list().getAdapter().getView(i, null, list());
    }

    private String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private void open(String drawerItem) throws Exception {
        deviceAtRafflesPlace();
        main = launchAdmin();
        // the system's permission screen, answered by launchAdmin
        while (shadowOf((android.app.Application) context).getNextStartedActivity() != null) ;
        openDrawerItem(drawerItem);
        waitFor("POI rows", 15000, () -> names().size() > 0);
    }

    private MenuItem menuItem(int id) {
        // Idling first lets posted work build the toolbar menu before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private void tapMenu(int id) {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private EditText searchBox() {
        MenuItem search = menuItem(R.id.menu_search);
        // The search EditText exists only inside the expanded action view.
        search.expandActionView();
        return (EditText) search.getActionView().findViewById(R.id.searchEditText);
    }

    private String lastRequest(String path) throws Exception {
        String last = null;
        // Returns the last matching request, or null if none matches.
        for (String r : serverRequests()) if (r.contains(path)) last = r;
        return last;
    }

    private static GoogleMap mapOf(FragmentActivity activity) {
        SupportMapFragment f = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map);
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) f.getView()).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    private View child(int i) {
        // Scrolls i into view. The child index is relative to the first visible row; with i = 9
        // and row 3 first visible, child 6 is returned.
        list().setSelection(i);
        shadowOf(Looper.getMainLooper()).idle();
        return list().getChildAt(i - list().getFirstVisiblePosition());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> serverPoi(String name) {
        try {
            // Exact match on Name. Null when absent, which is how the delete test shows a point is
            // gone.
            for (Object o : (List<Object>) serverState("pois"))
                if (name.equals(((Map<String, Object>) o).get("Name"))) return (Map<String, Object>) o;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return null;
    }

    private static String sweetText(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** Taps the confirm button of the SweetAlert dialog on top. */
    private static Dialog confirmSweet() {
        // The latest dialog must be the SweetAlert one. Idling runs the work the confirm posted.
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return d;
    }

    /** The editor as the user leaves it: the main screen comes back to the front. */
    private void backToMain(PoiManageMapActivity editor) {
        editor.onBackPressed();
        Instrumentation in = InstrumentationRegistry.getInstrumentation();
        // The main activity is paused and resumed by hand so its resume-time work runs as when the
        // editor closes.
        in.callActivityOnPause(main);
        in.callActivityOnResume(main);
    }

    private PoiManageMapActivity openAddEditor() throws Exception {
        open("Manage Poi");
        tapMenu(R.id.menu_add);
        PoiManageMapActivity editor = follow(PoiManageMapActivity.class, 5000);
        waitFor("address of the device's place", 15000,
                () -> editor.findViewById(R.id.saveButton).isEnabled() && address(editor).equals("Raffles Place, Singapore"));
        return editor;
    }

    private static String address(PoiManageMapActivity editor) {
        return ((TextView) editor.findViewById(R.id.addressEditText)).getText().toString();
    }

    @Test
    public void poiListShowsFirstPageWithDistanceAndScrollingLoadsTheNext() throws Exception {
        open("Poi");
        assertEquals(10, names().size());
        assertEquals("Fuel Keppel", names().get(0));
        View depot = row(names().indexOf("Main Depot"));
        assertEquals("Headquarters depot", text(depot, R.id.poiDesc));
        // The device stands on Main Depot, so the distance is 0 m.
        assertEquals("0 m from you", text(depot, R.id.poiDistance));
        // Distances of 1 km or more are shown in KM with two decimals.
        assertEquals("3.18 KM from you", text(row(names().indexOf("Dragon Electronics")), R.id.poiDistance));

        // Selecting row 9, the last of the first page of ten, makes the list ask for the next
        // page. Two more points arrive, 12 in all.
        list().setSelection(9);
        waitFor("second page", 15000, () -> names().size() > 10);
        assertEquals(12, names().size());
        assertEquals("ACME Trading", names().get(11));
    }

    @Test
    public void searchListsMatchesAndEmptyKeyboardSearchIsRefused() throws Exception {
        open("Poi");
        EditText box = searchBox();
        // An empty box with a keyboard search is refused with a dialog.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please type something to search.", shadowOf(refused).getMessage().toString());
        refused.dismiss();

        // Typing alone starts a search. No keyboard action is needed.
        box.setText("ware");
        waitFor("typed search", 15000, () -> names().equals(List.of("Port Warehouse", "North Warehouse")));
        assertTrue(lastRequest("/PointOfInterest/All").contains("query=ware"));

        box.setText("fuel");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor("keyboard search", 15000, () -> names().size() == 3);
        // Idling one more second lets any delayed request go out. The server is fresh, so the
        // count covers this test only, and typing plus the keyboard action sent a single request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        int sent = 0;
        for (String r : serverRequests()) if (r.contains("query=fuel")) sent++;
        assertEquals(1, sent);
        assertEquals(List.of("Fuel Keppel", "Fuel Changi", "Fuel Alexandra"), names());
    }

    @Test
    public void sortDialogReordersByNameAscending() throws Exception {
        open("Poi");
        tapMenu(R.id.menu_sort);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) dialog.findViewById(R.id.sort_spinner)).setSelection(0);
        ((RadioButton) dialog.findViewById(R.id.radioAces)).setChecked(true);
        dialog.findViewById(R.id.sort).performClick();
        waitFor("sorted rows", 15000, () -> names().size() == 10 && names().get(0).equals("ACME Trading"));
        assertEquals(List.of("ACME Trading", "Bayfront Foods", "City Books"), names().subList(0, 3));
        // Spinner position 0 with ascending checked is sent as sortCol=1 and sOrder=0.
        assertTrue(lastRequest("/PointOfInterest/All").contains("sortCol=1&sOrder=0"));
    }

    @Test
    public void categorySpinnerListsServerCategoriesAndFiltersByTheChosenOnes() throws Exception {
        open("Poi");
        MultiSelectionSpinner spinner = (MultiSelectionSpinner) main.findViewById(R.id.category_spinner);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        spinner.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView choices = dialog.getListView();
        // Three server categories, "Warehouse" at row 1.
        assertEquals(3, choices.getAdapter().getCount());
        assertEquals("Warehouse", choices.getAdapter().getItem(1).toString());
        // Rows 0 and 2 are ticked, and OK applies the filter. Four points remain, in the order
        // shown.
        choices.performItemClick(choices.getChildAt(0), 0, 0);
        choices.performItemClick(choices.getChildAt(2), 2, 2);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("filtered rows", 15000, () -> names().size() == 4);
        assertEquals(List.of("Tuas Storage", "Port Warehouse", "North Warehouse", "Main Depot"), names());
        assertTrue(lastRequest("/PointOfInterest/All").contains("categoryIds=2&"));
    }

    @Test
    public void tappingARowOpensThePoiOnTheMapWithItsAddress() throws Exception {
        open("Poi");
        int i = names().indexOf("Main Depot");
        list().setSelection(i);
        shadowOf(Looper.getMainLooper()).idle();
        // Clicked through the on-screen child, because the click must reach a view the list holds.
        list().getChildAt(i - list().getFirstVisiblePosition()).performClick();
        PoiMapActivity map = follow(PoiMapActivity.class, 5000);
        GoogleMap googleMap = mapOf(map);
        // The wait ends once the map has a marker with an open info window. Its snippet then holds
        // the reverse-geocoded address.
        waitFor("address", 15000, () -> googleMap.getInfoWindowMarker() != null);
        Marker marker = googleMap.getMarkers().get(0);
        assertEquals("Main Depot", marker.getTitle());
        assertEquals(1.284, marker.getPosition().latitude, 1e-9);
        assertEquals("Raffles Place, Singapore", marker.getSnippet());
        googleMap.performInfoWindowClick();
        Intent navigate = shadowOf(map).getNextStartedActivity();
        // Clicking the info window starts navigation to the point's coordinates.
        assertEquals("google.navigation:q=1.284,103.8514", navigate.getDataString());
    }

    @Test
    public void manageListHasDeleteButtonsAndRefreshFetchesAgain() throws Exception {
        open("Manage Poi");
        assertEquals(10, names().size());
        // Rows on the manage screen show a delete button.
        assertEquals(View.VISIBLE, child(0).findViewById(R.id.deleteButton).getVisibility());
        int before = serverRequests().size();
        tapMenu(R.id.menu_refresh);
        waitFor("refetch", 15000, () -> {
            // serverRequests() can throw a checked exception. The lambda returns false so the wait
            // goes on.
            try { return serverRequests().size() > before && names().size() == 10; } catch (Exception e) { return false; }
        });
        assertTrue(lastRequest("/PointOfInterest/All").contains("offset=0"));

        // exactly ten matches: the next page comes back empty and the ten rows stay
        EditText box = searchBox();
        box.setText("o");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // "o" matches exactly ten points, and Fuel Keppel is not among them.
        waitFor("ten matches", 15000, () -> names().size() == 10 && !names().contains("Fuel Keppel"));
        list().setSelection(9);
        waitFor("empty next page", 15000, () -> {
            // A request with offset=10 and query=o shows the scroll asked for page two. The
            // trailing "&" keeps longer queries from matching.
            try { return lastRequest("/PointOfInterest/All").contains("offset=10") && lastRequest("/PointOfInterest/All").contains("query=o&"); } catch (Exception e) { return false; }
        });
        settle();
        // After the empty page the ten rows remain and the empty view stays hidden.
        assertEquals(10, names().size());
        assertEquals(View.GONE, screen().getView().findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void manageListWithNoPointsStillTakesAKeyboardSearchAndASort() throws Exception {
        deviceAtRafflesPlace();
        // Signs in to application 101, which has no points.
        main = launchSignedIn("admin", "admin123", 1, "101", true, 11);
        while (shadowOf((android.app.Application) context).getNextStartedActivity() != null) ;
        openDrawerItem("Manage Poi");
        View empty = screen().getView().findViewById(R.id.empty);
        waitFor("empty list", 15000, () -> empty.getVisibility() == View.VISIBLE);
        EditText box = searchBox();
        box.setText("depot");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        tapMenu(R.id.menu_sort);
        // The sort is applied with the dialog's default choices.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.sort).performClick();
        waitFor("search and sort asked", 15000, () -> {
            // One request carries the typed query "depot", and a later request for application 101
            // carries an empty query.
            try { return lastRequest("query=depot&") != null && lastRequest("/PointOfInterest/All").contains("appId=101&query=&"); } catch (Exception e) { return false; }
        });
        settle();
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    @Test
    public void addSavesThePoiAtTheMapCentreAndTheListShowsIt() throws Exception {
        PoiManageMapActivity editor = openAddEditor();
        GoogleMap map = mapOf(editor);
        // Moving the camera to the new centre makes the editor resolve that place's address.
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(1.2834, 103.8607)));
        waitFor("new address", 15000, () -> address(editor).equals("Marina Bay, Singapore"));

        editor.findViewById(R.id.saveButton).performClick();
        assertEquals("Name of the poi cannot be empty.", sweetText(ShadowDialog.getLatestDialog(), cn.pedant.SweetAlert.R.id.content_text));
        ShadowDialog.getLatestDialog().dismiss();
        // The empty-name refusal happens before any POST to the point-of-interest endpoint is
        // sent.
        for (String r : serverRequests()) assertFalse(r, r.startsWith("POST api.fleet.example/api/pointofinterest"));

        ((EditText) editor.findViewById(R.id.nameText)).setText("Bay Pier");
        ((EditText) editor.findViewById(R.id.descText)).setText("Boat pickup");
        ((Spinner) editor.findViewById(R.id.catSpinner)).setSelection(1);
        editor.findViewById(R.id.saveButton).performClick();
        assertEquals("Save Bay Pier ?", sweetText(ShadowDialog.getLatestDialog(), cn.pedant.SweetAlert.R.id.title_text));
        confirmSweet();
        waitFor("POST", 15000, () -> serverPoi("Bay Pier") != null);
        Map<String, Object> saved = serverPoi("Bay Pier");
        assertEquals("Boat pickup", saved.get("Description"));
        // Spinner position 1 is saved as CategoryId 2, and the latitude comes from the map centre,
        // not the device.
        assertEquals(2L, ((Number) saved.get("CategoryId")).longValue());
        assertEquals(1.2834, ((Number) saved.get("Latitude")).doubleValue(), 1e-9);

        backToMain(editor);
        // Back on the main screen, the list fetches again and shows the new point.
        waitFor("new row", 15000, () -> names().contains("Bay Pier"));
    }

    @Test
    public void editingARowChangesThatPoiOnTheServer() throws Exception {
        open("Manage Poi");
        child(names().indexOf("Main Depot")).performClick();
        PoiManageMapActivity editor = follow(PoiManageMapActivity.class, 5000);
        assertEquals("Main Depot", ((EditText) editor.findViewById(R.id.nameText)).getText().toString());
        assertEquals("Headquarters depot", ((EditText) editor.findViewById(R.id.descText)).getText().toString());
        // The editor opens with the row's stored name, description and category.
        assertEquals("Warehouse", ((Spinner) editor.findViewById(R.id.catSpinner)).getSelectedItem());
        waitFor("address", 15000, () -> address(editor).equals("Raffles Place, Singapore"));

        ((EditText) editor.findViewById(R.id.nameText)).setText("Main Depot HQ");
        editor.findViewById(R.id.saveButton).performClick();
        confirmSweet();
        waitFor("PUT", 15000, () -> serverPoi("Main Depot HQ") != null);
        Map<String, Object> saved = serverPoi("Main Depot HQ");
        // Same PoiID 306, and the server still holds 14 points, so saving updated the point rather
        // than adding one. Category and latitude are unchanged.
        assertEquals(306L, ((Number) saved.get("PoiID")).longValue());
        assertEquals(2L, ((Number) saved.get("CategoryId")).longValue());
        assertEquals(1.284, ((Number) saved.get("Latitude")).doubleValue(), 1e-9);
        assertEquals(14, ((List<?>) serverState("pois")).size());
    }

    @Test
    public void deleteButtonRemovesThePoiFromServerAndList() throws Exception {
        open("Manage Poi");
        child(names().indexOf("Fuel Changi")).findViewById(R.id.deleteButton).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want delete this poi?", shadowOf(ask).getMessage().toString());
        // Confirming the prompt deletes the point on the server. The list still shows ten rows,
        // without Fuel Changi.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("row gone", 15000, () -> names().size() == 10 && !names().contains("Fuel Changi"));
        assertNull(serverPoi("Fuel Changi"));
    }

    @Test
    public void addressSearchMovesTheManageMapToTheFoundPlace() throws Exception {
        PoiManageMapActivity editor = openAddEditor();
        ((EditText) editor.findViewById(R.id.addressEditText)).setText("Changi");
        // The typed address is geocoded and the camera moves to the found place. The new centre is
        // then resolved to a fuller address.
        editor.findViewById(R.id.searchButton).performClick();
        GoogleMap map = mapOf(editor);
        waitFor("camera at Changi", 15000, () -> Math.abs(map.getCameraPosition().target.latitude - 1.3644) < 1e-9);
        assertEquals(103.9915, map.getCameraPosition().target.longitude, 1e-9);
        waitFor("address", 15000, () -> address(editor).equals("Airport Boulevard, Changi Airport, Singapore"));
    }
}
