/*
 * Shows a list of toll points, passed in the launching intent under the extra "toll", as pins on a
 * Google map. Tapping a pin opens a dialog whose WebView loads the URL stored for that pin.
 * onCreate reads the list, sets up the shared image loader, requests the map and starts a runnable
 * that calls GetCamerasAPICall and reposts itself every 60 s. When the map is ready, the first
 * camera change adds one marker per toll and fits the view. The `markers` table is shared: marker
 * ids map to toll rate links, and the camera task overwrites entries listed in cameraMarkersId
 * with camera image URLs.
 */
package vallatra.activity;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.vallatra.fleetmanager.R;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.FIFOLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import vallatra.APIService.APIRetrieval;
import vallatra.APIService.APIRetrievalHandler;
import vallatra.APIService.APIRetrieval_;
import vallatra.classes.Camera;
import vallatra.classes.CameraGroup;
import vallatra.classes.Poi;
import vallatra.classes.Tolls;

import org.telegram.messenger.ApplicationLoader;

import timber.log.Timber;

public class TollMapActivity extends AppCompatActivity implements GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener, OnMapReadyCallback {
    /**
     * Stays null until onMapReady assigns it, so zoomToLocation must not be called before the map
     * is delivered.
     */
    private GoogleMap googleMap;
    private SupportMapFragment mapFragment;
    private LatLng selectedLatLng;
    private List<LatLng> verticesList = new ArrayList<LatLng>();
    private LatLngBounds selectedLatLngBounds = null;
    APIRetrieval apiRetrieval = new APIRetrieval_(this);
    List<Tolls> tollList = new ArrayList<Tolls>();
    private Marker marker;
    private Poi poi;
    /**
     * Marker id to the URL loaded by the info dialog; written by the camera-change listener and by
     * GetCamerasAPICall, read by CustomInfoWindowAdapter.
     */
    private Hashtable<String, String> markers;
    /**
     * A zero-size, GONE view returned from getInfoContents so the map gets a view while the real
     * content appears in a dialog.
     */
    private View mGhost;
    public static ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions options;
    /**
     * Keys are camera ids as decimal strings, parsed with Integer.valueOf; values are marker ids
     * used as keys into `markers`.
     */
    private Hashtable<String, String> cameraMarkersId;

    //region Functionality
    private void zoomToLocation(LatLng latlng, int value) {
        // Jumps straight to the target, then starts animations; the last call animates to zoom
        // level `value` over 2000 ms.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, value));
        googleMap.animateCamera(CameraUpdateFactory.zoomIn());
        googleMap.animateCamera(CameraUpdateFactory.zoomTo(value), 2000, null);

    }
    //endregion

    //region LifeCycle Callback Methods

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Stops the refresh loop so no further camera fetches are posted once the screen is left.
        handler.removeCallbacks(runnable);
        overridePendingTransition(R.anim.open_main, R.anim.close_next);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Get tracker.
        Tracker t = ((ApplicationLoader) getApplication()).getDefaultTracker();

        // Set screen name.
        t.setScreenName("Toll Map Screen");

