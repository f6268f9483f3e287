/*
 * Runs one live workout screen. After an optional countdown it checks location settings and
 * creates a run row, then turns each GPS reading into running distance, a recent pace, path rows
 * stored every 10 m, and ring progress toward a time or distance goal. A one-second handler loop
 * keeps elapsed time, summing finished segments into timeSwapBuff across pauses. Pauses come from
 * the pause button, from readings stopping (auto pause) or from an answered call, and all of them
 * go through showPauseLayout/pauseTime and hidePauseLayout/startTime. With a connected BiiB
 * display, short texts rotate on it during the run and summary texts follow it. Ending saves the
 * totals and opens the details screen, or deletes runs of 10 m or less.
 */
package com.solvelio.android.deprecated;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.solvelio.android.R;
import com.solvelio.android.adapter.BiibDBAdapter;
import com.solvelio.android.helper.Constants;
import com.solvelio.android.helper.IncomingCallReceiverIncoming;
import com.solvelio.android.helper.MDSUtilities;
import com.solvelio.android.helper.SPManager;
import com.solvelio.android.helper.Utilities;
import com.solvelio.android.model.BiibManager;
import com.solvelio.android.model.MetricManager;
import com.solvelio.android.model.Profile;
import com.solvelio.android.model.ProfileManager;
import com.solvelio.android.model.Run;
import com.solvelio.android.model.RunManager;
import com.solvelio.android.model.RunPath;
import com.solvelio.android.ui.base.BaseActivity;
import com.solvelio.android.ui.base.BaseApplication;
import com.solvelio.android.ui.connectbiib.ConnectBiibNoSkipActivity;
import com.solvelio.android.ui.run.RunDetailsActivity;
import com.solvelio.android.ui.run.RunMapActivity;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.hookedonplay.decoviewlib.DecoView;
import com.hookedonplay.decoviewlib.charts.SeriesItem;
import com.hookedonplay.decoviewlib.events.DecoEvent;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import me.grantland.widget.AutofitHelper;
import me.grantland.widget.AutofitTextView;

import timber.log.Timber;

@Deprecated
public class RunActivity extends BaseActivity implements LocationListener, View.OnClickListener, ResultCallback<LocationSettingsResult>, GpsStatus.Listener {

    private static final String TAG = "RunActivity";
    /**
     * Read in initUI from the "runType" extra, defaulting to 1 when the intent has no extras;
     * every display and progress branch switches on it.
     */
    int runType;
    /**
     * Label stored with the run row. refreshUI sets it to "basic_run", "timed_run" or
     * "distance_run", and initLocation reads it when it creates the row.
     */
    String runTypeName;
    ImageView runTypeIV;
    TextView runTypeTV;
    View countdownLayout;
    TextView countdownTV;
    View biibConnectionLayout;
    View biibConnectionIndicator;
    TextView biibConnectionTV;
    DecoView circleProgressView;
    TextView gpsSignalTV;
    Button pauseBtn;
    Button resumeBtn;
    Button endBtn;
    View pauseLayout;
    TextView pauseLogTV;
    /**
     * Index that DecoView returned for the coloured progress series; every progress event targets
     * this index.
     */
    int mSeries1Index;
    View bar1, bar2, bar3;
    AutofitTextView middleTV;
    TextView unitTV;
    TextView bottomLeftTV;
    ImageView bottomLeftIV;
    TextView bottomRightTV;
    ImageView bottomRightIV;
    /**
     * Last processed location. processLocation measures each new reading from it and then replaces
     * it; onGpsStatusChanged reads its accuracy.
     */
    Location currentLocation;
    /**
     * Goal length for a timed run. updateTimer adds it to an uptime-millisecond base, so it is
     * read as milliseconds.
     */
    int runTime;
    /**
     * Goal for a distance run; processLocation divides the metre total by it to get the ring
     * percentage.
     */
    int runDistance;

    LocationManager locationManager;
    BiibDBAdapter biibDBAdapter;

    /**
     * Constants
     */
    private final String loadingMsg = "Loading...";

    /**
     * Row id from createRun, cast from the adapter's long; it stays 0 until initLocation runs.
     */
    int runId;
    /**
     * Metres moved since the last stored path point. Once it reaches 10, a path row is written and
     * it goes back to 0.
     */
    float distanceWindow = 0;
    int lastRunPathIndex = 0;
    private ProgressDialog mProgressDialog;
    /**
     * Set by endRun; onBackPressed lets the user leave only once it is true.
     */
    boolean endRun = false;
    /**
     * True while the pause layout is up; only showPauseLayout and hidePauseLayout change it.
     * processLocation adds no distance while it is set.
     */
    boolean pauseRun = false;
    /**
     * True only for a pause from the pause button; it stops onLocationChanged from scheduling an
     * auto resume.
     */
    boolean manualPause = false;
    /**
     * Wall-clock start, used as the run's date and first path time. It comes from "runStartAt"
     * when that is stored, otherwise initLocation sets it.
     */
    long startAtTimestamp;
    long endAtTimestamp;
    /**
     * Path points of this run, kept in memory next to the database rows; processLocation walks
     * them backwards to compute pace.
     */
    ArrayList<RunPath> runPathArrayList = new ArrayList<>();
    ArrayList<Double> elevationList = new ArrayList<>();
    ArrayList<Float> paceList = new ArrayList<>();
    float totalDistance = 0;
    /**
     * Distance mark kept with past1KMTimestamp; both are set on each reading while this is still
     * 0.
     */
    float past1KM = 0;
    long past1KMTimestamp;
    /**
     * Wall-clock time of each pause, appended by pauseTime. The first entry goes to the map screen
     * and is stored with the run.
     */
    ArrayList<Long> pauseAtTimestamp = new ArrayList<>();

    /**
     * Minutes per kilometre. It keeps its last accepted value when a new estimate is rejected, and
     * while it is 0 the pace label is not updated.
     */
    float currentPace = 0;

    /*
        Runtime
     */
    long timeSwapBuff = 0L;
    /**
     * timeSwapBuff sums finished segments and updatedTime adds the current one. For example, 60000
     * ms before a pause plus 10000 ms since resume gives 70000.
     */
    long updatedTime = 0L;
    /**
     * Uptime base of the current segment. startTime() resets it on every resume, so
     * timeInMilliseconds counts only from then.
     */
    long startTime = 0L;
    long timeInMilliseconds = 0L;
    /**
     * Drives updateTimer once a second on the main thread.
     */
    Handler handler = new Handler();

    /**
     * biibHandler paces the display texts; biibRunningHandler fires the first one 5500 ms after
     * the run starts.
     */
    Handler biibHandler = new Handler();
    Handler biibRunningHandler = new Handler();
    Runnable biibRunnable;
    Runnable biibRunningRunnable;

