/*
 * Shows one point of interest on a map and offers navigation to it. onCreate reads the POI, puts
 * its name in the toolbar and requests the map. onMapReady adds the marker, centres the camera at
 * zoom 15, turns a tap on the info window into a navigation intent and starts a background
 * reverse-geocoding task. When that task returns an address, onPostExecute writes it into the POI
 * and into the marker's snippet and opens the info window; the poiMarker field is how the task
 * reaches the marker.
 */
package vallatra.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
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

import vallatra.classes.Poi;
import vallatra.utils.WebAPI;

/**
 * Shows the POI passed in the "poi" extra read-only: a pin at its position titled with its
 * name. The address is looked up by reverse geocoding (the parcel carries none) and shown in
 * the pin's info window; tapping the info window starts navigation to the POI.
 */
public class PoiMapActivity extends AppCompatActivity implements OnMapReadyCallback {
    /**
     * Set in onCreate; onPostExecute later stores the looked-up address in it.
     */
    private Poi poi;
    /**
     * Assigned in onMapReady before the geocoding task starts, so it is already set when
     * onPostExecute runs.
     */
    private Marker poiMarker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        bundle.setClassLoader(getClassLoader());
        poi = bundle.getParcelable("poi");

        setContentView(R.layout.fragment_map);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(poi.getName());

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
    public void onMapReady(GoogleMap googleMap) {
        LatLng position = new LatLng(poi.getLat(), poi.getLon());
        poiMarker = googleMap.addMarker(new MarkerOptions()
                .position(position)
                .title(poi.getName())
                .snippet(poi.getDesc())
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.poi)));
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15));
        // The listener applies to every marker on this map and reads the tapped marker's position;
        // only one marker is added here.
        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // The google.navigation URI asks a navigation app for directions to a
                // latitude,longitude pair; for example, a POI at 1.3, 103.8 gives
                // "google.navigation:q=1.3,103.8".
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("google.navigation:q=" + marker.getPosition().latitude + "," + marker.getPosition().longitude));
                // Starts the navigation screen in its own task, apart from this activity's back
                // stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        // AsyncTask runs the network lookup off the main thread and delivers the result back on
        // it.
        new ReverseGeocodingTask().execute(position);
    }

    /**
     * An inner, non-static class, so it can reach the activity's poi and poiMarker fields.
     */
    class ReverseGeocodingTask extends AsyncTask<LatLng, Void, Poi> {
        @Override
        protected Poi doInBackground(LatLng... params) {
            try {
                // Any exception, a network failure included, becomes a null result, so
                // onPostExecute leaves the marker unchanged.
                return new WebAPI().getStringFromLocation(params[0].latitude, params[0].longitude);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Poi result) {
            // A null result, or an address that is null or empty, keeps the POI description as the
            // snippet.
            if (result != null && result.getAddress() != null && result.getAddress().length() > 0) {
                poi.setPoiAdd(result.getAddress());
                poiMarker.setSnippet(result.getAddress());
                poiMarker.showInfoWindow();
            }
        }
    }
}
