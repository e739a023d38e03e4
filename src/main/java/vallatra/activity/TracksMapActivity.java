/*
 * Plays back a vehicle's recorded track on a map. onCreate reads the vehicle from the intent
 * extras, binds the views and asks for the map. onMapReady then takes the track segments from the
 * application object and adds one hidden marker per track point, route polylines, start and
 * destination flags and a red circle for each stop point, and sets the seek bar's range to the
 * track's length in seconds. The play menu item starts the single Animator, which moves a tracking
 * marker from each point marker to the next by posting frames to mHandler, while pause, stop,
 * forward and the seek bar change the shared state it reads: markers, the static currentIndex,
 * progressBarChanged and ANIMATE_SPEEED. Playback relies on onMapReady having already filled
 * markers and the overall polylines.
 */
package vallatra.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.SphericalUtil;
import com.vallatra.fleetmanager.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import vallatra.classes.FatPoint;
import vallatra.classes.GeneralPosition;
import vallatra.classes.TrackPoint;
import vallatra.classes.Vehicle;

import org.telegram.messenger.ApplicationLoader;

import timber.log.Timber;

public class TracksMapActivity extends AppCompatActivity implements OnMapReadyCallback {
    /**
     * Duration in milliseconds of one leg between two consecutive point markers. The forward menu
     * item cycles it through 1500, 1000 and 500. Being static, the value set here outlives this
     * activity instance within the process.
     */
    public static int ANIMATE_SPEEED = 1500;
    /**
     * Duration in milliseconds of each camera animation that turns the view toward a new leg.
     */
    public static int ANIMATE_SPEEED_TURN = 1000;

    private SupportMapFragment mapFragment;

    private GoogleMap googleMap;
    /**
     * Point markers in the order addMarkerToMap added them, across all segments. Each title holds
     * the speed as a two-decimal string and each snippet holds the timestamp text; Animator walks
     * this list by index.
     */
    private List<Marker> markers = new ArrayList<Marker>();
    /**
     * Set by highLightMarker(Marker) and removed from the map and from markers by
     * removeSelectedMarker.
     */
    private Marker selectedMarker;


    /**
     * Every animation frame is posted to this handler, so removing the animator's callbacks here
     * (pause, stop, onDestroy) halts playback.
     */
    private final Handler mHandler = new Handler();
    /**
     * Reassigned for each segment in onMapReady, so after the loop it holds the points of the last
     * segment.
     */
    private List<TrackPoint> trackPoint = new ArrayList<TrackPoint>();
    /**
     * Stop points gathered from every segment; each one is drawn as a circle in onMapReady.
     */
    private List<FatPoint> fatPoints = new ArrayList<FatPoint>();

    TextView tvSpeedInfo, tvTimeStamp;
    TextView tvStartTime, tvEndTime;

    TextView tvProgressTime;
    /**
     * Index of the marker where the current leg begins; the leg runs from markers[currentIndex] to
     * markers[currentIndex + 1]. The seek bar listener reads it for the speed text and rewrites it
     * when the user releases the thumb.
     */
    public static int currentIndex;

    /**
     * Position in markers for the camera chain driven by MyCancelableCallback; each finished
     * camera animation increments it.
     */
    int currentPt;

    Handler handler = new Handler();
    Random random = new Random();

    //seekbar
    private SeekBar speedControl = null;

    private int speedConstant = 1500;
    private int speedTurnConstant = 1000;
    /**
     * Set while playback is paused from the menu. The callback of the first camera turn checks it
     * too, so a pause tapped during that turn keeps the first frame from being posted.
     */
    boolean pauseClicked = false;
    /**
     * Step of the forward button cycle, 1 to 3. Starting at 1, taps give 1000 ms (step 2), then
     * 500 ms (step 3), then 1500 ms, where it is set to 0 and incremented back to 1.
     */
    int forwardSpeed = 1;
    private int mInterval = 1000;
    /**
     * Created in onCreate; stopRepeatingTask removes mStatusChecker from it.
     */
    private Handler speedHandler;
    LinearLayout speedControlLayout;
    /**
     * Set true when the user releases the seek bar on a marker. While it is set and a polyline is
     * shown, each frame removes the trail and starts a new one at the first marker.
     */
    public static boolean progressBarChanged;
    Vehicle vehicle;

    /**
     * Each stop circle overwrites this, so after onMapReady it holds the bounds of the last circle
     * drawn.
     */
    LatLngBounds selectedLatLngBounds;
    /**
     * Each addDefaultLocations call replaces both fields, so they refer to the lines of the last
     * segment; the lines of earlier segments stay on the map.
     */
    Polyline overallLine;
    Polyline overallLineBorder;

