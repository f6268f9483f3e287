/*
 * Records one run at a time. The service turns location fixes into a stored path, a total distance
 * and a rolling pace, keeps a one-second elapsed-time clock, and broadcasts location, duration,
 * GPS-signal and pause updates to any listening UI. Each piece of run state is mirrored into
 * shared preferences as it changes, so a sticky restart with a null intent reloads it in
 * onStartCommand and carries on; clearStoredVariables at the end of endRun wipes it so the next
 * start opens a new run. A bound client obtained through LocalBinder drives the run with
 * startTime, setRunningPause, setPauseManually, pauseRun, resumeRun and endRun, and a new run's
 * clock only begins once startTime is called. Auto-pause, call pausing, fraud checks, voice
 * summaries and the Bluetooth LE display act on their own from the location, call and handler
 * callbacks.
 */
package com.solvelio.android.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.solvelio.android.R;
import com.solvelio.android.adapter.BiibDBAdapter;
import com.solvelio.android.event.FraudRunEvent;
import com.solvelio.android.event.RunEvent;
import com.solvelio.android.helper.Constants;
import com.solvelio.android.helper.IncomingCallReceiverIncoming;
import com.solvelio.android.helper.LocationUtil;
import com.solvelio.android.helper.MDSUtilities;
import com.solvelio.android.helper.NotificationUtils;
import com.solvelio.android.helper.SPManager;
import com.solvelio.android.helper.Utilities;
import com.solvelio.android.model.BiibManager;
import com.solvelio.android.model.MetricManager;
import com.solvelio.android.model.Profile;
import com.solvelio.android.model.ProfileManager;
import com.solvelio.android.model.Run;
import com.solvelio.android.model.RunPath;
import com.solvelio.android.ui.base.BaseApplication;
import com.solvelio.android.ui.login.SplashActivity;
import com.solvelio.android.ui.run.RunDetailsActivity;
import com.google.android.gms.location.LocationRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.yayandroid.locationmanager.base.LocationBaseService;
import com.yayandroid.locationmanager.configuration.DefaultProviderConfiguration;
import com.yayandroid.locationmanager.configuration.LocationConfiguration;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.LocalTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;

import timber.log.Timber;

/**
 * Also listens to GpsStatus so the satellite count used to accept fixes and rate the signal stays
 * current.
 */
public class RunService extends LocationBaseService implements GpsStatus.Listener {

    static final String TAG = "RunningService";

    /**
     * Extra keys placed on the broadcast intents below; receivers must read values with these same
     * keys and types (long duration, float distance and pace, Location, int signal, boolean
     * pause).
     */
    public static final String SERVICE_RUN_ID = "runId";
    public static final String SERVICE_RUN_TYPE = "runType";
    public static final String SERVICE_DURATION = "duration";
    public static final String SERVICE_TOTAL_DISTANCE = "totalDistance";
    public static final String SERVICE_CURRENT_PACE = "currentPace";
    public static final String SERVICE_LOCATION = "location";
    public static final String SERVICE_GPS_SIGNAL = "GpsSignal";
    public static final String SERVICE_PAUSE_RUN = "autoPause";

    /**
     * Action strings for the four intents built once in onCreate and re-sent with updated extras
     * on every change.
     */
    public static final String BROADCAST_LOCATION = "com.solvelio.android.Service.RunService.Location";
    public static final String BROADCAST_DURATION = "com.solvelio.android.Service.RunService.Duration";
    public static final String BROADCAST_GPS_SIGNAL = "com.solvelio.android.Service.RunService.GPSSignal";
    public static final String BROADCAST_PAUSE_RUN = "com.solvelio.android.Service.RunService.AutoPause";

    private static final int VOICE_FEEDBACK_DURATION = 5 * 60 * 1000; // In milleseconds
    private static final int NOTIFICATION_SERVICE_RUNNING = 200;
    /**
     * Neither value is passed in this class; GPS_UPDATE_MIN_DIST only scales the 10 m window that
     * decides when a fix is written to the path.
     */
    private static final int GPS_UPDATE_MIN_TIME = 0; // In ms
    private static final int GPS_UPDATE_MIN_DIST = 1;

    /**
     * Signal levels rise with quality and are sent as the SERVICE_GPS_SIGNAL extra.
     */
    public static final int GPS_SIGNAL_WEAK = 1;
    public static final int GPS_SIGNAL_FAIR = 2;
    public static final int GPS_SIGNAL_GOOD = 3;

    // Settings
    private boolean isAutoPauseEnabled = false;
    /**
     * Read once in onCreate from shared preferences, so a change to these settings takes effect
     * only after the service is recreated.
     */
    private boolean isPauseRunOnCallEnabled = false;
    private boolean isVoiceFeedbackEnabled = false;

    // Flags
    private boolean isRunningPause = false;
    /**
     * isRunningPause stops distance and pace updates, isManuallyPause blocks auto-resume,
     * isAddedPause makes sure only one pause marker row is written per pause, and isPausedForCall
     * limits the call-end resume to pauses started by a call.
     */
    private boolean isManuallyPause = false;
    private boolean isAddedPause = false;
    private boolean isPausedForCall = false;
    boolean isNotificationShowing = false;

    // Gson for shared preferences
    private Gson gson = new Gson();
    /**
     * Gson needs these generic Type tokens because of erasure; they turn the three lists to and
     * from the JSON strings kept in preferences.
     */
    private Type pauseTimestampListType = new TypeToken<ArrayList<Long>>(){}.getType();
    private Type runPathListType = new TypeToken<ArrayList<RunPath>>(){}.getType();
    private Type elevationListType = new TypeToken<ArrayList<Double>>(){}.getType();

    // Run Variables
    public int runId;
    /**
     * Run state. totalDistance is in metres and currentPace in minutes per kilometre as computed
     * in processLocation.
     */
    public String runType = null;
    public float totalDistance = 0;
    /**
     * Not read or written anywhere in this class.
     */
    float past1KM = 0;
    /**
     * Wall-clock time of each pause, appended by pauseTime; endRun drops the last one and stores
     * the first with the run.
     */
    ArrayList<Long> pauseAtTimestamp = new ArrayList<>();
    /**
     * In-memory copy of every path point written to the database; processLocation walks it
     * backwards to compute the rolling pace.
     */
    ArrayList<RunPath> runPathArrayList = new ArrayList<>();
    ArrayList<Double> elevationList = new ArrayList<>();
    float currentPace = 0;
    long startAtTimestamp;
    long endAtTimestamp;
    /**
     * Stopwatch parts: timeSwapBuff holds milliseconds banked before the latest pause, startTime
     * is the uptime at the latest start, timeInMilliseconds is the time since then, and
     * updatedTime is their sum, the run duration.
     */
    long timeSwapBuff = 0L;
    long updatedTime = 0L;
    long startTime = 0L;
    long timeInMilliseconds = 0L;

    // Location/GPS Variables
    float distanceWindow = 0;
    /**
     * currentLocation is the last fix written to the path (or the first fix after a reset) and is
     * the anchor for distanceWindow; pauseRun clears it so the next fix becomes a fresh anchor.
     */
    Location currentLocation;
    /**
     * checkLocation and locationCheck let onGpsStatusChanged notice when the recorded position
     * stops moving.
     */
    Location checkLocation = null;
    LocalTime currentLocationTime; // For accumulating distance to calculate pace
    int locationCheck = 0;

    // Handlers
    Handler handler = new Handler();
    /**
     * Each delayed task has its own Handler so removeCallbacks on one never cancels another.
     */
    private Handler autoPauseHandler;
    private Runnable autoPauseRunnable;

    private Handler autoResumeHandler;
    private Runnable autoResumeRunnable;

    private Handler stopRunningHandler;
    private Runnable stopRunningRunnable;

    private Handler biibHandler;
    private Runnable biibRunnable;

    private Handler biibRunningHandler;
    private Runnable biibRunningRunnable;

    private IntentFilter gattUpdateFilter; // For Bluetooth
    private IntentFilter callReceiverIntentFilter; // For Incoming call Receiver

    // These will be broadcasted
    Intent locationIntent;
    Intent durationIntent;
    Intent pauseRunIntent;
    Intent gpsSignalIntent;

