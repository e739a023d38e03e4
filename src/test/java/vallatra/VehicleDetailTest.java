package vallatra;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.vallatra.fleetmanager.R;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import vallatra.activity.MainDrawerActivity;
import vallatra.activity.TabbedActivity;
import vallatra.classes.Vehicle;
import vallatra.fragment.MapFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class VehicleDetailTest extends AppTest {

    /** Signed in as the admin, taps the named row of the vehicle list and follows to the detail screen. */
    private TabbedActivity openVehicle(String name) {
        MainDrawerActivity main = launchAdmin();
        ListView list = main.findViewById(R.id.vehicleListView);
        waitFor("vehicle rows", 15000, () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (name.equals(((Vehicle) adapter.getItem(i)).getName()))
                adapter.getView(i, null, list).performClick();
        return follow(TabbedActivity.class, 10000);
    }

    private GoogleMap map(TabbedActivity detail) {
        Fragment page = detail.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        assertTrue(page instanceof MapFragment);
        SupportMapFragment mapPage = (SupportMapFragment) page.getChildFragmentManager().findFragmentById(R.id.mapView);
        GoogleMap[] map = new GoogleMap[1];
        mapPage.getMapAsync(m -> map[0] = m);
        waitFor("map", 5000, () -> map[0] != null && !map[0].getMarkers().isEmpty());
        return map[0];
    }

    private static List<String> texts(ListView list, int id) {
        List<String> out = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView t = adapter.getView(i, null, list).findViewById(id);
            out.add(t.getVisibility() == View.VISIBLE ? t.getText().toString() : "");
        }
        return out;
    }

    @Test
    public void detailShowsTitleMapStatusAndAlarms() {
        TabbedActivity detail = openVehicle("SGX 1234A");
        TextView title = detail.findViewById(com.wooplr.spotlight.R.id.action_bar_title);
        assertEquals("SGX 1234A - Tan Ah Kow", title.getText().toString());
        Marker marker = map(detail).getMarkers().get(0);
        assertEquals("SGX 1234A", marker.getTitle());
        ListView status = detail.findViewById(R.id.gridView1);
        assertEquals(List.of("DriverName", "Engine", "Speed", "Immobilizer", "iccid"), texts(status, R.id.statusName));
        ListView alarms = detail.findViewById(R.id.alarmList);
        assertEquals(List.of("Speeding", "Harsh Braking"), texts(alarms, R.id.eventNameText));
        String stamp = ((TextView) detail.findViewById(R.id.timeStamp)).getText().toString();
        assertTrue(stamp, stamp.matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d [AP]M"));
    }
}
