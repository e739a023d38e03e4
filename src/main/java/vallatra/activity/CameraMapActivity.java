/*
 * Shows traffic cameras as map pins and keeps their snapshot links current. onCreate reads the
 * camera groups from the intent and asks for the map. onMapReady places one pin per camera, fills
 * two tables that link marker ids to image URLs and camera ids to marker ids, and starts a
 * 60-second refresh. Each refresh fetches the camera list in the background and, on the main
 * thread, rewrites the URLs of the pins it can match by camera id. Tapping a pin shows the image
 * stored for it at that moment.
 */
package vallatra.activity;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.vallatra.fleetmanager.R;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import vallatra.APIService.APIRetrievalHandler;
import vallatra.classes.Camera;
import vallatra.classes.CameraGroup;

/**
 * Pins every camera of the groups passed in the "camera" extra. Tapping a pin shows that
 * camera's latest image in a dialog. Every 60 seconds the camera list is fetched again and each
 * pin's image URL is replaced by the new one.
 */
public class CameraMapActivity extends AppCompatActivity implements GoogleMap.OnMarkerClickListener, OnMapReadyCallback {
    private GoogleMap googleMap;
    private List<CameraGroup> cameraGroupList = new ArrayList<CameraGroup>();
    // marker id -> image URL shown when the pin is tapped
    private Hashtable<String, String> markers = new Hashtable<String, String>();
    // camera id (decimal string) -> marker id, used by the refresh to find a camera's pin
    private Hashtable<String, String> cameraMarkersId = new Hashtable<String, String>();
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions options;

    private Handler handler = new Handler();
    /**
     * Starts a fetch and then reschedules itself, so refreshes repeat every 60 seconds until
     * onDestroy removes the pending run.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            new GetCamerasAPICall().execute();
            handler.postDelayed(this, 60000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The loader is a process-wide singleton; init runs only once, so a second visit to this
        // screen does not configure it again.
        if (!imageLoader.isInited()) {
            imageLoader.init(ImageLoaderConfiguration.createDefault(this));
        }
        // Shows the camera icon while an image loads and for an empty URI, which covers pins
        // stored with "".
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.camera_icon)
                .showImageForEmptyUri(R.drawable.camera_icon)
                .cacheInMemory(true)
                .build();

        Bundle bundle = getIntent().getExtras();
        // Lets the bundle find the app's own Parcelable classes when it unpacks the camera groups.
        bundle.setClassLoader(getClassLoader());
        cameraGroupList = bundle.getParcelableArrayList("camera");

        setContentView(R.layout.fragment_map);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Cameras");

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super, which finishes the activity, so this exit animation replaces the
        // default one.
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
        googleMap.setOnMarkerClickListener(this);
        final LatLngBounds.Builder builder = new LatLngBounds.Builder();
        int count = 0;
        for (CameraGroup group : cameraGroupList) {
            for (Camera camera : group.getCameras()) {
                Marker m = googleMap.addMarker(new MarkerOptions()
                        .position(new LatLng(camera.getLat(), camera.getLon()))
                        .title(camera.getName())
                        .snippet(group.getTitle())
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.camera_icon)));
                // A camera without an image URL is stored as "", so tapping its pin shows the
                // placeholder icon.
                markers.put(m.getId(), camera.getImageUrl() == null ? "" : camera.getImageUrl());
                cameraMarkersId.put(String.valueOf(camera.getCameraID()), m.getId());
                builder.include(m.getPosition());
                count++;
            }
        }
        // LatLngBounds.Builder.build throws when no point was included, so with zero cameras the
        // map keeps its default view.
        if (count > 0) {
            googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    // Bounds with padding need a laid-out map, so the move waits for onMapLoaded;
                    // 50 is the padding in pixels around the pins.
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));
                }
            });
        }
        // The first refresh comes 60 s after the pins are placed.
        handler.postDelayed(runnable, 60000);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        ImageView imageView = new ImageView(this);
        imageView.setAdjustViewBounds(true);
        imageLoader.displayImage(markers.get(marker.getId()), imageView, options);
        new AlertDialog.Builder(this)
                .setTitle(marker.getTitle())
                .setView(imageView)
                .setPositiveButton("Close", null)
                .show();
        // Returning true consumes the tap, so the map does not also open its info window or move
        // the camera.
        return true;
    }

    class GetCamerasAPICall extends AsyncTask<String, String, List<CameraGroup>> {
        @Override
        protected List<CameraGroup> doInBackground(String... params) {
            // Runs off the main thread; any failure becomes null, which leaves the current URLs in
            // place.
            try {
                return new APIRetrievalHandler(getBaseContext()).getCameraList();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<CameraGroup> result) {
            if (result == null) {
                return;
            }
            // Runs on the main thread after the fetch. Only cameras that already have a pin are
            // updated, and positions stay as first placed. A camera that now lacks a URL keeps its
            // previous one.
            for (CameraGroup group : result) {
                for (Camera camera : group.getCameras()) {
                    String markerId = cameraMarkersId.get(String.valueOf(camera.getCameraID()));
                    if (markerId != null && camera.getImageUrl() != null) {
                        markers.put(markerId, camera.getImageUrl());
                    }
                }
            }
        }
    }
}