    /**
     * Last signal level that was broadcast, reset to weak whenever a fix is rejected.
     */
    private int gpsSignalStrength = GPS_SIGNAL_WEAK;
    private int numberOfConnectedSatellite = 0;

    // Services and Receivers
    private BluetoothLeService mBluetoothLeService;
    private Intent gattServiceIntent;

    LocationManager androidLocationManager;

    TextToSpeech textToSpeech;
    private boolean canSpeak = false; // For Voice Feedback
    PowerManager powerManager;
    NotificationManager notificationManager;
    PowerManager.WakeLock wakeLock;

    // Fraud run variables
    boolean shownFraudFast;
    /**
     * Set by a bound client through the setters below and persisted; a true shownFraudNotify turns
     * off the speed checks in detectFraudulentActivity.
     */
    boolean shownFraudNotify;
    Intent fraudRunIntent;

    BiibDBAdapter biibDBAdapter;

    /**
     * Lets a client in the same process reach this instance directly through getServiceInstance.
     */
    private IBinder binder = new RunService.LocalBinder();

    public class LocalBinder extends Binder {
        public RunService getServiceInstance() {
            return RunService.this;
        }
    }

    /**
     * Handler() with no arguments binds to the looper of the creating thread, and the system
     * constructs services on the main thread, so all these tasks run there alongside the location
     * callbacks.
     */
    public RunService() {
        autoPauseHandler = new Handler();
        autoResumeHandler = new Handler();
        stopRunningHandler = new Handler();
        biibHandler = new Handler();
        biibRunningHandler = new Handler();
    }

    @Override
    public void onCreate() {
        // The partial wake lock keeps the CPU running with the screen off so timers and location
        // handling continue; it is released in onDestroy.
        super.onCreate();

        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        wakeLock.acquire();

        // Old logs are pruned before the new log file is opened, so a file created by this call is
        // never a candidate for deletion.
        clearOldLogs();
        startLogging();

        notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);

        // Getting from Shared Preferences
        isAutoPauseEnabled = SPManager.getBoolean(this, "autoPauseRun");
        isPauseRunOnCallEnabled = SPManager.getBoolean(this, "pauseRunForCall");
        isVoiceFeedbackEnabled = SPManager.getBoolean(this, "voiceFeedback");

        // Intents are reused for the life of the service; each send overwrites the previous
        // extras.
        locationIntent = new Intent(BROADCAST_LOCATION);
        durationIntent = new Intent(BROADCAST_DURATION);
        gpsSignalIntent = new Intent(BROADCAST_GPS_SIGNAL);
        pauseRunIntent = new Intent(BROADCAST_PAUSE_RUN);

        // Used by detectFraudulentActivity to bring up SplashActivity from the service context.
        fraudRunIntent = new Intent();
        fraudRunIntent.setClass(this, SplashActivity.class);
        fraudRunIntent.setFlags(269484032);

        // Binding with BIND_AUTO_CREATE starts BluetoothLeService if needed; mServiceConnection
        // fills mBluetoothLeService once it connects, so the field is null until then.
        if (MDSUtilities.hasBluetoothLeSupport(getApplicationContext())) {
            gattServiceIntent = new Intent(this, BluetoothLeService.class);
            bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        }

        biibDBAdapter = BaseApplication.getDbAdapter();

        androidLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Speech is only allowed once initialisation reports TextToSpeech.SUCCESS (0);
        // startVoiceFeedback checks canSpeak.
        textToSpeech = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (0 == status) {
                    canSpeak = true;
                } else {
                    canSpeak = false;
                }
            }
        });
        // 0.8 is slightly slower than the normal rate of 1.0.
        textToSpeech.setSpeechRate(0.8f);
        textToSpeech.setLanguage(Locale.US);

        // Fires 2.5 s after the last fix while running and tells listeners the pace is 0, so the
        // display does not keep showing a stale pace when fixes stop arriving.
        stopRunningRunnable = new Runnable() {
            @Override
            public void run() {
                locationIntent.putExtra(SERVICE_LOCATION, currentLocation);
                locationIntent.putExtra(SERVICE_TOTAL_DISTANCE, totalDistance);
                locationIntent.putExtra(SERVICE_CURRENT_PACE, 0f);
                sendBroadcast(locationIntent);
            }
        };

        // Auto-pause fires 3.5 s after the last fix; the guard avoids banking time twice if the
        // run is already paused.
        autoPauseRunnable = new Runnable() {
            @Override
            public void run() {
                if (!isRunningPause) {
                    pauseRun();
                }
            }
        };

        // Auto-resume, posted only while paused and not paused by hand.
        autoResumeRunnable = new Runnable() {
            @Override
            public void run() {
                resumeRun();
            }
        };

        // These runnables exist only on devices with Bluetooth LE, so every use of them below is
        // behind the same check.
        if (MDSUtilities.hasBluetoothLeSupport(this)) {
            biibRunningRunnable = new Runnable() {
                @Override
                public void run() {
                    if (MDSUtilities.hasBluetoothLeSupport(getApplicationContext())) {
                        BiiBRunningTest();
                    }
                }
            };

            // Cycles displayIndex through 0,1,2,3,0,... so successive calls show name, elapsed
            // time, distance and pace in turn.
            biibRunnable = new Runnable() {
                @Override
                public void run() {
                    if (MDSUtilities.hasBluetoothLeSupport(getApplicationContext())) {
                        if (displayIndex != 3) {
                            displayIndex++;
                            BiiBRunningTest();
                        } else {
                            displayIndex = 0;
                            BiiBRunningTest();
                        }
                    }
                }
            };
        }

        // Call states the incoming-call receiver listens for; registered in onStartCommand only
        // when pausing for calls is enabled.
        callReceiverIntentFilter = new IntentFilter();
        callReceiverIntentFilter.addAction("android.intent.action.PHONE_STATE");
        callReceiverIntentFilter.addAction("android.intent.action.NEW_OUTGOING_CALL");
    }

    /**
     * Speaks a summary of duration, distance and pace, called from updateTimer at each whole
     * multiple of 300 elapsed seconds.
     */
    private void startVoiceFeedback() {
        // Action to take when voice feedback is scheduled
        String totalDistanceText = Utilities.distanceUnitConversion(this, getTotalDistance() / 1000F, true, false);
        String durationText = Utilities.convertDurationSpeak(getDuration());
        // The duration text is split on colons into hours, minutes and seconds, and leading zero
        // units are left out; for components "0", "12", "5" the speech reads "Duration . 12
        // minutes 5 seconds".
        String[] durationComponent = durationText.split(":");
        String avgPaceString = Utilities.decimalToTime(Utilities.paceConverter(this, getCurrentPace()), true);
        String[] avgPaceComponent = avgPaceString.split(":");
        String speechString;

        if (!"0".equals(durationComponent[0]))
            speechString = ". Duration . " + durationComponent[0] + " hours " + durationComponent[1] + " minutes " + durationComponent[2] + " seconds";
        else if (!"0".equals(durationComponent[1]))
            speechString = ". Duration . " + durationComponent[1] + " minutes " + durationComponent[2] + " seconds";
        else
            speechString = ". Duration . " + durationComponent[2] + " seconds";

        speechString = speechString + " . Distance . " + totalDistanceText;

        // Pace text is split the same way into minutes and seconds, followed by the user's
        // distance unit.
        speechString = speechString + " . Pace . " + avgPaceComponent[0] + " . minutes " + avgPaceComponent[1] + " seconds per " + Utilities.getDistanceUnit(this, false);
        Timber.d("Speech: %s", speechString);

        // Nothing is spoken until TTS initialisation succeeded, and after destroyTextToSpeech the
        // null check skips speech.
        if (null != textToSpeech && canSpeak) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // QUEUE_FLUSH drops any utterance still queued so summaries never pile up; the
                    // four-argument overload is used from Lollipop on, the older one before.
                    textToSpeech.speak(speechString, TextToSpeech.QUEUE_FLUSH, null, null);
                } else {
                    textToSpeech.speak(speechString, TextToSpeech.QUEUE_FLUSH, null);
                }
            } catch (IllegalArgumentException e) {
                Timber.d(e);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    /**
     * Tells the location library how to deliver fixes: keepTracking keeps updates coming after the
     * first fix, and the default providers are asked for a fix at most once a second.
     */
    @Override
    public LocationConfiguration getLocationConfiguration() {
        // This request is built but not passed to the configuration that is returned.
        LocationRequest.create()
              .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
              .setInterval(1 * 1000); // Set update interval to 1 second
        final DefaultProviderConfiguration providerConfiguration = new DefaultProviderConfiguration.Builder()
              .requiredTimeInterval(1 * 1000) // Sets the required time interval between two location changes
              .setWaitPeriod(2, 5 * 60 * 1000)
              .build();
        return new LocationConfiguration.Builder()
              .keepTracking(true)
              .useDefaultProviders(providerConfiguration)
              .build();
    }

    /**
     * Starts a new run or restores one after a restart, depending on whether a run id is stored in
     * preferences.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // retrieve stored runId
        runId = SPManager.getInt(this, "currentRunId" ,-1);
        // -1 means no run in progress, so a real start intent creates a new run; a null intent
        // (sticky restart) or a stored id both go to the restore branch.
        if ((intent != null && runId == -1)) {
            // The start time is stored before the database row exists so a restore can still read
            // it.
            runType = intent.getExtras().getString(SERVICE_RUN_TYPE);
            startAtTimestamp = System.currentTimeMillis();
            storeStartAtTimestamp();

            // Without fine-location permission no database row is created and runId stays -1.
            if (initLocation()) {
                String startAt = Utilities.formatDate(startAtTimestamp);
                runId = (int) biibDBAdapter.createRun(startAt, runType);
                storeRunId();
            }
        } else {
            // Restore after the process was killed: reload every stored field, restart location,
            // re-post the foreground notification if it was showing, and restart the clock unless
            // the run was paused.
            retrieveStoredVariables();

            // Resume from crash
            initLocation();
            if (isNotificationShowing)
                showNotification();

            if (!isRunningPause)
                handler.postDelayed(updateTimer, 0);
        }

        // Registered on every start command when pausing for calls is enabled; endRun unregisters
        // it.
        if (isPauseRunOnCallEnabled)
            registerReceiver(incomingCallReceiver, callReceiverIntentFilter);
        // When a display is connected, send the start message and begin the scrolling stats cycle
        // 5.5 s later.
        if (MDSUtilities.hasBluetoothLeSupport(this)) {
            if (BiibManager.getSharedInstance().biibConnection) {
                startRunBiib();
                biibRunningHandler.postDelayed(biibRunningRunnable, 5500);
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed, delivering a
        // null intent that leads to the restore branch above.
        return START_STICKY;
    }

    /**
     * Each store method writes one field to preferences under the key that retrieveStoredVariables
     * reads back and clearStoredVariables removes.
     */
    private void storeRunId() {
        SPManager.save(this, "currentRunId", runId);
    }

    private void storeIsRunningPause() {
        SPManager.save(this, "isRunningPause", isRunningPause);
    }

    private void storeIsManuallyPause() {
        SPManager.save(this, "isManuallyPause", isManuallyPause);
    }

    private void storeIsAddedPause() {
        SPManager.save(this, "isAddedPause", isAddedPause);
    }

    private void storeTotalDistance() {
        SPManager.save(this, "totalDistance", totalDistance);
    }

    private void storeStartTime() {
        SPManager.save(this, "startTime", startTime);
    }

    private void storeStartAtTimestamp() { SPManager.save(this, "runStartAt", startAtTimestamp); }

    /**
     * Lists are saved as JSON strings using the Type tokens so Gson keeps their element types on
     * the way back.
     */
    private void storePauseAtTimestamps() {
        SPManager.save(this, "pauseAtTimestamps", gson.toJson(pauseAtTimestamp, pauseTimestampListType));
    }

    private void storeRunPaths() {
        SPManager.save(this, "runPaths", gson.toJson(runPathArrayList, runPathListType));
    }

    private void storeElevationList() {
        SPManager.save(this, "elevationList", gson.toJson(elevationList, elevationListType));
    }

    private void storeCurrentPace() {
        SPManager.save(this, "currentPace", currentPace);
    }

    private void storeTimeSwapBuff() {
        SPManager.save(this, "timeSwapBuff", timeSwapBuff);
    }

    private void storeUpdatedTime() {
        SPManager.save(this, "updatedTime", updatedTime);
    }

    private void storeIsNotificationShowing() {
        SPManager.save(this, "isNotificationShowing", isNotificationShowing);
    }

    private void storeShownFraudFast() {
        SPManager.save(this, "shownFraudFast", shownFraudFast);
    }

    private void storeShownFraudNotify() {
        SPManager.save(this, "shownFraudNotify", shownFraudNotify);
    }

    /**
     * Reloads every field the store methods write, with defaults that match a fresh run when a key
     * is missing.
     */
    private void retrieveStoredVariables() {
        runId = SPManager.getInt(this, "currentRunId", -1);
        startAtTimestamp = SPManager.getLong(this, "runStartAt", System.currentTimeMillis());
        startTime = SPManager.getLong(this, "startTime", 0);
        isRunningPause = SPManager.getBoolean(this, "isRunningPause", false);
        isManuallyPause = SPManager.getBoolean(this, "isManuallyPause", false);
        isAddedPause = SPManager.getBoolean(this, "isAddedPause", false);
        totalDistance = SPManager.getFloat(this, "totalDistance", 0);

        // An empty string means the list was never saved, so the empty list created at field
        // initialisation is kept.
        String pausesJson = SPManager.getString(this, "pauseAtTimestamps", "");
        if (!pausesJson.isEmpty())
            pauseAtTimestamp = gson.fromJson(pausesJson, pauseTimestampListType);

        String runPathsJson = SPManager.getString(this, "runPaths", "");
        if (!runPathsJson.isEmpty())
            runPathArrayList = gson.fromJson(runPathsJson, runPathListType);

        String elevationJson = SPManager.getString(this, "elevationList", "");
        if (!elevationJson.isEmpty())
            elevationList = gson.fromJson(elevationJson, elevationListType);

        currentPace = SPManager.getFloat(this, "currentPace", 0);
        timeSwapBuff = SPManager.getLong(this, "timeSwapBuff", 0L);
        updatedTime = SPManager.getLong(this, "updatedTime", 0L);

        // For showing notification after killed then come back to foreground mode
        isNotificationShowing = SPManager.getBoolean(this, "isNotificationShowing", false);

        shownFraudFast = SPManager.getBoolean(this, "shownFraudFast", false);
        shownFraudNotify = SPManager.getBoolean(this, "shownFraudNotify", false);
    }

    /**
     * Removes every run key, including the fraud-detection keys, so the next onStartCommand sees
     * runId -1 and starts a new run.
     */
    private void clearStoredVariables() {
        SPManager.remove(this, "currentRunId");
        SPManager.remove(this, "runStartAt");
        SPManager.remove(this, "startTime");
        SPManager.remove(this, "isRunningPause");
        SPManager.remove(this, "isManuallyPause");
        SPManager.remove(this, "isAddedPause");
        SPManager.remove(this, "totalDistance");
        SPManager.remove(this, "pauseAtTimestamps");
        SPManager.remove(this, "runPaths");
        SPManager.remove(this, "elevationList");
        SPManager.remove(this, "currentPace");
        SPManager.remove(this, "timeSwapBuff");
        SPManager.remove(this, "updatedTime");
        SPManager.remove(this, "isNotificationShowing");

        SPManager.remove(this, "shownFraudFast");
        SPManager.remove(this, "shownFraudNotify");
        SPManager.remove(this, "supermanFraudStartTime");
        SPManager.remove(this, "supermanFraudNotify");
        SPManager.remove(this, "supermanFraudFast");
    }

    /**
     * Stops location and GPS-status updates, unbinds Bluetooth if it connected, removes the
     * foreground notification and releases the wake lock taken in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        androidLocationManager.removeGpsStatusListener(this);
        if (getLocationManager() != null)
            getLocationManager().cancel();

        if (MDSUtilities.hasBluetoothLeSupport(getApplicationContext()) && (mBluetoothLeService != null)) {
            unbindService(mServiceConnection);
        }

        stopForeground(true);

        //Be sure to release the wakelock when done.
        if (wakeLock != null && wakeLock.isHeld()) {
            // A release error is swallowed so the rest of teardown is not affected.
            try {
                wakeLock.release();
            } catch (Throwable th) {
                //ignoring this exception
            }
        }
    }

    /**
     * Each fix reschedules the auto-pause and zero-pace timers, so they fire only after fixes stop
     * arriving; a fix is processed only if LocationUtil judges it better than the current anchor.
     */
    @Override
    public void onLocationChanged(Location location) {
        // With auto-pause on and the run active, no fix for 2.5 s broadcasts a zero pace and no
        // fix for 3.5 s pauses the run.
        if (isAutoPauseEnabled) {
            if (!isRunningPause) {
                autoPauseHandler.removeCallbacks(autoPauseRunnable);
                stopRunningHandler.removeCallbacks(stopRunningRunnable);

                if (LocationUtil.isBetterLocation(location, currentLocation)) {
                    LocalTime localTime = LocalTime.now(); // Time at which this location was retrieved
                    processLocation(location, localTime);
                }

                autoPauseHandler.postDelayed(autoPauseRunnable, 3500);
                stopRunningHandler.postDelayed(stopRunningRunnable, 2500);
            }
            else {
                // While paused and not paused by hand, each fix pushes the pending resume back, so
                // it fires 2 s after the most recent fix.
                if (!isManuallyPause) {
                    autoResumeHandler.removeCallbacks(autoResumeRunnable);
                    autoResumeHandler.postDelayed(autoResumeRunnable, 2000);
                }

                // Fixes are still passed on while paused so processLocation can write the pause
                // marker.
                if (LocationUtil.isBetterLocation(location, currentLocation)) {
                    LocalTime localTime = LocalTime.now(); // Time at which this location was retrieved
                    processLocation(location, localTime);
                }
            }
        }
        else {
            // With auto-pause off only the zero-pace timer is kept, so the run never pauses
            // itself.
            stopRunningHandler.removeCallbacks(stopRunningRunnable);

            if (LocationUtil.isBetterLocation(location, currentLocation)) {
                LocalTime localTime = LocalTime.now(); // Time at which this location was retrieved
                processLocation(location, localTime);
            }

            stopRunningHandler.postDelayed(stopRunningRunnable, 2500);
        }
    }

    @Override
    public void onLocationFailed(int failType) {
        Timber.d("Location failed with fail type: " + failType);
    }

    /**
     * Logs the location source the library switched to.
     */
    @Override
    public void onProcessTypeChanged(int processType) {
        super.onProcessTypeChanged(processType);

        // Falls through: each provider switch also logs the ones after it
        switch (processType) {
            case 2:
                Timber.d("Switching to getting location from google play services");
            case 3:
                Timber.d("Switching to getting location from GPS provider");
            case 4:
                Timber.d("Switching to getting location from network provider");
                break;
        }
    }

    /**
     * Returns whether location tracking started; GPS status is only watched when fine-location
     * permission is held, since onGpsStatusChanged needs it.
     */
    private boolean initLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            getLocation();
            androidLocationManager.addGpsStatusListener(this);

            return true;
        }

        return false;
    }

    /**
     * Turns one accepted fix into path, pace and distance updates while running, or writes a
     * single pause marker while paused.
     */
    private void processLocation(Location location, LocalTime localTime) {
        if (!isRunningPause) {

            // Fixes with a reported accuracy of 50 m or worse, or with no accuracy (0), are
            // rejected.
            int MINIMUM_ACCURACY = 50;

            // When this preference is set the satellite count is forced to 10 so the satellite
            // test below always passes.
            boolean satelliteConnection = SPManager.getBoolean(this, "satelliteConnection");
            if (satelliteConnection)
                numberOfConnectedSatellite = 10;

            if (numberOfConnectedSatellite > 0 && location.getAccuracy() < MINIMUM_ACCURACY && location.getAccuracy() > 0) {
                // Not to calculate the first nearest location to calculate distanceWindow
                if (currentLocation != null) {
                    // distanceWindow sums the distance from the current anchor to each accepted
                    // fix; the first fix after a reset only becomes the anchor.
                    distanceWindow += currentLocation.distanceTo(location);
                } else {
                    currentLocation = location;
                    currentLocationTime = LocalTime.now(); // Time at which this location was retrieved
                }

                // Calculate current pace steady
                Float currentDistance = 0F;
                // currentDistance is in metres and currentTime in milliseconds, both accumulated
                // over the most recent stretch of the stored path.
                long currentTime = 0;
                // Compute distances and times
                RunPath currentRunPath = null;

                if (runPathArrayList.size() > 0) {

                    // Walks the path from newest to oldest, adding the gap between each point and
                    // the newer one after it; the first iteration only sets currentRunPath.
                    for (int i = runPathArrayList.size() - 1; i >= 0; i--) {
                        RunPath runPath = runPathArrayList.get(i);

                        if (currentRunPath != null) {
                            float[] distance = new float[1];
                            Location.distanceBetween(
                                  runPath.latitude, runPath.longitude,
                                  currentRunPath.latitude, currentRunPath.longitude,
                                  distance
                            );

                            currentDistance += distance[0];
                            currentTime += ((currentRunPath.timestamp - runPath.timestamp));
                        }
                        /*
                         * Accumulate distances and times for pace of past X meters
                         * Once larger then PACE_DISTANCE_THRESHOLD or 20 seconds
                         */
                        if (currentDistance > Constants.PACE_DISTANCE_THRESHOLD || currentTime > 20000L) {
                            // The segment that crosses PACE_DISTANCE_THRESHOLD or 20 s is already
                            // included when the loop stops.
                            break;
                        } else {
                            currentRunPath = runPath;
                        }
                    }
                }

                // Pace is minutes per kilometre: 50 m covered in 15 000 ms gives 0.25 min / 0.05
                // km = 5.0. With no distance the result is Infinity or NaN and the checks below
                // keep the old pace.
                Float calculatePastDistance = currentDistance / 1000;
                Float calculatePastTime     = currentTime / 1000F / 60F;
                Float pastPace = calculatePastTime / calculatePastDistance;

                // Superman fraud
                Float calculateCurrentPace = Utilities.paceToSpeed(pastPace);
                // Speed from the rolling pace drives the over-speed checks on every accepted fix,
                // even when the pace itself is rejected.
                detectFraudulentActivity(calculateCurrentPace);

                // Only finite paces up to PACE_MAX_THRESHOLD replace currentPace, so one slow or
                // stationary stretch does not wipe the displayed pace.
                if (!Float.isInfinite(pastPace) && pastPace <= Constants.PACE_MAX_THRESHOLD) {
                    if (!Float.isNaN(pastPace)) {
                        this.currentPace = pastPace;
                        storeCurrentPace();
                    }
                }

                // The newest stored point gets the latest pace, even though it was written before
                // that pace was known.
                if (runPathArrayList.size() > 0) {
                    runPathArrayList.get(runPathArrayList.size() - 1).pace = currentPace;
                }

                Timber.i("Current Time: %s",String.format(Locale.getDefault(), "%.5f", calculatePastTime));
                Timber.i("Current Distance: %s",String.format(Locale.getDefault(), "%.5f", calculatePastDistance));
                Timber.i("Current Pace: %s", Utilities.decimalToTime(Utilities.paceConverter(this, currentPace), false));

                // Seconds since the anchor fix; a new path point is written once the anchor is 3 s
                // old or distanceWindow reaches 10 m.
                Period period = new Period(currentLocationTime, localTime, PeriodType.seconds());
                if (distanceWindow >= GPS_UPDATE_MIN_DIST * 10 || period.getSeconds() >= 3) {

                    // Each branch keeps the elevation list, the database and runPathArrayList in
                    // step, one entry per written point.
                    if (location.hasAltitude()) {
                        if (!Double.isInfinite(location.getAltitude())) {
                            /* Not infinite -> save */
                            elevationList.add(location.getAltitude());
                            // Elevation and path are stored right after each change so a restore
                            // sees the same lists.
                            storeElevationList();
                            // Save to Database
                            biibDBAdapter.createPath(runId, System.currentTimeMillis(), location.getLatitude(),
                                    location.getLongitude(), location.distanceTo(location), totalDistance, location.getAltitude(), currentPace, 0);
                            // Add to runPathArrayList
                            runPathArrayList.add(new RunPath(System.currentTimeMillis(), location.getLatitude(),
                                    location.getLongitude(), location.distanceTo(location), totalDistance,
                                    location.getAltitude(), currentPace, false));
                            // Store
                            storeRunPaths();
                        }
                        else {
                            /* If infinite, put in 0 */
                            elevationList.add(0D);
                            // An infinite altitude is stored as 0 in the elevation list.
                            storeElevationList();
                            // Create run path
                            biibDBAdapter.createPath(runId, System.currentTimeMillis(), location.getLatitude(),
                                    location.getLongitude(), location.distanceTo(location), totalDistance, location.getAltitude(), currentPace, 0);
                            // Add to runPathArrayList
                            runPathArrayList.add(new RunPath(System.currentTimeMillis(), location.getLatitude(),
                                    location.getLongitude(), location.distanceTo(location), totalDistance,
                                    location.getAltitude(), currentPace,false));
                            // Store
                            storeRunPaths();
                        }
                    }
                    else {
                        /* Elevation list still empty, put in 0 */
                        if (elevationList.size() == 0) {
                            // No altitude and no earlier elevation: store 0 as the elevation.
                            elevationList.add(0D);
                            storeElevationList();
                            // Save to Database
                            biibDBAdapter.createPath(runId, System.currentTimeMillis(), location.getLatitude(),
                                    location.getLongitude(), location.distanceTo(location), totalDistance, 0.0, currentPace, 0);
                            // Add to runPathArrayList
                            runPathArrayList.add(new RunPath(System.currentTimeMillis(), location.getLatitude(),
                                    location.getLongitude(), location.distanceTo(location), totalDistance,
                                    0D, currentPace,false));
                            // Store
                            storeRunPaths();
                        }
                        else {
                            // Put in last item details to the list
                            elevationList.add(elevationList.get(elevationList.size() - 1));
                            // No altitude: repeat the last known elevation so the list stays the
                            // same length as the path.
                            storeElevationList();
                            // Save to Database
                            biibDBAdapter.createPath(runId, System.currentTimeMillis(), location.getLatitude(),
                                    location.getLongitude(), location.distanceTo(location), totalDistance, elevationList.get(elevationList.size() - 1), currentPace, 0);
                            // Add to runPathArrayList
                            runPathArrayList.add(new RunPath(System.currentTimeMillis(), location.getLatitude(),
                                    location.getLongitude(), location.distanceTo(location), totalDistance,
                                    elevationList.get(elevationList.size() - 1), currentPace, false));
                            // Store
                            storeRunPaths();
                        }
                    }

                    // Reset only after a point is written, so distance keeps building until the
                    // next write.
                    distanceWindow = 0;

                    Timber.i("Added pace");
                    Timber.i("Number of satellites: %s", String.valueOf(numberOfConnectedSatellite));
                    Timber.i("Location accuracy: %s", String.valueOf(location.getAccuracy()));

                    // Distance grows by the straight line from the anchor to this fix, then the
                    // fix becomes the new anchor, so the same stretch is not counted twice.
                    totalDistance += currentLocation.distanceTo(location);
                    storeTotalDistance();

                    currentLocation = location;
                    currentLocationTime = LocalTime.now(); // Time at which this location was retrieved

                    // Listeners get the fix, total metres and pace only when a point is written,
                    // not for every fix.
                    locationIntent.putExtra(SERVICE_LOCATION, location);
                    locationIntent.putExtra(SERVICE_TOTAL_DISTANCE, totalDistance);
                    locationIntent.putExtra(SERVICE_CURRENT_PACE, currentPace);
                    sendBroadcast(locationIntent);
                    // A written point ends the pause, so the next pause will write its own marker.
                    isAddedPause = false;
                    storeIsAddedPause();
                }
            } else {
                Timber.i("Pace not added");
                Timber.i("Number of satellites: %s", String.valueOf(numberOfConnectedSatellite));
                Timber.i("Location accuracy: %s", String.valueOf(location.getAccuracy()));

                // A rejected fix is reported as a weak signal.
                gpsSignalStrength = GPS_SIGNAL_WEAK;
                gpsSignalIntent.putExtra(SERVICE_GPS_SIGNAL, GPS_SIGNAL_WEAK);
                sendBroadcast(gpsSignalIntent);
            }
        }
        else {
            // While paused only the first fix writes a row, flagged as a pause (1 in the database,
            // true in RunPath); isAddedPause blocks more until a normal point clears it.
            if (!isAddedPause) {
                isAddedPause = true;
                storeIsAddedPause();
                // Save to Database
                biibDBAdapter.createPath(runId, System.currentTimeMillis(), location.getLatitude(),
                        location.getLongitude(), location.distanceTo(location), totalDistance, location.getAltitude(), currentPace, 1);
                // Add to runPathArrayList
                runPathArrayList.add(new RunPath(System.currentTimeMillis(), location.getLatitude(), location.getLongitude(), location.distanceTo(location), totalDistance, location.getAltitude(), currentPace, true));
                // Store
                storeRunPaths();
            }
        }
    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
    }

    /**
     * Counts satellites used in the fix and broadcasts a signal level from that count and the
     * anchor's accuracy.
     */
    @Override
    public void onGpsStatusChanged(int event) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            GpsStatus status = androidLocationManager.getGpsStatus(null);

            if (status != null) {
                int satellitesInFix = 0;
                String info = "";

                // Only satellites used in the fix are counted; that count is the gate in
                // processLocation and getSignalStrength.
                for (GpsSatellite satellite : status.getSatellites()) {
                    if (satellite.usedInFix()) {
                        info = info + satellite.getSnr() + ", ";
                        satellitesInFix++;
                    }
                }

                numberOfConnectedSatellite = satellitesInFix;

                // With no anchor yet, or after pauseRun cleared it, the signal is reported as
                // weak.
                if (currentLocation != null) {
                    // The first rating after an anchor exists is sent at once and remembered in
                    // checkLocation.
                    if (checkLocation == null) {
                        if (numberOfConnectedSatellite > 0 && getSignalStrength(currentLocation) == GPS_SIGNAL_GOOD) {
                            gpsSignalStrength = GPS_SIGNAL_GOOD;
                            gpsSignalIntent.putExtra(SERVICE_GPS_SIGNAL, GPS_SIGNAL_GOOD);
                            sendBroadcast(gpsSignalIntent);
                            checkLocation = currentLocation;
                        } else if (numberOfConnectedSatellite > 0 && getSignalStrength(currentLocation) == GPS_SIGNAL_FAIR) {
                            gpsSignalStrength = GPS_SIGNAL_FAIR;
                            gpsSignalIntent.putExtra(SERVICE_GPS_SIGNAL, GPS_SIGNAL_FAIR);
                            sendBroadcast(gpsSignalIntent);
                            checkLocation = currentLocation;
                        } else {
                            gpsSignalStrength = GPS_SIGNAL_WEAK;
                            gpsSignalIntent.putExtra(SERVICE_GPS_SIGNAL, GPS_SIGNAL_WEAK);
                            sendBroadcast(gpsSignalIntent);
                            checkLocation = currentLocation;
                        }
                    } else {
                        // If the anchor's coordinates have not changed, the level is kept for 21
                        // status events and then forced to weak; for example, after the 21st
                        // unchanged event locationCheck is 21, so the next one sends weak and
                        // resets the count.
                        if (checkLocation.getLatitude() == currentLocation.getLatitude() && checkLocation.getLongitude() == currentLocation.getLongitude()) {
                            if (locationCheck > 20) {
                                gpsSignalStrength = GPS_SIGNAL_WEAK;
                                gpsSignalIntent.putExtra(SERVICE_GPS_SIGNAL, GPS_SIGNAL_WEAK);
                                sendBroadcast(gpsSignalIntent);
                                checkLocation = currentLocation;
                                locationCheck = 0;
                            } else {
                                locationCheck++;
                            }
                        } else {
                            // Once the anchor has moved, the level is rated again from its
                            // accuracy.
                            if (numberOfConnectedSatellite > 0 && getSignalStrength(currentLocation) == GPS_SIGNAL_GOOD) {
                                gpsSignalStrength = GPS_SIGNAL_GOOD;
                                gpsSignalIntent.putExtra(SERVICE_GPS_SIGNAL, GPS_SIGNAL_GOOD);
                                sendBroadcast(gpsSignalIntent);
                                checkLocation = currentLocation;
                            } else if (numberOfConnectedSatellite > 0 && getSignalStrength(currentLocation) == GPS_SIGNAL_FAIR) {
                                gpsSignalStrength = GPS_SIGNAL_FAIR;
                                gpsSignalIntent.putExtra(SERVICE_GPS_SIGNAL, GPS_SIGNAL_FAIR);
                                sendBroadcast(gpsSignalIntent);
                                checkLocation = currentLocation;
                            } else {
                                gpsSignalStrength = GPS_SIGNAL_WEAK;
                                gpsSignalIntent.putExtra(SERVICE_GPS_SIGNAL, GPS_SIGNAL_WEAK);
                                sendBroadcast(gpsSignalIntent);
                                checkLocation = currentLocation;
                            }
                        }
                    }
                } else {
                    gpsSignalStrength = GPS_SIGNAL_WEAK;
                    gpsSignalIntent.putExtra(SERVICE_GPS_SIGNAL, GPS_SIGNAL_WEAK);
                    sendBroadcast(gpsSignalIntent);
                }

            } else {
                // No GPS status available: report weak.
                gpsSignalStrength = GPS_SIGNAL_WEAK;
                gpsSignalIntent.putExtra(SERVICE_GPS_SIGNAL, GPS_SIGNAL_WEAK);
                sendBroadcast(gpsSignalIntent);
            }
        }
    }

    /**
     * Accuracy in (0, 15) m rates good and [15, 50) m fair; zero satellites, 0 or 50 m and above
     * rate weak. For example 10 m is good, 30 m fair, 60 m weak.
     */
    private int getSignalStrength(Location loc) {
        int rs = GPS_SIGNAL_WEAK;
        float accuracy = loc.getAccuracy();
        if (numberOfConnectedSatellite > 0 && accuracy < 15 && accuracy > 0) {
            rs = GPS_SIGNAL_GOOD;
        }
        if (numberOfConnectedSatellite > 0 && accuracy < 50 && accuracy >= 15) {
            rs = GPS_SIGNAL_FAIR;
        }

        return rs;
    }

    /**
     * Stopwatch tick: recomputes the run duration, broadcasts it, updates the run metrics in the
     * database and may start a voice summary.
     */
    private Runnable updateTimer = new Runnable() {
        @Override
        public void run() {

            // uptimeMillis does not advance in deep sleep, so the wake lock taken in onCreate
            // keeps this count in step with real time.
            timeInMilliseconds = SystemClock.uptimeMillis() - startTime;
            // Duration is banked time plus time since the last start: 60 s before a pause plus 30
            // s since resuming gives 90 000 ms.
            updatedTime = timeSwapBuff + timeInMilliseconds;
            storeUpdatedTime();

            // Duration is saved and broadcast every tick, so a restore resumes from at most about
            // a second earlier.
            durationIntent.putExtra(SERVICE_DURATION, updatedTime);
            sendBroadcast(durationIntent);

            // Convert to duration
            String durationString = Utilities.convertDuration(updatedTime, true);
            // Metrics are rewritten in the database on every tick so the stored run always matches
            // the live values.
            float distanceKM = totalDistance / 1000F;
            // Calculate run metrics
            int caloriesBurnt = Utilities.calculateCaloriesBurnt(distanceKM);
            float averagePace = Utilities.calculateAveragePace(updatedTime, distanceKM);
            // Generate metrics

            biibDBAdapter.updateRunMetric(runId, durationString, distanceKM, caloriesBurnt, averagePace);

            // Speaks when the elapsed whole seconds are a positive multiple of 300; for 600 000 ms
            // that is 600 s, so it speaks.
            if (isVoiceFeedbackEnabled && (updatedTime/1000) > 0 && ((updatedTime/1000) % 300) == 0) {
                startVoiceFeedback();
            }

            // Reposts itself every second until pauseTime or endRun removes it.
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Pause entry point for the auto-pause timer, the call receiver and bound clients;
     * isRunningPause itself changes only through setRunningPause or a restore.
     */
    public void pauseRun() {
        // Clearing the anchor makes the first fix after the pause a fresh start point, so distance
        // covered while paused is not added.
        currentLocation = null;
        pauseRunIntent.putExtra(SERVICE_PAUSE_RUN, true);
        // Time is banked and the clock stopped before listeners hear about the pause.
        pauseTime();
        sendBroadcast(pauseRunIntent);
    }

    /**
     * Restarts the clock from now; banked time stays in timeSwapBuff.
     */
    public void resumeRun() {
        pauseRunIntent.putExtra(SERVICE_PAUSE_RUN, false);
        startTime();
        sendBroadcast(pauseRunIntent);
    }

    /**
     * Finishes the run: stops the clock and location, saves or deletes the run, shows a summary on
     * the Bluetooth display, and clears stored state.
     */
    public void endRun() {
        Timber.d("Ending run, pauseAtTimestamp: " + Arrays.toString(pauseAtTimestamp.toArray()));
        handler.removeCallbacks(updateTimer);

        // Removing last auto-pause timestamp
        if (!pauseAtTimestamp.isEmpty()) {
            // The last recorded pause timestamp is dropped before the run is saved.
            pauseAtTimestamp.remove(pauseAtTimestamp.size() - 1);
        }

        if (getLocationManager() != null)
            getLocationManager().cancel();

        // Saving to Run Database
        endAtTimestamp = System.currentTimeMillis();

        // Runs of 10 m or less are deleted: 8 m gives 0.008 km and only a toast is shown.
        if ((totalDistance / 1000) > 0.01) {
            // The first recorded pause timestamp, formatted, is passed with the end time; an empty
            // string is passed if there were no pauses.
            if (pauseAtTimestamp.size() > 0)
                biibDBAdapter.updateRun(runId, Utilities.formatDate(endAtTimestamp), Utilities.formatDate(pauseAtTimestamp.get(0)));
            else
                biibDBAdapter.updateRun(runId, Utilities.formatDate(endAtTimestamp), "");
            // Store in RunMetrics
            // Convert to duration
            String durationString = Utilities.convertDuration(updatedTime, true);
            float distanceKM = totalDistance / 1000F;
            // Calculate run metrics
            int caloriesBurnt = Utilities.calculateCaloriesBurnt(distanceKM);
            float averagePace = Utilities.calculateAveragePace(updatedTime, distanceKM);
            // Generate metrics
            biibDBAdapter.updateRunMetric(runId, durationString, distanceKM, caloriesBurnt, averagePace);

            // An average speed of 30 or more marks the whole run as fraud.
            if (Utilities.paceToSpeed(averagePace) >= 30)
                biibDBAdapter.updateFraudDetected(runId, true);

            // The newest database row is the one passed to the details screen.
            Run run = biibDBAdapter.getLastRecord();
            // Open activity
            Intent showRunDetailsIntent = new Intent(this, RunDetailsActivity.class);
            showRunDetailsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The run is posted as a sticky event before the activity starts, so the activity can
            // read it when it subscribes.
            EventBus.getDefault().postSticky(new RunEvent(run));
            startActivity(showRunDetailsIntent);
        }
        else {
            // Deleting last entry in DB
            biibDBAdapter.deleteRun(runId);
            Toast.makeText(this, "Distance is " + totalDistance / 1000 + ". Deleting.", Toast.LENGTH_LONG).show();
        }

        // Stops the scrolling stats cycle so it cannot overwrite the completion messages below.
        biibRunningHandler.removeCallbacks(biibRunningRunnable);
        biibHandler.removeCallbacks(biibRunnable);
        if (isVoiceFeedbackEnabled) {
            destroyTextToSpeech();
        }

        if (MDSUtilities.hasBluetoothLeSupport(this)) {
            if (BiibManager.getSharedInstance().biibConnection) {
                // Completion messages go out in sequence: distance now, duration after 12 s, then
                // the profile summary 13 s later.
                displayOnBiib("Completed " + (totalDistance / 1000F) + "KM");
                biibHandler.postDelayed(new Runnable() {
                    public void run() {
                        if (MDSUtilities.hasBluetoothLeSupport(getApplicationContext())) {
                            if (mBluetoothLeService != null) {
                                String preCondition1 = Utilities.binaryToAscii(Utilities.hexToRGB("ff0000"));
                                mBluetoothLeService.writeCustomCharacteristic(preCondition1 + "[Duration " + Utilities.convertDuration(timeInMilliseconds, false) + "]");

                                biibHandler.postDelayed(new Runnable() {
                                    public void run() {
                                        if (MDSUtilities.hasBluetoothLeSupport(getApplicationContext())) {
                                            if (mBluetoothLeService != null) {
                                                String preCondition1 = Utilities.binaryToAscii(Utilities.hexToRGB("ff0000"));

                                                // The stored value is written just before it is read
                                                // back for the message.
                                                SPManager.save(getApplicationContext(), "cumulativePast30", "C10");
                                                Profile profile = ProfileManager.getSharedInstance().getCurrentProfile(BaseApplication.getContext());
                                                mBluetoothLeService.writeCustomCharacteristic(preCondition1 + "[" + profile.profileData.attributes.firstName + " " + SPManager.getString(getApplicationContext(), "cumulativePast30") + " " + Utilities.distanceUnitConversion(RunService.this, (float)MetricManager.getSharedInstance().currentMetric.activitySummaryData.attributes.totalDistance, false, true) + Utilities.getDistanceUnit(RunService.this, true) + "]");
                                            }
                                        }
                                    }
                                }, 13000);
                            }
                        }
                    }
                }, 12000);
            }
        }
        // The receiver may never have been registered, which throws IllegalArgumentException; that
        // is caught and ignored.
        if (isPauseRunOnCallEnabled) {
            try {
                unregisterReceiver(incomingCallReceiver);
            }
            catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        // State is cleared last so nothing above can store it again, and the database adapter is
        // closed.
        clearStoredVariables();
        biibDBAdapter.close();
    }

    /**
     * Stops speech and releases the engine; afterwards textToSpeech is null and startVoiceFeedback
     * stays silent.
     */
    public void destroyTextToSpeech() {
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
            textToSpeech = null;
        }
    }

    /**
     * Records the start uptime and posts the first tick at once; every later tick reposts itself.
     */
    public void startTime() {
        startTime = SystemClock.uptimeMillis();
        storeStartTime();
        handler.postDelayed(updateTimer, 0);
    }

    /**
     * Banks the time since the last start, stops the ticks and records the pause time, storing
     * each piece.
     */
    private void pauseTime() {
        timeSwapBuff += timeInMilliseconds;
        storeTimeSwapBuff();
        handler.removeCallbacks(updateTimer);
        pauseAtTimestamp.add(System.currentTimeMillis());
        storePauseAtTimestamps();
        Timber.d("PauseAtTimestamp: " + Arrays.toString(pauseAtTimestamp.toArray()));
    }

    /**
     * Promotes the service to foreground with the tracking notification and stores the flag so a
     * restore shows it again.
     */
    public void showNotification() {
        Timber.d("Show notification");
        isNotificationShowing = true;
        storeIsNotificationShowing();

        Intent notificationIntent = new Intent(this, SplashActivity.class);
        // Tapping the notification opens SplashActivity.
        PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        NotificationUtils notificationUtils = new NotificationUtils(this);
        Notification notification = notificationUtils.getAndroidChannelNotification("BiiB+", "Tracking run",
                intent, "com.solvelio.android.running", false).build();

        // The same id is used by the pause and tracking notifications below so they replace this
        // one instead of adding another.
        startForeground(NOTIFICATION_SERVICE_RUNNING, notification);
    }

    /**
     * Replaces the foreground notification text with the paused message, only when the
     * notification is showing.
     */
    private void showPauseNotification() {
        if (isNotificationShowing) {
            Intent notificationIntent = new Intent(this, SplashActivity.class);
            PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

            Notification notification = new Notification.Builder(this)
                    .setContentTitle("BiiB+")
                    .setContentText("Paused Tracking")
                    .setSmallIcon(R.drawable.ic_app_notification)
                    .setContentIntent(intent).build();
            notificationManager.notify(NOTIFICATION_SERVICE_RUNNING, notification);
        }
    }

    /**
     * Puts back the tracking text, only when the notification is showing.
     */
    private void showTrackingNotification() {
        if (isNotificationShowing) {
            Intent notificationIntent = new Intent(this, SplashActivity.class);
            PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

            Notification notification = new Notification.Builder(this)
                    .setContentTitle("BiiB+")
                    .setContentText("Tracking run")
                    .setSmallIcon(R.drawable.ic_app_notification)
                    .setContentIntent(intent).build();
            notificationManager.notify(NOTIFICATION_SERVICE_RUNNING, notification);
        }
    }

    /**
     * Drops foreground state and the notification; the flag is cleared in memory only.
     */
    public void removeNotification() {
        Timber.d("Remove notification");
        stopForeground(true);
        isNotificationShowing = false;
    }

    /**
     * The only setter for isRunningPause, which gates processLocation and the auto-pause logic;
     * the value is stored for a restore.
     */
    public void setRunningPause(boolean runningPause) {
        isRunningPause = runningPause;
        storeIsRunningPause();
    }

    /**
     * A manual pause stops onLocationChanged from scheduling auto-resume.
     */
    public void setPauseManually(boolean pauseManually) {
        isManuallyPause = pauseManually;
        storeIsManuallyPause();
    }

    public long getStartTime() {
        return startTime;
    }

    public float getTotalDistance() {
        return totalDistance;
    }

    public float getCurrentPace() { return currentPace; }

    /**
     * Returns updatedTime, which is only refreshed by timer ticks.
     */
    public long getDuration() {
        return updatedTime;
    }

    /**
     * Fills mBluetoothLeService when the bind from onCreate completes and clears it on disconnect;
     * every display write checks it for null first.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            if (MDSUtilities.hasBluetoothLeSupport(getApplicationContext())) {
                mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
                if (!mBluetoothLeService.initialize()) {
                    Timber.d("Unable to initialize Bluetooth");
                }

                // Connects to the address held by BiibManager even if initialize reported failure.
                mBluetoothLeService.connect(BiibManager.getSharedInstance().biibAddress);
                Timber.d("Bluetooth Service connected");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
            Timber.d("Bluetooth Service disconnected");
        }
    };

    /**
     * Sends the start message to the display if the Bluetooth service is bound.
     */
    protected void startRunBiib() {
        if (MDSUtilities.hasBluetoothLeSupport(getApplicationContext())) {
            if (mBluetoothLeService != null) {
                String preCondition1 = Utilities.binaryToAscii(Utilities.hexToRGB("ff0000"));
                mBluetoothLeService.writeCustomCharacteristic(preCondition1 + "[START!!]");
            }
            else {
                Timber.d("BiiB not connected");
            }
        }
    }

    /**
     * displayArray is rebuilt on each BiiBRunningTest call; displayIndex picks the entry to send
     * and is advanced by biibRunnable.
     */
    ArrayList<String> displayArray = new ArrayList<>();
    int displayIndex = 0;

    /**
     * Sends one stats line to the display and schedules the next one after a delay that grows with
     * the line's length.
     */
    private void BiiBRunningTest() {
        if (MDSUtilities.hasBluetoothLeSupport(getApplicationContext())) {
            displayArray.clear();

            Profile profile = ProfileManager.getSharedInstance().getCurrentProfile(BaseApplication.getContext());
            String userName = profile.profileData.attributes.firstName;
            String duration = Utilities.convertDuration(timeInMilliseconds + 11000, false);
            float KM = totalDistance / 1000;
            // Distance shows two integer digits and two decimals; 3.5 gives "03.50".
            DecimalFormat df = new DecimalFormat("00.00");

            String distance = df.format(KM) + Utilities.getDistanceUnit(this, true);
            // An infinite pace is shown as "99+" instead of a time.
            String avgPace;
            // Avg Pace
            if (!"Infinity".equalsIgnoreCase(String.valueOf(currentPace)))
                avgPace = Utilities.decimalToTime(Utilities.paceConverter(this, currentPace), false) + "Min/" + Utilities.getDistanceUnit(this, true) + "]";
            else
                avgPace = "99+" + "Min/" + Utilities.getDistanceUnit(this, true) + "]";
            // Each entry starts with a one-letter prefix and wraps its text in brackets; the pace
            // text already ends with the closing bracket.
            displayArray.add("C[" + userName + "]");
            displayArray.add("L[Elapsed " + duration + "]");
            displayArray.add("x[Distance " + distance + "]");
            displayArray.add("h[Pace " + avgPace + "]");

            // displayIndex must stay within 0 to 3, matching the four entries added above.
            String displayText = displayArray.get(displayIndex);
            if (mBluetoothLeService != null) {
                mBluetoothLeService.writeCustomCharacteristic(displayText);
                // For "C[Abcd]" (7 characters) the next line is sent (7 - 3) * 875 = 3500 ms
                // later; without a bound service the cycle stops.
                biibHandler.postDelayed(biibRunnable, (displayText.length() - 3) * 875); // -3 for the prefix letter and brackets; sets display speed
            }
        }
    }

    /**
     * Sends free text with the "p" prefix, as endRun does for the completion message.
     */
    private void displayOnBiib(String input) {
        if (MDSUtilities.hasBluetoothLeSupport(getApplicationContext())) {
            if (mBluetoothLeService != null) {
                mBluetoothLeService.writeCustomCharacteristic("p[" + input + "]");
            }
            else {
                Timber.d("BiiB not connected");
            }
        }
    }

    /**
     * Deletes log files from startLogging whose name holds a timestamp more than 12 weeks before
     * now.
     */
    private void clearOldLogs() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.WEEK_OF_YEAR, -12);
        long weeksAgo = calendar.getTime().getTime();

        if (isExternalStorageWritable()) {
            File dir = new File(Environment.getExternalStorageDirectory() + "/Android/data/" +
                    getApplicationContext().getPackageName());
            File logDir = new File(dir + "/log");
            File[] files = logDir.listFiles();

            List<File> filesToDelete = new ArrayList<>();
            if (files != null) {
                for (File file : files) {
                    String filename = file.getName();
                    // The timestamp sits between the 11-character prefix "running_log" and the
                    // 4-character ".txt"; "running_log123.txt" yields "123".
                    int extIndex = (filename.length() - 4);
                    if (filename.startsWith("running_log")) {
                        String logTimestamp = filename.substring(11, extIndex);
                        // A name whose middle is not a number throws NumberFormatException, which
                        // is logged and the file kept.
                        try {
                            if (Long.parseLong(logTimestamp) < weeksAgo)
                                filesToDelete.add(file);
                        }
                        catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Delete files if old
                for (File file : filesToDelete) {
                    // Files are deleted after the listing is scanned, not during the scan.
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * Starts a new logcat capture to a timestamped file under the app's external data folder,
     * using the name format clearOldLogs parses.
     */
    private void startLogging() {
        if (isExternalStorageWritable()) {
            File dir = new File(Environment.getExternalStorageDirectory() + "/Android/data/" +
                    getApplicationContext().getPackageName());
            File logDir = new File(dir + "/log");
            // A new file is created each time the service is created, so every service lifetime
            // gets its own log.
            File logFile = new File(logDir, "running_log" + System.currentTimeMillis() + ".txt");

            if (!dir.exists()) {
                dir.mkdir();
            }

            if (!logDir.exists()) {
                logDir.mkdir();
            }

            try {
                // The buffer is cleared first so the file only holds output from this point on.
                Runtime.getRuntime().exec("logcat -c");
                Runtime.getRuntime().exec("logcat -f " + logFile);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else {
            isExternalStorageReadable();
        }
    }

    /**
     * Writable only when storage is fully mounted.
     */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Also true when storage is mounted read-only.
     */
    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Pauses the run when an incoming call is answered and resumes it when that call ends.
     */
    IncomingCallReceiverIncoming incomingCallReceiver = new IncomingCallReceiverIncoming() {
        @Override
        protected void onIncomingCallAnswered(Context context, Date callStartTime) {
            super.onIncomingCallAnswered(context, callStartTime);
            Timber.d("Incoming call answered");
            // An already paused run is left alone and isPausedForCall stays false, so the end of
            // the call does not resume a pause made by the user or by auto-pause.
            if (!isRunningPause) {
                isPausedForCall = true;
                pauseRun();
            }
        }

        @Override
        protected void onIncomingCallEnded(Context context, Date callStartTime, Date callEndTime) {
            super.onIncomingCallEnded(context, callStartTime, callEndTime);
            Timber.d("Incoming call ended");
            if (isPausedForCall) {
                isPausedForCall = false;
                resumeRun();
            }
        }
    };

    /**
     * Runs on every accepted fix: a speed above 30 held over consecutive fixes first triggers a
     * too-fast alert after 10 s, then a fraud alert after 20 s that also marks the run.
     */
    public void detectFraudulentActivity(Float calculateCurrentPace) {
        Timber.d("Current speed: %f", calculateCurrentPace);

        // Any fix at 30 or below, a NaN speed, or a fraud alert already shown resets the timer and
        // the too-fast flag, so both windows need an unbroken stretch of over-speed fixes.
        if (calculateCurrentPace > 30F && !shownFraudNotify) {
            // The start time lives in preferences, so the window survives a restore of the
            // service.
            long fraudStartTime = getFraudStartTime(); // will be 0 if the record is not found
            if (fraudStartTime == 0L) {
                // Save the start time
                SPManager.save(this, "supermanFraudStartTime", DateTime.now().getMillis());
            } else {
                // If  it exists, check if the time has passed
                long timeDiff = DateTime.now().getMillis() - fraudStartTime;
                // For example, with the start stored at one fix, a fix 12 s later gives the
                // too-fast alert and one at 21 s the fraud alert.
                Timber.d("Superman activity detected, timeDiff: %d", timeDiff);

                // Check if it is already past 20s and has not notified yet
                if (timeDiff >= 20000L && !SPManager.getBoolean(this, "supermanFraudNotify", false)) {
                    // update notify
                    SPManager.save(this, "supermanFraudNotify", true);
                    // Show alert dialog

                    startActivity(fraudRunIntent);

                    Vibrator vibrator =
                            (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    if (vibrator.hasVibrator()) {
                        vibrator.vibrate(800);
                    }

                    // Sticky events stay available to a subscriber that registers after they were
                    // posted.
                    FraudRunEvent fraudRunEvent = new FraudRunEvent();
                    fraudRunEvent.notify = true;
                    EventBus.getDefault().postSticky(fraudRunEvent);

                    // supermanFraudNotify is never removed by the reset branch, so this alert
                    // fires at most once until clearStoredVariables runs at the end of the run.
                    biibDBAdapter.updateFraudDetected(runId, true);

                } else if (timeDiff >= 10000L && !SPManager.getBoolean(this, "supermanFraudFast", false)) {
                    // update too fast
                    SPManager.save(this, "supermanFraudFast", true);
                    // Show alert dialog

                    startActivity(fraudRunIntent);

                    Vibrator vibrator =
                            (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    if (vibrator.hasVibrator()) {
                        vibrator.vibrate(800);
                    }

                    // The too-fast flag is cleared by the reset branch, so this alert can fire
                    // again after a later over-speed stretch.
                    FraudRunEvent fraudRunEvent = new FraudRunEvent();
                    fraudRunEvent.tooFast = true;
                    EventBus.getDefault().postSticky(fraudRunEvent);
                }
            }
        } else {
            // Clearing the start time means the next over-speed fix starts a new window.
            SPManager.remove(this, "supermanFraudStartTime");
            SPManager.remove(this, "supermanFraudFast");
        }
    }

    /**
     * Returns 0 when no over-speed stretch is in progress.
     */
    private long getFraudStartTime() {
        return SPManager.getLong(this, "supermanFraudStartTime", 0L);
    }

    /**
     * Persisted so a restored service keeps the same flag.
     */
    public void setShownFraudFast(boolean shownFraudFast) {
        this.shownFraudFast = shownFraudFast;
        storeShownFraudFast();
    }

    /**
     * Once true, detectFraudulentActivity skips its speed checks for the rest of the run.
     */
    public void setShownFraudNotify(boolean shownFraudNotify) {
        this.shownFraudNotify = shownFraudNotify;
        storeShownFraudNotify();
    }
}
