/*
 * Exercises the whole run-recording flow in Robolectric: choosing a run type and a target, the
 * countdown, GPS fixes fed through RunDevice.moveTo, pausing by button, by standing still or by a
 * phone call, the map screen, ending with the slider, and the Run and RunPath rows saved in the
 * local database. The @Config shadows make Play services count as installed, answer the location
 * settings check from the GPS provider, keep GpsStatus listeners, and hand startService to the
 * single RunService instance. Time moves only through idle(), which advances the main looper's
 * clock, so durations and auto-pause follow those calls' seconds. Robolectric starts no activity
 * by itself: each screen is launched from the intent that next() takes from the one before.
 */
package com.solvelio.android.run;

import static com.solvelio.android.run.RunDevice.LAT;
import static com.solvelio.android.run.RunDevice.LNG;
import static com.solvelio.android.run.RunDevice.app;
import static com.solvelio.android.run.RunDevice.idle;
import static com.solvelio.android.run.RunDevice.launch;
import static com.solvelio.android.run.RunDevice.moveTo;
import static com.solvelio.android.run.RunDevice.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cn.carbswang.android.numberpickerview.library.NumberPickerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.solvelio.android.R;
import com.solvelio.android.adapter.BiibDBAdapter;
import com.solvelio.android.helper.SPManager;
import com.solvelio.android.helper.Utilities;
import com.solvelio.android.model.Run;
import com.solvelio.android.model.RunPath;
import com.solvelio.android.service.RunService;
import com.solvelio.android.ui.base.BaseApplication;
import com.solvelio.android.ui.login.SplashActivity;
import com.solvelio.android.ui.main.activity.MainActivity;
import com.solvelio.android.ui.run.RunActivity2;
import com.solvelio.android.ui.run.RunDetailsActivity;
import com.solvelio.android.ui.run.RunMapActivity;
import com.solvelio.android.ui.run.RunSelectActivity;
import com.solvelio.android.ui.run.RunSetDistanceActivity;
import com.solvelio.android.ui.run.RunSetTimeActivity;
import com.solvelio.android.ui.run.RunSetupActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Job 6: recording a run, from its set-up to the details screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlayServices.Installed.class, PlayServices.LocationSettings.class, RunDevice.GpsStatusListeners.class,
        RunDevice.ServiceStarts.class})
public class RecordRunTest {
    // A step in degrees of latitude: 0.0002 × about 111 km per degree gives the 22 m.
    private static final double STEP = 0.0002; // about 22 m north
    private BiibDBAdapter db;

    @Before
    public void setUp() {
        RunDevice.setUp();
        // The default EventBus lives for the whole process, so sticky events from an earlier test
        // would otherwise reach this test's screens.
        EventBus.getDefault().removeAllStickyEvents();
        db = BaseApplication.getDbAdapter();
        // Clears stored runs so that getLastRecord and getAllRun only see runs made by this test.
        db.deleteAllRun();
        // The 3 s countdown the first test sees as "3"; startRun(int) saves its own value over it.
        SPManager.save(app(), "runCountdown", 3);
    }

