/*
 * Shows one dispatch job, received as a parcelable in the launching intent, on a map with its
 * details, and lets the worker move the job to its next state. onCreate fills the header, the
 * custom-field rows and the schedule time, then requests the map; onMapReady later adds the job
 * marker and the map listeners. A click on the action button checks that the job is for today,
 * stores the target state in updateJobStateId and runs UpdateJobAPICall, with a 30 second timeout
 * posted on jobHandler. When the server answers, the task writes the new state to the local job
 * database and finishes with RESULT_OK. The menu offers turn-by-turn navigation and opens the
 * signature screen with the same job.
 */
package vallatra.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.vallatra.fleetmanager.R;

import info.hoang8f.widget.FButton;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import vallatra.APIService.APIRetrievalHandler;
import vallatra.classes.Job;
import vallatra.database.DatabaseHandlerJobs;

import org.telegram.messenger.ApplicationLoader;

import timber.log.Timber;

public class JobMapActivity extends AppCompatActivity implements GoogleMap.OnMarkerClickListener,GoogleMap.OnMapLongClickListener,OnMapReadyCallback {
    /**
     * Parcelled job read in onCreate; the click handlers, map callbacks, menu items and the update
     * task all read it, and it is returned in the result intent.
     */
    private Job job;
    private SupportMapFragment mapFragment;
    /**
     * Null until onMapReady runs, so zoomToLocation and onMapLongClick depend on the map having
     * loaded.
     */
    private GoogleMap googleMap;
    /**
     * Created in onMapReady at the job's start location; the first camera change centres on its
     * position.
     */
    Marker jobMarker;
    TextView tvPoi;
    //View of the layout
    TextView jobNameTextView,dispatchToTextView,jobAddTextView,jobDateTextView;
    ScrollView jobScrollView;
    CardView jobLayout;
    Button completeButton,failedButton,reachedButton;
    ImageView cameraImageView;
    AlertDialog dialog;
    FButton actionButton;
    String path,profile_Path;
    Bitmap setphoto;
    /**
     * Progress dialog built once in onCreate, shown by UpdateJobAPICall.onPreExecute and dismissed
     * either by onPostExecute or by the timeout runnable.
     */
    SweetAlertDialog pd;
    LinearLayout customfieldsLayout;

    LinearLayout customerIdLayout;
    TextView customerIdTextView;

    /**
     * Both are created on each action-button click; onPostExecute removes jobRunnable from
     * jobHandler so the timeout cannot fire after a response.
     */
    private Handler jobHandler;
    private Runnable jobRunnable;

    /**
     * Request codes that onActivityResult switches on to tell a gallery pick from a camera
     * capture.
     */
    public static final int IMAGE_PICK = 0;
    public static final int IMAGE_CAPTURE = 2;
    private static String imageFolderPath;
    private static Uri fileUri;
    private static String root;

    /**
     * Shared preferences file from which doInBackground reads the server, user, session and
     * application values.
     */
    final String PREFS_NAME = "MyPrefsFile";

    String selectedLocAddress = "";
    private String imageName=null;

    /**
     * Target state chosen on click, sent to the server and then written to the local database; it
     * is 0 until the first click.
     */
    int updateJobStateId=0;

    //zoom to location
    private void zoomToLocation(LatLng loghLngCenter, int zoom) {
        // Jumps the camera to the centre at the given zoom at once, then starts a zoom-in and a
        // 2000 ms zoom back to the same level, so the camera settles at that zoom.
        CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(loghLngCenter, zoom);

        googleMap.moveCamera(cu);
        googleMap.animateCamera(CameraUpdateFactory.zoomIn());
        googleMap.animateCamera(CameraUpdateFactory.zoomTo(zoom), 2000, null);
    }


    @Override

    public void onStart() {

        // Runs each time the activity becomes visible, so every return to this screen sends
        // another screen-view hit through the application's analytics tracker.
        super.onStart();

        // Get tracker.

        Tracker t = ((ApplicationLoader) getApplication()).getDefaultTracker();

        // Set screen name.

        t.setScreenName("Job Map Screen");

        // Send a screen view.

        t.send(new HitBuilders.ScreenViewBuilder().build());



    }