    /**
     * Each of these handlers carries one delayed runnable. Auto pause, auto resume and the pace
     * reset are removed before each repost, so at most one of each is pending.
     */
    Handler autoPauseHandler = new Handler();
    Handler autoResumeHandler = new Handler();
    Handler stopRunningHandler = new Handler();
    Handler endRunHandler = new Handler();

    Runnable autoPauseRunnable;
    Runnable autoResumeRunnable;
    Runnable stopRunningRunnable;
    Runnable endRunRunnable;

    /*
        Auto Pause
     */
    boolean pausedByStopping = false;
    /**
     * Flags that record an auto pause or a call pause. They are set and cleared next to the pause
     * and resume calls; the pause itself is tracked by pauseRun and the pause layout's visibility.
     */
    boolean pausedByCall = false;

    // BiiB connection state updates
    final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Only the connected and disconnected actions change the indicator; the other two
            // actions are matched and ignored.
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                biibConnectionIndicator.setBackground(ContextCompat.getDrawable(RunActivity.this, R.drawable.circle_green));
                biibConnectionTV.setText(getString(R.string.text_biib_status_connected));
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                biibConnectionIndicator.setBackground(ContextCompat.getDrawable(RunActivity.this, R.drawable.circle_red));
                biibConnectionTV.setText(getString(R.string.text_biib_status_disconnected));
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
            }
        }
    };

    // Incoming call receiver
    IntentFilter callReceiverIntentFilter;
    /**
     * Pauses the run when a call is answered and resumes it when the call ends. Both checks go by
     * the pause layout's visibility, so the end of a call resumes any pause that is showing,
     * whatever started it.
     */
    IncomingCallReceiverIncoming incomingCallReceiver = new IncomingCallReceiverIncoming() {
        @Override
        protected void onIncomingCallAnswered(Context ctx, Date start) {
            super.onIncomingCallAnswered(ctx, start);
            Timber.d("Incoming call answered");
            // Skips the pause when one is already showing, because pauseTime would otherwise add
            // the same segment to timeSwapBuff a second time.
            if (pauseLayout.getVisibility() == View.GONE) {
                showPauseLayout();
                pauseTime();
            }
            pausedByCall = true;
        }

        @Override
        protected void onIncomingCallEnded(Context ctx, Date start, Date end) {
            super.onIncomingCallEnded(ctx, start, end);
            Timber.d("Incoming call ended");
            // Resumes only when a pause is showing, so a call that ends during a running segment
            // does not post a second timer loop.
            if (pauseLayout.getVisibility() == View.VISIBLE) {
                hidePauseLayout();
                startTime();
            }
            pausedByCall = false;
        }
    };

    /**
     * Restores a saved start time, binds views and click listeners, and builds the delayed
     * runnables. initUI then starts the run, at once or after the countdown, and refreshUI sets up
     * the progress ring.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Timber.d("RUN ACTIVITY 1");


        // A non-zero "runStartAt" means a start time was saved; initLocation and startTime check
        // the same key.
        if (SPManager.getLong(RunActivity.this, "runStartAt") != 0) {
            startAtTimestamp = SPManager.getLong(RunActivity.this, "runStartAt");
        }

        /*
            Init UI
         */
        setContentView(R.layout.activity_run);
        toolbarTitle.setText(getResources().getString(R.string.text_run_activity));
        toolbarBtnRightImage.setVisibility(View.VISIBLE);
        toolbarBtnRightImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_location));

        biibDBAdapter = BaseApplication.getDbAdapter();

        runTypeIV = (ImageView) findViewById(R.id.runTypeIV);
        runTypeTV = (TextView) findViewById(R.id.runTypeTV);
        countdownLayout = findViewById(R.id.countdownLayout);
        countdownTV = (TextView) findViewById(R.id.countdownTV);
        biibConnectionLayout = findViewById(R.id.biibConnectionLayout);
        biibConnectionIndicator = findViewById(R.id.biibConnectionIndicator);
        biibConnectionTV = (TextView) findViewById(R.id.biibConnectionTV);
        circleProgressView = (DecoView) findViewById(R.id.circleProgressView);
        gpsSignalTV = (TextView) findViewById(R.id.gpsSignalTV);
        bar1 = findViewById(R.id.bar1);
        bar2 = findViewById(R.id.bar2);
        bar3 = findViewById(R.id.bar3);
        middleTV = (AutofitTextView) findViewById(R.id.middleTV);
        bottomLeftTV = (TextView) findViewById(R.id.bottomLeftTV);
        bottomLeftIV = (ImageView) findViewById(R.id.bottomLeftIV);
        bottomRightTV = (TextView) findViewById(R.id.bottomRightTV);
        bottomRightIV = (ImageView) findViewById(R.id.bottomRightIV);
        pauseLayout = findViewById(R.id.pauseLayout);
        pauseBtn = (Button) findViewById(R.id.pauseBtn);
        resumeBtn = (Button) findViewById(R.id.resumeBtn);
        endBtn = (Button) findViewById(R.id.endBtn);
        unitTV = (TextView) findViewById(R.id.unitTV);
        pauseLogTV = (TextView) findViewById(R.id.pauseLogTV);

        pauseLogTV.setVisibility(View.GONE);

        AutofitHelper.create(middleTV);

        /*
            Init Location
         */
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        /*
            Init OnClickListeners
         */
        toolbarBtnRightImage.setOnClickListener(this);
        biibConnectionLayout.setOnClickListener(this);
        pauseBtn.setOnClickListener(this);
        pauseLayout.setOnClickListener(this);
        resumeBtn.setOnClickListener(this);
        endBtn.setOnClickListener(this);

        /*
            Init Handlers
         */
        biibRunnable = new Runnable() {
            @Override
            public void run() {

                // Moves displayIndex through 0, 1, 2, 3 and back to 0, matching the four texts
                // BiiBRunningTest builds. BiiBRunningTest posts this runnable again, so the cycle
                // repeats.
                if (displayIndex != 3) {
                    displayIndex++;
                    BiiBRunningTest();
                } else {
                    displayIndex = 0;
                    BiiBRunningTest();
                }
            }
        };

        // First display write. It fires once with displayIndex 0 and starts the biibRunnable
        // cycle.
        biibRunningRunnable = new Runnable() {
            @Override
            public void run() {
                BiiBRunningTest();
            }
        };

        // Posted by onLocationChanged after each reading, so it runs only if no reading arrives
        // within 3500 ms.
        autoPauseRunnable = new Runnable() {
            @Override
            public void run() {
                showPauseLayout();
                pauseTime();
                pausedByStopping = true;
            }
        };

        // Runs 2000 ms after the latest reading received during an auto pause.
        autoResumeRunnable = new Runnable() {
            @Override
            public void run() {
                hidePauseLayout();
                startTime();
                pausedByStopping = false;
            }
        };

        // Blanks the pace label when no reading has come for 2500 ms.
        stopRunningRunnable = new Runnable() {
            @Override
            public void run() {
                bottomRightTV.setText("--:--");
            }
        };

        // Posted 2000 ms after the end button is tapped, while the loading dialog is showing.
        endRunRunnable = new Runnable() {
            @Override
            public void run() {
                stopLoading();
                endRun();
            }
        };

        /*
            Init call receiver
         */

        callReceiverIntentFilter = new IntentFilter();
        // Phone state and outgoing call actions feed incomingCallReceiver; this filter is
        // registered only when the "pauseRunForCall" preference is set.
        callReceiverIntentFilter
                .addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        callReceiverIntentFilter
                .addAction(Intent.ACTION_NEW_OUTGOING_CALL);

        // UI
        initUI();
        // refreshUI must follow initUI because it branches on runType, which initUI reads from the
        // intent.
        refreshUI();

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /*
        UI Related
     */
    private void initUI() {
        // Reads the goal from the intent and sets the labels and icons for the run mode. It then
        // begins the run at once or when the countdown ends: it registers the call receiver,
        // checks location settings, starts the timer and, with a connected BiiB, starts the
        // display texts.
        if (getIntent().getExtras() != null) {
            runType = getIntent().getExtras().getInt("runType");
            runTime = getIntent().getExtras().getInt("time");
            runDistance = getIntent().getExtras().getInt("distance");

        } else {
            runType = 1;
            runTime = 0;
            runDistance = 0;
        }

        // 1 = basic run, 2 = time run, 3 = distance run
        if (runType == 1) {
            runTypeIV.setImageDrawable(ContextCompat.getDrawable(RunActivity.this, R.drawable.ic_run_basic));
            runTypeTV.setText(getString(R.string.text_basic_run));
            middleTV.setText("00.00");
            bottomLeftTV.setText("00:00:00");
            bottomLeftIV.setImageDrawable(ContextCompat.getDrawable(RunActivity.this, R.drawable.ic_time));
            bottomRightTV.setText("0:00");
            bottomRightIV.setImageDrawable(ContextCompat.getDrawable(RunActivity.this, R.drawable.ic_pace));
        } else if (runType == 2) {
            runTypeIV.setImageDrawable(ContextCompat.getDrawable(RunActivity.this, R.drawable.ic_run_time));
            runTypeTV.setText(getString(R.string.text_time_run));
            middleTV.setText("00:00:00");
            bottomLeftTV.setText("00.00KM");
            bottomLeftIV.setImageDrawable(ContextCompat.getDrawable(RunActivity.this, R.drawable.ic_distance));
            bottomRightTV.setText("0:00");
            bottomRightIV.setImageDrawable(ContextCompat.getDrawable(RunActivity.this, R.drawable.ic_pace));
            unitTV.setVisibility(View.GONE);
        } else if (runType == 3) {
            runTypeIV.setImageDrawable(ContextCompat.getDrawable(RunActivity.this, R.drawable.ic_run_distance));
            runTypeTV.setText(getString(R.string.text_distance_run));
            middleTV.setText("00.00");
            bottomLeftTV.setText("00:00:00");
            bottomLeftIV.setImageDrawable(ContextCompat.getDrawable(RunActivity.this, R.drawable.ic_time));
            bottomRightTV.setText("0:00");
            bottomRightIV.setImageDrawable(ContextCompat.getDrawable(RunActivity.this, R.drawable.ic_pace));
        }

        countdownLayout.setVisibility(View.VISIBLE);
        pauseBtn.setVisibility(View.VISIBLE);
        pauseLayout.setVisibility(View.GONE);

        // Countdown by preference
        int countdown = SPManager.getInt(this, "runCountdown") * 1000;

        // The preference is in seconds, and 0 skips the countdown.
        if (countdown != 0) {
            new CountDownTimer(countdown, 500) {

                @Override
                public void onTick(long millisUntilFinished) {
                    // Rounds the remaining seconds up. With 3000 ms, a tick at 2999 ms shows 3 and
                    // one at 499 ms shows 1.
                    long sec = (millisUntilFinished / 1000) + 1;
                    countdownTV.setText("" + sec);
                }

                @Override
                public void onFinish() {
                    countdownTV.setText("GO!");
                    countdownLayout.setVisibility(View.GONE);

                    if (MDSUtilities.hasBluetoothLeSupport(RunActivity.this)) {
                        if (SPManager.getBoolean(RunActivity.this, "pauseRunForCall")) {
                            registerReceiver(incomingCallReceiver, callReceiverIntentFilter);
                        }
                    }
                    // Location tracking and the run row start later, from the settings callback,
                    // not here.
                    initGoogleApiClient();
                    startTime();

                    // BiiB
                    if (MDSUtilities.hasBluetoothLeSupport(RunActivity.this) && BiibManager.getSharedInstance().biibConnection) {
                        startRunBiib();
                        // The first display write waits 5500 ms after startRunBiib.
                        biibRunningHandler.postDelayed(biibRunningRunnable, 5500);
                    }

                }
            }.start();
        } else {
            countdownLayout.setVisibility(View.GONE);

            if (SPManager.getBoolean(RunActivity.this, "pauseRunForCall")) {
                registerReceiver(incomingCallReceiver, callReceiverIntentFilter);
            }

            initGoogleApiClient();
            startTime();

            if (MDSUtilities.hasBluetoothLeSupport(RunActivity.this) && BiibManager.getSharedInstance().biibConnection) {
                startRunBiib();
                biibRunningHandler.postDelayed(biibRunningRunnable, 5500);
            }

        }
    }

    /**
     * Picks the run label and ring colour for the run mode. createTracks must run before
     * setupEvents, which throws on an empty ring.
     */
    private void refreshUI() {
        // Circle Progress
        if (runType == 1) {
            runTypeName = "basic_run";
            Interpolator interpolator = new DecelerateInterpolator();
            createTracks(interpolator, ContextCompat.getColor(this, R.color.color_basic_run));
            setupEvents();
            unitTV.setText(Utilities.getDistanceUnit(this, true));

        } else if (runType == 2) {
            runTypeName = "timed_run";
            Interpolator interpolator = new DecelerateInterpolator();
            createTracks(interpolator, ContextCompat.getColor(this, R.color.color_time_run));
            setupEvents();
            unitTV.setVisibility(View.GONE);

        } else if (runType == 3) {
            runTypeName = "distance_run";
            Interpolator interpolator = new DecelerateInterpolator();
            createTracks(interpolator, ContextCompat.getColor(this, R.color.color_distance_run));
            setupEvents();
            unitTV.setText(Utilities.getDistanceUnit(this, true));
        }
    }

    /**
     * Routes taps. The BiiB status opens the connect screen, and the location icon opens the map
     * with the run id, the mode and the first pause time (0 when never paused). The pause, resume
     * and end buttons drive the run.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.biibConnectionLayout:
                startActivity(new Intent(this, ConnectBiibNoSkipActivity.class));
                break;
            case R.id.toolbarBtnRightImage:
                Intent intent = new Intent(this, RunMapActivity.class);
                intent.putExtra("runId", runId);
                intent.putExtra("runType", runType);
                if (pauseAtTimestamp.size() > 0) {
                    intent.putExtra("pauseAt", pauseAtTimestamp.get(0));
                } else {
                    intent.putExtra("pauseAt", 0L);
                }
                startActivity(intent);
                break;
            case R.id.pauseBtn:
                // Cancels a pending auto pause so it cannot run pauseTime again on top of the
                // manual pause.
                autoPauseHandler.removeCallbacks(autoPauseRunnable);
                showPauseLayout();
                pauseTime();
                manualPause = true;
                break;
            case R.id.resumeBtn:
                hidePauseLayout();
                startTime();
                manualPause = false;
                break;
            case R.id.endBtn:
                showLoading(RunActivity.this);
                // The run ends 2000 ms later through endRunRunnable, which also closes the dialog.
                endRunHandler.postDelayed(endRunRunnable, 2000);
                break;
        }
    }

    /*
        BiiB Related
     */
    int displayIndex = 0;

    /**
     * Writes four texts to the display one after another: the name at once, elapsed time 8500 ms
     * later, distance 11500 ms after that and pace after another 11500 ms. Each delayed step
     * checks for BLE support and the service again before it writes.
     */
    protected void BiiBRunning() {
        if (MDSUtilities.hasBluetoothLeSupport(getApplicationContext())) {
            if (mBluetoothLeService != null) {

                String displayStr = "";

                Profile profile = ProfileManager.getSharedInstance().getCurrentProfile(BaseApplication.getContext());
                displayStr = "C[" + profile.profileData.attributes.firstName + "]";
                mBluetoothLeService.writeCustomCharacteristic(displayStr);
                biibHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (MDSUtilities.hasBluetoothLeSupport(getApplicationContext()) && mBluetoothLeService != null) {
                            String displayStr = "";

                            // Elapsed text is the current segment's milliseconds plus 11000; at
                            // 60000 ms it formats 71000.
                            String duration = Utilities.convertDuration(timeInMilliseconds + 11000, false);

                            displayStr = "L[Elapsed " + duration + "]";
                            mBluetoothLeService.writeCustomCharacteristic(displayStr);
                            biibHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (MDSUtilities.hasBluetoothLeSupport(getApplicationContext()) && mBluetoothLeService != null) {
                                        String displayStr = "";

                                        DecimalFormat dec = new DecimalFormat("00.00");
                                        // totalDistance is in metres; 1234 m shows as "01.23KM"
                                        // with the 00.00 pattern.
                                        float distanceKM = totalDistance / 1000;
                                        String distance = "" + dec.format(distanceKM) + "KM";

                                        displayStr = "x[Distance " + distance + "]";
                                        mBluetoothLeService.writeCustomCharacteristic(displayStr);
                                        biibHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (MDSUtilities.hasBluetoothLeSupport(getApplicationContext()) && mBluetoothLeService != null) {
                                                    String displayStr = "";

                                                    DecimalFormat pace = new DecimalFormat("00.00");

                                                    String paceStr = "";

                                                    // currentPace is compared through its text form, and
                                                    // an infinite pace shows as 99+.
                                                    if ("Infinity".equalsIgnoreCase(String.valueOf(currentPace))) {
                                                        paceStr = "" + "99+" + "Min/KM" + "]";
                                                    } else {
                                                        paceStr = "" + pace.format(currentPace) + "Min/KM" + "]";
                                                    }

                                                    displayStr = "h[Pace " + paceStr + "]";
                                                    mBluetoothLeService.writeCustomCharacteristic(displayStr);
                                                }
                                            }
                                        }, 11500);
                                    }
                                }
                            }, 11500);
                        }
                    }
                }, 8500);
            } else {
                Timber.d("BiiB not connected");
            }
        }
    }

    ArrayList<String> displayArray = new ArrayList<>();

    /**
     * Rebuilds all four texts from the latest time, distance and pace, writes the one at
     * displayIndex and schedules biibRunnable to show the next. Rebuilding on each call keeps the
     * values current. When the service is absent nothing is written or scheduled, which ends the
     * cycle.
     */
    private void BiiBRunningTest() {
        displayArray.clear();

        String displayStr = "";

        Profile profile = ProfileManager.getSharedInstance().getCurrentProfile(BaseApplication.getContext());
        String firstName = profile.profileData.attributes.firstName;

        String duration = Utilities.convertDuration(timeInMilliseconds + 11000, false);

        DecimalFormat dec = new DecimalFormat("00.00");
        float distanceKM = totalDistance / 1000;
        // Divides the metre total by 1000 and appends the unit text from
        // Utilities.getDistanceUnit.
        String distance = "" + dec.format(distanceKM) + Utilities.getDistanceUnit(RunActivity.this, true);

        String paceStr = "";

        if ("Infinity".equalsIgnoreCase(String.valueOf(currentPace))) {
            paceStr = "" + "99+" + "Min/" + Utilities.getDistanceUnit(RunActivity.this, true) + "]";
        } else {
            // Pace goes through paceConverter for the chosen unit, then decimalToTime for display.
            String convertedPace = Utilities.decimalToTime(Utilities.paceConverter(RunActivity.this, currentPace), false);
            paceStr = convertedPace + "Min/" + Utilities.getDistanceUnit(RunActivity.this, true) + "]";
        }

        displayArray.add("C[" + firstName + "]");
        displayArray.add("L[Elapsed " + duration + "]");
        displayArray.add("x[Distance " + distance + "]");
        displayArray.add("h[Pace " + paceStr + "]");

        // displayIndex must stay within 0 to 3, the four entries just added.
        displayStr = displayArray.get(displayIndex);

        if (MDSUtilities.hasBluetoothLeSupport(RunActivity.this) && mBluetoothLeService != null) {
            // Hold time is (length − 3) × 875 ms, so a text of 8 characters stays for 4375 ms.
            mBluetoothLeService.writeCustomCharacteristic(displayStr);

            // Longer texts stay on the display longer before the next one is shown
            biibHandler.postDelayed(biibRunnable, ((displayStr.length() - 3) * 875));
        }
    }

    /*
        Location Related
     */
    private void initLocation() {

        // Starts GPS updates and the status listener, seeds the elevation list and the start time,
        // creates the run row and stores the start point. It runs from the settings callback, the
        // dialog result or the permission result, and shows an alert instead when fine location is
        // not granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Location updates
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, GPS_UPDATE_MIN_TIME, GPS_UPDATE_MIN_DIST, this);
            // GPS status
            locationManager.addGpsStatusListener(this);

            // Prefer the passive provider's last fix. Otherwise fall back to the fused provider,
            // which may also give null. When it is null, the start point is not recorded here.
            if (locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER) != null) {
                currentLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            } else {
                currentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            }

            // elevationList gets one entry even without a location, so later readings without
            // altitude have a previous value to repeat.
            if (currentLocation != null && currentLocation.hasAltitude()) {
                elevationList.add(currentLocation.getAltitude());
            } else {
                elevationList.add(0d);
            }

            // A stored start is kept; otherwise the start and the pace mark both take the current
            // wall-clock time.
            if (SPManager.getLong(RunActivity.this, "runStartAt") == 0) {
                startAtTimestamp = System.currentTimeMillis();
                past1KMTimestamp = System.currentTimeMillis();
            }

            // runTypeName must already have been set by refreshUI.
            runId = (int) biibDBAdapter.createRun(Utilities.formatDate(startAtTimestamp), runTypeName);

            if (currentLocation != null) {
                // The start point is stored with zero step, cumulative distance, elevation and
                // pace.
                biibDBAdapter.createPath(runId, startAtTimestamp, currentLocation.getLatitude(), currentLocation.getLongitude(), 0, 0, 0d, 0, 0);
                RunPath runPath = new RunPath(startAtTimestamp,
                        currentLocation.getLatitude(),
                        currentLocation.getLongitude(),
                        0,
                        0,
                        0d,
                        0,
                        false);
                runPathArrayList.add(runPath);
            }

        } else {
            MDSUtilities.showGenericAlert(this, "", getString(R.string.error_permission_location_denied));
        }

    }

    /**
     * With auto pause on, each reading restarts two countdowns: 3500 ms to pause and 2500 ms to
     * blank the pace. Readings during a pause are not processed at all; unless the pause was
     * manual, they schedule a resume 2000 ms ahead. With auto pause off, each reading is processed
     * and pauseRun alone keeps distance from growing.
     */
    @Override
    public void onLocationChanged(final Location location) {

        // Auto pause
        if (SPManager.getBoolean(this, "autoPauseRun")) {

            // Not paused
            if (pauseLayout.getVisibility() == View.GONE) {
                // Removing before reposting leaves only the latest reading's countdowns pending.
                autoPauseHandler.removeCallbacks(autoPauseRunnable);
                stopRunningHandler.removeCallbacks(stopRunningRunnable);
                processLocation(location);
                autoPauseHandler.postDelayed(autoPauseRunnable, 3500);
                stopRunningHandler.postDelayed(stopRunningRunnable, 2500);
            } else if (pauseLayout.getVisibility() == View.VISIBLE) {
                // A manual pause waits for the resume button, so readings do not end it.
                if (!manualPause) {
                    // Each fix while paused replaces any pending resume, so only one is queued.
                    autoResumeHandler.removeCallbacks(autoResumeRunnable);
                    autoResumeHandler.postDelayed(autoResumeRunnable, 2000);
                }
            }
        } else {
            stopRunningHandler.removeCallbacks(stopRunningRunnable);
            processLocation(location);
            stopRunningHandler.postDelayed(stopRunningRunnable, 2500);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    // Check for location setting
    private void initGoogleApiClient() {
        // Asks whether the device settings meet the location request, and the answer goes to
        // onResult. Without a client, no settings check is made.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();

            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                    .addLocationRequest(createLocationRequest());
            builder.setAlwaysShow(true);
            locationSettingsResultPendingResult = LocationServices.SettingsApi
                    .checkLocationSettings(mGoogleApiClient, builder.build());

            locationSettingsResultPendingResult.setResultCallback(this);
        }
    }

    /**
     * Success starts tracking directly. A resolvable problem shows the system dialog, whose
     * outcome arrives in onActivityResult under GPS_STATUS_RESULT. A failed dialog launch or an
     * unavailable settings change leaves tracking unstarted, so no run row is created.
     */
    @Override
    public void onResult(@NonNull LocationSettingsResult result) {
        final Status status = result.getStatus();
        final LocationSettingsStates locationSettingsStates = result.getLocationSettingsStates();
        switch (status.getStatusCode()) {
            case LocationSettingsStatusCodes.SUCCESS:
                initLocation();
                break;
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                try {
                    // Show the dialog by calling startResolutionForResult(),
                    // and check the result in onActivityResult()
                    status.startResolutionForResult(this, GPS_STATUS_RESULT);
                } catch (IntentSender.SendIntentException e) {
                }
                break;
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                break;
        }
    }

    /**
     * Rates the signal from the satellites used in the position and the last location's accuracy:
     * good below 15 m, fair below 50 m, and weak otherwise or with no such satellites. For
     * example, 4 satellites and 20 m accuracy gives fair: two yellow bars and one grey.
     */
    @Override
    public void onGpsStatusChanged(int i) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            GpsStatus gpsStatus = locationManager.getGpsStatus(null);
            if (gpsStatus != null) {
                Iterable<GpsSatellite> satellites = gpsStatus.getSatellites();
                Iterator<GpsSatellite> satellitesIterator = satellites.iterator();
                int count = 0;
                String SnrString = "";
                float avgSnr = 0.0f;
                while (satellitesIterator.hasNext()) {
                    GpsSatellite satellite = satellitesIterator.next();
                    if (satellite.usedInFix()) {
                        //Record SNR
                        SnrString += satellite.getSnr() + ", ";
                        count++;
                        avgSnr += satellite.getSnr();
                    }
                }
                // With no satellites counted this is 0/0, a NaN, which is reset to 0.
                avgSnr = avgSnr / count;
                if (Float.isNaN(avgSnr)) {
                    avgSnr = 0.0f;
                }
                if (count > 0 && currentLocation != null && currentLocation.getAccuracy() < 15) {
                    gpsSignalTV.setText(getString(R.string.text_signal_good));
                    bar1.setBackground(ContextCompat.getDrawable(this, R.color.colorGreen));
                    bar2.setBackground(ContextCompat.getDrawable(this, R.color.colorGreen));
                    bar3.setBackground(ContextCompat.getDrawable(this, R.color.colorGreen));
                } else if (count > 0 && currentLocation != null && currentLocation.getAccuracy() < 50) {
                    gpsSignalTV.setText(getString(R.string.text_signal_fair));
                    bar1.setBackground(ContextCompat.getDrawable(this, R.color.colorYellow));
                    bar2.setBackground(ContextCompat.getDrawable(this, R.color.colorYellow));
                    bar3.setBackground(ContextCompat.getDrawable(this, R.color.colorGrey));
                } else {
                    gpsSignalTV.setText(getString(R.string.text_signal_weak));
                    bar1.setBackground(ContextCompat.getDrawable(this, R.color.colorRed));
                    bar2.setBackground(ContextCompat.getDrawable(this, R.color.colorGrey));
                    bar3.setBackground(ContextCompat.getDrawable(this, R.color.colorGrey));
                }
            }
        }
    }

    /*
        Circle Progress
     */
    private void createTracks(Interpolator interpolator, int color) {
        // Builds the ring: a full background track and a coloured series that starts empty on a 0
        // to 100 scale. The series index goes to mSeries1Index for the progress events.
        circleProgressView.deleteAll();
        SeriesItem seriesItem1 = new SeriesItem.Builder(ContextCompat.getColor(this, R.color.colorPrimaryBackground))
                .setRange(0f, 100, 100)
                .setLineWidth(getDimension(10f))
                .build();

        circleProgressView.addSeries(seriesItem1);

        SeriesItem seriesItem2 = new SeriesItem.Builder(color)
                .setRange(0f, 100, 0f)
                .setInterpolator(interpolator)
                .setLineWidth(getDimension(10f))
                .setSpinDuration((long) (1500))
                .setSpinClockwise(true)
                .build();

        mSeries1Index = circleProgressView.addSeries(seriesItem2);

    }

    /**
     * Only a basic run, which has no goal, gets a ring filled to 100 at once; timed and distance
     * runs fill from the timer and from readings.
     */
    private void setupEvents() {
        // Kick start animations
        if (runType == 1) {
            if (circleProgressView == null || circleProgressView.isEmpty()) {
                throw new IllegalStateException("Unable to add events to empty View");
            }

            circleProgressView.executeReset();

            circleProgressView.addEvent(new DecoEvent.Builder(100f)
                    .setIndex(mSeries1Index)
                    .setDuration(0)
                    .build());
        }
    }

    /**
     * Converts dp to pixels for this screen, so 10 dp at density 3 gives 30 px.
     */
    protected float getDimension(float sizeDp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeDp, getResources().getDisplayMetrics());
    }

    /*
        Timer
    */
    private Runnable updateTimer = new Runnable() {
        // Each tick recomputes the current segment and the total, shows the total and, for a timed
        // run, moves the ring. It reposts itself every 1000 ms until pauseTime or onDestroy
        // removes it.
        public void run() {

            timeInMilliseconds = SystemClock.uptimeMillis() - startTime;
            updatedTime = timeSwapBuff + timeInMilliseconds;

            if (runType == 1 || runType == 3) {
                // Update first
                bottomLeftTV.setText(Utilities.convertDuration(updatedTime, false));
            } else if (runType == 2) {
                // Update middle
                middleTV.setText(Utilities.convertDuration(updatedTime, false));
            }

            // Update time percentage
            if (runType == 2) {
                // The percentage is measured from startTime, which resets on each resume. The
                // division is on longs, so it truncates: with a 600000 ms goal and 150000 ms gone,
                // (450000 × 100) / 600000 = 75, and 100 − 75 gives 25.
                long totalTime = startTime + runTime;
                float timePercentage = (totalTime - SystemClock.uptimeMillis()) * 100 / (totalTime - startTime);
                timePercentage = timePercentage - 100;
                timePercentage = timePercentage * -1;
                circleProgressView.addEvent(new DecoEvent.Builder(timePercentage)
                        .setIndex(mSeries1Index)
                        .setDelay(1000)
                        .setDuration(5000)
                        .build());
            }

            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Shows the pause panel, hides the pause button and slides the end button up 200 px over 700
     * ms. pauseRun is the flag the distance code reads.
     */
    private void showPauseLayout() {
        pauseLayout.setVisibility(View.VISIBLE);
        pauseBtn.setVisibility(View.INVISIBLE);
        endBtn.animate().translationY(-200)
                .setDuration(700)
                .setInterpolator(new DecelerateInterpolator(1))
                .start();
        pauseRun = true;
    }

    /**
     * Reverses showPauseLayout and clears pauseRun, so distance counts again.
     */
    private void hidePauseLayout() {
        pauseLayout.setVisibility(View.GONE);
        pauseBtn.setVisibility(View.VISIBLE);
        endBtn.animate().translationY(0)
                .setDuration(700)
                .setInterpolator(new DecelerateInterpolator(1))
                .start();
        pauseRun = false;
    }

    /**
     * Starts a segment. The base is the stored "runStartAt" when present, otherwise the current
     * uptime, and updateTimer runs at once. It is called only when a run starts or resumes.
     */
    private void startTime() {
        if (SPManager.getLong(this, "runStartAt") == 0) {
            startTime = SystemClock.uptimeMillis();
        } else {
            startTime = SPManager.getLong(this, "runStartAt");
        }
        handler.postDelayed(updateTimer, 0);
    }

    /**
     * Folds the current segment, as of the last timer tick, into timeSwapBuff, stops the timer and
     * records the wall-clock pause time.
     */
    private void pauseTime() {
        timeSwapBuff += timeInMilliseconds;
        handler.removeCallbacks(updateTimer);

        pauseAtTimestamp.add(System.currentTimeMillis());

        ArrayList<RunPath> filtered = new ArrayList<>();

        List<RunPath> prePauseElevations = biibDBAdapter.getRunPaths(runId);
        for (RunPath runPath : prePauseElevations) {
            RunPath filteredRun = new RunPath(runPath.timestamp,
                    runPath.latitude,
                    runPath.latitude,
                    runPath.distanceAB,
                    runPath.distanceCMLTV,
                    runPath.elevation,
                    runPath.pace,
                    false);
            filtered.add(filteredRun);
        }
    }

    // Location
    static final int GPS_UPDATE_MIN_TIME = 0;
    /**
     * Location updates use no minimum interval and a 1 m minimum move; GPS_STATUS_RESULT is the
     * request code for the settings dialog.
     */
    static final int GPS_UPDATE_MIN_DIST = 1;
    static final int GPS_STATUS_RESULT = 1000;

    /**
     * Permission request code. onRequestPermissionsResult retries initLocation for it whatever the
     * grant result, and initLocation checks the permission itself.
     */
    static final int LOCATION_REQUEST_CODE = 100;

    /**
     * Adds the move since the last reading to the totals, estimates pace from recent path points,
     * stores a path point every 10 m and updates the distance text and distance ring.
     * currentLocation is replaced only at the end, after every use of the previous reading.
     */
    private void processLocation(Location location) {

        if (currentLocation == null) {
            currentLocation = location;
        }

        if (!pauseRun) {
            // currentLocation is non-null here. It is set in initLocation, or from the first fix
            // above, and replaced with each fix at the end of this method.
            totalDistance += currentLocation.distanceTo(location);
            distanceWindow += currentLocation.distanceTo(location);
        }

        /*
            Pace
         */
        float distanceRun = 0;
        long timeRun = 0;

        RunPath lastRunPath = null;

        if (runPathArrayList.size() > 0) {
            // Walks the stored points newest first, summing gaps between neighbours until more
            // than PACE_DISTANCE_THRESHOLD metres or 20000 ms are covered, so pace reflects only
            // the latest stretch.
            for (int i = runPathArrayList.size() - 1; i >= 0; i--) {

                RunPath currentRunPath = runPathArrayList.get(i);

                if (lastRunPath != null) {
                    float[] results = new float[1];
                    Location.distanceBetween(currentRunPath.latitude, currentRunPath.longitude,
                            lastRunPath.latitude, lastRunPath.longitude, results);
                    distanceRun += results[0];
                    long timeDiff = lastRunPath.timestamp - currentRunPath.timestamp;
                    timeRun += timeDiff;
                }

                lastRunPath = currentRunPath;

                if (distanceRun > Constants.PACE_DISTANCE_THRESHOLD || timeRun > 20000L) {
                    break;
                }
            }
        }

        float distanceRunKM = distanceRun / 1000;
        float timeRunMS = timeRun / 1000f;
        // Example: 50 m in 15 s gives (15 / 60) / 0.05 = 5 min/km. With fewer than two points both
        // sums are 0, the result is NaN and the previous pace stays.
        Float minutePerKM = (timeRunMS / 60) / distanceRunKM;

        if (!Float.isInfinite(minutePerKM) && minutePerKM <= Constants.PACE_MAX_THRESHOLD && !Float.isNaN(minutePerKM)) {
            currentPace = minutePerKM;
        }

        paceList.add(currentPace);

        if (runPathArrayList.size() > 0) {
            // The newest in-memory point gets the latest pace; its database row keeps the pace it
            // was written with.
            runPathArrayList.get(runPathArrayList.size() - 1).pace = currentPace;
        }

        if (currentPace != 0) {
            bottomRightTV.setText(Utilities.decimalToTime(Utilities.paceConverter(RunActivity.this, currentPace), false));
        }

        // Each stored point holds the new reading's coordinates, the last step's length, the
        // running total, the previous reading's altitude and the current pace.
        if (distanceWindow >= 10) {

            // 10 meters update
            if (currentLocation.hasAltitude()) {
                if (!Double.isInfinite(currentLocation.getAltitude())) {
                    elevationList.add(currentLocation.getAltitude());

                    biibDBAdapter.createPath(runId, System.currentTimeMillis(), location.getLatitude(), location.getLongitude(),
                            currentLocation.distanceTo(location), totalDistance, currentLocation.getAltitude(), currentPace, 0);
                    RunPath runPath = new RunPath(System.currentTimeMillis(),
                            location.getLatitude(),
                            location.getLongitude(),
                            currentLocation.distanceTo(location),
                            totalDistance,
                            currentLocation.getAltitude(),
                            currentPace,
                            false);
                    runPathArrayList.add(runPath);
                } else {
                    elevationList.add(0d);
                    biibDBAdapter.createPath(runId, System.currentTimeMillis(), location.getLatitude(), location.getLongitude(),
                            currentLocation.distanceTo(location), totalDistance, currentLocation.getAltitude(), currentPace, 0);
                    RunPath runPath = new RunPath(System.currentTimeMillis(),
                            location.getLatitude(),
                            location.getLongitude(),
                            currentLocation.distanceTo(location),
                            totalDistance,
                            currentLocation.getAltitude(),
                            currentPace,
                            false);
                    runPathArrayList.add(runPath);
                }
            } else {

                // No altitude: use 0 if nothing recorded yet, otherwise repeat the last elevation
                if (elevationList.size() == 0) {
                    elevationList.add(0d);
                    biibDBAdapter.createPath(runId, System.currentTimeMillis(), location.getLatitude(), location.getLongitude(),
                            currentLocation.distanceTo(location), totalDistance, 0d, currentPace, 0);
                    RunPath runPath = new RunPath(System.currentTimeMillis(),
                            location.getLatitude(),
                            location.getLongitude(),
                            currentLocation.distanceTo(location),
                            totalDistance,
                            0d,
                            currentPace,
                            false);
                    runPathArrayList.add(runPath);
                } else {
                    elevationList.add(elevationList.get(elevationList.size() - 1));
                    biibDBAdapter.createPath(runId, System.currentTimeMillis(), location.getLatitude(), location.getLongitude(),
                            currentLocation.distanceTo(location), totalDistance, elevationList.get(elevationList.size() - 1), currentPace, 0);
                    RunPath runPath = new RunPath(System.currentTimeMillis(),
                            location.getLatitude(),
                            location.getLongitude(),
                            currentLocation.distanceTo(location),
                            totalDistance,
                            elevationList.get(elevationList.size() - 1),
                            currentPace,
                            false);
                    runPathArrayList.add(runPath);
                }
            }
            // Resetting starts the next 10 m window and drops any overshoot: 12 m gives one point
            // and the count starts again at 0.
            distanceWindow = 0;
        }

        // While the total is still 0, the mark and its timestamp are refreshed on each reading, so
        // they settle on the first reading after movement begins.
        if (past1KM == 0) {
            past1KMTimestamp = System.currentTimeMillis();
            past1KM = totalDistance;
        }

        float totalDistanceKM = totalDistance / 1000;

        if (runType == 1 || runType == 3) {
            middleTV.setText(Utilities.distanceUnitConversion(this, totalDistanceKM, false, true));
        } else if (runType == 2) {
            bottomLeftTV.setText(Utilities.distanceUnitConversion(this, totalDistanceKM, false, true));
        }

        // Replaced only here, after every measurement above has used the previous reading.
        currentLocation = location;

        // Update distance percentage
        if (runType == 3) {
            // totalDistance is in metres, so runDistance is read in metres too: 2500 of 5000 gives
            // 50.
            float distancePercentage = (totalDistance / runDistance) * 100;
            circleProgressView.addEvent(new DecoEvent.Builder(distancePercentage)
                    .setIndex(mSeries1Index)
                    .setDelay(1000)
                    .setDuration(5000)
                    .build());
        }

    }

    // Run End
    private void endRun() {

        // Cancel auto resume
        autoResumeHandler.removeCallbacks(autoResumeRunnable);

        // Stops location updates, then either saves a run longer than 0.01 km (10 m) with its end
        // time, pause time and totals and opens its details, or deletes the row. finish() does not
        // return early, so the BiiB end texts, receiver removal, start-key removal and adapter
        // close below still run.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager.removeUpdates(this);
        }
        endRun = true;
        endAtTimestamp = System.currentTimeMillis();

        if ((totalDistance / 1000f) > 0.01) {

            // A pause time is stored only when there were at least two pauses.
            if (pauseAtTimestamp.size() > 1) {
                biibDBAdapter.updateRun(runId, Utilities.formatDate(endAtTimestamp), Utilities.formatDate(pauseAtTimestamp.get(0)));
            } else {
                biibDBAdapter.updateRun(runId, Utilities.formatDate(endAtTimestamp), "");
            }

            String totalDuration = Utilities.convertDuration(updatedTime, true);
            // Local kilometre copy used for the metrics; it shadows the field only inside this
            // block.
            float totalDistance = RunActivity.this.totalDistance / 1000;
            int totalCaloriesBurnt = Utilities.calculateCaloriesBurnt(totalDistance);
            float averagePace = Utilities.calculateAveragePace(updatedTime, totalDistance);

            biibDBAdapter.updateRunMetric(runId, totalDuration, totalDistance, totalCaloriesBurnt, averagePace);

            Run recentRun = biibDBAdapter.getLastRecord();

            RunManager.getSharedInstance().createNewRun(recentRun);

            Intent runDetailsIntent = new Intent(RunActivity.this, RunDetailsActivity.class);
            startActivity(runDetailsIntent);
            finish();
        } else {
            biibDBAdapter.deleteRun(runId);
            Toast.makeText(this, "Distance is " + (totalDistance / 1000f) + ". Deleting.", Toast.LENGTH_LONG).show();
            finish();
        }

        // Biib update end
        biibHandler.removeCallbacks(biibRunnable);

        // With a connected BiiB, three end texts go out: the completion text now, the duration
        // after 12000 ms and the profile summary 13000 ms after that. These posts are anonymous
        // runnables, so onDestroy's removeCallbacks does not cancel them.
        if (MDSUtilities.hasBluetoothLeSupport(RunActivity.this) && BiibManager.getSharedInstance().biibConnection) {

            displayOnBiib("Completed " + totalDistance + "KM");

            biibHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (MDSUtilities.hasBluetoothLeSupport(RunActivity.this) && mBluetoothLeService != null) {
                        String displayStr = "";


                        String colour = Utilities.binaryToAscii(Utilities.hexToRGB("ff0000"));
                        // Uses the last segment's timeInMilliseconds, while the saved metric uses
                        // updatedTime.
                        String duration = Utilities.convertDuration(timeInMilliseconds, false);

                        displayStr = colour + "[Duration " + String.valueOf(duration) + "]";
                        mBluetoothLeService.writeCustomCharacteristic(displayStr);
                        biibHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (MDSUtilities.hasBluetoothLeSupport(RunActivity.this) && mBluetoothLeService != null) {
                                    String displayStr = "";

                                    String colour = Utilities.binaryToAscii(Utilities.hexToRGB("ff0000"));

                                    SPManager.save(getApplicationContext(), "cumulativePast30", "C10");


                                    Profile profile = ProfileManager.getSharedInstance().getCurrentProfile(BaseApplication.getContext());
                                    // Summary text: the first name, the value just saved under
                                    // "cumulativePast30" and the current metric's total distance
                                    // with the unit text.
                                    displayStr = colour + "[" + profile.profileData.attributes.firstName + " " + SPManager.getString(getApplicationContext(), "cumulativePast30") + " " + Utilities.distanceUnitConversion(RunActivity.this, (float) MetricManager.getSharedInstance().currentMetric.activitySummaryData.attributes.totalDistance, false, true) + Utilities.getDistanceUnit(RunActivity.this, true) + "]";
                                    mBluetoothLeService.writeCustomCharacteristic(displayStr);
                                }
                            }
                        }, 13000);
                    }
                }
            }, 12000);
        }

        if (SPManager.getBoolean(RunActivity.this, "pauseRunForCall")) {
            // The receiver may not have been registered (e.g. no BLE support after a countdown)
            try {
                unregisterReceiver(incomingCallReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        // Clearing "runStartAt" makes the next run take fresh start times.
        SPManager.remove(RunActivity.this, "runStartAt");
        biibDBAdapter.close();
    }

    /**
     * Registers the GATT receiver when BLE is supported. It also sets the indicator from the
     * shared connection flag, because changes made while the screen was paused were not received.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (MDSUtilities.hasBluetoothLeSupport(this)) {
            registerReceiver(mGattUpdateReceiver, gattUpdateFilter);
        }

        if (BiibManager.getSharedInstance().biibConnection) {
            biibConnectionIndicator.setBackground(ContextCompat.getDrawable(this, R.drawable.circle_green));
            biibConnectionTV.setText(getString(R.string.text_biib_status_connected));
        } else {
            biibConnectionIndicator.setBackground(ContextCompat.getDrawable(this, R.drawable.circle_red));
            biibConnectionTV.setText(getString(R.string.text_biib_status_disconnected));
        }
    }

    /**
     * Removes the GATT receiver under the same BLE check it was added with. The GPS status
     * listener is removed as well and is added again only by initLocation.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (MDSUtilities.hasBluetoothLeSupport(this)) {
            try {
                unregisterReceiver(mGattUpdateReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        locationManager.removeGpsStatusListener(this);


    }

    /**
     * Back is ignored until endRun has set endRun.
     */
    @Override
    public void onBackPressed() {
        if (endRun) {
            super.onBackPressed();
        }
        // Do nothing if the run is not ended
    }

    /**
     * Stops location updates and removes each named pending runnable so none fires on a destroyed
     * screen, then disconnects the location client.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager.removeUpdates(this);
        }
        handler.removeCallbacks(updateTimer);
        autoPauseHandler.removeCallbacks(autoPauseRunnable);
        autoResumeHandler.removeCallbacks(autoResumeRunnable);
        stopRunningHandler.removeCallbacks(stopRunningRunnable);
        endRunHandler.removeCallbacks(endRunRunnable);
        biibHandler.removeCallbacks(biibRunnable);
        biibRunningHandler.removeCallbacks(biibRunningRunnable);
        mGoogleApiClient.disconnect();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == LOCATION_REQUEST_CODE) {
            initLocation();
        }
    }

    /**
     * Runs initLocation for the settings dialog whatever resultCode is; initLocation still
     * requires the permission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == GPS_STATUS_RESULT) {
            initLocation();
        }
    }

    /*
        Progress Dialog
     */
    private void showLoading(Context context) {
        // Closes any open dialog first so only one exists. The context is cast to Activity, so it
        // must be one.
        stopLoading();
        if (mProgressDialog == null && context != null && !((Activity) context).isFinishing()) {
            mProgressDialog = new ProgressDialog(context, R.style.AlertDialogCustom);
            mProgressDialog.setMessage(loadingMsg);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }
    }

    /**
     * Clears the field after dismissing, so that showLoading can create a new dialog.
     */
    private void stopLoading() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
}