    /**
     * Flag at the first point of the first segment. Play hides it and stop shows it again.
     */
    Marker startMarker;

    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
        }
    };

    /**
     * Runs mStatusChecker once, directly on the calling thread, and does not post it to
     * speedHandler.
     */
    void startRepeatingTask() {
        mStatusChecker.run();
    }

    void stopRepeatingTask() {
        speedHandler.removeCallbacks(mStatusChecker);
    }

    void updateStatus() {

    }



    //inner class for animator
    public class Animator implements Runnable {

        /**
         * Degrees added to the direction of travel when setting the camera bearing, so the camera
         * looks slightly to one side of the route.
         */
        private static final int BEARING_OFFSET = 20;

        /**
         * A linear interpolator returns its input unchanged, so t in run is simply elapsed time
         * divided by ANIMATE_SPEEED.
         */
        private final Interpolator interpolator = new LinearInterpolator();

        /**
         * adjustCameraPosition is the only code that changes tilt, zoom and upward. tilt starts at
         * 90 and is used as the camera tilt for every new leg.
         */
        float tilt = 90.0f;
        float zoom = 15.5f;
        boolean upward = true;

        /**
         * Uptime in milliseconds when the current leg began. Each frame measures its progress from
         * this value.
         */
        long start = SystemClock.uptimeMillis();

        /**
         * End points of the current leg, read from markers through currentIndex by getEndLatLng
         * and getBeginLatLng.
         */
        LatLng endLatLng = null;
        LatLng beginLatLng = null;

        boolean showPolyline = false;

        /**
         * Created by setupCameraPositionForMovement and moved on every frame; it is null until the
         * first camera setup.
         */
        private Marker trackingMarker;

        /**
         * One options object shared by every call to initializePolyLine.
         */
        private PolylineOptions rectOptions = new PolylineOptions();
        private Polyline polyLine;


        /**
         * Hides all point markers and restores their icon, restarts the leg clock and sets the
         * first leg to markers 0 to 1. It needs at least two markers, because getEndLatLng reads
         * index currentIndex + 1.
         */
        public void reset() {
            resetMarkers();

            start = SystemClock.uptimeMillis();
            currentIndex = 0;
            endLatLng = getEndLatLng();
            beginLatLng = getBeginLatLng();

        }

        /**
         * Removes trackingMarker if setupCameraPositionForMovement has created it.
         */
        public void stop() {
            // Stop can run before any playback has created the tracking marker, for example from
            // the stop menu item.
            if (trackingMarker != null) {
                trackingMarker.remove();
            }
            // animator is the outer field and holds this same instance, so this clears any frame
            // already queued for it.
            mHandler.removeCallbacks(animator);

        }

        /**
         * The order matters: reset sets currentIndex and the leg end points before the polyline
         * and the camera turn read them. No frame runs yet; the camera callback posts the first
         * one.
         */
        public void initialize(boolean showPolyLine) {
            reset();
            this.showPolyline = showPolyLine;

            highLightMarker(0);


            if (showPolyLine)
                polyLine = initializePolyLine();

            // We first need to put the camera in the correct position for the first run (we need 2 markers for this).....
            LatLng markerPos = markers.get(0).getPosition();
            // startAnimation checks that at least two markers exist before calling this, so index
            // 1 exists here.
            LatLng secondPos = markers.get(1).getPosition();

            setupCameraPositionForMovement(markerPos, secondPos);

        }


        /**
         * Places the tracking marker on the first point, rotated toward the second, and turns the
         * camera to follow it. The frame loop starts only in onFinish, after the camera animation
         * has completed.
         */
        private void setupCameraPositionForMovement(LatLng markerPos,
                                                    LatLng secondPos) {

            // Location.bearingTo gives the initial bearing in degrees east of true north, in the
            // range -180 to 180; for example, a point due east gives 90.
            float bearing = bearingBetweenLatLngs(markerPos, secondPos);

            trackingMarker = googleMap.addMarker(new MarkerOptions().position(markerPos).title(vehicle.getName())
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.navigation_icon)));

            trackingMarker.setFlat(true);
            trackingMarker.setRotation(bearing);

            // zoom in to at least level 16
            float cameraZoom;
            // Zooms in only when needed: a camera at zoom 12 moves to 16, while one already at 17
            // keeps 17.
            if (googleMap.getCameraPosition().zoom < 16f) {
                cameraZoom = 16f;
            } else {
                cameraZoom = googleMap.getCameraPosition().zoom;
            }

            // The camera faces the direction of travel plus BEARING_OFFSET. For example, a bearing
            // of 90 gives a camera bearing of 110.
            CameraPosition cameraPosition =
                    new CameraPosition.Builder()
                            .target(markerPos)
                            .bearing(bearing + BEARING_OFFSET)
                            .tilt(90.0f)
                            .zoom(cameraZoom)
                            .build();

            googleMap.animateCamera(
                    CameraUpdateFactory.newCameraPosition(cameraPosition),
                    ANIMATE_SPEEED_TURN,
                    new GoogleMap.CancelableCallback() {

                        @Override
                        public void onFinish() {
                            System.out.println("finished camera");
                            // reset runs again here so the first leg's clock starts after the
                            // turn. Otherwise the 1000 ms turn would already count as elapsed, and
                            // with a 1500 ms leg the first frame would begin at t of about 0.67.
                            animator.reset();
                            // Every frame goes to mHandler, which pause and stop clear. If pause
                            // was tapped during the turn, resume posts the first frame.
                            if (!pauseClicked) {
                                mHandler.post(animator);
                            }
                        }

                        // A cancelled turn only logs, so no frame is posted and the marker stays
                        // on the first point.
                        @Override
                        public void onCancel() {
                            System.out.println("cancelling camera");
                        }
                    }

            );
        }

        /**
         * The trail starts at the first marker's position, drawn in green.
         */
        private Polyline initializePolyLine() {
            rectOptions.add(markers.get(0).getPosition());
            rectOptions.color(Color.GREEN);

            return googleMap.addPolyline(rectOptions);
        }

        /**
         * Add the marker to the polyline.
         */
        private void updatePolyLine(LatLng latLng) {
            // Reads the current points, appends one and writes the whole list back. The trail
            // gains one point per frame.
            List<LatLng> points = polyLine.getPoints();
            points.add(latLng);
            polyLine.setPoints(points);
        }

        public void stopAnimation() {
            animator.stop();
        }

        /**
         * Removes the queued frame. start is left as it is.
         */
        public void pauseAnimation() {
            mHandler.removeCallbacks(animator);
        }

        /**
         * Queues the next frame after the same 16 ms delay that run uses between frames.
         */
        public void resumeAnimation() {
            mHandler.postDelayed(animator, 16);
        }

        /**
         * Needs at least two markers; a track with fewer markers does not play.
         */
        public void startAnimation(boolean showPolyLine) {
            if (markers.size() >= 2) {
                animator.initialize(showPolyLine);
            }
        }

        /**
         * One animation frame. t is the share of the leg's time spent so far, read from
         * ANIMATE_SPEEED on every frame. For example, 750 ms into a 1500 ms leg gives t = 0.5,
         * which puts the marker halfway between begin and end. t is capped at 1, so a late frame
         * or a faster speed set mid-leg puts the marker on the end point, never past it.
         */
        @Override
        public void run() {
            long elapsed = SystemClock.uptimeMillis() - start;
            double t = Math.min(1, interpolator.getInterpolation((float) elapsed
                    / ANIMATE_SPEEED));

            // Interpolates linearly in degrees, not along a great circle. For example, begin
            // latitude 10, end latitude 14 and t = 0.25 give latitude 11.
            double lat = t * endLatLng.latitude + (1 - t)
                    * beginLatLng.latitude;
            double lng = t * endLatLng.longitude + (1 - t)
                    * beginLatLng.longitude;
            LatLng newPosition = new LatLng(lat, lng);

            float bearing = bearingBetweenLatLngs(beginLatLng, newPosition);

            trackingMarker.setPosition(newPosition);
            // This causes the marker to rotate when it turns a corner.
            trackingMarker.setRotation(bearing);

            if (showPolyline) {
                // After a seek, the trail is removed and started again at the first marker on each
                // frame, for as long as the flag stays set.
                if (progressBarChanged) {

                    polyLine.remove();
                    initializePolyLine();

                } else {

                    updatePolyLine(newPosition);
                }
            }

            // Below 1, the leg is still running, so the next frame is queued 16 ms later, about 60
            // frames per second. At 1, the marker sits on the leg's end point.
            if (t < 1) {
                mHandler.postDelayed(this, 16);
            } else {
                System.out.println("Move to next marker.... current = "
                        + currentIndex + " and size = " + markers.size());

                // imagine 5 elements - 0|1|2|3|4 currentindex must be smaller
                // than 4
                if (currentIndex < markers.size() - 2) {

                    // get the next location here!
                    Timber.d("");
                    // Advances to the next leg before the end points are read again, so
                    // beginLatLng becomes the end point of the leg just finished.
                    currentIndex++;

                    endLatLng = getEndLatLng();
                    beginLatLng = getBeginLatLng();

                    start = SystemClock.uptimeMillis();

                    LatLng begin = getBeginLatLng();
                    LatLng end = getEndLatLng();

                    float bearingL = bearingBetweenLatLngs(begin, end);

                    highLightMarker(currentIndex);

                    // The camera moves to the new leg's end, facing its direction plus the offset,
                    // and keeps the current zoom. The turn runs for ANIMATE_SPEEED_TURN while the
                    // marker starts moving.
                    CameraPosition cameraPosition =
                            new CameraPosition.Builder()
                                    .target(end)
                                    .bearing(bearingL + BEARING_OFFSET)
                                    .tilt(tilt)
                                    .zoom(googleMap.getCameraPosition().zoom)
                                    .build();

                    googleMap.animateCamera(
                            CameraUpdateFactory.newCameraPosition(cameraPosition),
                            ANIMATE_SPEEED_TURN,
                            null

                    );

                    start = SystemClock.uptimeMillis();
                    mHandler.postDelayed(animator, 16);



                } else {
                    // The last leg has finished: the index moves onto the final marker and stop
                    // removes the tracking marker. No further frame is posted here.
                    currentIndex++;
                    highLightMarker(currentIndex);
                    stopAnimation();
                }
                // Moves the seek bar to the current marker's offset from the first marker. If a
                // parse fails, the exception is printed and that Date keeps the current time it
                // was created with.
                if (currentIndex < markers.size()) {
                    String markerTime = markers.get(currentIndex).getSnippet();
                    String startTime = markers.get(0).getSnippet();
                    Timber.d("start time:" + startTime);
                    Timber.d("marker time:" + markerTime);
                    SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
                    Date markerDate = new Date();
                    Date startDate = new Date();
                    try {
                        startDate = format.parse(startTime);
                        markerDate = format.parse(markerTime);

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // The offset counts whole minutes only, since seconds/60 is always 0 after the
                    // modulo. For example, start 08:00:00 and marker 08:05:30 give diff 330000,
                    // minutes 5 and 300 seconds; the 30 seconds are dropped.
                    long diff = markerDate.getTime() - startDate.getTime(); //result in millis
                    long seconds = diff / 1000;
                    seconds = seconds % 60;
                    long minutes = diff / 60000;
                    minutes = minutes % 60;

                    long hours = diff / 3600000;

                    long days = diff / 86400000;
                    long min = (days * 24 * 60) + (hours * 60) + minutes + (seconds / 60);
                    int diffTotalSeconds = (int) min * 60;
                    // setProgress calls the listener's onProgressChanged when the value changes,
                    // which updates the progress time and speed labels.
                    speedControl.setProgress(diffTotalSeconds);


                }
            }
        }

        /**
         * Requires currentIndex + 1 < markers.size(); run's leg check keeps it within that range
         * during playback.
         */
        private LatLng getEndLatLng() {
            return markers.get(currentIndex + 1).getPosition();
        }

        private LatLng getBeginLatLng() {
            return markers.get(currentIndex).getPosition();
        }

        /**
         * Makes tilt swing between 0 and 90 one degree per call, with zoom moving 0.01 the other
         * way. For example, from tilt 89 going upward, one call gives tilt 90 and zoom lowered by
         * 0.01; the next call only turns the direction downward.
         */
        private void adjustCameraPosition() {
            // Set the tilt and zoom so it slowly goes up and down.
            if (upward) {
                if (tilt < 90) {
                    tilt++;
                    zoom -= 0.01f;
                } else {
                    upward = false;

                }

            } else {
                if (tilt > 0) {
                    tilt--;
                    zoom += 0.01f;

                } else {
                    upward = true;

                }
            }
        }
    }
    /**
     * The one Animator instance; its methods post and remove this field on mHandler.
     */
    private Animator animator = new Animator();
    /**
     * Chains camera animations from marker to marker. Each onFinish advances currentPt and
     * animates the camera for 3000 ms to the next marker, passing itself as the callback, so the
     * chain ends once currentPt reaches markers.size().
     */
    GoogleMap.CancelableCallback MyCancelableCallback = new GoogleMap.CancelableCallback() {

        @Override
        public void onFinish() {

            ++currentPt;


            if(currentPt < markers.size()) {
                float bearing = 0.0f;

                    // Bearing from wherever the camera now points to the next marker, so the
                    // camera faces its destination.
                    bearing = bearingBetweenLatLngs(googleMap.getCameraPosition().target, markers.get(currentPt).getPosition());

                LatLng markerPos = markers.get(currentPt).getPosition();

                System.out.println("currentPt  = "+currentPt);
                System.out.println("size  = " + markers.size());

                    // Tilts to 90 for every marker but the last, which is viewed straight down
                    // with tilt 0.
                    CameraPosition cameraPosition = new CameraPosition.Builder().target(markerPos)
                            .tilt(currentPt<markers.size()-1 ? 90 : 0)
                            .bearing(bearing)
                            .zoom(googleMap.getCameraPosition().zoom).build();
                    googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition),
                            3000, MyCancelableCallback);

                    System.out.println("Animate to: " + markers.get(currentPt).getPosition() + "\nBearing: " + bearing);
                showSpeedInfo(markers.get(currentPt));
            }


        }

        @Override
        public void onCancel() {
            System.out.println("onCancelled called");
        }
    };

    /**
     * Jumps the camera straight to latLng at zoomLevel, then starts a zoom-in animation followed
     * by a 2000 ms animation back to zoomLevel.
     */
    private void zoomToLocation(LatLng latLng, int zoomLevel) {

        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                latLng, zoomLevel));

        googleMap.animateCamera(CameraUpdateFactory.zoomIn());
        googleMap.animateCamera(CameraUpdateFactory.zoomTo(zoomLevel), 2000, null);
    }



    /**
     * Sends a screen view to the analytics tracker held by the application object each time the
     * activity starts.
     */
    @Override
    public void onStart() {

        super.onStart();

        // Get tracker.
        Tracker t = ((ApplicationLoader) this.getApplication()).getDefaultTracker();

        // Set screen name.
        t.setScreenName("Vehicle Tracks Map Screen");

        // Send a screen view.
        t.send(new HitBuilders.ScreenViewBuilder().build());

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Removes any queued frame so the animator does not touch the map after the activity is
     * destroyed.
     */
    @Override
    protected void onDestroy() {
        mHandler.removeCallbacks(animator);
        super.onDestroy();
    }

    /**
     * The intent must carry a parcelable under "vehicle", since its name is read right away. The
     * speed controls stay hidden until play is tapped, and getMapAsync later calls onMapReady,
     * which loads the track.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // Gives the bundle this app's class loader so the app's own Parcelable class can be read
        // back out of it.
        extras.setClassLoader(getClassLoader());

        vehicle = extras.getParcelable("vehicle");
        Timber.d("on create track map vehicle name:"+vehicle.getName());

        speedHandler = new Handler();

        setContentView(R.layout.fragment_tracks_map);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        speedControl = (SeekBar) findViewById(R.id.speedBar);
        speedControl.setProgressDrawable( getResources().getDrawable(R.drawable.progressbar));
        speedControlLayout = (LinearLayout) findViewById(R.id.speedControlLayout);
        tvSpeedInfo = (TextView) findViewById(R.id.speedText);
        tvStartTime = (TextView) findViewById(R.id.startTimeText);
        tvEndTime = (TextView) findViewById(R.id.endTimeText);
        tvProgressTime = (TextView) findViewById(R.id.progressTimeText);
        speedControlLayout.setVisibility(View.GONE);

        // setup the map layout
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

        mapFragment.getMapAsync(this);

    }

    private void highLightMarker(int newMarker) {

    }

    /**
     * Draws text centred on a bitmap for use as a marker icon. The bitmap is always decoded from
     * transparent_background; drawableId appears only in the log line.
     */
    private Bitmap writeTextOnDrawable(int drawableId, String text) {
        Timber.d("drawable id:" + drawableId + "get application context resource:" + getApplicationContext().getResources() + " decode resource:" + BitmapFactory.decodeResource(getApplicationContext().getResources(), drawableId));
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        // Resource bitmaps decode immutable, and Canvas needs a mutable bitmap, hence the
        // ARGB_8888 copy.
        Bitmap bm = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.transparent_background, options)
                .copy(Bitmap.Config.ARGB_8888, true);

        Typeface tf = Typeface.create("Helvetica", Typeface.BOLD);
        // Converts 11 dp to pixels. For example, at a display density of 2 this gives 22 px.
        int textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 11, this.getResources().getDisplayMetrics());
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);

        paint.setColor(Color.BLACK);
        paint.setTypeface(tf);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(textSize);

        Rect textRect = new Rect();
        paint.getTextBounds(text, 0, text.length(), textRect);

        Canvas canvas = new Canvas(bm);

        //If the text is bigger than the canvas , reduce the font size
        int fontSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, this.getResources().getDisplayMetrics());
        // The text is measured once at 11 dp. If it fills the width less 4 px, for example 97 px
        // text on a 100 px bitmap, the size drops to 7 dp.
        if (textRect.width() >= (canvas.getWidth() - 4))     //the padding on either sides is considered as 4, so as to appropriately fit in the text
            paint.setTextSize(fontSize);

        //Calculate the positions
        int xPos = (canvas.getWidth() / 2) - 2;     //-2 is for regulating the x position offset

        //"- ((paint.descent() + paint.ascent()) / 2)" is the distance from the baseline to the center.
        int yPos = (int) ((canvas.getHeight() / 2) - ((paint.descent() + paint.ascent()) / 2));

        canvas.drawText(text, xPos, yPos, paint);

        return bm;
    }

    /**
     * Builds five labels from 20 to 100 in a list subclass whose initializer block adds them.
     */
    private List<String> getIntervals() {
        List<String> rangeTitles = new ArrayList<String>() {
            {
                add("20");
                add("40");
                add("60");
                add("80");
                add("100");
            }
        };
        return rangeTitles;

    }

    /**
     * Returns speedControl itself; no other seek bar is made.
     */
    private SeekBar getSeekbarWithIntervals() {
        SeekBar seekBar = speedControl;
        return seekBar;
    }

    /**
     * The home (up) button behaves as back. The call to super still runs for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Play, stop, pause and forward swap visibility so that only the actions valid for the current
     * state show. Each listener returns false, so the click also reaches onOptionsItemSelected,
     * where these items hit the default case.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.map_track_menu, menu);

        final MenuItem menuPlay = (MenuItem) menu.findItem(R.id.menu_play);
        final MenuItem menuStop = (MenuItem) menu.findItem(R.id.menu_stop);
        final MenuItem menuPause = (MenuItem) menu.findItem(R.id.menu_pause);
        final MenuItem menuForward = (MenuItem) menu.findItem(R.id.menu_forward);

        menuPlay.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // startMarker is null until onMapReady runs. The tracking marker replaces the
                // start flag while playing.
                if (startMarker != null) {
                    startMarker.setVisible(false);
                }
                speedControlLayout.setVisibility(View.VISIBLE);

                menuPlay.setVisible(false);
                menuStop.setVisible(true);
                menuPause.setVisible(true);
                menuForward.setVisible(true);
                overallLine.setVisible(true);
                overallLineBorder.setVisible(true);

                // Play starts without the growing trail; the overall route lines are shown
                // instead.
                animator.startAnimation(false);
                return false;
            }

        });
        // Stops playback, hides the point markers again and fits the camera to every marker with 5
        // px padding. Building the bounds needs at least one marker. A later play starts from the
        // first marker because reset sets currentIndex back to 0.
        menuStop.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                for (int i = 0; i < markers.size(); i++) {
                    markers.get(i).setVisible(false);
                }
                speedControlLayout.setVisibility(View.GONE);
                startMarker.setVisible(true);
                menuStop.setVisible(false);
                menuPlay.setVisible(true);
                menuPause.setVisible(false);
                menuForward.setVisible(false);
                animator.stopAnimation();
                overallLine.setVisible(true);


                overallLineBorder.setVisible(true);

                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (int i=0; i<markers.size(); i++) {
                    builder.include(markers.get(i).getPosition());
                }
                LatLngBounds bounds = builder.build();

                googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 5));

                return false;
            }

        });
        menuPause.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The icon always shows what the next tap will do. Pausing removes the queued
                // frame and resuming posts a new one.
                if (!pauseClicked) {
                    pauseClicked = true;
                    menuPause.setIcon(getResources().getDrawable(
                            R.drawable.ic_action_play));

                    animator.pauseAnimation();
                } else {
                    pauseClicked = false;
                    menuPause.setIcon(getResources().getDrawable(
                            R.drawable.ic_action_pause));

                    animator.resumeAnimation();

                }
                return false;
            }
        });
        menuForward.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // ANIMATE_SPEEED takes effect from the next frame, since run reads it every time.
                if (forwardSpeed == 1) {
                    menuForward.setIcon(getResources().getDrawable(
                            R.drawable.ic_action_forward_two));
                    ANIMATE_SPEEED = 1000;
                } else if (forwardSpeed == 2) {
                    menuForward.setIcon(getResources().getDrawable(
                            R.drawable.ic_action_forward_four));
                    ANIMATE_SPEEED = 500;
                } else if (forwardSpeed == 3) {
                    forwardSpeed = 0;
                    menuForward.setIcon(getResources().getDrawable(
                            R.drawable.ic_action_forward));
                    ANIMATE_SPEEED = 1500;

                }
                forwardSpeed++;

                return false;
            }
        });



        return true;
    }

    /**
     * Adds a hidden point marker for each track point and collects the points into two geodesic
     * polylines: a green 7 px route and a white 10 px border.
     */
    private void addDefaultLocations(List<TrackPoint> defaultLatLng) {

        PolylineOptions rectOptions = new PolylineOptions()
                .width(7)
                .color(Color.GREEN)
                .geodesic(true);
        PolylineOptions rectOptionsBorder = new PolylineOptions()
                .width(10)
                .color(Color.WHITE)
                .geodesic(true);

        for (int j = 0; j < defaultLatLng.size(); j++) {
            GeneralPosition pos = defaultLatLng.get(j).getTrackPosition();
            // Locale.US keeps a dot as the decimal separator, so Float.valueOf can later read the
            // title back. For example, 12.5 becomes "12.50", shown as 45.00 KM/H.
            String speed = String.format(Locale.US, "%.2f", defaultLatLng.get(j).getTrackVelocity().getSpeed());

            String timestamp = defaultLatLng.get(j).getTimestampText();

            Timber.d("track lat:" + pos.getLat() + "track lon:" + pos.getLon() + "track timestamp:" + timestamp);
            addMarkerToMap(pos, speed, timestamp);

            rectOptions.add(new LatLng(pos.getLat(), pos.getLon()));
            rectOptionsBorder.add(new LatLng(pos.getLat(), pos.getLon()));

        }
        // Get back the mutable Polyline
        overallLineBorder = googleMap.addPolyline(rectOptionsBorder);
        overallLine = googleMap.addPolyline(rectOptions);

    }

    /**
     * Segments are processed in list order, and each adds its markers to the end of markers, which
     * sets the playback order. The first segment supplies the start flag and start time and the
     * last supplies the destination flag and end time; a single segment supplies both. Each
     * segment used must contain at least one track point.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        this.googleMap.setMyLocationEnabled(false);
        String endTime = "";
        String startTime = "";

        // If the segment list is empty, both times stay empty, the parses fail and the seek bar's
        // range comes out near 0.
        for (int i = 0; i < ((ApplicationLoader) this.getApplication()).getTrackFatPointList().size(); i++) {
            trackPoint = ((ApplicationLoader) this.getApplication()).getTrackFatPointList().get(i).getTrackPoints();
            fatPoints.addAll(((ApplicationLoader) this.getApplication()).getTrackFatPointList().get(i).getFatPoints());

            if (i == 0) {

                startTime = trackPoint.get(0).getTimestampText();
                startMarker = this.googleMap.addMarker(new MarkerOptions()
                        .position(new LatLng(trackPoint.get(0).getTrackPosition().getLat(), trackPoint.get(0).getTrackPosition().getLon()))
                        .title("Start")
                        .flat(true)
                        .anchor(0.5f, 0.5f)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.navigation_icon_flag)));
            }
            if (i == ((ApplicationLoader) this.getApplication()).getTrackFatPointList().size() - 1) {
                endTime = trackPoint.get(trackPoint.size() - 1).getTimestampText();
                this.googleMap.addMarker(new MarkerOptions()
                        .position(new LatLng(trackPoint.get(trackPoint.size() - 1).getTrackPosition().getLat(), trackPoint.get(trackPoint.size() - 1).getTrackPosition().getLon()))
                        .title("Destination")
                        .anchor(0.08f, 1f)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.finish_flag)));
                Timber.d("end time text:" + trackPoint.get(trackPoint.size() - 1).getTimestamp());
            }

            addDefaultLocations(trackPoint);

        }
        Timber.d("get fat point size:"+fatPoints.size());
        this.googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (int i=0; i<markers.size(); i++) {
                    builder.include(markers.get(i).getPosition());
                }

                // With no markers the listener stays registered and tries again on every camera
                // change.
                if(markers.size() != 0) {
                    // fit all markers once, then stop listening
                    LatLngBounds bounds = builder.build();

                    googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 5));
                    googleMap.setOnCameraChangeListener(null);

                }
            }
        });


        this.getIntervals();
        this.tvStartTime.setText(startTime);
        this.tvEndTime.setText(endTime);
        this.tvProgressTime.setText(startTime);

        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
        Date startDate = new Date();
        Date endDate = new Date();
        try {
            startDate = format.parse(startTime);
            endDate = format.parse(endTime);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        Timber.d("start time:" + startTime + "start date:" + startDate + "end Time:" + endTime + "end date:" + endDate);
        // Track length in whole minutes, expressed in seconds. For example, 08:00:00 to 09:30:45
        // gives diff 5445000, hours 1, minutes 30 and min 90, so the range is 5400.
        long diff = endDate.getTime() - startDate.getTime(); //result in millis
        long seconds = diff / 1000;
        seconds = seconds % 60;
        long minutes = diff / 60000;
        minutes = minutes % 60;

        long hours = diff / 3600000;

        long days = diff / 86400000;
        long min = (days*24*60)+(hours*60)+minutes+(seconds/60);
        int diffTotalSeconds = (int) min*60;
        Timber.d("tracks duration in hours:" + hours + " start time:" + startTime + " end time:" + endTime + " diff in total min:" + diffTotalSeconds);

        // Progress is therefore seconds from the first marker, the same unit that run passes to
        // setProgress.
        speedControl.setMax(diffTotalSeconds);

        // progressChanged keeps the latest progress so onStopTrackingTouch can match it to a
        // marker.
        speedControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int progressChanged = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                progressChanged = progress;

                String startTime = markers.get(0).getSnippet();
                SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
                Date startDate = new Date();
                try {
                    startDate = format.parse(startTime);

                } catch (ParseException e) {
                    e.printStackTrace();
                }

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(startDate);
                // Shows the start time plus the progress. For example, start 08:00:00 and progress
                // 300 show 08:05:00.
                calendar.add(Calendar.SECOND, progressChanged);
                Date newDate = calendar.getTime();

                tvProgressTime.setText(format.format(calendar.getTime()));
                if (currentIndex < markers.size()) {

                    // The title is the speed string written in addDefaultLocations; multiplying by
                    // 3.6 turns metres per second into km/h, so "10.00" becomes 36.00.
                    float speedInKmH = (float) (Float.valueOf(markers.get(currentIndex).getTitle()) * 3.6);
                    tvSpeedInfo.setText("Speed:" + String.format("%.2f", speedInKmH) + " KM/H");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // Picks the first marker whose offset from the start, in whole minutes as seconds, is
            // at least the released progress. For example, offsets 0, 120, 300 and 360 with
            // progress 350 select index 3. If no marker matches, currentIndex and the flag stay
            // unchanged.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                for (int i = 0; i < markers.size(); i++) {
                    String markerTime = markers.get(i).getSnippet();
                    String startTime = markers.get(0).getSnippet();
                    SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
                    Date markerDate = new Date();
                    Date startDate = new Date();
                    try {
                        startDate = format.parse(startTime);
                        markerDate = format.parse(markerTime);

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    long diff = markerDate.getTime() - startDate.getTime(); //result in millis
                    long seconds = diff / 1000;
                    seconds = seconds % 60;
                    long minutes = diff / 60000;
                    minutes = minutes % 60;

                    long hours = diff / 3600000;

                    long days = diff / 86400000;
                    long min = (days*24*60)+(hours*60)+minutes+(seconds/60);
                    int diffTotalSeconds = (int) min*60;

                    Timber.d("marker time:" + markerTime + "start time:" + startTime + "total diff sec:" + diffTotalSeconds + "progress changed:" + progressBarChanged);

                    // Both branches apply the same test. During playback the new index takes
                    // effect when the current leg ends: run then increments it, so the next leg
                    // starts at marker i + 1.
                    if (diffTotalSeconds > 0) {
                        if (diffTotalSeconds >= progressChanged) {

                            progressBarChanged = true;
                            currentIndex = i;

                            break;
                        }
                    } else {
                        if (diffTotalSeconds >= progressChanged) {

                            progressBarChanged = true;
                            currentIndex = i;

                            break;
                        }

                    }

                }
            }
        });

        // add the event circles to map
        // get location from fatpoints list
        for(int k=0;k<fatPoints.size();k++){

            FatPoint fatPoint = fatPoints.get(k);
            LatLng latLng = new LatLng(fatPoint.getFatPosition().getLat(), fatPoint.getFatPosition().getLon());

            // Labels treat the duration as minutes. For example, 135.5 gives 2 hours and 15
            // minutes, labelled "2 h 15 m ", while 45.25 has 0 hours and is labelled "45.25min".
            int diffHours = (int) (fatPoint.getDuration()/60.0);
            int diffMinutes = (int) fatPoint.getDuration() % 60;
            String diffTotal;
            if(diffHours==0){
                diffTotal = String.format("%.2f", fatPoint.getDuration())+"min";
            }else{
                diffTotal =  String.valueOf(diffHours) + " h " +  String.valueOf(diffMinutes) + " m ";
            }
            System.out.printf("%d:%02d", diffHours, diffMinutes);

            // Circle radius grows with the stop length: under 30 gives 100 m, under 60 gives 250
            // m, and anything longer gives 500 m.
            if(fatPoint.getDuration()<30){
                // Instantiates a new CircleOptions object +  center/radius
                CircleOptions circleOptions = new CircleOptions()
                        .center(latLng)
                        .radius(100);
                // In meters
                // Get back the mutable Circle
                circleOptions.fillColor((Color.parseColor("#88FF3232"))); //custom opacity with hex code #alphaRRGGBB
                circleOptions.strokeWidth(1);
                Circle circle = googleMap.addCircle(circleOptions);

                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                //the include method will calculate the min and max bound.
                builder.include(SphericalUtil.computeOffset(circleOptions.getCenter(), circleOptions.getRadius(), 0));
                builder.include(SphericalUtil.computeOffset(circleOptions.getCenter(), circleOptions.getRadius(), 90));
                builder.include(SphericalUtil.computeOffset(circleOptions.getCenter(), circleOptions.getRadius(), 180));
                builder.include(SphericalUtil.computeOffset(circleOptions.getCenter(), circleOptions.getRadius(), 270));


                // Bounds taken from the points one radius north, east, south and west of the
                // centre. A 100 m circle gives a box about 200 m across.
                selectedLatLngBounds = builder.build();

                // increase the z index so it stays on top
                circle.setZIndex(5);

                // add text marker to center of circle
                googleMap.addMarker(new MarkerOptions()
                    .position(latLng)
                    .icon(BitmapDescriptorFactory
                            .fromBitmap(writeTextOnDrawable(R.drawable.transparent_background, diffTotal))))
                    ;


            }else if(fatPoint.getDuration()<60){
                // Instantiates a new CircleOptions object +  center/radius
                CircleOptions circleOptions = new CircleOptions()
                        .center(latLng)
                        .radius(250);
                // In meters
                // Get back the mutable Circle
                circleOptions.fillColor((Color.parseColor("#88FF3232"))); //custom opacity with hex code #alphaRRGGBB
                circleOptions.strokeWidth(1);
                Circle circle = googleMap.addCircle(circleOptions);

                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                //the include method will calculate the min and max bound.
                builder.include(SphericalUtil.computeOffset(circleOptions.getCenter(), circleOptions.getRadius(), 0));
                builder.include(SphericalUtil.computeOffset(circleOptions.getCenter(), circleOptions.getRadius(), 90));
                builder.include(SphericalUtil.computeOffset(circleOptions.getCenter(), circleOptions.getRadius(), 180));
                builder.include(SphericalUtil.computeOffset(circleOptions.getCenter(), circleOptions.getRadius(), 270));


                selectedLatLngBounds = builder.build();

                // Only this branch anchors its label at the marker's centre; the other two keep
                // the default anchor.
                googleMap.addMarker(new MarkerOptions()
                        .position(latLng)
                        .icon(BitmapDescriptorFactory
                                .fromBitmap(writeTextOnDrawable(R.drawable.transparent, diffTotal))))
                        .setAnchor(0.5f, 0.5f)
                ;

                // increase the z index so it stays on top
                circle.setZIndex(5);


            }else{

                // Instantiates a new CircleOptions object +  center/radius
                CircleOptions circleOptions = new CircleOptions()
                        .center(latLng)
                        .radius(500);
                // In meters
                // Get back the mutable Circle
                circleOptions.fillColor((Color.parseColor("#88FF3232"))); //custom opacity with hex code #alphaRRGGBB
                circleOptions.strokeWidth(1);
                Circle longCircle = googleMap.addCircle(circleOptions);

                // increase the z index so it stays on top
                longCircle.setZIndex(5);

                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                //the include method will calculate the min and max bound.
                builder.include(SphericalUtil.computeOffset(circleOptions.getCenter(), circleOptions.getRadius(), 0));
                builder.include(SphericalUtil.computeOffset(circleOptions.getCenter(), circleOptions.getRadius(), 90));
                builder.include(SphericalUtil.computeOffset(circleOptions.getCenter(), circleOptions.getRadius(), 180));
                builder.include(SphericalUtil.computeOffset(circleOptions.getCenter(), circleOptions.getRadius(), 270));


                selectedLatLngBounds = builder.build();

                googleMap.addMarker(new MarkerOptions()
                        .position(latLng)
                        .icon(BitmapDescriptorFactory
                                .fromBitmap(writeTextOnDrawable(R.drawable.transparent, diffTotal))))
                        ;
            }

            Timber.d("diff in minutes:"+ fatPoint.getDuration());


        }


    }



    /**
     * Builds a full camera position and either animates to it or jumps there.
     */
    public void navigateToPoint(LatLng latLng, float tilt, float bearing, float zoom, boolean animate) {
        CameraPosition camPos = new CameraPosition.Builder()
                .target(latLng)
                .zoom(zoom)
                .bearing(bearing)
                .tilt(tilt)
                .build();

        changeCameraPosition(camPos, animate);
    }

    /**
     * Sets only the target; zoom, tilt and bearing keep the builder's defaults.
     */
    public void navigateToPoint(LatLng latLng, boolean animate) {
        CameraPosition camPos = new CameraPosition.Builder()
                .target(latLng)
                .build();
        changeCameraPosition(camPos, animate);
    }

    /**
     * animate chooses between an animated move and an immediate one.
     */
    private void changeCameraPosition(CameraPosition camPos, boolean animate) {
        CameraUpdate camUpdate = CameraUpdateFactory.newCameraPosition(camPos);

        if (animate) {
            googleMap.animateCamera(camUpdate);
        } else {
            googleMap.moveCamera(camUpdate);
        }
    }

    private Location convertLatLngToLocation(LatLng latLng) {
        // The provider string is only a label; bearingTo uses just the latitude and longitude.
        Location loc = new Location("someLoc");
        loc.setLatitude(latLng.latitude);
        loc.setLongitude(latLng.longitude);
        return loc;
    }

    /**
     * Returns the initial bearing from begin to end in degrees, from -180 to 180; for example, a
     * point due south gives 180.
     */
    private float bearingBetweenLatLngs(LatLng beginLatLng, LatLng endLatLng) {
        Location beginLocation = convertLatLngToLocation(beginLatLng);
        Location endLocation = convertLatLngToLocation(endLatLng);

        return beginLocation.bearingTo(endLocation);
    }

    /*
    * Toggle between satellite mode and normal mode
    */
    public void toggleStyle() {
        // Any type other than normal, such as satellite, switches back to normal.
        if (GoogleMap.MAP_TYPE_NORMAL == this.googleMap.getMapType()) {
            this.googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        } else {
            this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }
    }

    /*
    * Add a hidden marker to the map holding the speed as title and the timestamp as snippet
    */
    public void addMarkerToMap(GeneralPosition pos, String speed, String timestamp) {
        Marker marker = googleMap.addMarker(new MarkerOptions()
                .position(new LatLng(pos.getLat(), pos.getLon()))
                .title(speed)
                .snippet(timestamp)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.blue_dot)));
        Timber.d("add marker timestamp"+timestamp);
        marker.setFlat(true);
        marker.setVisible(false);

        // Order in markers is insertion order, which Animator follows leg by leg.
        this.markers.add(marker);

    }

    /**
     * clear removes every overlay from the map, including the polylines, circles and flags, not
     * only the point markers.
     */
    public void clearMarkers() {
        this.googleMap.clear();
        this.markers.clear();
    }

    /**
     * selectedMarker must have been set by highLightMarker(Marker) before this is called.
     */
    public void removeSelectedMarker() {
        this.markers.remove(this.selectedMarker);
        this.selectedMarker.remove();
    }

    /**
     * Restores the blue dot icon and hides each point marker, so playback starts from an empty
     * route.
     */
    private void resetMarkers() {
        for (Marker m : this.markers) {
            m.setIcon(BitmapDescriptorFactory
                    .fromResource(R.drawable.blue_dot));
            m.setVisible(false);

        }
    }

    /*
    * Remembers the given marker as the selected one
    */
    private void highLightMarker(Marker marker) {
        this.selectedMarker = marker;
    }

    public void showSpeedInfo(Marker marker){
        // Same conversion as in the seek bar listener. For example, title "10.00" shows
        // Speed:36.00 KM/H.
        float speedInKmH = (float) (Float.valueOf(marker.getTitle()) * 3.6);
        this.tvSpeedInfo.setText("Speed:" + String.format("%.2f", speedInKmH) + " KM/H");
        this.tvTimeStamp.setText("Time:" + marker.getSnippet());
    }

}