        // Send a screen view.
        t.send(new HitBuilders.ScreenViewBuilder().build());

    }

    @Override
    public void onStop() {
        super.onStop();
        handler.removeCallbacks(runnable);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Clears any pending post before running at once, so a restart never leaves two
        // self-rescheduling chains; run() fetches immediately and queues the next fetch.
        handler.removeCallbacks(runnable);
        runnable.run();
    }


    /**
     * Created during activity construction on the main thread, so the runnable and the
     * AsyncTask.execute call inside it run on the UI thread as AsyncTask requires.
     */
    private Handler handler = new Handler();
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Any exception from starting the task is dropped so that the repost below still
            // happens.
            try {
                GetCamerasAPICall getCamerasAPICall = new GetCamerasAPICall();
                getCamerasAPICall.execute();
            } catch (Exception e) {
            }
            // Reschedules itself every 60000 ms (60 s) until removeCallbacks in onBackPressed or onStop.
            handler.postDelayed(this, 60000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both tables must exist before runnable.run() and the map callbacks, which write into
        // them.
        markers = new Hashtable<String, String>();

        cameraMarkersId = new Hashtable<>();

        // The loader must be initialised with a configuration before getInstance() is used for
        // display. The options show the camera icon while loading and for empty URIs, and decode
        // as RGB_565 (2 bytes per pixel).
        initImageLoader();
        imageLoader = ImageLoader.getInstance();
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.camera_icon)
                .showImageForEmptyUri(R.drawable.camera_icon)
                .cacheInMemory()
                .cacheOnDisc()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();


        // The intent must carry extras with a "toll" list of Tolls; setting the class loader lets
        // the bundle rebuild the app's own classes.
        Bundle bundle = getIntent().getExtras();
        bundle.setClassLoader(getClassLoader());
        tollList = (List<Tolls>) bundle.get("toll");

        // Must run before findViewById, which searches this layout.
        setContentView(R.layout.fragment_map);


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //Setup Map
        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map arrives later via onMapReady.
        mapFragment.getMapAsync(this);

        // First fetch happens now; later ones follow every 60 s.
        runnable.run();
        mGhost = new View(this);
        mGhost.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
        mGhost.setVisibility(View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        switch (item.getItemId()) {
            case android.R.id.home:
                // The home arrow behaves like Back, including stopping the refresh loop and the
                // custom transition.
                onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating anything shows an empty options menu.
        return true;
    }
    //endregion

    //region Map Callback Methods

    @Override
    public boolean onMarkerClick(final Marker marker) {
        Timber.d("marker position:" + marker.getPosition().latitude);

        // Returning false keeps the default behaviour: the camera centres on the marker and the
        // info window opens, which calls CustomInfoWindowAdapter.
        return false;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        this.googleMap.setMyLocationEnabled(true);
        this.googleMap.setOnMarkerClickListener(this);
        this.googleMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
        // Runs only on the first camera change after load, when the map has been laid out, which
        // newLatLngBounds needs. The listener removes itself at the end, so markers are not added
        // again on later pans.
        this.googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition position) {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                //the include method will calculate the min and max bound.
                for (int i = 0; i < tollList.size(); i++) {
                    Tolls tempTolls = tollList.get(i);

                    Marker m = googleMap.addMarker(new MarkerOptions()
                            .position(new LatLng(tempTolls.getLat(), tempTolls.getLon()))
                            .title(tempTolls.getName())
                            .snippet("")
                            .icon(BitmapDescriptorFactory
                                    .fromResource(R.drawable.erp_pin)));

                    // Keeps a reference to the first toll's marker.
                    if (i == 0)
                        marker = m;

                    // Links this marker to its toll's rate page for the info dialog.
                    markers.put(m.getId(), tempTolls.getLinkstoRates());
                    builder.include(m.getPosition());
                }

                // LatLngBounds.Builder.build() throws if nothing was included, so tollList must
                // hold at least one toll.
                LatLngBounds bounds = builder.build();
                int padding = 10; // offset from edges of the map in pixels
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);

                googleMap.animateCamera(cu, new GoogleMap.CancelableCallback() {
                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onFinish() {
                    }
                });

                // Unregistering here stops every later camera move from adding a full duplicate
                // set of markers.
                googleMap.setOnCameraChangeListener(null);
            }
        });
        googleMap.setOnMapClickListener(this);
    }

    private void initImageLoader() {

        int memoryCacheSize;
        if (Build.VERSION.SDK_INT >= 5) {
            int memClass = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
            // Integer division: a memory class of 64 gives 64/8 = 8, so 8 × 1024 × 1024 =
            // 8,388,608 bytes. A class of 60 gives 7 MB.
            memoryCacheSize = (memClass / 8) * 1024 * 1024;
        } else {
            memoryCacheSize = 2 * 1024 * 1024;
        }

        // Five worker threads at priority 3 (NORM_PRIORITY 5 − 2). The FIFO memory cache is
        // 1,000,000 bytes under the overall limit. Only one decoded size is kept per image. LIFO
        // means the newest requests load first.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .threadPoolSize(5)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .memoryCacheSize(memoryCacheSize)
                .memoryCache(new FIFOLimitedMemoryCache(memoryCacheSize - 1000000))
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)

                .build();

        ImageLoader.getInstance().init(config);

    }

    @Override
    public void onMapClick(LatLng latLng) {

        //Need to override OnMapClickListener


    }


    /**
     * getInfoWindow returns null, so the map uses its default frame and calls getInfoContents,
     * which opens a dialog instead.
     */
    private class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        private View view;

        public CustomInfoWindowAdapter() {

            view = getLayoutInflater().inflate(R.layout.info_window_erp_layout, null);
        }

        // Shows the marker's linked page in a dialog instead of a regular info window
        public View getInfoContents(final Marker marker) {
            // photoUrl stays null when the marker has no entry in `markers`.
            String photoUrl = null;

            if (marker.getId() != null && markers != null && markers.size() > 0) {
                if (markers.get(marker.getId()) != null)
                    photoUrl = markers.get(marker.getId()) != null ? markers.get(marker.getId()) : null;
            }

            // JavaScript is enabled, and cached copies are used when present before falling back
            // to the network.
            WebView wv = new WebView(TollMapActivity.this);
            wv.getSettings().setJavaScriptEnabled(true);
            wv.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

            wv.setVerticalScrollBarEnabled(false);
            wv.setHorizontalScrollBarEnabled(false);
            wv.getSettings().setUseWideViewPort(false);
            wv.loadUrl(photoUrl);

            WebSettings settings = wv.getSettings();
            // Text is drawn at 150 % with pinch-zoom controls available.
            settings.setTextZoom(150);
            settings.setBuiltInZoomControls(true);

            AlertDialog.Builder builder = new AlertDialog.Builder(TollMapActivity.this);
            builder.setView(wv);
            AlertDialog dlg = builder.create();
            dlg.setTitle(marker.getTitle());
            dlg.show();

            // For a 1080×1920 screen the dialog becomes 1060×960 px. The size is set after show()
            // so it applies to the window being shown.
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int height = size.y;

            dlg.getWindow().setLayout(width - 20, height / 2);

            // Posted so the hide runs after the map has finished opening the window; the returned
            // ghost view is empty.
            mGhost.post(new Runnable() {
                @Override
                public void run() {
                    marker.hideInfoWindow();
                }
            });
            return mGhost;
        }

        /**
         * Null tells the map to use its default window frame around getInfoContents.
         */
        public View getInfoWindow(Marker marker) {
            return null;
        }
    }


    //endregion

    class GetCamerasAPICall extends AsyncTask<String, String, List<CameraGroup>> {

        List<String> listDataHeader = new ArrayList<>();
        HashMap<String, List<Camera>> listDataChild = new HashMap<>();

        protected void onPreExecute() {

        }

        @Override
        protected List<CameraGroup> doInBackground(String... params) {
            List<CameraGroup> cameraGroupsList = null;
            try {
                // Runs off the main thread; any failure is printed and null is returned.
                cameraGroupsList = new APIRetrievalHandler(getBaseContext()).getCameraList();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return cameraGroupsList;
        }

        @Override
        protected void onPostExecute(List<CameraGroup> cameraGroupsList) {

            // A failed fetch leaves the earlier URLs in `markers` untouched.
            if (cameraGroupsList == null) {
                return;
            }
            //Update Camera Data
            for (int camera1 = 0; camera1 < cameraGroupsList.size(); camera1++) {
                CameraGroup cameraGroup = cameraGroupsList.get(camera1);

                for (int camera2 = 0; camera2 < cameraGroup.getCameras().size(); camera2++) {

                    final Camera camera = cameraGroup.getCameras().get(camera2);
                    Timber.d("cameraId 11:" + camera.getCameraID());
                    // Every camera is compared with every mapped id. A match makes that marker's
                    // dialog load the camera image, replacing any toll link stored under the same
                    // marker id.
                    for (Map.Entry<String, String> entry : cameraMarkersId.entrySet()) {
                        String key = entry.getKey();
                        String value = entry.getValue();

                        if (camera.getCameraID() == Integer.valueOf(key)) {
                            markers.put(value, camera.getImageUrl());
                        }
                    }

                }
            }
        }
    }
}
