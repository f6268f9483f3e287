/*
 * Drives the screen shown during a tracked run: it starts or binds RunService, runs an optional
 * countdown before telling the service to start timing, and then redraws distance, pace, duration,
 * GPS strength and a progress ring from broadcasts the service sends. runType (1 basic, 2 timed, 3
 * distance) decides which text view shows which value and how the ring fills. Run state is shared
 * three ways: through the bound service object, through SPManager preferences and through
 * Icepick-saved fields. A wake lock taken in onCreate is released only in endRun, which runs when
 * the end slider is dropped at 80 or more. Sticky FraudRunEvent posts from EventBus raise alert
 * dialogs and play a raw sound through ExoPlayer.
 */
package com.solvelio.android.ui.run;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.solvelio.android.R;
import com.solvelio.android.event.FraudRunEvent;
import com.solvelio.android.helper.MDSUtilities;
import com.solvelio.android.helper.SPManager;
import com.solvelio.android.helper.Utilities;
import com.solvelio.android.model.BiibManager;
import com.solvelio.android.service.RunService;
import com.solvelio.android.ui.base.BaseActivity;
import com.solvelio.android.ui.custom.NoSkipSeekBar;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.RawResourceDataSource;
import com.hookedonplay.decoviewlib.DecoView;
import com.hookedonplay.decoviewlib.charts.SeriesItem;
import com.hookedonplay.decoviewlib.events.DecoEvent;

import icepick.State;
import me.grantland.widget.AutofitHelper;
import me.grantland.widget.AutofitTextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

/**
 * The activity is its own click and seek bar listener: onClick dispatches by view id, and the seek
 * bar callbacks implement the slide-to-end control.
 */