    @Test
    public void distanceRunIsCountedDownTrackedPausedAndSavedWithItsPath() {
        RunSelectActivity select = launch(RunSelectActivity.class, null);
        select.findViewById(R.id.distanceRun).performClick();
        RunSetupActivity setup = launch(RunSetupActivity.class, next(select));
        setup.findViewById(R.id.setDistanceLayout).performClick();
        Intent pick = next(setup);
        RunSetDistanceActivity distance = launch(RunSetDistanceActivity.class, pick);
        distance.findViewById(R.id.twoKmLayout).performClick();
        distance.findViewById(R.id.doneBtn).performClick();
        // Hands the picker's result to the set-up screen, as the system would after the picker
        // finishes; without it, the chosen distance never reaches set-up.
        shadowOf(setup).receiveResult(pick, shadowOf(distance).getResultCode(), shadowOf(distance).getResultIntent());
        assertEquals(Utilities.setDistance(2000), text(setup, R.id.middleTV));

        setup.findViewById(R.id.startBtn).performClick();
        // Lets the location settings check answer before the run screen's intent is read.
        idle(1);
        RunActivity2 run = startRun(setup);
        assertEquals("3", text(run, R.id.countdownTV));
        // The 3 s countdown passes, after which its overlay is hidden and tracking starts.
        idle(3);
        assertEquals(View.GONE, run.findViewById(R.id.countdownLayout).getVisibility());

        // Six fixes at steps 0 to 5: the first one is the anchor, so five 22 m segments are
        // counted.
        for (int i = 0; i <= 5; i++) {
            moveTo(LAT + i * STEP, LNG);
        }
        run.findViewById(R.id.pauseBtn).performClick();
        idle(1);
        assertEquals(View.VISIBLE, run.findViewById(R.id.pauseLayout).getVisibility());
        moveTo(LAT + 10 * STEP, LNG); // walked while paused: not counted
        // Thirty paused seconds that must not be added to the stored duration.
        idle(30);
        run.findViewById(R.id.resumeBtn).performClick();
        // Five fixes at steps 10 to 14; the first one after resuming starts again from there, so
        // only 4 segments count and the jump from 5 to 10 does not.
        for (int i = 10; i <= 14; i++) {
            moveTo(LAT + i * STEP, LNG);
        }
        run.findViewById(R.id.toolbarBtnRightImage).performClick();
        GoogleMap map = mapOf(launch(RunMapActivity.class, next(run)));
        assertEquals(9, map.getPolylines().size()); // a line between each two of the 10 points
        // All steps are equal and lie on one meridian, so every segment equals the one from step 0
        // to step 1: 5 + 4 = 9 segments, about 200 m.
        float metres = 9 * distanceBetween(0, 1);
        assertEquals(Utilities.distanceUnitConversion(app(), metres / 1000, false, true), text(run, R.id.middleTV));
        slideToEnd(run);

        Run saved = db.getLastRecord();
        assertEquals("distance_run", saved.category);
        // A tolerance of 0.001 km (1 m) absorbs float rounding in the summed distance.
        assertEquals(metres / 1000, saved.distance, 0.001);
        long seconds = seconds(saved.duration);
        // Six fixes before the pause, the second after pressing pause, and five fixes after
        // resuming give about 13 s; the range allows a second of slack either way.
        assertTrue(saved.duration, seconds >= 12 && seconds <= 15); // 13 s running; the 30 s pause is left out
        List<RunPath> path = db.getRunPaths(saved.id);
        assertEquals(10, path.size()); // 5 + 4 moves from the first fix before and after the pause, and the pause mark
        assertEquals(1, path.stream().filter(p -> p.pause).count());
        // The run is no longer marked as in progress, which is what stops the app from sending the
        // user back to the run screen.
        assertFalse(Utilities.userIsRunning(app()));

        // The details screen is read from the application's queue of started activities, not from
        // the run screen's.
        Intent details = shadowOf(app()).getNextStartedActivity();
        assertEquals(RunDetailsActivity.class.getName(), details.getComponent().getClassName());
        RunDetailsActivity detailsScreen = launch(RunDetailsActivity.class, details);
        // The details screen formats the same distance with the first flag set to true, unlike the
        // live middle text.
        assertEquals(Utilities.distanceUnitConversion(app(), saved.distance, true, true), text(detailsScreen, R.id.distanceRunTV));
    }