    @Override
    public void onStop() {
        super.onStop();

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialises the Maps library so that CameraUpdateFactory and BitmapDescriptorFactory can
        // be used before or without the map callback.
        MapsInitializer.initialize(getApplicationContext());

        // Non-cancelable, so the user cannot dismiss it during an update; only onPostExecute or
        // the timeout hides it.
        pd = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        pd.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        pd.setTitleText("Updating Job...");
        pd.setCancelable(false);



        Intent intent=getIntent();
        Bundle bundle=intent.getExtras();

        // Gives the bundle Job's class loader so getParcelable can rebuild the Job from the
        // parcel.
        bundle.setClassLoader(Job.class.getClassLoader());

        job=new Job();
        // The parcelled job stored under "job" replaces the placeholder; everything below reads
        // this object.
        job=bundle.getParcelable("job");

        Timber.d("job:"+job+"date:"+job.getJobDate()+"job route object:"+job.getRouteJob()+"job custom fields:"+job.getJobCustomFieldsList());

        // Must run before findViewById and the fragment lookup, which need the inflated layout.
        this.setContentView(R.layout.fragment_job_map);


        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady is called later on the main thread; the marker and map listeners are only set
        // up there.
        mapFragment.getMapAsync(this);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);


        setSupportActionBar(mToolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        jobNameTextView=(TextView)findViewById(R.id.nameText);
        dispatchToTextView=(TextView)findViewById(R.id.dispatchToText);
        jobAddTextView=(TextView)findViewById(R.id.addressText);
        jobDateTextView=(TextView)findViewById(R.id.dateText);
        jobScrollView=(ScrollView)findViewById(R.id.jobScrollView);
        jobLayout=(CardView)findViewById(R.id.jobLayout);
        actionButton=(FButton)findViewById(R.id.jobActionButton);
        completeButton=(Button)findViewById(R.id.executedButton);
        failedButton=(Button)findViewById(R.id.failedButton);
        reachedButton=(Button)findViewById(R.id.reachedButton);
        customerIdTextView=(TextView)findViewById(R.id.customerId);
        customerIdLayout=(LinearLayout)findViewById(R.id.customerIdLayout) ;
        customfieldsLayout=(LinearLayout)findViewById(R.id.customFieldLayout);


        // The card is capped at a third of the screen height; on a display 1920 px tall, maxHeight
        // is 640.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int maxHeight = size.y/3;

        // The listener stays registered, so the cap is applied again after every layout pass.
        jobLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new OnViewGlobalLayoutListener(jobLayout, maxHeight));
        // Logged before the first layout pass, when view heights are still 0.
        Log.i("","job scroll view height:"+jobScrollView.getHeight());

        // Adds one horizontal row per custom field, with the label and " : " followed by the
        // value; an empty list adds no rows.
        if(job.getJobCustomFieldsList().size()!=0){
            for(int k=0;k<job.getJobCustomFieldsList().size();k++) {
                LinearLayout parentLayout = new LinearLayout(this);
                parentLayout.setOrientation(LinearLayout.HORIZONTAL);
                TextView customFieldTextView = new TextView(this);
                customFieldTextView.setText(job.getJobCustomFieldsList().get(k).getFieldLabel()+" : ");
                customFieldTextView.setTextSize(16);
                TextView customTextView = new TextView(this);
                customTextView.setText(job.getJobCustomFieldsList().get(k).getValue());
                // A marquee only scrolls while its view is selected or focused, which is why the
                // value view is made focusable and selected below.
                customTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                customTextView.setSingleLine(true);
                // A repeat limit of -1 makes the marquee scroll without end.
                customTextView.setMarqueeRepeatLimit(-1);
                customTextView.setFocusableInTouchMode(true);
                customTextView.setFocusable(true);
                customTextView.setSelected(true);
                customTextView.setTextSize(16);
                parentLayout.addView(customFieldTextView);
                parentLayout.addView(customTextView);
                customfieldsLayout.addView(parentLayout);
            }
        }


        actionButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){


                Timber.d("job:"+job+"job date:"+job.getJobDate());
                // Today's date is formatted as dd-MM-yyyy in the device time zone and compared as
                // text with job.getJobDate(), so a job date held in any other format never matches
                // and only the error dialog shows.
                SimpleDateFormat dateFormat=new SimpleDateFormat("dd-MM-yyyy");
                Date date=new Date();
                if(job.getJobDate().equals(dateFormat.format(date))) {
                    // State 1 ("Start") moves to 3, 9 ("Dispatch") to 1 and any other state to 5. This
                    // matches the button labels set further down, so the button walks a job 9 → 1 → 3 → 5.
                    if (job.getJobStateId() == 1) {
                        updateJobStateId = 3;
                    } else if (job.getJobStateId() == 9) {
                        updateJobStateId = 1;
                    } else {
                        updateJobStateId = 5;
                    }

                    // execute() calls onPreExecute, which shows pd, and then runs doInBackground
                    // on a worker thread.
                    final UpdateJobAPICall updateJobAPICall = new UpdateJobAPICall();
                    updateJobAPICall.execute();

                    // Created on the main thread inside onClick, so the handler posts to the main
                    // looper.
                    jobHandler = new Handler();

                    // Cancel the update and hide the progress dialog if it takes too long
                    jobRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // cancel(true) interrupts doInBackground, and a cancelled task skips
                            // onPostExecute, so the state is not saved locally and the activity
                            // stays open.
                            if (updateJobAPICall.getStatus() == UpdateJobAPICall.Status.RUNNING) {
                                updateJobAPICall.cancel(true);
                            }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Stuff that updates the UI
                                    if (pd.isShowing()) {
                                        pd.dismiss();
                                    }
                                }
                            });
                        }
                    };
                    // 30000 ms, so a request still running after 30 seconds is cancelled and its
                    // progress dialog hidden.
                    jobHandler.postDelayed(jobRunnable, 30000);
                }else{
                    Timber.d("202020 different day as job date");
                    // On any other day no request is sent and the job state stays as it is.
                    SweetAlertDialog dialogONE = new SweetAlertDialog(JobMapActivity.this,SweetAlertDialog.ERROR_TYPE).setTitleText("This job is not scheduled for today!");
                    dialogONE.show();
                }

            }
        });

        // Sets the button for states 5, 1, 3 and 9. A completed job (5) cannot be updated again. Any
        // other state id leaves the button as the layout defines it.
        if(job.getJobStateId()==5){
            actionButton.setEnabled(false);
            actionButton.setText("Completed");
            actionButton.setTextColor(this.getResources().getColor(R.color.grey_dark));
            actionButton.setButtonColor(this.getResources().getColor(info.hoang8f.fbutton.R.color.fbutton_color_asbestos));
        }else if(job.getJobStateId()==1){
            actionButton.setEnabled(true);
            actionButton.setText("Start");
            actionButton.setTextColor(this.getResources().getColor(R.color.white));
            actionButton.setButtonColor(this.getResources().getColor(info.hoang8f.fbutton.R.color.fbutton_color_green_sea));
        }else if(job.getJobStateId()==3){
            actionButton.setEnabled(true);
            actionButton.setText("Done");
            actionButton.setTextColor(this.getResources().getColor(R.color.white));
            actionButton.setButtonColor(this.getResources().getColor(info.hoang8f.fbutton.R.color.fbutton_color_carrot));
        }else if(job.getJobStateId()==9){
            actionButton.setEnabled(true);
            actionButton.setText("Dispatch");
            actionButton.setTextColor(this.getResources().getColor(R.color.white));
            actionButton.setButtonColor(this.getResources().getColor(info.hoang8f.fbutton.R.color.fbutton_color_asbestos));
        }




        if (job != null) {
            // The customer id row is shown only for a non-null, non-empty id; otherwise it is
            // removed from layout with GONE.
            if(job.getCustomerId()!=null && job.getCustomerId().length()>0) {
                customerIdLayout.setVisibility(View.VISIBLE);
                customerIdTextView.setText(job.getCustomerId());
            }else{
                customerIdLayout.setVisibility(View.GONE);
            }
            jobNameTextView.setText(job.getDesc());
            jobAddTextView.setText(job.getStartLocation());
            jobAddTextView.setSelected(true);
            dispatchToTextView.setText("Dispatch to: " + job.getWorkerName());
            // The scheduled time is parsed as UTC and formatted in the device zone. When the local
            // time is exactly midnight only the date is shown, otherwise a 12-hour time with
            // AM/PM. For example, a value ending T00:00:00 on a device at UTC+2 becomes 02:00
            // local, so both date and time are shown.
            SimpleDateFormat parser=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            parser.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                Date jobDate = parser.parse(job.getJobScheduledTime());
                SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss");
                String currenTime=time.format(jobDate);
                if(currenTime.equalsIgnoreCase("00:00:00")){
                    SimpleDateFormat dateFormat=new SimpleDateFormat("dd-MM-yyyy");
                    jobDateTextView.setText(dateFormat.format(jobDate));
                }else {
                    SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy hh:mm a");
                    jobDateTextView.setText(formatter.format(jobDate));
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * Caps a view's height at maxHeight on each global layout pass. maxHeight is static, so all
     * instances share the value of the most recently constructed one.
     */
    private static class OnViewGlobalLayoutListener implements
            ViewTreeObserver.OnGlobalLayoutListener {

        private static int maxHeight;
        private View view;

        public OnViewGlobalLayoutListener(View view, int maxHeight) {
            OnViewGlobalLayoutListener.maxHeight = maxHeight;
            this.view = view;
        }

        @Override
        public void onGlobalLayout() {

            Log.i("","on global layout view height:"+view.getHeight()+" max height:"+maxHeight);
            // Only shrinks: a view already under the cap keeps its own height. The cap is written
            // into the layout params, which the next layout pass uses.
            if (view.getHeight()>maxHeight){
                view.getLayoutParams().height=maxHeight;
            }

        }

    }





    /**
     * Decodes the file at half its width and height, a quarter of the pixels; it returns null when
     * decoding fails or throws.
     */
    private Bitmap loadImage(String imgPath) {
        Bitmap bitmap = null;
        try{
            // create bitmap options instance
            BitmapFactory.Options options = new BitmapFactory.Options();
            // decode the image at half its size
            options.inSampleSize = 2;
            bitmap = BitmapFactory.decodeFile(imgPath,options);
        }catch (Exception e){
            e.printStackTrace();
        }

        return bitmap;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == RESULT_OK && requestCode == IMAGE_PICK || requestCode == IMAGE_CAPTURE) {

                // For a gallery pick, imageFromGallery must set profile_Path before loadImage
                // reads it. A capture is decoded from fileUri through GetImageThumbnail instead.
                switch (requestCode) {
                    case IMAGE_PICK:
                        imageFromGallery(resultCode, data);
                        cameraImageView.setImageBitmap(null);
                        Timber.d("set photo 22:"+setphoto);
                        cameraImageView.setImageBitmap(loadImage(profile_Path));
                        data.getData();
                        break;

                    case IMAGE_CAPTURE:
                        // Stays null if the stream cannot be opened or read, in which case the
                        // image view is cleared.
                        Bitmap thumbnail = null;
                        try{
                            thumbnail=new GetImageThumbnail().getThumbnail(fileUri,this);
                        }catch (FileNotFoundException e){
                            e.printStackTrace();
                        }catch (IOException e){
                            e.printStackTrace();
                        }
                        cameraImageView.setImageBitmap(thumbnail);
                        break;
                }

        }
    }

    /**
     * Looks up the picked image's MediaStore DATA column through the content resolver and stores
     * the file path from the first row in profile_Path.
     */
    private void imageFromGallery(int resultCode, Intent data) {
        Uri selectedImage = data.getData();

        String[] filePath = { MediaStore.Images.Media.DATA };
        Cursor cursor = getContentResolver().query(selectedImage, filePath, null, null, null);
        cursor.moveToFirst();

        profile_Path = cursor.getString(cursor.getColumnIndex(filePath[0]));
        cursor.close();
        Timber.d("profile path:"+profile_Path);
        Timber.d("set photo:"+setphoto);
    }

    /**
     * Takes the bitmap the camera returns in the "data" extra and hands it to updateImageView.
     */
    private void imageFromCamera(int resultCode, Intent data) {
        Bundle extras = data.getExtras();
        Bitmap bmp = (Bitmap) extras.get("data");
        updateImageView(bmp);



    }

    private void updateImageView(Bitmap bmp) {
        // copy with true yields a mutable ARGB_8888 bitmap, which is kept in setphoto.
        Bitmap myBitmap32 = bmp.copy(Bitmap.Config.ARGB_8888, true);

        setphoto=myBitmap32;

    }

    /**
     * Queries the DATA column for the uri and returns it from the first row; getColumnIndexOrThrow
     * throws IllegalArgumentException when that column is absent.
     */
    public String getPath(Uri uri) {
        Cursor cursor = managedQuery(uri, new String[]{ MediaStore.Images.Media.DATA }, null, null, null);
        int column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /**
     * Decodes an image in two passes: first only its bounds, then pixels at a power-of-two sample
     * size chosen from the longer side.
     */
    public class GetImageThumbnail {
        /**
         * Rounds the ratio down to a power of two: 5.0 gives 4 and 9.0 gives 8, while any ratio
         * below 1 floors to 0 and is raised to 1.
         */
        private int getPowerOfTwoForSampleRatio(double ratio) {
            int k = Integer.highestOneBit((int) Math.floor(ratio));
            if (k == 0) return 1;
            else return k;
        }

        public Bitmap getThumbnail(Uri uri,Context context) throws FileNotFoundException,IOException {
            InputStream input = context.getContentResolver().openInputStream(uri);

            BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
            // This pass reads only the image header and allocates no pixels; the stream is then
            // closed and reopened for the real decode, because decoding consumed it.
            onlyBoundsOptions.inJustDecodeBounds = true;
            onlyBoundsOptions.inDither = true;
            onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

            BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
            input.close();
            // Bounds stay at -1 when the header cannot be decoded, so no bitmap is returned.
            if ((onlyBoundsOptions.outWidth == -1) || (onlyBoundsOptions.outHeight == -1))
                return null;

            int originalSize = (onlyBoundsOptions.outHeight > onlyBoundsOptions.outWidth) ? onlyBoundsOptions.outHeight : onlyBoundsOptions.outWidth;

            // originalSize / 350 is integer division before it becomes a double. A 3264 px side
            // gives 9, then sample size 8 and about 408 px; sides up to 400 px use ratio 1 and
            // decode at full size.
            double ratio = (originalSize > 400) ? (originalSize / 350) : 1.0;

            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
            bitmapOptions.inDither = true;
            bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            input = context.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
            input.close();
            return bitmap;
        }

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap=googleMap;
        // Turns on the my-location layer and button; this throws SecurityException unless a
        // location permission has been granted.
        this.googleMap.setMyLocationEnabled(true);
        // Set listeners for marker events.

        this.googleMap.setOnMarkerClickListener(this);

        // One-shot listener: the first camera change centres the map on the job marker at zoom 15,
        // or on the device location when there is no job, and then unregisters itself.
        this.googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

            @Override
            public void onCameraChange(CameraPosition position) {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                if(job!=null) {
                    builder.include(jobMarker.getPosition());
                    zoomToLocation(jobMarker.getPosition(), 15);
                }else{
                    Location myLocation = googleMap.getMyLocation();
                    if (myLocation != null) {
                        LatLng latLng = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
                    }
                }
                // Remove listener to prevent position reset on camera move.
                googleMap.setOnCameraChangeListener(null);
            }
        });

        // getInfoWindow returning null keeps the default window frame, while getInfoContents fills
        // it with the job description whatever marker was tapped.
        this.googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                View v = getLayoutInflater().inflate(R.layout.info_window_poi_layout, null);

                final LatLng latLng =marker.getPosition();

                tvPoi = (TextView) v.findViewById(R.id.poi_name);
                tvPoi.setText(job.getDesc());
                ImageButton button=(ImageButton)v.findViewById(R.id.navigatgeIcon);



                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Timber.d("on click info window");
                    }
                });
                return v;
            }
        });

        // Tapping the info window asks for confirmation and then opens a maps web URL for the
        // job's start coordinates with ACTION_VIEW.
        this.googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                SweetAlertDialog sDialog = new SweetAlertDialog(JobMapActivity.this,SweetAlertDialog.WARNING_TYPE)
                        .setTitleText(" Navigate to "+job.getDesc()+" ?")
                        .setConfirmText("Yes")
                        .setCancelText("Cancel")
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                sDialog.dismissWithAnimation();
                                String uri = "http://maps.google.com/maps?q="+job.getStartLat()+","+job.getStartLon();
                                Intent nav = new Intent(android.content.Intent.ACTION_VIEW).setData(Uri.parse(uri));
                                nav.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                JobMapActivity.this.startActivity(nav);


                            }
                        });
                sDialog.show();
            }
        });

        this.googleMap.setOnMapLongClickListener(this);

        // Marker centred on the job's start point, titled with its description and using the poi
        // drawable.
        if(job!=null){
            jobMarker=this.googleMap.addMarker(new MarkerOptions().position(new LatLng(job.getStartLat(), job.getStartLon()))
                    .anchor(0.5f, 0.5f).title(job.getDesc())
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.poi)));
        }




    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar's up arrow acts as the back button.
        if(item.getItemId()==android.R.id.home)
            onBackPressed();

        return super.onOptionsItemSelected(item);
    }





    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false keeps the map's default handling: it centres on the marker and opens its
        // info window.
        Timber.d("marker position:" + marker.getPosition().latitude);
        return false;
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.job_map_menu, menu);
        // Navigate asks for confirmation, then sends a google.navigation: URI for turn-by-turn
        // directions. When no app handles it, startActivity throws ActivityNotFoundException, and
        // the catch shows an error dialog instead.
        menu.findItem(R.id.menu_navigate).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {

                SweetAlertDialog sDialog = new SweetAlertDialog(JobMapActivity.this,SweetAlertDialog.WARNING_TYPE)
                        .setTitleText(" Navigate to "+job.getDesc()+" ?")
                        .setConfirmText("Yes")
                        .setCancelText("Cancel")
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                sDialog.dismissWithAnimation();
                                try {
                                    String uri = "google.navigation:q="+job.getStartLat()+","+job.getStartLon();
                                    Intent nav = new Intent(android.content.Intent.ACTION_VIEW).setData(Uri.parse((uri)));
                                    nav.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    JobMapActivity.this.startActivity(nav);
                                }catch (Exception e){
                                    new SweetAlertDialog(JobMapActivity.this,SweetAlertDialog.ERROR_TYPE).setTitleText("No app found to navigate!").show();
                                }


                            }
                        });
                sDialog.show();

                return false;
            }
        });
        // Opens CaptureSignatureActivity with the same job parcelled under "job", using custom
        // open and close animations.
        menu.findItem(R.id.menu_print).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {

                Intent i = new Intent().setClass(JobMapActivity.this, CaptureSignatureActivity.class);
                Bundle extras = new Bundle();
                extras.putParcelable("job",job);
                i.putExtras(extras);
                startActivity(i);
                JobMapActivity.this.overridePendingTransition(R.anim.open_next, R.anim.close_main);

                return false;
            }
        });
        // Returning true makes the inflated menu appear.
        return true;
    }

    @Override
    public void onMapLongClick(LatLng latLng) {
            // A long press moves the marker to the pressed point and clears its title, and the
            // address view shows a placeholder text.
            if (jobMarker == null) {
                jobMarker.hideInfoWindow();
                jobMarker = googleMap.addMarker(new MarkerOptions().position(latLng)
                        .anchor(0.5f, 0.5f)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.poi)));
            } else {
                jobMarker.setPosition(latLng);
                jobMarker.setTitle("");
            }
            jobAddTextView.setText("fetching location...");


    }

    /**
     * Sends the chosen state for this dispatch job to the server. When the server returns a result
     * it stores the state locally and finishes the activity with RESULT_OK.
     */
    class UpdateJobAPICall extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground, so the progress dialog is already up
            // during the request.
            pd.show();
        }

        @Override
        protected String doInBackground(String... args) {

            // Session values come from the shared preferences file; missing keys fall back to 0 or
            // an empty string and are sent unchanged.
            SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
            int server_id=settings.getInt("server_id",0);
            int user_id=settings.getInt("user_id",0);
            String session_id=settings.getString("session_id","");
            String application_id=settings.getString("application_id","");

            String result=null;
            try {
                APIRetrievalHandler handler=new APIRetrievalHandler(getBaseContext());
                // Any exception from the API call leaves result null, which onPostExecute treats
                // as a failed update.
                result=handler.updateJob(server_id,session_id,job.getDispatchJobId(),application_id,user_id,updateJobStateId);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }


        @Override
        protected void onPostExecute(String file_url) {
            // Dismisses only while the activity is not finishing, and any exception thrown by
            // dismiss is ignored.
            if (pd != null && pd.isShowing()) {

                try {
                    if(!JobMapActivity.this.isFinishing())
                        pd.dismiss();
                }catch (Exception e){

                }
            }

            // The response arrived, so the pending 30 second timeout is removed.
            jobHandler.removeCallbacks(jobRunnable);

            // On failure the error dialog shows, nothing is saved locally and the activity stays
            // open, so the user can press the button again.
            if(file_url==null){
                new SweetAlertDialog(JobMapActivity.this,SweetAlertDialog.ERROR_TYPE).setTitleText("Job could not be updated!").show();
                return;
            }

            DatabaseHandlerJobs databaseHandlerJobs=new DatabaseHandlerJobs(JobMapActivity.this);
            List<Job> jobList=databaseHandlerJobs.getAllJobs();
            // Scans every stored job and writes updateJobStateId for each one whose dispatch job
            // id equals this job's; nothing is written if no row matches.
            for (int i=0;i<jobList.size();i++){
                if(jobList.get(i).getDispatchJobId()==job.getDispatchJobId()){
                    databaseHandlerJobs.updateJobCompletion(String.valueOf(job.getDispatchJobId()),updateJobStateId);
                }
            }


            Intent resultIntent=new Intent();
            // The job returned is the object received in the intent; only the database row
            // receives updateJobStateId.
            resultIntent.putExtra("job",job);
            setResult(RESULT_OK,resultIntent);
            finish();


        }
    }


}