public class RunActivity2 extends BaseActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    //Extras and Parcelables
    @State
    int runType;
    /**
     * Set from runType in initUI and sent to the service as its runType extra by startService.
     */
    @State
    String runTypeName;
    /**
     * Target length of a timed run; setDuration adds it directly to the service start time, so it
     * must be in the same unit as that time.
     */
    @State
    int runTime;
    /**
     * Target of a distance run; setTotalDistance compares it with the raw total before the /1000
     * conversion, so it is in the same unit as the service's total distance.
     */
    @State
    int runDistance;

    //Activity Variables
    boolean isServiceBind = false;
    /**
     * Set when onPause asks the service to show its notification, so that onResume removes that
     * notification once.
     */
    boolean isNotificationShowing = false;

    /**
     * Signal levels read from the GpsSignal broadcast extra; setSignalStrength draws any value
     * other than 2 or 3 as weak.
     */
    private static final int WEAK_SIGNAL = 1;
    private static final int FAIR_SIGNAL = 2;
    private static final int GOOD_SIGNAL = 3;

    //UI Variables
    ImageView runTypeIV;
    TextView runTypeTV;
    View countdownLayout;
    TextView countdownTV;
    View biibConnectionLayout;
    View biibConnectionIndicator;
    TextView biibConnectionTV;
    DecoView circleProgressView;
    TextView gpsSignalTV;
    View bar1, bar2, bar3;

    AutofitTextView middleTV;
    ImageView bottomRightIV;
    TextView bottomRightTV;
    ImageView bottomLeftIV;
    TextView bottomLeftTV;
    TextView unitTV;

    View pauseLayout;
    Button pauseBtn;
    Button resumeBtn;

    TextView pauseLogTV;
    RelativeLayout endBtnLayout;
    //The Seekbar
    NoSkipSeekBar endBtn;
    TextView sliderText;

    private SimpleExoPlayer player;
    private RawResourceDataSource rawResourceDataSource;

    DialogInterface fraudFastDialog;

    PowerManager powerManager;
    PowerManager.WakeLock wakeLock;
    static final String WAKELOG_TAG = "RunActivity2:WakeLog";

    /**
     * Guards that keep each fraud dialog from being shown again while it is still open; the dialog
     * button handlers clear them.
     */
    boolean shownFraudFast;
    boolean shownFraudNotify;
    /**
     * Set when the countdown ends before the service connection arrives; onServiceConnected then
     * starts timing and clears it.
     */
    boolean startRun = false;

    Intent runningServiceIntent;
    RunService runService;

    //Index of the progress series in the circle view
    int mSeries1Index;


    // --------------------------Life Cycle Event Listeners---------------------------------------

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keep the CPU running while the run is tracked
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // PARTIAL_WAKE_LOCK keeps the CPU running with the screen off; it is acquired with no
        // timeout, and endRun is the only place that releases it.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOG_TAG);

        //We want to make sure that wakelock is always set and ON
        wakeLock.acquire();

        setContentView(R.layout.activity_run2);

        //Set up the toolbar
        toolbarTitle.setText(getResources().getString(R.string.text_run_activity));
        // The right toolbar icon opens RunMapActivity through onClick once the service is
        // connected.
        toolbarBtnRightImage.setVisibility(View.VISIBLE);
        toolbarBtnRightImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_location));

        runTypeIV = findViewById(R.id.runTypeIV);
        runTypeTV = findViewById(R.id.runTypeTV);
        countdownLayout = findViewById(R.id.countdownLayout);
        countdownTV = findViewById(R.id.countdownTV);
        biibConnectionLayout = findViewById(R.id.biibConnectionLayout);
        biibConnectionIndicator = findViewById(R.id.biibConnectionIndicator);
        biibConnectionTV = findViewById(R.id.biibConnectionTV);
        circleProgressView = findViewById(R.id.circleProgressView);
        gpsSignalTV = findViewById(R.id.gpsSignalTV);
        bar1 = findViewById(R.id.bar1);
        bar2 = findViewById(R.id.bar2);
        bar3 = findViewById(R.id.bar3);

        middleTV = findViewById(R.id.middleTV);
        bottomLeftTV = findViewById(R.id.bottomLeftTV);
        bottomLeftIV = findViewById(R.id.bottomLeftIV);
        bottomRightTV = findViewById(R.id.bottomRightTV);
        bottomRightIV = findViewById(R.id.bottomRightIV);

        pauseLayout = findViewById(R.id.pauseLayout);
        pauseBtn = findViewById(R.id.pauseBtn);
        resumeBtn = findViewById(R.id.resumeBtn);
        endBtn = findViewById(R.id.endBtn);
        endBtnLayout = findViewById(R.id.rl_run_end);

        sliderText = findViewById(R.id.slider_text);
        unitTV = findViewById(R.id.unitTV);
        pauseLogTV = findViewById(R.id.pauseLogTV);
        pauseLogTV.setVisibility(View.GONE);

        // Makes the main value shrink its text to fit, since it switches between distance and
        // longer duration strings.
        AutofitHelper.create(middleTV);

        toolbarBtnRightImage.setOnClickListener(this);
        biibConnectionLayout.setOnClickListener(this);

        pauseBtn.setOnClickListener(this);
        pauseLayout.setOnClickListener(this);
        resumeBtn.setOnClickListener(this);
        // The end button is a seek bar; onStopTrackingTouch decides whether a drag ends the run.
        endBtn.setOnSeekBarChangeListener(this);

        // Hardware volume keys adjust the media stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // This one intent is reused to start, bind, unbind and stop the service; startService adds
        // the runType extra to it.
        runningServiceIntent = new Intent(this, RunService.class);

        // initUI and refreshUI run only after the base class reports a ready, non-null Google API
        // client; if the check fails, the layout keeps its defaults and no run timing is ever
        // started, since startTime is reached only through initUI.
        checkGoogleApiClient(true, new BaseActivity.CheckGoogleApiClientCallback() {
            @Override
            public void onSuccess() {
                if (mGoogleApiClient != null) {
                    mGoogleApiClient.connect();
                    initUI();
                    refreshUI();
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                Timber.d(errorMessage);
            }
        });
    }


    private void setMediaItem(MediaItem mediaItem) {
        player.setMediaItem(mediaItem);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Timber.d("Resume runactivity 2");

        // The GATT receiver is registered only when BLE is supported, matching the same check in
        // onPause.
        if (MDSUtilities.hasBluetoothLeSupport(this)) {
            registerReceiver(mGattUpdateReceiver, gattUpdateFilter);
        }

        // These action strings must match the ones RunService broadcasts; each receiver reads its
        // values from the intent extras.
        registerReceiver(broadcastLocationReceiver, new IntentFilter("com.solvelio.android.Service.RunService.Location"));
        registerReceiver(broadcastDurationReceiver, new IntentFilter("com.solvelio.android.Service.RunService.Duration"));
        registerReceiver(broadcastGPSSignalReceiver, new IntentFilter("com.solvelio.android.Service.RunService.GPSSignal"));
        registerReceiver(broadcastPauseRunReceiver, new IntentFilter("com.solvelio.android.Service.RunService.AutoPause"));

        // onPause unbinds, so the activity stays bound only while it is resumed; the flag prevents
        // a second binding.
        if (!isServiceBind) {
            bindService(runningServiceIntent, runningServiceConnection, Context.BIND_AUTO_CREATE);
            isServiceBind = true;
        }

        // The flag is cleared only when runService exists to remove the notification, so the
        // removal is retried on a later resume.
        if (isNotificationShowing) {
            if (runService != null) {
                isNotificationShowing = false;
                runService.removeNotification();
            }
        }

        //Resolve Biib Connection UI
        if (BiibManager.getSharedInstance().biibConnection) {
            // Shows the last known connection state on resume, because GATT broadcasts sent while
            // paused were not received.
            biibConnectionIndicator.setBackground(ContextCompat.getDrawable(this, R.drawable.circle_green));
            biibConnectionTV.setText(getString(R.string.text_biib_status_connected));
        } else {
            biibConnectionIndicator.setBackground(ContextCompat.getDrawable(this, R.drawable.circle_red));
            biibConnectionTV.setText(getString(R.string.text_biib_status_disconnected));
        }

        // During a run, live values come from the connected service; before the connection, they
        // come from values saved in SPManager, and a saved pause flag reopens the pause panel.
        if (Utilities.userIsRunning(getApplicationContext())) {
            if (runService != null) {
                setTotalDistance(runService.getTotalDistance());
                setCurrentPace(runService.getCurrentPace());
                setDuration(runService.getDuration());
            } else {
                // Zero defaults cover a missing entry, for example a pace of 0 shows "--:--".
                setTotalDistance(SPManager.getFloat(this, "totalDistance", 0f));
                setCurrentPace(SPManager.getFloat(this, "currentPace", 0f));
                setDuration(SPManager.getLong(this, "updatedTime", 0L));
                if (SPManager.getBoolean(this, "isRunningPause", false)) {
                    showPauseLayout();
                }
            }

        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering in onStart delivers any sticky fraud event posted while the activity was
        // stopped.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // unregisterReceiver throws IllegalArgumentException if the receiver was not registered,
        // so that case is only logged.
        if (MDSUtilities.hasBluetoothLeSupport(this)) {
            try {
                unregisterReceiver(mGattUpdateReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        if (isServiceBind) {
            unbindService(runningServiceConnection);
            isServiceBind = false;
        }

        // Once the activity leaves the foreground, the service's notification takes over showing
        // the run.
        if (!isNotificationShowing) {
            if (runService != null) {
                isNotificationShowing = true;
                runService.showNotification();
            }
        }
    }

    //--------------------Service / Receivers---------------------------------

    private ServiceConnection runningServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Timber.d("Service connected");
            // The cast requires RunService to return its LocalBinder from onBind.
            RunService.LocalBinder binder = (RunService.LocalBinder) service;
            runService = binder.getServiceInstance();

            // Finishes a start that was requested while no service was connected yet.
            if (startRun) {
                startRun = false;
                runService.startTime();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // runService is not cleared here, so the last instance stays referenced.
            Timber.d("Service disconnected");
        }
    };

    /**
     * Starting the service before binding keeps it alive when onPause unbinds; initUI sets
     * runTypeName before calling this, so the extra carries the chosen type.
     */
    private void startService() {
        runningServiceIntent.putExtra("runType", runTypeName);
        startService(runningServiceIntent);
        bindService(runningServiceIntent, runningServiceConnection, Context.BIND_AUTO_CREATE);
        isServiceBind = true;
    }

    /**
     * Runs only while bound: it unbinds, lets the service end the run and shut down
     * text-to-speech, then stops it; if not bound, nothing is stopped.
     */
    private void stopService() {
        if (isServiceBind) {
            unbindService(runningServiceConnection);
            if (runService != null) {
                runService.destroyTextToSpeech();
                runService.endRun();
            }
            stopService(runningServiceIntent);
            isServiceBind = false;
        }
    }


    //---------------------BroadcastReceiver for BIIB--------------------------------------------------------

    final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // These action strings must match the ones sent by the BLE service; the last two
            // actions are received but change nothing on screen.
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                biibConnectionIndicator.setBackground(ContextCompat.getDrawable(RunActivity2.this, R.drawable.circle_green));
                biibConnectionTV.setText(getString(R.string.text_biib_status_connected));
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                biibConnectionIndicator.setBackground(ContextCompat.getDrawable(RunActivity2.this, R.drawable.circle_red));
                biibConnectionTV.setText(getString(R.string.text_biib_status_disconnected));
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // No UI change for this action
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                // No UI change for this action
            }

        }
    };

    //---------------Broadcast Receivers from Service-------------------------------------------------

    private BroadcastReceiver broadcastLocationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing float extras read as 0f, which draws zero distance and the "--:--" pace.
            float totalDistance = intent.getExtras().getFloat("totalDistance");
            float currentPace = intent.getExtras().getFloat("currentPace");
            setTotalDistance(totalDistance);
            setCurrentPace(currentPace);
        }
    };

    private BroadcastReceiver broadcastDurationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The duration extra goes to setDuration, which also advances the ring for a timed
            // run.
            long duration = intent.getExtras().getLong("duration");
            setDuration(duration);
        }
    };

    private BroadcastReceiver broadcastGPSSignalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra key is case-sensitive and must be "GpsSignal".
            int gpsSignal = intent.getExtras().getInt("GpsSignal");
            setSignalStrength(gpsSignal);
        }
    };

    private BroadcastReceiver broadcastPauseRunReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both branches also forward the paused state to the service through showPauseLayout
            // and hidePauseLayout.
            boolean autoPause = intent.getExtras().getBoolean("autoPause");
            if (autoPause) {
                showPauseLayout();
            } else {
                hidePauseLayout();
            }
        }
    };


    //---------------UI Setup------------------------------------------------------------------------------

    private void initUI() {
        //Fetch the variables to set up views
        Bundle bundle = getIntent().getExtras();
        // The run type comes from the intent if present, else from the value saved on an earlier
        // launch, else 1; with no extras at all, everything resets to a basic run with zero
        // targets.
        if (bundle != null) {
            if (bundle.containsKey("runType")) {
                runType = bundle.getInt("runType");
                // Saved under currentRunTypeUi so a relaunch without the extra keeps its type;
                // clearStoredVariables removes it when the run ends.
                SPManager.save(this, "currentRunTypeUi", runType);
            } else {
                runType = SPManager.getInt(this, "currentRunTypeUi", 1);
            }
            runTime = bundle.getInt("time", 0);
            runDistance = bundle.getInt("distance", 0);
        } else {
            runType = 1;
            runTime = 0;
            runDistance = 0;
        }
        // Each type picks its icon, label and placeholder text; a type outside 1 to 3 leaves
        // runTypeName null and the views at their layout defaults.
        if (runType == 1) {
            runTypeName = "basic_run";
            runTypeIV.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_run_basic));
            runTypeTV.setText(getString(R.string.text_basic_run));
            middleTV.setText("00.00");
            bottomLeftTV.setText("00:00:00");
            bottomLeftIV.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_time));
            bottomRightTV.setText("--:--");
            bottomRightIV.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_pace));
        } else if (runType == 2) {
            runTypeName = "timed_run";
            runTypeIV.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_run_time));
            runTypeTV.setText(getString(R.string.text_time_run));
            middleTV.setText("00:00:00");
            bottomLeftTV.setText("00.00KM");
            bottomLeftIV.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_distance));
            bottomRightTV.setText("--:--");
            bottomRightIV.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_pace));
            // A timed run shows a duration in the middle view, so the distance unit label is
            // hidden.
            unitTV.setVisibility(View.GONE);
        } else if (runType == 3) {
            runTypeName = "distance_run";
            runTypeIV.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_run_distance));
            runTypeTV.setText(getString(R.string.text_distance_run));
            middleTV.setText("00.00");
            bottomLeftTV.setText("00:00:00");
            bottomLeftIV.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_time));
            bottomRightTV.setText("--:--");
            bottomRightIV.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_pace));
        }

        countdownLayout.setVisibility(View.VISIBLE);
        pauseBtn.setVisibility(View.VISIBLE);
        pauseLayout.setVisibility(View.GONE);
        // A new run starts only when Utilities reports none in progress; otherwise this just
        // rebinds to the running service and skips the countdown.
        if (!Utilities.userIsRunning(getApplicationContext())) {
            startService(); //start up the running service
            // The setting is stored in seconds; for example, 3 gives a 3000 ms countdown, and 0
            // skips it.
            final int delay = SPManager.getInt(this, "runCountdown") * 1000;
            if (delay != 0) {
                //Setup countdown variables
                new CountDownTimer(delay, 500) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // The +1 rounds the seconds up: with 2600 ms left it shows 3, with 1400 ms
                        // it shows 2, and with 400 ms it shows 1.
                        countdownTV.setText(String.valueOf(millisUntilFinished / 1000 + 1));
                    }

                    @Override
                    public void onFinish() {
                        countdownTV.setText("GO!");
                        countdownLayout.setVisibility(View.GONE);
                        // Starts timing now if the service is connected; otherwise startRun hands
                        // the start to onServiceConnected.
                        if (runService != null) {
                            runService.startTime();
                        } else {
                            startRun = true;
                        }
                    }
                }.start();
            } else {
                //Skip counting down if no delay is set
                countdownLayout.setVisibility(View.GONE);
                if (runService != null) {
                    runService.startTime();
                } else {
                    startRun = true;
                }
            }
        } else {
            countdownLayout.setVisibility(View.GONE);
            bindService(runningServiceIntent, runningServiceConnection, Context.BIND_AUTO_CREATE);
            isServiceBind = true;
        }

        // The GPS indicator starts at weak until the first signal broadcast arrives.
        gpsSignalTV.setText(getString(R.string.text_signal_weak));
        bar1.setBackground(ContextCompat.getDrawable(this, R.color.colorRed));
        bar2.setBackground(ContextCompat.getDrawable(this, R.color.colorGrey));
        bar3.setBackground(ContextCompat.getDrawable(this, R.color.colorGrey));
    }

    /**
     * Rebuilds the ring in the run type's colour; only a basic run gets an immediate fill, through
     * setupEvents.
     */
    private void refreshUI() {
        if (runType == 1) {
            createTracks(new DecelerateInterpolator(), ContextCompat.getColor(this, R.color.color_basic_run));
            setupEvents();
            unitTV.setText(Utilities.getDistanceUnit(this, true));
        } else if (runType == 2) {
            createTracks(new DecelerateInterpolator(), ContextCompat.getColor(this, R.color.color_time_run));
            setupEvents();
            unitTV.setVisibility(View.GONE);
        } else if (runType == 3) {
            createTracks(new DecelerateInterpolator(), ContextCompat.getColor(this, R.color.color_distance_run));
            setupEvents();
            unitTV.setText(Utilities.getDistanceUnit(this, true));
        }
    }

    /**
     * The service is told about the pause as well, and the end slider slides 200 pixels upward
     * over 700 ms to make room for the panel.
     */
    private void showPauseLayout() {
        if (runService != null) {
            runService.setRunningPause(true);
        }
        pauseLayout.setVisibility(View.VISIBLE);
        pauseBtn.setVisibility(View.INVISIBLE);


        endBtnLayout.animate()
                .translationY(-200)
                .setDuration(700)
                .setInterpolator(new DecelerateInterpolator(1))
                .start();
    }

    /**
     * Reverses showPauseLayout: the service is told the run resumed, and the end slider returns to
     * its resting position.
     */
    private void hidePauseLayout() {
        if (runService != null) {
            runService.setRunningPause(false);
        }
        pauseLayout.setVisibility(View.GONE);
        pauseBtn.setVisibility(View.VISIBLE);

        endBtnLayout.animate()
                .translationY(0)
                .setDuration(700)
                .setInterpolator(new DecelerateInterpolator(1))
                .start();
    }

    private void setTotalDistance(float totalDistance) {
        // The total is divided by 1000 before unit conversion; for example, 2500 becomes 2.5.
        float distanceKm = totalDistance / 1000;

        //Resolve the mainTV UI
        if (runType == 1 || runType == 3) {
            middleTV.setText(Utilities.distanceUnitConversion(this, distanceKm, false, true));
        } else if (runType == 2) {
            bottomLeftTV.setText(Utilities.distanceUnitConversion(this, distanceKm, false, true));
        }


        if (runType == 3) {
            //Percentage of the target distance covered
            float percentFilled = (totalDistance / runDistance) * 100;
            circleProgressView.addEvent(new DecoEvent.Builder(percentFilled)
                    .setIndex(mSeries1Index)
                    .setDelay(1000)
                    .setDuration(5 * 1000)
                    .build());
        }

    }

    private void setCurrentPace(float currentSpeed) {
        // A speed of zero shows the placeholder; otherwise Utilities converts the speed to a pace
        // and formats it as a time.
        if (currentSpeed != 0) {
            float pace = Utilities.paceConverter(this, currentSpeed);
            bottomRightTV.setText(Utilities.decimalToTime(pace, false));
        } else {
            bottomRightTV.setText("--:--");
        }
    }

    private void setDuration(long duration) {

        // A timed run shows its duration in the middle view; the other types show it at the bottom
        // left.
        if (runType == 1 || runType == 3) {
            bottomLeftTV.setText(Utilities.convertDuration(duration, false));
        } else if (runType == 2) {
            middleTV.setText(Utilities.convertDuration(duration, false));
        }


        // Ring fill for a timed run. This reads the start time from runService, so it is skipped
        // until the service is connected.
        if (runType == 2 && runService != null) {
            //Percentage of the run time elapsed

            //Resolve the End Time
            long startTime = runService.getStartTime();
            long endTime = runService.getStartTime() + runTime;
            // Computed in long before the float assignment, so the result is truncated to a whole
            // percent of elapsed time; for example, with start 0, runTime 600000 and uptime
            // 150000: 450000*100/600000 = 75, and (75-100)*-1 = 25. The start time must come from
            // the same uptimeMillis clock.
            float percentFilled = ((endTime - SystemClock.uptimeMillis()) * 100 / (endTime - startTime) - 100) * -1;

            circleProgressView.addEvent(new DecoEvent.Builder(percentFilled)
                    .setIndex(mSeries1Index)
                    .setDelay(1000)
                    .setDuration(5 * 1000)
                    .build());
        }
    }

    /**
     * Fills one, two or three bars in red, yellow or green to match the signal level.
     */
    private void setSignalStrength(int signal) {
        if (signal == GOOD_SIGNAL) {
            gpsSignalTV.setText(getString(R.string.text_signal_good));
            bar1.setBackground(ContextCompat.getDrawable(this, R.color.colorGreen));
            bar2.setBackground(ContextCompat.getDrawable(this, R.color.colorGreen));
            bar3.setBackground(ContextCompat.getDrawable(this, R.color.colorGreen));
        } else if (signal == FAIR_SIGNAL) {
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

    //Setup the circle progress bar graph
    private void createTracks(Interpolator interpolator, int color) {
        // Clearing first stops repeated calls from stacking series; a full background track is
        // drawn under a coloured series that starts at 0, and the index of that series is kept for
        // later fill events.
        circleProgressView.deleteAll();
        SeriesItem seriesItem = new SeriesItem.Builder(ContextCompat.getColor(this, R.color.colorPrimaryBackground))
                .setRange(0, 100, 100)
                .setLineWidth(getDimension(10f))
                .build();

        circleProgressView.addSeries(seriesItem);

        final SeriesItem series1Item = new SeriesItem.Builder(color)
                .setRange(0, 100, 0)
                .setInterpolator(interpolator)
                .setLineWidth(getDimension(10f))
                .setSpinDuration(1500)
                .setSpinClockwise(true)
                .build();

        mSeries1Index = circleProgressView.addSeries(series1Item);

    }

    //Setup the circle animation
    private void setupEvents() {
        // Only a basic run has no target, so its ring is set straight to full with no animation;
        // the view must already hold series from createTracks, or this throws.
        if (runType == 1) {
            if (circleProgressView == null || circleProgressView.isEmpty()) {
                throw new IllegalStateException("Unable to add events to empty View");
            }

            circleProgressView.executeReset();
            circleProgressView.addEvent(new DecoEvent.Builder(100)
                    .setIndex(mSeries1Index)
                    .setDuration(0)
                    .build());

        }
    }


    /**
     * The argument is treated as dp and converted to pixels; for example, 10 on a screen with
     * density 2 gives 20.
     */
    protected float getDimension(float pixels) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pixels, getResources().getDisplayMetrics());
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            // The map needs the run id from the service, and pauseAt is always passed as 0.
            case R.id.toolbarBtnRightImage:
                // The map needs the run id from the service, so a tap before the service
                // connects is ignored.
                if (runService == null) {
                    break;
                }
                Intent intent = new Intent(this, RunMapActivity.class);
                intent.putExtra("runId", runService.runId);
                intent.putExtra("runType", runType);
                intent.putExtra("pauseAt", 0L);
                startActivity(intent);
                break;
            // These clicks only change the service's state; the pause panel itself is shown by
            // showPauseLayout, which runs from the AutoPause broadcast or from the saved pause
            // flag in onResume.
            case R.id.pauseBtn:
                if (runService != null) {
                    runService.pauseRun();
                    runService.setPauseManually(true);
                }
                break;
            case R.id.resumeBtn:
                if (runService != null) {
                    runService.resumeRun();
                    runService.setPauseManually(false);
                }
                break;
        }
    }

    /**
     * Stops the service first, then drops the pause receiver, the saved run type and the wake
     * lock, and finally closes the screen.
     */
    private void endRun() {
        stopService();
        if (broadcastPauseRunReceiver != null) {
            try {
                unregisterReceiver(broadcastPauseRunReceiver);
            } catch (IllegalArgumentException e) {
                Timber.d(e);
            }
        }

        clearStoredVariables();
        // WakeLock.release throws when the lock is not held, hence the isHeld check.
        if (wakeLock != null && wakeLock.isHeld()) {
            try {
                wakeLock.release();
            } catch (Throwable ignored) {
                // ignored
            }
        }
        finish();
    }

    private void clearStoredVariables() {
        SPManager.remove(this, "currentRunTypeUi");
    }

    //-------------------------Anti-Fraud protection------------------------------------

    @Subscribe(sticky = true)
    public void onFraudRunEvent(FraudRunEvent event) {
        // The sticky event is removed so it is handled once and is not delivered again after the
        // next register in onStart.
        if (event != null) {
            EventBus.getDefault().removeStickyEvent(event);
            boolean tooFast = event.tooFast;
            // An administrator notice takes priority: it closes any open too-fast dialog and is
            // shown once until its button clears shownFraudNotify; the service is told only if it
            // is connected.
            if (event.notify && !shownFraudNotify) {
                if (shownFraudFast && fraudFastDialog != null) {
                    fraudFastDialog.cancel();
                    shownFraudFast = false;
                    fraudFastDialog = null;
                }
                shownFraudNotify = true;
                // The service is told only if it is already connected.
                if (runService != null) {
                    runService.setShownFraudNotify(true);
                }
                MDSUtilities.showNotifyAdministratorAlert(this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        shownFraudNotify = false;
                    }
                });
            } else {
                // A too-fast warning is shown with a sound only when no such dialog is already
                // open.
                if (tooFast && !shownFraudFast) {
                    shownFraudFast = true;
                    if (runService != null) {
                        runService.setShownFraudFast(true);
                    }

                    setupAndPlaySound();
                    fraudFastDialog = MDSUtilities.showTooFastAlert(this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            shownFraudFast = false;
                            runService.setShownFraudFast(true);
                            fraudFastDialog = null;
                        }
                    });
                }
            }
        }

    }

    /**
     * Opening the raw resource yields the URI that the player loads; if opening fails, the error
     * is printed and no sound plays.
     */
    private void setupAndPlaySound() {
        initializePlayer();
        DataSpec dataSpec = new DataSpec(RawResourceDataSource.buildRawResourceUri(R.raw.referee));
        rawResourceDataSource = new RawResourceDataSource(this);
        try {
            rawResourceDataSource.open(dataSpec);
            setMediaItem(MediaItem.fromUri(rawResourceDataSource.getUri()));
            player.prepare();
            player.play();

        } catch (RawResourceDataSource.RawResourceDataSourceException e) {
            e.printStackTrace();

        }
    }

    private DataSource.Factory buildDataSourceFactory() {
        return new DataSource.Factory() {
            @Override
            public DataSource createDataSource() {
                return rawResourceDataSource;
            }
        };
    }

    /**
     * Creates the player lazily on the first alert and reuses it afterwards; onDestroy releases
     * it.
     */
    private void initializePlayer() {
        if (player == null) {
            DefaultTrackSelector trackSelector = new DefaultTrackSelector(this);
            player = new SimpleExoPlayer.Builder(this)
                    .setTrackSelector(trackSelector)
                    .build();
        }
    }

    @Override
    protected void onDestroy() {
        // Setting the player to null lets initializePlayer build a new one if it is needed again.
        super.onDestroy();
        if (player != null) {
            player.release();
            player = null;
        }
    }

    //------------------------seek bar interface callbacks--------------------------------------------

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Swaps the thumb image once progress passes 95; nothing in this code swaps it back.
        if (progress > 95) {
            seekBar.setThumb(ContextCompat.getDrawable(this, R.drawable.ic_slide_right_arrow_pixel));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        sliderText.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int stopTrackingProgress = seekBar.getProgress();
        // The release position decides the outcome: 79 snaps back to 0 and restores the End label,
        // while 80 or more snaps to 100 and ends the run.
        if (stopTrackingProgress < 80) {
            seekBar.setProgress(0);
            endBtn.setBackgroundResource(R.drawable.bg_rounded_red);
            sliderText.setVisibility(View.VISIBLE);
            sliderText.setText(getString(R.string.text_end));
        } else {
            seekBar.setProgress(100);
            endRun();
        }
    }

    /**
     * Because super is not called, finish() in endRun is the only way this code closes the screen.
     */
    @Override
    public void onBackPressed() {
        // Back navigation is disabled during a run
    }

}
