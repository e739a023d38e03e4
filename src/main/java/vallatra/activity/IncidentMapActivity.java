/*
 * Shows the incidents of several groups on one map and picks out one of them. onCreate reads the
 * group list and the selected incident from the extras and requests the map asynchronously.
 * onMapReady then adds one marker per incident, notes the marker that matches the selection, moves
 * the camera to the selected incident and opens that marker's info window. Back and the toolbar's
 * home arrow both close with the same transition.
 */
package vallatra.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.vallatra.fleetmanager.R;

import java.util.ArrayList;
import java.util.List;

import vallatra.classes.Incident;
import vallatra.classes.IncidentGroup;

/**
 * Pins every incident of the groups passed in the "incident" extra (title = type, snippet =
 * message) and centres on "selected_incident" with its info window open.
 */
public class IncidentMapActivity extends AppCompatActivity implements OnMapReadyCallback {
    /**
     * Replaced in onCreate by the parcelled list, which happens before onMapReady reads it because
     * the map is only requested at the end of onCreate.
     */
    private List<IncidentGroup> incidentGroupList = new ArrayList<IncidentGroup>();
    /**
     * Null when the extra is absent; then the camera is not moved and no info window opens.
     */
    private Incident selectedIncident;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        bundle.setClassLoader(getClassLoader());
        incidentGroupList = bundle.getParcelableArrayList("incident");
        selectedIncident = bundle.getParcelable("selected_incident");

        setContentView(R.layout.fragment_map);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Incidents");

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady is called back on the main thread once the map is usable, so all map work
        // waits until then.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.open_main, R.anim.close_next);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like back; super still runs afterwards and its return value is
        // passed on.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stays null when no incident matches the selection; if several match, the last one wins.
        Marker selectedMarker = null;
        for (IncidentGroup group : incidentGroupList) {
            for (Incident incident : group.getIncidents()) {
                Marker m = googleMap.addMarker(new MarkerOptions()
                        .position(new LatLng(incident.getLat(), incident.getLon()))
                        .title(incident.getType())
                        .snippet(incident.getMessage())
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.incident_icon)));
                // The extras are parcel copies, so the selected one is matched by id and place.
                if (selectedIncident != null && incident.getIncidentId() == selectedIncident.getIncidentId()
                        && incident.getLat() == selectedIncident.getLat() && incident.getLon() == selectedIncident.getLon()) {
                    selectedMarker = m;
                }
            }
        }
        // Uses the selected incident's own coordinates at zoom 15, so the camera moves even when
        // no marker matched.
        if (selectedIncident != null) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(selectedIncident.getLat(), selectedIncident.getLon()), 15));
        }
        // Opening the info window needs the marker object itself, which is why the matching marker
        // is kept in the loop above.
        if (selectedMarker != null) {
            selectedMarker.showInfoWindow();
        }
    }
}
