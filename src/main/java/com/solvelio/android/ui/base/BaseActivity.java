/*
 * Supplies the shared behaviour of the app's screens: toolbar wiring after setContentView,
 * saved-state handling through Bridge, a bound BluetoothLeService that drives the BiiB device, and
 * Google Play services checks for location work. Each Bluetooth step is gated on
 * MDSUtilities.hasBluetoothLeSupport, so the service binding, the GATT receiver and the reconnect
 * runnable exist only on devices where that check passes. GATT broadcasts update the shared
 * BiibManager connection flag and then schedule either the power-on write sequence or a reconnect
 * attempt on two handlers. Subclasses call checkGoogleApiClient before relying on
 * mGoogleApiClient, and they use the turnOn, turnOff and display helpers to send strings to the
 * device.
 */
package com.solvelio.android.ui.base;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.solvelio.android.R;
import com.solvelio.android.helper.MDSUtilities;
import com.solvelio.android.helper.SPManager;
import com.solvelio.android.helper.Utilities;
import com.solvelio.android.model.BiibManager;
import com.solvelio.android.model.MetricManager;
import com.solvelio.android.model.ProfileManager;
import com.solvelio.android.service.BluetoothLeService;
import com.solvelio.android.ui.custom.GooglePlayDialogHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsResult;
import com.livefront.bridge.Bridge;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import timber.log.Timber;

/**
 * Implements the GoogleApiClient callbacks itself, so the client built in buildGoogleApiClient
 * reports connect, suspend and failure events back to onConnected, onConnectionSuspended and
 * onConnectionFailed below.
 */
