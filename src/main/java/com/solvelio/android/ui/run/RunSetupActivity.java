/*
 * Lets the user review a chosen run type, adjust its target time or distance, and watch GPS signal
 * quality and BiiB connection state before starting a run. onCreate reads the run type and calls
 * initGoogleApiClient, whose settings check ends in onResult; onResult asks for the map, and
 * onMapReady obtains the location permission and calls initLocation to center the camera. The
 * start button goes through a power-save check, checkPermissionAndStartRun and startRun, which
 * launches RunActivity2 directly or, after a location-settings resolution, through a delayed
 * runnable. The runType, runTime and runDistance fields are shared by the UI setup, the picker
 * results and both launch paths, while currentLocation is written by three location callbacks.
 * Listeners added in onResume are removed in onPause.
 */
package com.solvelio.android.ui.run;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.solvelio.android.R;
import com.solvelio.android.helper.MDSUtilities;
import com.solvelio.android.helper.Utilities;
import com.solvelio.android.model.BiibManager;
import com.solvelio.android.ui.base.BaseActivity;
import com.solvelio.android.ui.connectbiib.ConnectBiibNoSkipActivity;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsApi;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * The activity is itself the map callback, click handler, GPS status listener, settings result
 * callback and location listener, so `this` is what gets passed to each of those APIs.
 */