    @Test
    public void timedRunTakesItsTimeFromThePickerAndShowsItsDuration() {
        // runType 2 is the timed run; this test starts at set-up, not at the run-type screen.
        RunSetupActivity setup = launch(RunSetupActivity.class, new Intent(app(), RunSetupActivity.class).putExtra("runType", 2));
        setup.findViewById(R.id.setTimeLayout).performClick();
        Intent pick = next(setup);
        RunSetTimeActivity time = launch(RunSetTimeActivity.class, pick);
        time.findViewById(R.id.customLayout).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((NumberPickerView) picker.findViewById(R.id.pickerHour)).setValue(1);
        ((NumberPickerView) picker.findViewById(R.id.pickerMinutes)).setValue(30);
        picker.findViewById(R.id.setBtn).performClick();
        time.findViewById(R.id.doneBtn).performClick();
        shadowOf(setup).receiveResult(pick, shadowOf(time).getResultCode(), shadowOf(time).getResultIntent());
        // The picker's 1 h 30 min is passed on as 90 × 60 000 ms.
        assertEquals(Utilities.setTime(90 * 60_000), text(setup, R.id.timeTV));

        setup.findViewById(R.id.startBtn).performClick();
        idle(1);
        RunActivity2 run = startRun(setup);
        idle(6);
        // idle(6) covers the 3 s countdown from setUp plus 3 counted seconds, giving "00:00:03".
        assertEquals("00:00:03", text(run, R.id.middleTV)); // a timed run shows its time in the middle
    }

    @Test
    public void aRunInProgressTakesTheAppBackToItUntilItEnds() {
        // A signed-in account, which the splash and main screens need in order to route the user
        // on.
        RunDevice.signIn();
        RunActivity2 run = startRun(0);
        moveTo(LAT, LNG);
        moveTo(LAT + STEP, LNG);
        // The screen is closed without ending the run, so the run stays in progress.
        run.finish();

        // While a run is in progress, splash leads to the run screen, the run-type screen leads to
        // set-up, and the main screen leads to the run-type screen.
        Intent back = next(launch(SplashActivity.class, null));
        assertEquals(RunActivity2.class.getName(), back.getComponent().getClassName());
        assertEquals(RunSetupActivity.class.getName(), next(launch(RunSelectActivity.class, null)).getComponent().getClassName());
        assertEquals(RunSelectActivity.class.getName(), next(launch(MainActivity.class, null)).getComponent().getClassName());

        // Opening the screen again with the same intent: there is no new countdown, and the one
        // step already walked is kept.
        RunActivity2 again = launch(RunActivity2.class, back);
        assertEquals(View.GONE, again.findViewById(R.id.countdownLayout).getVisibility());
        assertEquals(Utilities.distanceUnitConversion(app(), distanceBetween(0, 1) / 1000, false, true), text(again, R.id.middleTV));
        slideToEnd(again);
        // Empties the queue of started activities, including the ended run's details screen, so
        // the later next() checks see only intents started after the run ended.
        while (shadowOf(app()).getNextStartedActivity() != null) {
            // the details screen of the ended run
        }

        SplashActivity splash = launch(SplashActivity.class, null);
        // Gives the splash screen time to start the next screen.
        idle(2);
        assertEquals(MainActivity.class.getName(), next(splash).getComponent().getClassName());
        // With no run in progress, the run-type screen no longer forwards the user anywhere.
        assertNull(next(launch(RunSelectActivity.class, null)));
        MainActivity main = launch(MainActivity.class, null);
        // Checks every intent MainActivity starts, so the run-type screen is not opened by any of
        // them.
        for (Intent started; (started = next(main)) != null; ) {
            assertFalse(started.getComponent().getClassName().equals(RunSelectActivity.class.getName()));
        }
    }

