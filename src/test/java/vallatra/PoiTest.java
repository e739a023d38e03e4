package vallatra;

import android.app.AlertDialog;
import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import org.robolectric.shadows.ShadowAlertDialog;
import vallatra.activity.PoiMapActivity;
import vallatra.utils.MultiSelectionSpinner;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.vallatra.fleetmanager.R;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import vallatra.activity.MainDrawerActivity;
import vallatra.classes.Poi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PoiTest extends AppTest {

    private MainDrawerActivity main;

    /** The device stands at Raffles Place (the "Main Depot" POI). */
    private void deviceAtRafflesPlace() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(1.284);
        l.setLongitude(103.8514);
        l.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(l);
    }

    private Fragment screen() {
        return main.getSupportFragmentManager().findFragmentById(main.getContentFrame());
    }

    private ListView list() {
        return (ListView) screen().getView().findViewById(R.id.poiList);
    }

    private List<String> names() {
        List<String> out = new ArrayList<>();
        ListView l = list();
        if (l.getAdapter() == null || l.getVisibility() != View.VISIBLE) return out;
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            Object o = l.getAdapter().getItem(i);
            if (o instanceof Poi) out.add(((Poi) o).getName());
        }
        return out;
    }

    private View row(int i) {
        return list().getAdapter().getView(i, null, list());
    }

    private String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private void open(String drawerItem) throws Exception {
        deviceAtRafflesPlace();
        main = launchAdmin();
        openDrawerItem(drawerItem);
        waitFor("POI rows", 15000, () -> names().size() > 0);
    }

    @Test
    public void poiListShowsFirstPageWithDistanceAndScrollingLoadsTheNext() throws Exception {
        open("Poi");
        assertEquals(10, names().size());
        assertEquals("Fuel Keppel", names().get(0));
        View depot = row(names().indexOf("Main Depot"));
        assertEquals("Headquarters depot", text(depot, R.id.poiDesc));
        assertEquals("0 m from you", text(depot, R.id.poiDistance));
        assertEquals("3.18 KM from you", text(row(names().indexOf("Dragon Electronics")), R.id.poiDistance));

        list().setSelection(9);
        waitFor("second page", 15000, () -> names().size() > 10);
        assertEquals(12, names().size());
        assertEquals("ACME Trading", names().get(11));
    }

    @Override
    protected void waitFor(String what, long ms, java.util.function.BooleanSupplier c) {
        try { super.waitFor(what, ms, c); } catch (AssertionError e) {
            try { System.out.println("DEBUG names=" + names() + " requests=" + serverRequests()); } catch (Exception x) { }
            throw e;
        }
    }

    private MenuItem menuItem(int id) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private void tapMenu(int id) {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private EditText searchBox() {
        MenuItem search = menuItem(R.id.menu_search);
        search.expandActionView();
        return (EditText) search.getActionView().findViewById(R.id.searchEditText);
    }

    private String lastRequest(String path) throws Exception {
        String last = null;
        for (String r : serverRequests()) if (r.contains(path)) last = r;
        return last;
    }

    private static GoogleMap mapOf(android.support.v4.app.FragmentActivity activity) {
        SupportMapFragment f = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map);
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) f.getView()).getMapAsync(m -> map[0] = m);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return map[0];
    }

    @Test
    public void searchListsMatchesAndEmptyKeyboardSearchIsRefused() throws Exception {
        open("Poi");
        EditText box = searchBox();
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please type something to search.", shadowOf(refused).getMessage().toString());
        refused.dismiss();

        box.setText("ware");
        waitFor("search result", 15000, () -> names().size() == 2);
        assertEquals(List.of("Port Warehouse", "North Warehouse"), names());
        assertTrue(lastRequest("/PointOfInterest/All").contains("query=ware"));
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
        assertTrue(lastRequest("/PointOfInterest/All").contains("sortCol=1&sOrder=0"));
    }

    @Test
    public void categorySpinnerListsServerCategoriesAndFiltersByTheChosenOnes() throws Exception {
        open("Poi");
        MultiSelectionSpinner spinner = (MultiSelectionSpinner) main.findViewById(R.id.category_spinner);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        spinner.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView choices = dialog.getListView();
        assertEquals(3, choices.getAdapter().getCount());
        assertEquals("Warehouse", choices.getAdapter().getItem(1).toString());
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
        shadowOf(android.os.Looper.getMainLooper()).idle();
        list().getChildAt(i - list().getFirstVisiblePosition()).performClick();
        PoiMapActivity map = follow(PoiMapActivity.class, 5000);
        GoogleMap googleMap = mapOf(map);
        waitFor("address", 15000, () -> googleMap.getInfoWindowMarker() != null);
        Marker marker = googleMap.getMarkers().get(0);
        assertEquals("Main Depot", marker.getTitle());
        assertEquals(1.284, marker.getPosition().latitude, 1e-9);
        assertEquals("Raffles Place, Singapore", marker.getSnippet());
    }
}