public abstract class BaseActivity extends AppCompatActivity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = "BASE_ACTIVITY";

    public Toolbar toolbar;
    public TextView toolbarTitle;
    public TextView toolbarBtnRightText;
    public ImageView toolbarBtnRightImage;

    //LOCATION
    protected GoogleApiClient mGoogleApiClient;
    protected PendingResult<LocationSettingsResult> locationSettingsResultPendingResult;
    /**
     * Request code matched in onRequestPermissionsResult; results that arrive under any other code
     * are passed to super and otherwise ignored here.
     */
    private final int PERMISSION_ACCESS_FINE_LOCATION = 100;

    /**
     * Created only when Bluetooth LE is supported; it names the service bound in onCreate.
     */
    private Intent gattServiceIntent;
    /**
     * Null until onServiceConnected runs and null again after onServiceDisconnected, which is why
     * every write helper and delayed step checks it before writing.
     */
    protected BluetoothLeService mBluetoothLeService;
    /**
     * Stays null without Bluetooth LE support; onResume registers the receiver with it only under
     * the same check.
     */
    public IntentFilter gattUpdateFilter;
    /**
     * Runs the timed write steps of turnOnBiib and turnOffBiib, and the delayed turnOnBiib call
     * after a connect broadcast.
     */
    Handler biibHandler = new Handler();
    /**
     * Used only for the reconnect runnable, so removeCallbacks on it cancels a pending reconnect
     * without touching queued device writes.
     */
    Handler connectBiibHandler = new Handler();
    Runnable connectBiiBRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the fields that onSaveInstanceState stored through Bridge, after super has
        // rebuilt the framework state.
        Bridge.restoreInstanceState(this, savedInstanceState);
        if (MDSUtilities.hasBluetoothLeSupport(this)) {
            gattServiceIntent = new Intent(this, BluetoothLeService.class);
            // BIND_AUTO_CREATE starts the service if needed; mBluetoothLeService is filled in
            // later and asynchronously by mServiceConnection, not by this call.
            bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

            // These four actions are the ones mGattUpdateReceiver compares against; the receiver
            // acts on the first three only.
            gattUpdateFilter = new IntentFilter();
            gattUpdateFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
            gattUpdateFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
            gattUpdateFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
            gattUpdateFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");

            // Makes one reconnect attempt each time it runs and never reposts itself; it is
            // scheduled 10000 ms after each disconnect broadcast.
            connectBiiBRunnable = new Runnable() {
                @Override
                public void run()
                {
                    if (MDSUtilities.hasBluetoothLeSupport(getApplicationContext())) {
                        if (!BiibManager.getSharedInstance().biibConnection) {
                            if (mBluetoothLeService != null) {
                                mBluetoothLeService.connect(BiibManager.getSharedInstance().biibAddress);
                            }
                        } else {
                            // Once the shared flag says connected, any copy of this runnable still
                            // queued is dropped.
                            connectBiibHandler.removeCallbacks(connectBiiBRunnable);
                        }
                    }
                }
            };
        }

        //check if metric saved
        if(SPManager.getString(this,"metric") != null){
            // Loads the saved metric only when the "metric" preference exists.
            MetricManager.getSharedInstance().loadCurrentMetric(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore call in onCreate so Bridge-managed fields survive recreation.
        Bridge.saveInstanceState(this, outState);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each lookup gives null when the layout has no view with that id, so these public fields
        // may be null for layouts without a toolbar.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarTitle = (TextView) findViewById(R.id.toolbarTitle);
        toolbarBtnRightText = (TextView) findViewById(R.id.toolbarBtnRightText);
        toolbarBtnRightImage = (ImageView) findViewById(R.id.toolbarBtnRightImage);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        // Get rid of actionbar title
        if (getSupportActionBar() != null) {
            // Hides the built-in action bar title, leaving the toolbar's own views to show the
            // screen's text.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    /**
     * Needs setContentView to have run with a layout containing R.id.toolbar, since both the
     * support action bar and the toolbar field are dereferenced here.
     */
    public void initBackButton() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.this.onBackPressed();
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the ViewPump interceptors set up in BaseApplication,
        // including the default font, apply to views this activity inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Receives true with an empty message on success, or false with a text that includes the Play
     * services result code.
     */
    public interface CheckPlayServicesCallback {
        public void onResult(boolean result, String message);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (MDSUtilities.hasBluetoothLeSupport(this)) {
            // Registered on each resume and unregistered on each pause, so GATT broadcasts are
            // handled only while the activity is in the foreground.
            registerReceiver(mGattUpdateReceiver, gattUpdateFilter);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (MDSUtilities.hasBluetoothLeSupport(this)) {
            try {
                // The IllegalArgumentException for a receiver that is not registered is logged and
                // swallowed, so pause still reaches the reconnect cancel below.
                unregisterReceiver(mGattUpdateReceiver);
            } catch (IllegalArgumentException e) {
                Timber.d(e);
            }
            // A reconnect queued by a disconnect broadcast is cancelled when the activity leaves
            // the foreground.
            connectBiibHandler.removeCallbacks(connectBiiBRunnable);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (MDSUtilities.hasBluetoothLeSupport(this)) {
            connectBiibHandler.removeCallbacks(connectBiiBRunnable);
            // Matches the bindService in onCreate; both sit behind the same support check, so the
            // unbind happens only where a bind was made.
            unbindService(mServiceConnection);
        }
    }


    protected final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            if (MDSUtilities.hasBluetoothLeSupport(getApplicationContext())) {
                // The cast holds only for the in-process LocalBinder that BluetoothLeService
                // returns.
                mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
                // A failed initialize is only logged; the connect below is still attempted.
                if (!mBluetoothLeService.initialize()) {
                    Timber.d("Unable to initialize Bluetooth");
                }

                // Connects straight away to the address held by BiibManager.
                mBluetoothLeService.connect(BiibManager.getSharedInstance().biibAddress);
                Timber.d("Bluetooth Service connected");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the reference makes the write helpers log "BiiB not connected" instead of
            // writing.
            mBluetoothLeService = null;
            Timber.d("Bluetooth Service disconnected");
        }
    };

    final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (MDSUtilities.hasBluetoothLeSupport(getApplicationContext())) {
                if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                    // The shared flag is what the reconnect runnable checks before trying again.
                    BiibManager.getSharedInstance().biibConnection = true;
                    // Waits 1000 ms after the connect broadcast before starting the power-on
                    // sequence.
                    biibHandler.postDelayed(new Runnable() {
                        public void run() {
                            if (MDSUtilities.hasBluetoothLeSupport(getApplicationContext())) {
                                turnOnBiib();
                            }
                        }
                    }, 1000);
                    if (BiibManager.getSharedInstance().biibAddress != null) {
                        // Stores the connected address so it can be used for later connects.
                        BiibManager.getSharedInstance().saveBiibAddress(BaseActivity.this, BiibManager.getSharedInstance().biibAddress);
                    }
                    // A connect makes any pending reconnect attempt unnecessary.
                    connectBiibHandler.removeCallbacks(connectBiiBRunnable);
                } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                    BiibManager.getSharedInstance().biibConnection = false;
                    // Example: a disconnect now triggers one connect call 10000 ms later, unless a
                    // connect broadcast, onPause or onDestroy removes it first.
                    connectBiibHandler.postDelayed(connectBiiBRunnable, 10000);
                } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                    Timber.d("Bluetooth Service discovered");
                }
            }
        }
    };

    //Google Play Service
    protected void checkPlayServices(final CheckPlayServicesCallback callback, final boolean toFinishActivity) {
        // Reports availability through the callback. Three repairable codes show the Play services
        // dialog instead, and the callback or finish then happens only if the user cancels that
        // dialog. Any other failure code shows a toast and finishes when toFinishActivity is true,
        // or reports false otherwise.
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        final String errorString = "Error in Google Play Service. Result Code: " + result;
        if (result == ConnectionResult.SUCCESS) {
            callback.onResult(true, "");
            return;
        } else if (result == ConnectionResult.SERVICE_MISSING ||
                result == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED ||
                result == ConnectionResult.SERVICE_DISABLED) {
            // Request code 1 is passed to the dialog helper along with the custom alert style.
            Dialog dialog = GooglePlayDialogHelper.getErrorDialog(this, result, 1, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (toFinishActivity) {
                        finish();
                    } else {
                        callback.onResult(false, errorString);
                    }

                }
            }, R.style.AlertDialogCustom);
            dialog.show();
        } else {
            if (toFinishActivity) {
                Toast.makeText(this, "This device is not supported.", Toast.LENGTH_LONG).show();
                finish();
            } else {
                callback.onResult(false, errorString);
            }
        }
    }

    /**
     * Builds the client without connecting it; in the code shown here, connect is called from
     * onConnectionSuspended and after a location permission grant.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addApi(ActivityRecognition.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    protected LocationRequest createLocationRequest() {
        LocationRequest mLocationRequest = new LocationRequest();
        // A location update is delivered only after at least 10 m of movement, asked for once a
        // second as the run does. Updates may be batched for up to 5000 ms.
        mLocationRequest.setInterval(1000);
        mLocationRequest.setSmallestDisplacement(10f);
        mLocationRequest.setMaxWaitTime(5000);
        // High accuracy priority lets the fused provider use GPS as well as network sources.
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        return mLocationRequest;
    }

    /**
     * Builds the client only when none exists, so an existing client is reused; callers get
     * onSuccess only after Play services reports success.
     */
    protected void checkGoogleApiClient(final boolean toFinishActivity, final CheckGoogleApiClientCallback callback) {
        this.checkPlayServices(new BaseActivity.CheckPlayServicesCallback() {
            @Override
            public void onResult(boolean result, String message) {
                if (result) {
                    if (mGoogleApiClient == null) {
                        buildGoogleApiClient();
                    }
                    callback.onSuccess();
                } else {
                    callback.onFailure(message);
                }
            }
        }, toFinishActivity);
    }

    /**
     * Google Api Client Callback
     */
    public interface CheckGoogleApiClientCallback {
        void onSuccess();
        void onFailure(String error);
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Timber.i("Google API Client Connected");
    }

    @Override
    public void onConnectionSuspended(int i) {
        Timber.i("Google API Client Suspended");
        // Asks the client to reconnect right after a suspension.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Timber.i("Connection failed: ConnectionResult.getErrorCode() = %d", connectionResult.getErrorCode());
    }

    /**
     * Runs a timed write sequence: "1" at once, "A" after 1000 ms, and, only while the "initBiib"
     * preference is true, a ready message at 9000 ms and a profile summary at 19000 ms. Each
     * delayed step checks the service again, because it may have disconnected in the meantime.
     */
    protected void turnOnBiib() {
        if (MDSUtilities.hasBluetoothLeSupport(getApplicationContext())) {
            if(mBluetoothLeService != null) {
                mBluetoothLeService.writeCustomCharacteristic("1");
                biibHandler.postDelayed(new Runnable() {
                    public void run() {
                        if(mBluetoothLeService != null && MDSUtilities.hasBluetoothLeSupport(getApplicationContext())) {
                            mBluetoothLeService.writeCustomCharacteristic("A");
                            if (SPManager.getBoolean(getApplicationContext(), "initBiib")) {
                                biibHandler.postDelayed(new Runnable() {
                                    public void run() {
                                        if (MDSUtilities.hasBluetoothLeSupport(getApplicationContext())) {
                                            if(mBluetoothLeService != null) {
                                                // The hex colour ff0000 is turned into a prefix
                                                // string and written ahead of the bracketed text.
                                                String colorBiib = Utilities.binaryToAscii(Utilities.hexToRGB("ff0000"));
                                                mBluetoothLeService.writeCustomCharacteristic(colorBiib + "[BiiB Ready...]");
                                                biibHandler.postDelayed(new Runnable() {
                                                    public void run() {
                                                        if (MDSUtilities.hasBluetoothLeSupport(getApplicationContext())) {
                                                            if (mBluetoothLeService != null) {
                                                                String colorBiib = Utilities.binaryToAscii(Utilities.hexToRGB("ff0000"));
                                                                // The value saved here is read back in the message
                                                                // below, so the summary always shows C10.
                                                                SPManager.save(getApplicationContext(), "cumulativePast30", "C10");
                                                                // Writes the colour prefix followed by "[<first
                                                                // name> C10 <distance><unit>]", where the distance
                                                                // comes from the current metric's total distance
                                                                // after unit conversion.
                                                                mBluetoothLeService.writeCustomCharacteristic(colorBiib + "[" + (ProfileManager.getSharedInstance().getCurrentProfile(BaseApplication.getContext()).profileData.attributes.firstName
                                                                        + " " + SPManager.getString(getApplicationContext(), "cumulativePast30") +
                                                                        " " + Utilities.distanceUnitConversion(BaseActivity.this, (float) MetricManager.getSharedInstance().currentMetric.activitySummaryData.attributes.totalDistance, false, true) + Utilities.getDistanceUnit(BaseActivity.this, true)) + "]");
                                                            }
                                                        }
                                                    }
                                                }, 10000);
                                            }
                                        }
                                    }
                                }, 8000);

                                // Cleared when the "A" step runs, before the two later messages
                                // fire, so the greeting sequence is queued only once until the
                                // flag is set true again.
                                SPManager.save(getApplicationContext(), "initBiib", false);
                            }
                        }
                    }
                }, 1000);
            }else {
                Timber.d("BiiB not connected");
            }
        }

    }

    /**
     * Writes "C" at once, "B" after 1000 ms and "2" after 2000 ms, then finishes the activity if
     * exitApp is set. The toast shows even when the device has no Bluetooth LE support, and in
     * that case nothing else happens.
     */
    protected void turnOffBiib(final boolean exitApp) {
        Toast.makeText(this, "Turning off BiiB...", Toast.LENGTH_LONG).show();
        if (MDSUtilities.hasBluetoothLeSupport(getApplicationContext())) {
            if(mBluetoothLeService != null) {
                mBluetoothLeService.writeCustomCharacteristic("C");
                biibHandler.postDelayed(new Runnable() {
                    public void run() {
                        if(MDSUtilities.hasBluetoothLeSupport(getApplicationContext())) {
                            if(mBluetoothLeService != null) {
                                mBluetoothLeService.writeCustomCharacteristic("B");
                                biibHandler.postDelayed(new Runnable() {
                                    public void run() {
                                        if (MDSUtilities.hasBluetoothLeSupport(getApplicationContext())) {
                                            if(mBluetoothLeService != null) {
                                                mBluetoothLeService.writeCustomCharacteristic("2");
                                                if (exitApp) {
                                                    finish();
                                                }
                                            }
                                        }
                                    }
                                }, 1000);
                            }
                        }
                    }
                }, 1000);
            }else {
                Timber.d("BiiB not connected");
            }
        }
    }

    protected void startRunBiib() {
        if (MDSUtilities.hasBluetoothLeSupport(getApplicationContext())) {
            if(mBluetoothLeService != null) {
                String colorBiib = Utilities.binaryToAscii(Utilities.hexToRGB("ff0000"));
                // Example: the device receives the ff0000 colour prefix followed by "[START!!]".
                mBluetoothLeService.writeCustomCharacteristic(colorBiib + "[START!!]");
            }else {
                Timber.d("BiiB not connected");
            }
        }
    }

    protected void pauseRunBiib() {
        if (MDSUtilities.hasBluetoothLeSupport(getApplicationContext())) {
            if(mBluetoothLeService != null) {
                // Sends a fixed "p" prefix with the bracketed text, the same form displayOnBiib
                // builds.
                mBluetoothLeService.writeCustomCharacteristic("p[Paused]");
            }else {
                Timber.d("BiiB not connected");
            }
        }
    }

    protected void writeToBiiB(String writeData) {
        if (MDSUtilities.hasBluetoothLeSupport(getApplicationContext())) {
            if(mBluetoothLeService != null) {
                // Writes the string unchanged, with no prefix or brackets.
                mBluetoothLeService.writeCustomCharacteristic(writeData);
            }else {
                Timber.d("BiiB not connected");
            }
        }
    }

    protected void displayOnBiib(String writeData) {
        if (MDSUtilities.hasBluetoothLeSupport(getApplicationContext())) {
            if(mBluetoothLeService != null) {
                // Example: "5 km" is written as "p[5 km]".
                mBluetoothLeService.writeCustomCharacteristic("p[" + writeData + "]");
            }else {
                Timber.d("BiiB not connected");
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == PERMISSION_ACCESS_FINE_LOCATION) {
            // Checks the live permission state rather than grantResults before rebuilding the
            // Google API client.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                checkGoogleApiClient(false, new CheckGoogleApiClientCallback() {
                    @Override
                    public void onSuccess() {
                        if (mGoogleApiClient != null) {
                            // Disconnecting before connecting forces a fresh connection, even if
                            // the client was already connected before the grant.
                            mGoogleApiClient.disconnect();
                            mGoogleApiClient.connect();
                        }
                    }

                    @Override
                    public void onFailure(String error) {
                        Timber.d(error);
                    }
                });
            }
        }
    }
}