    @Test
    public void setUpHoldsTheStartWithoutGpsAndAsksAboutBatterySaving() {
        // With GPS off, the location settings check answers SETTINGS_CHANGE_UNAVAILABLE, and the
        // start is held behind this dialog.
        shadowOf(RunDevice.locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        RunSetupActivity setup = launch(RunSetupActivity.class, new Intent(app(), RunSetupActivity.class).putExtra("runType", 1));
        setup.findViewById(R.id.startBtn).performClick();
        idle(1);
        assertEquals(app().getString(R.string.dialog_message_locationchangeunavailable), dialogMessage());
        assertNull(next(setup));

        shadowOf(RunDevice.locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // GPS is back on, but power-save mode makes set-up ask about battery saving first.
        shadowOf(app().getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        setup.findViewById(R.id.startBtn).performClick();
        assertEquals(app().getString(R.string.run_setup_powersaving_message), dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(1);
        // The negative answer still goes on to open the run screen.
        assertEquals(RunActivity2.class.getName(), next(setup).getComponent().getClassName());
    }

    @Test
    public void runPausesByItselfWhenTheRunnerStopsOrTakesACall() {
        // Saved before startRun, because the service reads these settings when it is created.
        SPManager.save(app(), "autoPauseRun", true);
        SPManager.save(app(), "pauseRunForCall", true);
        RunActivity2 run = startRun(0);
        View paused = run.findViewById(R.id.pauseLayout);
        moveTo(LAT, LNG);
        moveTo(LAT + STEP, LNG);
        // Four seconds with no fix is longer than the 3.5 s limit, so the run pauses by itself.
        idle(4); // no fix for 3.5 s
        assertEquals(View.VISIBLE, paused.getVisibility());
        // A fresh fix ends the automatic pause.
        moveTo(LAT + 2 * STEP, LNG);
        idle(2);
        assertEquals(View.GONE, paused.getVisibility());

        call(TelephonyManager.EXTRA_STATE_RINGING);
        // The phone being answered pauses the run; hanging up, in the next step, resumes it.
        call(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertEquals(View.VISIBLE, paused.getVisibility());
        call(TelephonyManager.EXTRA_STATE_IDLE);
        assertEquals(View.GONE, paused.getVisibility());
    }

    @Test
    public void aCallDuringAManualPauseLeavesTheRunPaused() {
        SPManager.save(app(), "pauseRunForCall", true);
        RunActivity2 run = startRun(0);
        View paused = run.findViewById(R.id.pauseLayout);
        run.findViewById(R.id.pauseBtn).performClick();
        idle(1);
        call(TelephonyManager.EXTRA_STATE_RINGING);
        call(TelephonyManager.EXTRA_STATE_OFFHOOK);
        call(TelephonyManager.EXTRA_STATE_IDLE);
        // A run the user paused stays paused after the call; only a pause caused by the call is
        // undone.
        assertEquals(View.VISIBLE, paused.getVisibility());
    }

    @Test
    public void leavingTheRunScreenShowsTheTrackingNotificationAndTenMetresAreNotKept() {
        // Saved before service() creates the service, which reads the setting in onCreate.
        SPManager.save(app(), "voiceFeedback", true);
        ActivityController<RunActivity2> screen = Robolectric.buildActivity(RunActivity2.class,
                new Intent(app(), RunActivity2.class).putExtra("runType", 1));
        RunService service = RunDevice.service();
        TextToSpeech voice = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The speech engine's init callback is fired by hand, before the screen is set up.
        shadowOf(voice).getOnInitListener().onInit(TextToSpeech.SUCCESS); // the speech engine is ready
        screen.setup();
        idle(1);
        // Leaving the screen puts the service in the foreground with its tracking notification;
        // coming back stops that.
        screen.pause();
        assertEquals("Tracking run", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());
        screen.resume();
        idle(1);
        assertTrue(shadowOf(service).isForegroundStopped());

        moveTo(LAT, LNG);
        // Only 5.5 m in total, below the ten metres a run needs in order to be kept.
        moveTo(LAT + STEP / 4, LNG); // 5.5 m
        // 300 s means five minutes have passed, the point at which voice feedback speaks the
        // duration.
        idle(300);
        assertTrue(shadowOf(voice).getLastSpokenText().startsWith(". Duration . 5 minutes"));
        slideToEnd(screen.get());
        assertTrue(db.getAllRun().isEmpty());
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(". Deleting."));
        // A run that is deleted opens no details screen.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void anEndedRunKeepsItsDuration() {
        RunActivity2 run = startRun(0);
        moveTo(LAT, LNG);
        moveTo(LAT + STEP, LNG);
        idle(5);
        slideToEnd(run);
        String duration = db.getLastRecord().duration;
        // Twenty more seconds after the end must leave the stored duration unchanged.
        idle(20);
        assertEquals(duration, db.getLastRecord().duration);
    }

    @Test
    public void theRunMapKeepsDrawingAfterTheScreenGoesOffAndOn() {
        RunActivity2 run = startRun(0);
        for (int i = 0; i <= 2; i++) {
            moveTo(LAT + i * STEP, LNG); // the first fix is the anchor: two points are stored
        }
        run.findViewById(R.id.toolbarBtnRightImage).performClick();
        ActivityController<RunMapActivity> screen = Robolectric.buildActivity(RunMapActivity.class, next(run)).setup();
        GoogleMap map = mapOf(screen.get());
        assertEquals(1, map.getPolylines().size());
        // Stands in for the screen turning off and on.
        screen.pause().resume();
        moveTo(LAT + 3 * STEP, LNG);
        moveTo(LAT + 4 * STEP, LNG);
        idle(6);
        // Two more fixes add two lines to the one already drawn, so drawing went on after the
        // resume.
        assertEquals(3, map.getPolylines().size());
    }

    /** The run map's Google map, a second after the screen opened. */
    private static GoogleMap mapOf(RunMapActivity screen) {
        // The first idle lets the map fragment get ready; the second delivers getMapAsync's
        // callback. If that callback never ran, get(0) throws.
        idle(1);
        List<GoogleMap> drawn = new ArrayList<>();
        ((MapFragment) screen.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(drawn::add);
        idle(1);
        return drawn.get(0);
    }

    private static void call(String state) {
        // The app's phone-state receiver gets the new call state; the granted READ_PHONE_STATE
        // permission comes from RunDevice.setUp.
        app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        idle(1);
    }

    private static String dialogMessage() {
        // Reads the message of the latest dialog; fails with a NullPointerException if no dialog
        // was shown.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** The run screen as set-up opens it for a basic run, with the countdown setting given. */
    private static RunActivity2 startRun(int countdown) {
        SPManager.save(app(), "runCountdown", countdown);
        // Creates the service first, so the run screen's bindService gets its binder.
        RunDevice.service();
        return launch(RunActivity2.class, new Intent(app(), RunActivity2.class).putExtra("runType", 1));
    }

    private static RunActivity2 startRun(Activity setup) {
        Intent intent = next(setup);
        // Fails if set-up started anything other than the run screen; the intent itself is reused
        // so its extras reach the run.
        assertEquals(RunActivity2.class.getName(), intent.getComponent().getClassName());
        RunDevice.service();
        return launch(RunActivity2.class, intent);
    }

    private static void slideToEnd(RunActivity2 run) {
        SeekBar slider = run.findViewById(R.id.endBtn);
        // 90 is assumed to be far enough to end the run; setProgress does not fire
        // onStopTrackingTouch, so the listener is called directly.
        slider.setProgress(90);
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        idle(1);
        // isFinishing shows that the slider really did end the run.
        assertTrue(run.isFinishing());
    }

    private static float distanceBetween(int from, int to) {
        float[] result = new float[1];
        // Both points share a longitude, so this is the distance along the meridian between two
        // steps.
        Location.distanceBetween(LAT + from * STEP, LNG, LAT + to * STEP, LNG, result);
        return result[0];
    }

    /** Seconds of a stored duration "HH:MM:SS:mmm". */
    private static long seconds(String duration) {
        // The milliseconds part is ignored; for example, "00:01:02:450" gives 0 × 3600 + 1 × 60 +
        // 2 = 62.
        String[] parts = duration.split(":");
        return Long.parseLong(parts[0]) * 3600 + Long.parseLong(parts[1]) * 60 + Long.parseLong(parts[2]);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
