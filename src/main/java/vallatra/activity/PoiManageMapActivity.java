/*
 * Lets the user place a new point of interest on a Google map, or move an existing one, and then
 * save it to a server. The launch intent's "poi" parcelable chooses the mode: when it is null the
 * activity is in add mode, a fixed centre image marks the spot, and the camera target is the
 * position. Camera moves and "my location" taps reverse-geocode a position into the shared poi
 * field, and typed addresses forward-geocode and then move the camera. Saving copies the camera
 * target, name, description and spinner category into poi and runs SavePoiAPICall. A 30-second
 * handler cancels that call and hides the progress dialog. One progress dialog, pd, is reused by
 * the address search and the save.
 */
package vallatra.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.vallatra.fleetmanager.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import vallatra.APIService.APIRetrievalHandler;
import vallatra.classes.Poi;
import vallatra.classes.PoiCategory;
import vallatra.classes.Vehicle;
import vallatra.utils.Constants;
import vallatra.utils.GPSTracker;
import vallatra.utils.WebAPI;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.telegram.messenger.ApplicationLoader;

import timber.log.Timber;

public class PoiManageMapActivity extends AppCompatActivity implements GoogleMap.OnMarkerClickListener,
		AdapterView.OnItemSelectedListener, GoogleMap.OnMarkerDragListener, OnMapReadyCallback {
	/**
	 * Null until onMapReady runs, yet the save listeners and geocoding tasks dereference it.
	 */
	private GoogleMap googleMap;
	private SupportMapFragment mapFragment;
	/**
	 * Created in onMapReady in edit mode, or lazily by a geocoding task when the centre image is
	 * hidden; afterwards only its title is updated, since its position is set only when it is
	 * created.
	 */
	Marker poiMarker;
	/**
	 * Assigned when the info window contents are built; the geocoding tasks refresh its text only
	 * once it exists.
	 */
	TextView tvPoi;
	EditText poiNameTextView, poiDescTextView, poiSearchAddEditText;
	Spinner poiCatSpinner;
	/**
	 * Filled from the intent's "poi_cat" extra; spinner position i maps to poiCat.get(i) because
	 * the adapter is built from this list in the same order.
	 */
	List<PoiCategory> poiCat = new ArrayList<>();
	/**
	 * Assigned in onCreateOptionsMenu from the search menu item's action view, so it is null
	 * before the menu is created.
	 */
	private EditText editsearch;
	Button saveButton;
	ImageButton searchButton;
	ImageView poiMarkerImage;
	/**
	 * Shared progress dialog; each task sets its own title before showing it, and each dismiss
	 * first checks isShowing.
	 */
	SweetAlertDialog pd;
	public GPSTracker fusedLocationService;
	final String PREFS_NAME = "MyPrefsFile";
	RelativeLayout searchAddressLayout;
	private Poi poi;
	/**
	 * True only when no poi came with the intent; SavePoiAPICall uses it to choose addPoi over
	 * editPoi.
	 */
	private boolean addPoiBoolean = false;
	TextView poiAddTextView;
	String selectedLocAddress = "";
	/**
	 * Both are recreated on every save confirmation, and SavePoiAPICall.onPostExecute removes the
	 * runnable so the timeout does not fire after the call has finished.
	 */
	private Handler poiHandler;
	private Runnable poiRunnable;
	private Handler textHandler = new Handler();
	String query = "";

	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
			// Lowercased with the default locale before being stored in query.
			String text = editsearch.getText().toString().toLowerCase(Locale.getDefault());
			if (text.length() > 0) {
				query = text;
				textHandler.removeCallbacks(textRunnable);
				// Debounce: each non-empty edit cancels the pending lookup and schedules a new
				// one. For example, typing "abc" quickly removes two pending runs, so one lookup
				// starts 500 ms after the "c". Clearing the text leaves any pending lookup in
				// place.
				textHandler.postDelayed(textRunnable, 500);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
		                              int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

	};
	List<Vehicle> searchResultList = new ArrayList<>();

	private Runnable textRunnable = new Runnable() {

		@Override
		public void run() {
			// Runs the forward lookup, which reads the address edit text rather than query.
			new ReverseGeocodingFromAddressTask(getBaseContext()).execute();
		}
	};

	/**
	 * Jumps straight to latlng at the given zoom, then queues a zoom-in animation followed by a
	 * 2000 ms animation back to zoom; a new animateCamera call stops the one in progress, so the
	 * camera ends at zoom. In add mode the move also fires onCameraChange, which starts a reverse
	 * lookup.
	 */
	private void zoomToLocation(LatLng latlng, int zoom) {
		Timber.d("zoom to location");
		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, zoom));
		googleMap.animateCamera(CameraUpdateFactory.zoomIn());
		googleMap.animateCamera(CameraUpdateFactory.zoomTo(zoom), 2000, null);
	}

	/**
	 * Sends an analytics screen view; the cast requires the application object to be an
	 * ApplicationLoader.
	 */
	public void onStart() {
		super.onStart();
		Tracker mTracker = ((ApplicationLoader) getApplication()).getDefaultTracker();
		mTracker.setScreenName("Manage Poi Map Screen");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Replaced below by the intent's parcelable, so in add mode poi ends up null.
		poi = new Poi();

		pd = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
		pd.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
		pd.setTitleText("Creating Poi...");
		pd.setCancelable(false);

		fusedLocationService = new GPSTracker(this);

		// The intent must carry extras; getExtras returns null otherwise and the next line throws.
		Bundle bundle = getIntent().getExtras();
		// Sets the class loader so the Poi parcelable can be unmarshalled from the bundle.
		bundle.setClassLoader(getClassLoader());
		poi = bundle.getParcelable("poi");
		// Raw cast; every element is used as a PoiCategory later, and a missing "poi_cat" list
		// makes addAll throw.
		List temp = (List) bundle.get("poi_cat");
		poiCat.addAll(temp);
		Timber.d("poi category list:" + poiCat.size());

		Timber.d("poi:" + poi);
		setContentView(R.layout.fragment_poi_management_map);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		searchAddressLayout = (RelativeLayout) findViewById(R.id.search_address_layout);

		// Get the SupportMapFragment and request notification
		// when the map is ready to be used.
		mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		poiNameTextView = (EditText) findViewById(R.id.nameText);
		poiAddTextView = (TextView) findViewById(R.id.addressText);
		poiDescTextView = (EditText) findViewById(R.id.descText);
		poiSearchAddEditText = (EditText) findViewById(R.id.addressEditText);
		searchButton = (ImageButton) findViewById(R.id.searchButton);
		saveButton = (Button) findViewById(R.id.saveButton);
		poiMarkerImage = (ImageView) findViewById(R.id.poiMarkerImage);
		// onMapReady is called later, so code that runs before it must not touch googleMap.
		mapFragment.getMapAsync(this);
		// Save stays disabled until a reverse lookup returns a result.
		saveButton.setEnabled(false);
		poiSearchAddEditText.setText("Getting Location ... ");
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only an empty name is rejected; whitespace-only text passes.
				if (poiNameTextView.getText().length() == 0) {
					new SweetAlertDialog(PoiManageMapActivity.this, SweetAlertDialog.ERROR_TYPE)
							.setTitleText("Error")
							.setContentText("Name of the poi cannot be empty.")
							.show();
				} else {
					// Set here so the confirmation title can show the name.
					poi.setName(poiNameTextView.getText().toString());
					new SweetAlertDialog(PoiManageMapActivity.this, SweetAlertDialog.WARNING_TYPE)
							.setTitleText("Save " + poi.getName() + " ?")
							.setConfirmText("Yes")
							.setCancelText("Cancel")
							.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
								@Override
								public void onClick(SweetAlertDialog sweetAlertDialog) {
									sweetAlertDialog.dismissWithAnimation();

									// The saved position is the camera centre, not the marker, in
									// both modes.
									LatLng latlng = googleMap.getCameraPosition().target;
									poi.setName(poiNameTextView.getText().toString());
									poi.setLat(latlng.latitude);
									poi.setLon(latlng.longitude);
									poi.setDescription(poiDescTextView.getText().toString());
									// Indexes poiCat by spinner position, so this requires a
									// non-empty category list with an item selected.
									Timber.d("poi cat spinner name:" + poiCat.get(poiCatSpinner.getSelectedItemPosition()).getName() + "poi cat id:" + poiCat.get(poiCatSpinner.getSelectedItemPosition()).getCategoryId());
									poi.setCategoryId(poiCat.get(poiCatSpinner.getSelectedItemPosition()).getCategoryId());
									final SavePoiAPICall savePoiAPICall = new SavePoiAPICall();
									// The lookup starts first; the 30 s timeout is scheduled right
									// after.
									savePoiAPICall.execute();
									poiHandler = new Handler();
									poiRunnable = new Runnable() {

										@Override
										public void run() {
											// After 30000 ms (1000 * 30) a call that is still
											// running is cancelled and the dialog is hidden.
											if (savePoiAPICall.getStatus() == AsyncTask.Status.RUNNING) {
												savePoiAPICall.cancel(true);

											}
											runOnUiThread(new Runnable() {

												public void run() {
													if (pd.isShowing()) {
														pd.dismiss();
													}
												}
											});
										}
									};
									poiHandler.postDelayed(poiRunnable, 1000 * 30);
								}
							})

							.show();

				}
			}
		});
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Forward-geocodes the address field on demand.
				new ReverseGeocodingFromAddressTask(getBaseContext()).execute();

			}
		});

		poiCatSpinner = (Spinner) findViewById(R.id.catSpinner);

		// Edit mode: the centre image is hidden and the real marker created in onMapReady stands
		// for the poi.
		if (poi != null) {
			poiMarkerImage.setVisibility(View.GONE);
			addPoiBoolean = false;
			searchAddressLayout.setVisibility(View.VISIBLE);
			poiAddTextView.setVisibility(View.GONE);

			poiNameTextView.setText(poi.getName());
			poiDescTextView.setText(poi.getDesc());
			// The address view is hidden here, but the tasks still write to it.
			poiAddTextView.setText("fetching location...");

		} else {
			poiMarkerImage.setVisibility(View.VISIBLE);
			addPoiBoolean = true;
			poiNameTextView.setText("");
			poiDescTextView.setText("");
			searchAddressLayout.setVisibility(View.VISIBLE);
			poiAddTextView.setVisibility(View.GONE);
		}

		// Spinner Drop down elements

		String[] category = new String[poiCat.size()];
		// The names are built in poiCat order, which keeps spinner positions aligned with list
		// indexes.
		for (int i = 0; i < poiCat.size(); i++) {
			category[i] = poiCat.get(i).getName();
		}

		// Creating adapter for spinner
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, category);

		// Drop down layout style - list view with radio button
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// attaching data adapter to spinner
		poiCatSpinner.setAdapter(dataAdapter);
		poiCatSpinner.setOnItemSelectedListener(this);


		// Selects the poi's category. For ids [3, 7, 9] and a poi category of 7, the selection is
		// 1; the return ends onCreate, so the setSelection(0) fallback runs only in add mode or
		// when no id matches.
		if (poi != null) {
			for (int i = 0; i < poiCat.size(); i++) {
				if (poiCat.get(i).getCategoryId() == poi.getCategoryId()) {
					poiCatSpinner.setSelection(i);
					return;
				}
			}
		}
		poiCatSpinner.setSelection(0);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar home button acts as back.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		Timber.d("marker position:" + marker.getPosition().latitude);
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.poi_manage_map_menu, menu);

		// The search item's action view is a RelativeLayout holding searchEditText.
		RelativeLayout searchView = (RelativeLayout) MenuItemCompat.getActionView(menu.findItem(R.id.menu_search));
		editsearch = (EditText) searchView.findViewById(R.id.searchEditText);

		// Only the listener set later on editsearch stays in effect, because
		// setOnEditorActionListener replaces it.
		editsearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					Timber.d("0000 searching editsearch");
					return true;
				}
				return false;
			}
		});


		MenuItem searchMenuButton = menu.findItem(R.id.menu_search);
		// Expanding the search item focuses the field and forces the soft keyboard open.
		MenuItemCompat.setOnActionExpandListener(searchMenuButton, new MenuItemCompat.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem menuItem) {
				editsearch.requestFocus();
				InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem menuItem) {
				return true;
			}
		});
		// The search, navigate and save menu items are hidden, so their listeners run only if the
		// items are made visible.
		searchMenuButton.setVisible(false);
		editsearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					new ReverseGeocodingFromAddressTask(getBaseContext()).execute();
					return true;
				}
				return false;
			}
		});
		MenuItem navigateMenuButton = menu.findItem(R.id.menu_navigate);
		navigateMenuButton.setVisible(false);
		navigateMenuButton.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				new AlertDialog.Builder(new ContextThemeWrapper(PoiManageMapActivity.this, android.R.style.Theme_DeviceDefault_Dialog))
						.setTitle("Navigate")
						.setMessage("Navigate to " + poi.getName() + " ?")

						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
										Uri.parse("google.navigation:q=" + poi.getLat() + "," + poi.getLon()));
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
							}
						})

						.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						})

						.setIcon(android.R.drawable.ic_dialog_alert)
						.show();
				return false;
			}
		});
		MenuItem saveMenuButton = menu.findItem(R.id.menu_save);
		saveMenuButton.setVisible(false);
		saveMenuButton.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				new AlertDialog.Builder(new ContextThemeWrapper(PoiManageMapActivity.this, android.R.style.Theme_DeviceDefault_Dialog))
						.setTitle("Save")
						.setMessage("Save " + poi.getName() + " ?")

						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {

								// Same save flow as the save button, but without the empty-name
								// check.
								LatLng latlng = googleMap.getCameraPosition().target;
								poi.setName(poiNameTextView.getText().toString());
								poi.setLat(latlng.latitude);
								poi.setLon(latlng.longitude);
								poi.setDescription(poiDescTextView.getText().toString());
								Timber.d("poi cat spinner name:" + poiCat.get(poiCatSpinner.getSelectedItemPosition()).getName() + "poi cat id:" + poiCat.get(poiCatSpinner.getSelectedItemPosition()).getCategoryId());
								poi.setCategoryId(poiCat.get(poiCatSpinner.getSelectedItemPosition()).getCategoryId());
								final SavePoiAPICall savePoiAPICall = new SavePoiAPICall();
								savePoiAPICall.execute();
								poiHandler = new Handler();
								poiRunnable = new Runnable() {

									@Override
									public void run() {
										if (savePoiAPICall.getStatus() == AsyncTask.Status.RUNNING) {
											savePoiAPICall.cancel(true);

										}
										runOnUiThread(new Runnable() {

											public void run() {
												if (pd.isShowing()) {
													pd.dismiss();
												}
											}
										});
									}
								};
								poiHandler.postDelayed(poiRunnable, 1000 * 30);
							}
						})

						.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						})

						.setIcon(android.R.drawable.ic_dialog_alert)
						.show();
				return false;
			}
		});
		return true;
	}

	/**
	 * Forward-geocodes the address text. The result's position and address go into the activity's
	 * poi (the result itself in add mode, before any poi exists) and the camera moves there.
	 */
	private class ReverseGeocodingFromAddressTask extends AsyncTask<String, Void, Poi> {

		Context mContext;

		public ReverseGeocodingFromAddressTask(Context context) {
			super();
			mContext = context;
		}

		@Override
		protected void onPreExecute() {
			// Replaces the shared dialog's title before showing it.
			pd.setTitleText("Getting Location...");
			pd.show();
		}

		@Override
		protected Poi doInBackground(String... params) {

			// Finds location from the typed address
			WebAPI webAPI = new WebAPI();
			new APIRetrievalHandler(getBaseContext());
			// If the lookup throws, null is returned instead.
			Poi poi = null;
			try {
				poi = webAPI.getLocationFromString(poiSearchAddEditText.getText().toString());
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return poi;
		}

		@Override
		protected void onPostExecute(Poi result) {
			// On failure, the dialog is dismissed and the error is shown only while the activity
			// is not finishing.
			if (result == null) {
				if (pd != null && pd.isShowing() && !isFinishing())
					pd.dismiss();
				if (!isFinishing())
					new SweetAlertDialog(PoiManageMapActivity.this, SweetAlertDialog.ERROR_TYPE)
							.setTitleText("Error")
							.setContentText("Location could not be found.")
							.show();
				return;
			}
			// An edited poi keeps its id and category; only position and address are taken over.
			if (poi == null) poi = result;
			poi.setLat(result.getLat());
			poi.setLon(result.getLon());
			poi.setPoiAdd(result.getAddress());
			//hide the dialog
			if (pd != null && pd.isShowing()) {
				try {
					if (!isFinishing())
						pd.dismiss();
				} catch (Exception e) {
				}
			}
			// An empty name field makes the address the name.
			if (poiNameTextView.getText().toString().length() == 0) {
				poi.setName(poi.getAddress());
			} else {
				poi.setName(poiNameTextView.getText().toString());
			}

			poiAddTextView.setText(poi.getAddress());
			poiSearchAddEditText.setText(poi.getAddress());
			// The marker is managed only in edit mode; in add mode the centre image already marks
			// the spot.
			if (poiMarkerImage.getVisibility() == View.GONE) {

				if (poiMarker == null)
					poiMarker = googleMap.addMarker(new MarkerOptions()
							.position(new LatLng(poi.getLat(), poi.getLon()))
							.anchor(0.5f, 0.5f)
							.icon(BitmapDescriptorFactory.fromResource(R.drawable.poi)));
				poiMarker.setTitle(poi.getName());

			}
			if (tvPoi != null) {

				tvPoi.setText(poi.getAddress());
			}
			// In add mode this camera move triggers a reverse lookup of the new centre through
			// onCameraChange.
			zoomToLocation(new LatLng(poi.getLat(), poi.getLon()), 15);
			searchButton.setEnabled(true);
		}

	}

	/**
	 * Reverse-geocodes a LatLng into a Poi with an address and copies it into the activity's poi. It is
	 * the only task that enables the save button.
	 */
	private class ReverseGeocodingTask extends AsyncTask<LatLng, Void, Poi> {

		Context mContext;

		public ReverseGeocodingTask(Context context) {
			super();
			mContext = context;
		}

		@Override
		protected void onPreExecute() {

			// Placeholder text while the lookup runs.
			poiSearchAddEditText.setText("Getting Location ... ");
		}

		@Override
		protected Poi doInBackground(LatLng... params) {

			// Finds address from location
			WebAPI webAPI = new WebAPI();
			new APIRetrievalHandler(getBaseContext());
			// If the lookup throws, null is returned instead.
			Poi poi = null;
			try {
				poi = webAPI.getStringFromLocation(params[0].latitude, params[0].longitude);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return poi;
		}

		@Override
		protected void onPostExecute(Poi result) {
			if (result == null) {
				// A failed lookup leaves the save button as it was and asks for a typed location.
				poiSearchAddEditText.setText("Type a Location");
				return;
			}
			// Any non-null result enables save, including one with an empty address.
			saveButton.setEnabled(true);
			if (poi == null) poi = result;
			poi.setLat(result.getLat());
			poi.setLon(result.getLon());
			poi.setPoiAdd(result.getAddress());
			//hide the dialog
			if (pd != null && pd.isShowing()) {
				try {
					if (!isFinishing())
						pd.dismiss();
				} catch (Exception e) {
				}
			}
			// A name typed by the user wins; otherwise the address becomes the name.
			if (poiNameTextView.getText().toString().length() == 0) {
				poi.setName(poi.getAddress());
			} else {
				poi.setName(poiNameTextView.getText().toString());
			}
			if (poi.getAddress().length() != 0) {
				poiSearchAddEditText.setText(poi.getAddress());

			} else {
				poiSearchAddEditText.setText("Type a Location");
			}
			// Only edit mode zooms here. In add mode the lookup came from a camera move, so moving
			// the camera again would start another lookup.
			if (poiMarkerImage.getVisibility() == View.GONE) {
				if (poiMarker == null)
					poiMarker = googleMap.addMarker(new MarkerOptions()
							.position(new LatLng(poi.getLat(), poi.getLon()))
							.anchor(0.5f, 0.5f)
							.icon(BitmapDescriptorFactory.fromResource(R.drawable.poi)));
				poiMarker.setTitle(poi.getName());
				zoomToLocation(new LatLng(poi.getLat(), poi.getLon()), 15);
			}
			poiSearchAddEditText.setText(poi.getAddress());
			poiAddTextView.setText(poi.getAddress());
			if (tvPoi != null) {

				tvPoi.setText(poi.getAddress());
			}
		}

	}

	@Override
	public void onMapReady(final GoogleMap map) {
		googleMap = map;
		if (poi != null) {
			Timber.d("poi lat:" + poi.getLat());
			// Edit mode: places the marker at the stored coordinates before any lookup.
			poiMarker = googleMap.addMarker(new MarkerOptions()
					.position(new LatLng(poi.getLat(), poi.getLon()))
					.anchor(0.5f, 0.5f)
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.poi)));
		}
		// Enabling the my-location layer needs location permission at runtime.
		googleMap.setMyLocationEnabled(true);
		googleMap.setOnMarkerClickListener(this);
		googleMap.setOnMarkerDragListener(this);
		// In add mode every finished camera move starts its own reverse lookup of the centre.
		googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition cameraPosition) {
				if (poiMarkerImage.getVisibility() == View.VISIBLE) {
					poiAddTextView.setText("fetching location...");

					LatLng latlng = googleMap.getCameraPosition().target;
					ReverseGeocodingTask reverseGeocodingTask = new ReverseGeocodingTask(getBaseContext());
					reverseGeocodingTask.execute(latlng);
				}
			}
		});
		// getInfoWindow returns null, so the default frame is kept and only these contents are
		// replaced.
		googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
			@Override
			public View getInfoContents(Marker arg0) {
				// Getting view from the layout file info_window_poi_layout
				View v = getLayoutInflater().inflate(R.layout.info_window_poi_layout, null);
				arg0.getPosition();
				tvPoi = (TextView) v.findViewById(R.id.poi_name);
				// Shows the poi's address, not anything read from the clicked marker.
				tvPoi.setText(poi.getAddress());
				ImageButton navigateButton = (ImageButton) v.findViewById(R.id.navigatgeIcon);
				navigateButton.setVisibility(View.GONE);
				// The info window is drawn as an image, so taps go to the
				// OnInfoWindowClickListener below rather than to this view listener.
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Timber.d("on click info window");
					}
				});
				return v;
			}

			@Override
			public View getInfoWindow(Marker arg0) {
				return null;
			}
		});
		googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker marker) {
				// Opens navigation to the clicked marker's position.
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
						Uri.parse("google.navigation:q=" + marker.getPosition().latitude + "," + marker.getPosition().longitude));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});

		googleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
			@Override
			public boolean onMyLocationButtonClick() {

				// Asks for location settings when no fix is available; otherwise it
				// reverse-geocodes Constants.currentLocation. Returning true consumes the tap, so
				// the map does not move to the user's location itself.
				if (!(fusedLocationService.canGetLocation())) {

					// ask user to enable location
					fusedLocationService.showSettingsAlert();
				} else {
					// reverse geocode the current location
					ReverseGeocodingTask reverseGeocodingTask = new ReverseGeocodingTask(getBaseContext());
					reverseGeocodingTask.execute(new LatLng(Constants.currentLocation.getLatitude(),
							Constants.currentLocation.getLongitude()));
				}
				return true;
			}
		});
		// Add mode: once the map has loaded, it animates to the device location at zoom 16, or to
		// fixed coordinates when no fix is available, and that move triggers the first lookup.
		// Edit mode looks up the stored position right away.
		if (poi == null) {
			googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
				@Override
				public void onMapLoaded() {

					if (googleMap != null) {
						if (fusedLocationService.canGetLocation()) {
							LatLng latLng = new LatLng(fusedLocationService.getLocation().getLatitude(),
									fusedLocationService.getLocation().getLongitude());
							Timber.d("my location:" + latLng);
							googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
						} else {
							LatLng latLng = new LatLng(1.290270, 103.851959);
							Timber.d("my location:" + latLng);
							googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
						}
					}

				}
			});
		} else {
			Timber.d("poi lat:" + poi.getLat() + "poi lon:" + poi.getLon());
			ReverseGeocodingTask reverseGeocodingTask = new ReverseGeocodingTask(getBaseContext());
			reverseGeocodingTask.execute(new LatLng(poi.getLat(), poi.getLon()));
		}
	}

	class SavePoiAPICall extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			pd.setTitleText("Creating Poi...");
			pd.show();

		}

		@Override
		protected String doInBackground(String... params) {
			SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			// Missing preferences fall back to 0 and the empty string.
			int serverId = preferences.getInt("server_id", 0);
			String sessionId = preferences.getString("session_id", "");
			String applicationId = preferences.getString("application_id", "");
			// application_id must be stored as an integer string; Integer.valueOf throws
			// NumberFormatException on the empty default.
			poi.setApplicationId(Integer.valueOf(applicationId));
			String poiObj = poi.toJSON();
			// Add mode posts a new poi; edit mode sends the poi's id with the same JSON body.
			if (addPoiBoolean) {
				try {
					return new APIRetrievalHandler(getBaseContext()).addPoi(serverId, sessionId, poiObj);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {

				try {
					new WebAPI();
					return new APIRetrievalHandler(getBaseContext()).editPoi(String.valueOf(poi.getPoiId()), serverId,
							sessionId, poiObj);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Any exception from either call ends here, and onPostExecute reports it as a failed
			// save.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (pd != null && pd.isShowing()) {
				try {
					if (!isFinishing())
						pd.dismiss();
				} catch (Exception e) {
				}
			}
			// Removes the 30 s timeout, since the call has completed.
			poiHandler.removeCallbacks(poiRunnable);
			// Shows no result dialog while the activity is finishing.
			if (isFinishing())
				return;
			if (result == null) {
				new SweetAlertDialog(PoiManageMapActivity.this, SweetAlertDialog.ERROR_TYPE)
						.setTitleText("Error")
						.setContentText("Poi " + poi.getName() + " could not be saved.")
						.show();
				return;
			}
			new SweetAlertDialog(PoiManageMapActivity.this, SweetAlertDialog.SUCCESS_TYPE)
					.setTitleText("Successful!")
					.setContentText("Poi " + poi.getName() + " succesfully added.")
					.show();
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {

	}

	@Override
	public void onMarkerDragStart(Marker marker) {

	}

	@Override
	public void onMarkerDrag(Marker marker) {

	}

	@Override
	public void onMarkerDragEnd(Marker marker) {

	}
}
