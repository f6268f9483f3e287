/*
 * Shows a stored run's route on a Google map, with a status row driven by BiibManager's
 * biibConnection flag and buttons to centre on the user or close the screen. onCreate reads the
 * run id and pause timestamp from the intent and asks for the map. onMapReady keeps the map,
 * starts location or requests the permission, and draws the route once. refreshMapLines reloads
 * the run's points from the database adapter and redraws them as two-point polylines, and a
 * Handler repeats it every 5 seconds between onResume and onPause.
 */
package com.solvelio.android.ui.run;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.solvelio.android.R;
import com.solvelio.android.adapter.BiibDBAdapter;
import com.solvelio.android.helper.MDSUtilities;
import com.solvelio.android.helper.Utilities;
import com.solvelio.android.model.BiibManager;
import com.solvelio.android.model.RunPath;
import com.solvelio.android.ui.base.BaseActivity;
import com.solvelio.android.ui.base.BaseApplication;
import com.solvelio.android.ui.connectbiib.ConnectBiibNoSkipActivity;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class RunMapActivity extends BaseActivity implements OnMapReadyCallback, LocationListener, View.OnClickListener {

    /**
     * Request code sent with the fine-location permission request in onMapReady and matched again
     * in onRequestPermissionsResult.
     */
    static final int LOCATION_REQUEST_CODE = 100;
    static final int GPS_STATUS_RESULT = 1000;
    MapFragment mapFragment;
    GoogleMap googleMap;
    BiibDBAdapter biibDBAdapter;
    int runId;
    int runType;
    // ArrayList active run and pause run, same run id
    // flagging timestamp to figure out within paused time;
    ArrayList<RunPath> runPathArrayList = new ArrayList<>();
    /**
     * Polylines now on the map, one per pair of consecutive points. refreshMapLines keeps them so
     * it can remove them before drawing again; otherwise each 5-second refresh would stack new
     * lines over the old ones.
     */
    List<Polyline> polylineList = new ArrayList<>();

    /**
     * refreshMapLines compares this with each point's timestamp, so it must use the same time base
     * as RunPath.timestamp.
     */
    long pauseAtTimestamp;

    View bar1;
    View bar2;
    View bar3;
    View biibConnectionLayout;
    View biibConnectionIndicator;
    TextView biibConnectionTV;
    ImageView locateMeBtn;
    ImageView closeBtn;

    Location currentLocation;
    LocationManager locationManager;

    /**
     * The handler and runnable form the redraw loop: each run draws the lines and posts itself
     * again 5 seconds later, until onPause removes it.
     */
    Handler refreshLineHandler = new Handler();
    Runnable refreshLineRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_run_map);
        toolbarTitle.setText(getResources().getString(R.string.text_run_map_activity));
        initBackButton();

        // get intent run id
        runId = getIntent().getExtras().getInt("runId");
        // runId picks which RunPath rows refreshMapLines loads. A missing pauseAt extra gives 0
        // from Bundle.getLong, which turns the pause check off.
        runType = getIntent().getExtras().getInt("runType");
        // get pause at timestamp, 0 means non pause
        pauseAtTimestamp = getIntent().getExtras().getLong("pauseAt");


        biibConnectionLayout = findViewById(R.id.biibConnectionLayout);
        biibConnectionIndicator = findViewById(R.id.biibConnectionIndicator);
        biibConnectionTV = findViewById(R.id.biibConnectionTV);
        locateMeBtn = findViewById(R.id.locateMeBtn);
        closeBtn = findViewById(R.id.closeBtn);

        biibConnectionLayout.setOnClickListener(this);
        locateMeBtn.setOnClickListener(this);
        closeBtn.setOnClickListener(this);

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        biibDBAdapter = BaseApplication.getDbAdapter();

        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        // The map arrives later through onMapReady. Until then googleMap is null, which is why the
        // locate-me button and onResume check it before using it.
        mapFragment.getMapAsync(this);

        refreshLineRunnable = new Runnable() {
            @Override
            public void run() {
                refreshMapLines();
                // Reposting from inside the runnable keeps the loop going; removeCallbacks in
                // onPause is what stops it.
                refreshLineHandler.postDelayed(refreshLineRunnable, 5000);
            }
        };


    }

    private void initUI() {
        // Called from onResume, so the status shows the flag again after returning from
        // ConnectBiibNoSkipActivity, which a tap on the status row opens.
        if (BiibManager.getSharedInstance().biibConnection) {
            biibConnectionIndicator.setBackground(ContextCompat.getDrawable(this, R.drawable.circle_green));
            biibConnectionTV.setText(getString(R.string.text_biib_status_connected));
        } else {
            biibConnectionIndicator.setBackground(ContextCompat.getDrawable(this, R.drawable.circle_red));
            biibConnectionTV.setText(getString(R.string.text_biib_status_disconnected));
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.biibConnectionLayout:
                startActivity(new Intent(this, ConnectBiibNoSkipActivity.class));
                break;

            case R.id.locateMeBtn:
                // Without the fine-location permission this button does nothing; the permission is
                // only requested from onMapReady.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED) {
                    //Location Permission already granted
                    currentLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                    // getLastKnownLocation on the passive provider can return null when no fix is
                    // cached, and then the camera stays where it is.
                    if (currentLocation != null) {
                        CameraPosition cameraPosition = new CameraPosition.Builder()
                                .target(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()))
                                .zoom(18)                   // Sets the zoom
                                .build();                   // Creates a CameraPosition from the builder
                        // An animated move at zoom 18, unlike the instant moveCamera used when
                        // location starts in initLocation.
                        if (googleMap != null) {
                            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                        }
                    } else {
                        Timber.d("Current Location is null");
                    }
                }
                break;

            case R.id.closeBtn:
                // Close acts the same as the back key.
                onBackPressed();
                break;

        }
    }


    @Override
    public void onMapReady(final GoogleMap googleMap) {
        this.googleMap = googleMap;
        // Applies the raw style JSON and hides the map's built-in my-location button, since
        // locateMeBtn does that job.
        googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.style_json));
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        // get My Location Latitude and Longitude
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // If the permission is missing, the answer comes back in onRequestPermissionsResult, which
        // calls initLocation when it is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            //Location Permission already granted
            initLocation();
        } else {
            //Request Location Permission
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST_CODE);
        }

        // Get Runpath from ID
        refreshMapLines();

    }

    private void refreshMapLines() {
        // Clears both lists and removes every drawn polyline first, so a refresh replaces the
        // route instead of adding to it. With an empty or single-point result, nothing is drawn
        // afterwards. This needs googleMap already set by onMapReady.
        runPathArrayList.clear();
        for (int i = 0; i < polylineList.size(); i++) {
            polylineList.get(i).remove();
        }
        polylineList.clear();

        // Reloaded from the database on every call, so points stored while this screen is open
        // appear on the next 5-second refresh.
        List<RunPath> runPathList = biibDBAdapter.getRunPaths(runId);
        // draw maps
        runPathArrayList.addAll(runPathList);
        // Each point i except the last is joined to point i+1 by its own 13-pixel polyline, so N
        // points give N-1 lines. For example, 4 points give the segments 0-1, 1-2 and 2-3.
        for (int i = 0; i < runPathArrayList.size(); i++) {
            if (i < runPathArrayList.size() - 1) {



                // Pause inside this
                    if (pauseAtTimestamp != 0) {

                    Timber.d("PAUSE, %s", (Utilities.parseDate(runPathArrayList.get(i).timestamp).toString()
                            + " < " + Utilities.parseDate(pauseAtTimestamp).toString() + " > " + Utilities.parseDate(runPathArrayList.get(i + 1).timestamp).toString()));

                    // A segment counts as the pause when its start timestamp is at or before
                    // pauseAtTimestamp and its end is at or after it. With points at 10, 20 and 30
                    // and pauseAt 20, both 10-20 and 20-30 match, because both bounds are
                    // inclusive.
                    if (runPathArrayList.get(i).timestamp <= pauseAtTimestamp && runPathArrayList.get(i + 1).timestamp >= pauseAtTimestamp) {

                        // The pause segment gets the android.R.color.transparent value as its
                        // colour, instead of the turquoise resolved for the other segments.
                        Polyline line = googleMap.addPolyline(new PolylineOptions()
                                .add(new LatLng(runPathArrayList.get(i).latitude, runPathArrayList.get(i).longitude),
                                        new LatLng(runPathArrayList.get(i + 1).latitude, runPathArrayList.get(i + 1).longitude))
                                .width(13)
                                .color(android.R.color.transparent)); // add desired color
                        polylineList.add(line);

                    } else {
                        Polyline line = googleMap.addPolyline(new PolylineOptions()
                                .add(new LatLng(runPathArrayList.get(i).latitude, runPathArrayList.get(i).longitude),
                                        new LatLng(runPathArrayList.get(i + 1).latitude, runPathArrayList.get(i + 1).longitude))
                                .width(13)
                                .color(ContextCompat.getColor(this, R.color.colorTurquoise))); // add desired color
                        polylineList.add(line);
                    }

                } else {
                    // With no pause set, every segment is drawn in turquoise.
                    Polyline line = googleMap.addPolyline(new PolylineOptions()
                            .add(new LatLng(runPathArrayList.get(i).latitude, runPathArrayList.get(i).longitude),
                                    new LatLng(runPathArrayList.get(i + 1).latitude, runPathArrayList.get(i + 1).longitude))
                            .width(13)
                            .color(ContextCompat.getColor(this, R.color.colorTurquoise))); // add desired color
                    polylineList.add(line);
                }




            }
        }


    }

    private void initLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            // Shows the map's own location dot and asks for GPS updates with no minimum interval
            // and a minimum move of 10 metres. This activity is the listener, and its callbacks
            // are empty.
            googleMap.setMyLocationEnabled(true);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 10f, this);
            //Location Permission already granted
            currentLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            if (currentLocation != null) {
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()))
                        .zoom(18)                   // Sets the zoom
                        .build();                   // Creates a CameraPosition from the builder
                // Jumps the camera without animation to the last known position at zoom 18, so the
                // map opens on the user.
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            } else {
                Timber.d("Current Location is null");
            }

        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        initUI();
        // Starts, and after onPause restarts, the redraw loop: the first timed redraw comes 5
        // seconds later (onMapReady draws the first lines once the map exists), and location
        // updates restart once the map exists.
        refreshLineHandler.postDelayed(refreshLineRunnable, 5000);
        if (googleMap != null)
            initLocation();
    }

    /**
     * Both the redraw loop and location updates are stopped here; onResume restarts both.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            // removeUpdates runs only when the permission is held, the same condition under which
            // initLocation registered the listener.
            locationManager.removeUpdates(this);
        }
        refreshLineHandler.removeCallbacks(refreshLineRunnable);
    }


    //Location
    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Checks the grant again with checkSelfPermission instead of reading grantResults. On
        // success, location starts; otherwise an alert with the denial message is shown.
        if (requestCode == LOCATION_REQUEST_CODE) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED) {
                initLocation();
            } else {
                MDSUtilities.showGenericAlert(this, "", this.getString(R.string.error_permission_location_denied));
            }
        }
    }
}