public class RunSetupActivity extends BaseActivity implements OnMapReadyCallback,
        View.OnClickListener, GpsStatus.Listener,
        ResultCallback<LocationSettingsResult>, LocationListener {

    /**
     * Request codes for startActivityForResult; onActivityResult switches on them to tell which
     * screen or resolution answered.
     */
    static final int INTENT_SET_DISTANCE = 110;
    static final int INTENT_SET_TIME = 120;
    static final int INTENT_SET_PACE = 130;
    /**
     * Permission request codes: the START_RUN variant and READ_PHONE_STATE make
     * onRequestPermissionsResult click the start button again once the permission is granted.
     */
    static final int LOCATION_REQUEST_CODE = 100;
    static final int LOCATION_REQUEST_CODE_START_RUN = 200;
    static final int READ_PHONE_STATE = 300;
    /**
     * Used for the location-settings resolution started from startRun; an OK result leads to the
     * delayed launch of RunActivity2.
     */
    static final int CHECK_LOCATION_BEFORE_RUN = 2000;

    /**
     * Selects the layout in refreshUI: 1 is basic, 2 is time, 3 is distance; runTime and
     * runDistance are the targets sent to RunActivity2.
     */
    int runType;
    int runDistance;
    int runTime;
    int runPace;
    /**
     * Set in onGpsStatusChanged to 1 for good, 2 for fair and 3 for weak; it starts at 1 before
     * any GPS event arrives.
     */
    int gpsSignalStrength = 1;

    View biibConnectionLayout;
    View biibConnectionIndicator;
    TextView biibConnectionTV;

    ImageView runTypeIV;
    TextView runTypeTV;

    View setDistanceLayout;
    TextView distanceTV;

    View setTimeLayout;
    TextView timeTV;
    View bar1;
    View bar2;
    View bar3;
    TextView gpsSignalTV;

    Button startBtn;

    GoogleMap googleMap;
    MapFragment mapFragment;
    /**
     * Written by initLocation, onGpsStatusChanged and onLocationChanged, and stays null until one
     * of them finds a fix.
     */
    Location currentLocation;
    LocationManager locationManager;
    Runnable turnOnGPSRunnable;
    /**
     * Posts turnOnGPSRunnable with a delay after the user accepts the location resolution.
     */
    Handler turnOnGPSHandler = new Handler();

    /**
     * Keeps the startRun settings callback from launching RunActivity2 more than once.
     */
    private boolean hasStartedRun  = false;
    /**
     * Null whenever no loading dialog is shown; showLoading creates it only from that state.
     */
    private ProgressDialog progressDialog;
    private final String loadingMsg = "Loading...";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_run_setup);

        toolbarTitle.setText(getResources().getString(R.string.text_start_run_activity));
        initBackButton();

        Bundle bundle = getIntent().getExtras();
        // A missing runType key yields 0, which matches no branch in refreshUI, so the type views
        // stay blank and both targets stay 0.
        runType = bundle.getInt("runType");

        biibConnectionLayout = findViewById(R.id.biibConnectionLayout);
        biibConnectionIndicator = findViewById(R.id.biibConnectionIndicator);
        biibConnectionTV = (TextView) findViewById(R.id.biibConnectionTV);

        runTypeIV = (ImageView) findViewById(R.id.runTypeIV);
        runTypeTV = (TextView) findViewById(R.id.runTypeTV);

        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        startBtn = (Button) findViewById(R.id.startBtn);
        gpsSignalTV = (TextView) findViewById(R.id.gpsSignalTV);

        setDistanceLayout = findViewById(R.id.setDistanceLayout);
        distanceTV = (TextView) findViewById(R.id.middleTV);

        setTimeLayout = findViewById(R.id.setTimeLayout);
        timeTV = (TextView) findViewById(R.id.timeTV);

        bar1 = findViewById(R.id.bar1);
        bar2 = findViewById(R.id.bar2);
        bar3 = findViewById(R.id.bar3);

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        // Starts the settings check whose result requests the map, so the map and location setup
        // all follow from this call.
        initGoogleApiClient();

        biibConnectionLayout.setOnClickListener(this);
        startBtn.setOnClickListener(this);
        setDistanceLayout.setOnClickListener(this);
        setTimeLayout.setOnClickListener(this);

        // initUI first blanks the views and hides both target layouts, then refreshUI shows only
        // those that fit runType; reversing the two calls would hide the target that was just
        // shown.
        initUI();
        refreshUI();

        // Same launch as in startRun, used after the resolution dialog succeeds; it closes the
        // loading dialog before leaving and finishing this screen.
        turnOnGPSRunnable = new Runnable() {
            @Override
            public void run() {
                stopLoading();
                Intent intent = new Intent(RunSetupActivity.this, RunActivity2.class);
                intent.putExtra("runType", runType);
                intent.putExtra("time", runTime);
                intent.putExtra("distance", runDistance);
                startActivity(intent);
                finish();
            }
        };
    }

    /**
     * Resets to the no-signal state with three grey bars until the first GPS status event colors
     * them.
     */
    private void initUI() {
        runTypeTV.setText("");
        setDistanceLayout.setVisibility(View.GONE);
        distanceTV.setText("");
        setTimeLayout.setVisibility(View.GONE);
        gpsSignalTV.setText(getString(R.string.text_signal_no_signal));
        bar1.setBackground(ContextCompat.getDrawable(this, R.color.colorGrey));
        bar2.setBackground(ContextCompat.getDrawable(this, R.color.colorGrey));
        bar3.setBackground(ContextCompat.getDrawable(this, R.color.colorGrey));
    }

    /**
     * Applies the defaults for each type, for example runType 2 shows only the time layout, sets
     * runTime to 300000 and runDistance to 0, and formats 300000 through Utilities.setTime.
     */
    private void refreshUI() {
        if (runType == 1) {
            runTypeIV.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_run_basic));
            runTypeTV.setText(getString(R.string.text_basic_run));
            setDistanceLayout.setVisibility(View.GONE);
            setTimeLayout.setVisibility(View.GONE);
            runDistance = 0;
            runTime = 0;
        } else if (runType == 2) {
            runTypeIV.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_run_time));
            runTypeTV.setText(getString(R.string.text_time_run));
            setDistanceLayout.setVisibility(View.GONE);
            setTimeLayout.setVisibility(View.VISIBLE);
            runDistance = 0;
            runTime = 300000;
            timeTV.setText(Utilities.setTime(300000));
        } else if (runType == 3) {
            runTypeIV.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_run_distance));
            runTypeTV.setText(getString(R.string.text_distance_run));
            setDistanceLayout.setVisibility(View.VISIBLE);
            setTimeLayout.setVisibility(View.GONE);
            runDistance = 1000;
            runTime = 0;
            distanceTV.setText(Utilities.setDistance(1000));
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.style_json));

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            initLocation();
        } else {
            ActivityCompat.requestPermissions(this, new String[] {
                    android.Manifest.permission.ACCESS_FINE_LOCATION
            }, LOCATION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Each case checks the permission again instead of reading grantResults, so the decision
        // always matches the current grant state.
        switch (requestCode) {
            case LOCATION_REQUEST_CODE:
                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    initLocation();
                } else {
                    MDSUtilities.showGenericAlert(this, getString(R.string.error_permission_denied_title), getString(R.string.error_permission_location_denied));
                }
                break;
            case LOCATION_REQUEST_CODE_START_RUN:
                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    initLocation();
                    // Clicking the start button again runs the whole start sequence, including the
                    // power-save check, now that location is granted.
                    startBtn.performClick();
                } else {
                    MDSUtilities.showGenericAlert(this, getString(R.string.error_permission_denied_title), getString(R.string.error_permission_location_denied));
                }
                break;
            case READ_PHONE_STATE:
                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    startBtn.performClick();
                } else {
                    MDSUtilities.showGenericAlert(this, getString(R.string.error_permission_denied_title), getString(R.string.error_permission_phone_state_denied));
                }
                break;
        }
    }

    /**
     * Does nothing until the map is ready, because it turns on the my-location layer and moves the
     * camera; the permission is checked again inside the callback because that callback runs
     * later.
     */
    private void initLocation() {
        if (googleMap != null) {
            checkGoogleApiClient(false, new BaseActivity.CheckGoogleApiClientCallback() {
                @SuppressLint("MissingPermission")
                @Override
                public void onSuccess() {
                    if (ContextCompat.checkSelfPermission(RunSetupActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        googleMap.setMyLocationEnabled(true);
                        locationManager.addGpsStatusListener(RunSetupActivity.this);
                        // The passive provider's last fix is preferred; the fused API is used only
                        // when that is null and the client exists, and if both give nothing the
                        // camera stays where it is.
                        if (locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER) != null) {
                            currentLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                        } else if (mGoogleApiClient != null){
                            currentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                        }
                        if (currentLocation != null) {
                            // Zoom 17 is also used by onLocationChanged, so the first move and
                            // later animations show the same scale.
                            CameraPosition cameraPosition = new CameraPosition.Builder()
                                    .target(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()))
                                    .zoom(17).build();
                            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                        }
                    }
                }

                @Override
                public void onFailure(String error) {
                    Timber.d(error);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        // Requests GPS updates only when the device has a GPS provider and location is granted.
        super.onResume();

        // location related
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                // Minimum time 0 and minimum distance 0 deliver every fix to onLocationChanged.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
            }
            // Before the map is ready the status listener is left to initLocation, which adds it
            // once the map arrives.
            if (googleMap != null) {
                locationManager.addGpsStatusListener(this);
            }
        }

        // check connection status of BiiB
        if (MDSUtilities.hasBluetoothLeSupport(this)) {
            // Registered only on devices with Bluetooth LE support; onPause uses the same test to
            // unregister.
            registerReceiver(mGattUpdateReceiver, gattUpdateFilter);
        }

        // The indicator is set from BiibManager's shared flag because broadcasts sent while the
        // receiver was unregistered never reach this screen.
        if (BiibManager.getSharedInstance().biibConnection) {
            biibConnectionIndicator.setBackground(ContextCompat.getDrawable(this, R.drawable.circle_green));
            biibConnectionTV.setText(getString(R.string.text_biib_status_connected));
        } else {
            biibConnectionIndicator.setBackground(ContextCompat.getDrawable(this, R.drawable.circle_red));
            biibConnectionTV.setText(getString(R.string.text_biib_status_disconnected));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Removes what onResume and initLocation added so no GPS or location events reach the
        // activity while it is paused.
        locationManager.removeGpsStatusListener(this);
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager.removeUpdates(this);
        }

        if (MDSUtilities.hasBluetoothLeSupport(this)) {
            try {
                // unregisterReceiver throws IllegalArgumentException when the receiver is not
                // registered; it is caught so onPause still finishes.
                unregisterReceiver(mGattUpdateReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the client connected in initGoogleApiClient.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }

        if (locationManager != null) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationManager.removeUpdates(this);
            }
            locationManager.removeGpsStatusListener(this);
            // Setting the manager to null makes onGpsStatusChanged skip any event that arrives
            // after destruction.
            locationManager = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.startBtn:
                final PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                // On API 21 or higher with power saving off, the checks run at once; otherwise a
                // dialog offers the battery settings or starting anyway.
                if(Build.VERSION.SDK_INT >= 21 && !powerManager.isPowerSaveMode()){
                    checkPermissionAndStartRun();
                } else {
                    new AlertDialog.Builder(RunSetupActivity.this, R.style.AlertDialogCustom)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle("")
                            .setMessage(R.string.run_setup_powersaving_message)
                            .setPositiveButton(R.string.run_setup_powersaving_yes, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int whichButton) {
                                    startSettingsScreen();
                                    startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
                                }

                            })
                            .setNegativeButton(R.string.run_setup_powersaving_no, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Choosing to run anyway calls startRun directly, which still
                                    // checks both permissions before doing anything.
                                    startRun();
                                }

                            }).show();
                }
                break;
            case R.id.biibConnectionLayout:
                startActivity(new Intent(this, ConnectBiibNoSkipActivity.class));
                break;
            case R.id.setDistanceLayout:
                // The picker receives the current distance; its answer comes back in
                // onActivityResult under INTENT_SET_DISTANCE.
                Intent intent = new Intent(this, RunSetDistanceActivity.class);
                intent.putExtra("distance", runDistance);
                startActivityForResult(intent, INTENT_SET_DISTANCE);
                break;
            case R.id.setTimeLayout:
                Intent intentSetTime = new Intent(this, RunSetTimeActivity.class);
                intentSetTime.putExtra("time", runTime);
                startActivityForResult(intentSetTime, INTENT_SET_TIME);
                break;
        }
    }

    /**
     * Picks a battery-settings screen by manufacturer and SDK. For the first listed manufacturer,
     * API 25 and higher gets one component, API 22 to 24 another, and API 21 or lower keeps the
     * plain settings intent. The other two listed manufacturers get a fixed component. Any other
     * device opens battery saver settings on API 22 and higher, or general settings below that.
     */
    private void startSettingsScreen(){
        Intent powerSaveIntent = new Intent(Settings.ACTION_SETTINGS);

        if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
            if (Build.VERSION.SDK_INT > 24) {
                powerSaveIntent.setComponent(new ComponentName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"));
            } else if (Build.VERSION.SDK_INT > 21) {
                powerSaveIntent.setComponent(new ComponentName("com.samsung.android.sm", "com.samsung.android.sm.ui.battery.BatteryActivity"));
            }

        } else if (Build.MANUFACTURER.equalsIgnoreCase("huawei")) {
            powerSaveIntent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager"));

        } else if (Build.MANUFACTURER.equalsIgnoreCase("xiaomi")) {
            powerSaveIntent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            powerSaveIntent = new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS);
        } else {
            powerSaveIntent = new Intent(Settings.ACTION_SETTINGS);
        }

        try {
            startActivity(powerSaveIntent);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Settings.ACTION_SETTINGS));
        }
    }

    /**
     * Checks location first, then phone state; each missing permission is requested with a code
     * that clicks the start button again on success, so the user never has to press it twice.
     */
    private void checkPermissionAndStartRun() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                //popup if biib unavailable
                if(BiibManager.getSharedInstance().biibAddress != null){
                    if(!BiibManager.getSharedInstance().biibConnection){
                        new AlertDialog.Builder(RunSetupActivity.this)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle("")
                                .setMessage("BiiB is disconnected. Proceed without BiiB?")
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        startRun();
                                    }

                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // The extra tells the connect screen that it was opened
                                        // from this prompt.
                                        Intent intent = new Intent(RunSetupActivity.this, ConnectBiibNoSkipActivity.class);
                                        intent.putExtra("cancelconnectbiib", true);
                                        startActivity(intent);
                                    }

                                }).show();
                    }else{
                        startRun();
                    }
                }else{
                    startRun();
                }
            } else {
                ActivityCompat.requestPermissions(this, new String[]{
                        android.Manifest.permission.READ_PHONE_STATE
                }, READ_PHONE_STATE);
            }
        } else {
            ActivityCompat.requestPermissions(this, new String[]{
                    android.Manifest.permission.ACCESS_FINE_LOCATION
            }, LOCATION_REQUEST_CODE_START_RUN);
        }
    }

    private void startRun() {
        // Both permissions are checked again because startRun is also reached from dialog buttons
        // that skip checkPermissionAndStartRun.
        checkGoogleApiClient(false, new BaseActivity.CheckGoogleApiClientCallback() {
            @Override
            public void onSuccess() {
                if (ContextCompat.checkSelfPermission(RunSetupActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(RunSetupActivity.this, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        SettingsApi settingsApi = LocationServices.SettingsApi;
                        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                                .addLocationRequest(createLocationRequest());
                        // setAlwaysShow asks the settings check to show the enable dialog without
                        // a "never" option.
                        builder.setAlwaysShow(true);

                        // With no client, no settings check is made and pressing start has no
                        // visible effect.
                        if (mGoogleApiClient != null) {
                            locationSettingsResultPendingResult = settingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
                            locationSettingsResultPendingResult.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                                @Override
                                public void onResult(LocationSettingsResult locationSettingsResult) {
                                    Status status = locationSettingsResult.getStatus();
                                    LocationSettingsStates locationSettingsState = locationSettingsResult.getLocationSettingsStates();

                                    // If GPS is present and usable, the run starts at once;
                                    // otherwise the status code decides whether a resolution
                                    // dialog or an alert is shown. Other status codes do nothing.
                                    if (locationSettingsState.isGpsPresent() && locationSettingsState.isGpsUsable()) {
                                        if (!hasStartedRun) {
                                            hasStartedRun = true;
                                            Intent intent = new Intent(RunSetupActivity.this, RunActivity2.class);
                                            intent.putExtra("runType", runType);
                                            intent.putExtra("time", runTime);
                                            intent.putExtra("distance", runDistance);
                                            startActivity(intent);
                                            finish();
                                        }
                                    } else {
                                        switch (status.getStatusCode()) {
                                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                                try {
                                                    // The user's answer returns in onActivityResult
                                                    // under CHECK_LOCATION_BEFORE_RUN; a
                                                    // SendIntentException is swallowed and nothing is
                                                    // shown.
                                                    status.startResolutionForResult(RunSetupActivity.this, CHECK_LOCATION_BEFORE_RUN);
                                                } catch (IntentSender.SendIntentException e) {
                                                }
                                                break;
                                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                                MDSUtilities.showGenericAlert(RunSetupActivity.this, "", getString(R.string.dialog_message_locationchangeunavailable));
                                                break;
                                        }
                                    }
                                }
                            });
                        }
                    } else {
                        MDSUtilities.showGenericAlert(RunSetupActivity.this, getString(R.string.error_permission_denied_title), getString(R.string.error_permission_phone_state_denied));
                    }
                } else {
                    MDSUtilities.showGenericAlert(RunSetupActivity.this, getString(R.string.error_permission_denied_title), getString(R.string.error_permission_location_denied));
                }
            }

            @Override
            public void onFailure(String error) {
                Timber.d(error);
            }
        });
    }

    /**
     * Counts satellites used in the fix and their total SNR, then grades the signal from the
     * accuracy of the last passive fix. If currentLocation is null, only the logs change and the
     * bars keep their previous state.
     */
    @Override
    public void onGpsStatusChanged(int event) {
        if (locationManager != null) {

            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Without location permission the previous currentLocation is kept and graded.
                currentLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            }

            GpsStatus status;
            int n = 0;
            status = locationManager.getGpsStatus(null);

            if (status != null) {
                Iterable<GpsSatellite> sats = status.getSatellites();
                Iterator<GpsSatellite> satI = sats.iterator();

                String snrs = "";
                float meanSnr = 0;
                while (satI.hasNext()) {
                    GpsSatellite gpsSatellite = satI.next();
                    if (gpsSatellite.usedInFix()) {
                        snrs += gpsSatellite.getSnr() + ", ";
                        ++n;
                        meanSnr += gpsSatellite.getSnr();
                    }
                }

                // With no satellites in the fix n is 0, and 0 divided by 0 gives NaN in float
                // math, so the noise log is skipped rather than throwing.
                meanSnr = (meanSnr / n);
                if (!Float.isNaN(meanSnr)) {
                    if (meanSnr < 20) {
                        Timber.i("Low Noise: %s", Float.toString(meanSnr));
                    } else {
                        Timber.i("High Noise: %s", Float.toString(meanSnr));
                    }

                }

                Timber.i("GPS Signal - Number of satellite connected %d STN %s", n, snrs);

                if (currentLocation != null) {
                    Timber.i("Accuracy: %s", String.valueOf(currentLocation.getAccuracy()));
                    // Good needs at least one satellite and accuracy strictly between 0 and 15,
                    // fair strictly between 0 and 50. For example, 4 satellites at accuracy 22
                    // give fair with two yellow bars, while accuracy 0 or no satellites always
                    // gives weak.
                    if (n > 0 && currentLocation.getAccuracy() < 15 && currentLocation.getAccuracy() > 0) {
                        gpsSignalStrength = 1;
                        gpsSignalTV.setText(getString(R.string.text_signal_good));
                        bar1.setBackground(ContextCompat.getDrawable(this, R.color.colorGreen));
                        bar2.setBackground(ContextCompat.getDrawable(this, R.color.colorGreen));
                        bar3.setBackground(ContextCompat.getDrawable(this, R.color.colorGreen));
                    } else if (n > 0 && currentLocation.getAccuracy() < 50 && currentLocation.getAccuracy() > 0) {
                        gpsSignalStrength = 2;
                        gpsSignalTV.setText(getString(R.string.text_signal_fair));
                        bar1.setBackground(ContextCompat.getDrawable(this, R.color.colorYellow));
                        bar2.setBackground(ContextCompat.getDrawable(this, R.color.colorYellow));
                        bar3.setBackground(ContextCompat.getDrawable(this, R.color.colorGrey));
                    } else {
                        gpsSignalStrength = 3;
                        gpsSignalTV.setText(getString(R.string.text_signal_weak));
                        bar1.setBackground(ContextCompat.getDrawable(this, R.color.colorRed));
                        bar2.setBackground(ContextCompat.getDrawable(this, R.color.colorGrey));
                        bar3.setBackground(ContextCompat.getDrawable(this, R.color.colorGrey));
                    }
                }
            }
        }
    }

    /**
     * Connects the client and runs the location-settings check with the activity as callback, so
     * the result arrives in onResult.
     */
    private void initGoogleApiClient() {
        checkGoogleApiClient(false, new BaseActivity.CheckGoogleApiClientCallback() {
            @Override
            public void onSuccess() {
                if (mGoogleApiClient != null) {
                    mGoogleApiClient.connect();

                    SettingsApi settingsApi = LocationServices.SettingsApi;
                    LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                            .addLocationRequest(createLocationRequest());

                    builder.setAlwaysShow(true);

                    locationSettingsResultPendingResult = settingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
                    locationSettingsResultPendingResult.setResultCallback(RunSetupActivity.this);
                }
            }

            @Override
            public void onFailure(String error) {
                Timber.d(error);
            }
        });
    }

    @Override
    public void onResult(LocationSettingsResult locationSettingsResult) {
        Status status = locationSettingsResult.getStatus();
        LocationSettingsStates locationSettingsState = locationSettingsResult.getLocationSettingsStates();

        if (locationSettingsState.isGpsPresent() && locationSettingsState.isGpsUsable()) {
            mapFragment.getMapAsync(this);
        } else {
            switch (status.getStatusCode()) {
                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                    try {
                        status.startResolutionForResult(this, 1000);
                    } catch (IntentSender.SendIntentException e) {
                    }
                    break;
                case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                    MDSUtilities.showGenericAlert(this, "", getString(R.string.dialog_message_locationchangeunavailable));
                    break;
            }
        }
    }

    /**
     * Updates the connection indicator for the connected and disconnected actions only; the other
     * two matched actions are ignored on this screen.
     */
    final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                biibConnectionIndicator.setBackground(ContextCompat.getDrawable(RunSetupActivity.this, R.drawable.circle_green));
                biibConnectionTV.setText(getString(R.string.text_biib_status_connected));
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                biibConnectionIndicator.setBackground(ContextCompat.getDrawable(RunSetupActivity.this, R.drawable.circle_red));
                biibConnectionTV.setText(getString(R.string.text_biib_status_disconnected));
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Code 1000 comes from the resolution started in onResult; on OK the map is requested,
            // which leads to onMapReady.
            case 1000:
                if (resultCode == RESULT_OK) {
                    mapFragment.getMapAsync(this);
                }
                break;
            case INTENT_SET_DISTANCE:
                if (resultCode == RESULT_OK) {
                    // The fallbacks 1000 and 300000 match the defaults in refreshUI; a cancelled
                    // picker leaves the previous value unchanged.
                    runDistance = data.getIntExtra("distance", 1000);
                    distanceTV.setText(Utilities.setDistance(runDistance));
                }
                break;
            case INTENT_SET_TIME:
                if (resultCode == RESULT_OK){
                    runTime = data.getIntExtra("time", 300000);
                    timeTV.setText(Utilities.setTime(runTime));
                    Timber.d("TimeUnit: %s", String.valueOf(TimeUnit.MINUTES.toMillis(runTime)));
                }
                break;
            case CHECK_LOCATION_BEFORE_RUN:
                if (resultCode == RESULT_OK) {
                    // A 2000 ms delay separates the accepted resolution from the launch; the
                    // non-cancelable loading dialog stays up until the runnable closes it.
                    showLoading(this);
                    turnOnGPSHandler.postDelayed(turnOnGPSRunnable, 2000);
                } else {
                    // A declined resolution shows an alert whose OK button only closes it, so the
                    // user stays on this screen.
                    MDSUtilities.showGenericAlert(RunSetupActivity.this, "", getString(R.string.running_gps_error), getString(R.string.all_ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }, null, null);
                }
                break;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        currentLocation = location;

        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(new LatLng(this.currentLocation.getLatitude(), this.currentLocation.getLongitude()))
                .zoom(17).build();

        if (googleMap != null) {
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onProviderDisabled(String s) {

    }

    /**
     * Any current dialog is closed first; a new one is created only if the field is null and the
     * activity is not finishing. The context must be an Activity because of the cast.
     */
    private void showLoading(Context context) {
        stopLoading();
        if(progressDialog == null && context != null && !((Activity)context).isFinishing()){
            progressDialog = new ProgressDialog(context,R.style.AlertDialogCustom);
            progressDialog.setMessage(loadingMsg);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * The field is reset only when the dialog was still showing.
     */
    private void stopLoading() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null; // Release resources
        }
    }
}
