package vallatra.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.SphericalUtil;
import com.vallatra.fleetmanager.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import vallatra.classes.Geofence;

/**
 * Draws the geofence passed in the "geofence" extra: its polygon (closed outline) or route (open
 * line) from the vertices string, otherwise a circle of getRadius() metres around the centre.
 * A pin with the name marks the centre and the camera fits the whole shape.
 */
public class GeofenceMapActivity extends AppCompatActivity implements OnMapReadyCallback {
    private GoogleMap googleMap;
    private Geofence geofence;

    /**
     * The vertices string is read as a run of numbers taken in pairs, latitude first, whatever
     * separates them: "1.30,103.80;1.31,103.81" and "[[1.30,103.80],[1.31,103.81]]" both give
     * two points. A trailing odd number is dropped.
     */
    static List<LatLng> parseVertices(String vertices) {
        List<LatLng> points = new ArrayList<LatLng>();
        if (vertices == null) {
            return points;
        }
        Matcher m = Pattern.compile("-?\\d+(\\.\\d+)?").matcher(vertices);
        List<Double> numbers = new ArrayList<Double>();
        while (m.find()) {
            numbers.add(Double.valueOf(m.group()));
        }
        for (int i = 0; i + 1 < numbers.size(); i += 2) {
            points.add(new LatLng(numbers.get(i), numbers.get(i + 1)));
        }
        return points;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        bundle.setClassLoader(getClassLoader());
        geofence = bundle.getParcelable("geofence");

        setContentView(R.layout.fragment_map);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(geofence.getGeofenceName());

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.open_main, R.anim.close_next);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        List<LatLng> polygon = parseVertices(geofence.getPolygonVertices());
        List<LatLng> route = parseVertices(geofence.getRouteVertices());
        final LatLngBounds.Builder builder = new LatLngBounds.Builder();
        LatLng centre;

        if (polygon.size() > 1 || route.size() > 1) {
            boolean isPolygon = polygon.size() > 1;
            List<LatLng> points = isPolygon ? polygon : route;
            PolylineOptions options = new PolylineOptions().width(7).color(Color.RED);
            double lat = 0, lon = 0;
            for (LatLng point : points) {
                options.add(point);
                builder.include(point);
                lat += point.latitude;
                lon += point.longitude;
            }
            // A polygon's outline is closed by returning to its first vertex.
            if (isPolygon) {
                options.add(points.get(0));
            }
            googleMap.addPolyline(options);
            centre = new LatLng(lat / points.size(), lon / points.size());
        } else {
            centre = new LatLng(geofence.getCenterLatitude(), geofence.getCenterLongtitude());
            googleMap.addCircle(new CircleOptions()
                    .center(centre)
                    .radius(geofence.getRadius())
                    .fillColor(Color.parseColor("#88FF3232"))
                    .strokeWidth(1));
            // North, east, south and west edges of the circle bound it.
            for (int heading = 0; heading < 360; heading += 90) {
                builder.include(SphericalUtil.computeOffset(centre, geofence.getRadius(), heading));
            }
        }

        googleMap.addMarker(new MarkerOptions()
                .position(centre)
                .title(geofence.getGeofenceName())
                .snippet(geofence.getGeofenceDesc()));
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(centre, 15));
        // Bounds with padding need the map's size, which is known once it has loaded.
        googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));
            }
        });
    }
}
