/*
 * Robolectric tests that start MainActivity for a new signed-in account and check the home tab's
 * figures, tab switching, push-token device registration, the unsynced-run alert, the check-device
 * alert and logout. Runs are written to the local database through BiibDBAdapter before the
 * activity is built, so the screen and the unsync check find them when they start. What the server
 * holds is read back through SignedIn.api. Screens fill after setup returns, so the tests poll
 * with SignedIn.waitUntil before asserting. Dialogs are found through ShadowDialog, so several
 * helpers depend on which dialog was shown most recently.
 */
package com.solvelio.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonObject;
import com.solvelio.android.R;
import com.solvelio.android.adapter.BiibDBAdapter;
import com.solvelio.android.helper.SPManager;
import com.solvelio.android.helper.Utilities;
import com.solvelio.android.service.CheckUnsyncActivitiesService;
import com.solvelio.android.ui.base.BaseApplication;
import com.solvelio.android.ui.custom.MaterialDialog;
import com.solvelio.android.ui.login.IntroActivity;
import com.solvelio.android.ui.main.activity.MainActivity;
import com.solvelio.android.ui.settings.CheckDeviceActivity;
import com.solvelio.android.ui.main.activity.ProfileActivity;
import com.solvelio.android.ui.main.fragment.EventFragment;
import com.solvelio.android.ui.main.fragment.HomeFragment;
import com.solvelio.android.ui.main.fragment.RssFragment;
import com.solvelio.android.ui.main.fragment.SettingsFragment;
import com.solvelio.android.ui.run.RunDetailsActivity;
import com.solvelio.android.ui.run.RunHistoryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        // Runs before every test, so each test gets its own new account; the logout test reads
        // that account's token and SignedIn.email.
        SignedIn.newUser();
    }

    @Test
    public void homeTabShowsTheMonthsRunsFromTheDatabase() {
        BiibDBAdapter db = BaseApplication.getDbAdapter();
        // Two runs this month make 3.5 + 1.5 = 5 km, shown as "05.00 KM" over "2 runs this month".
        addRun(db, new Date(), 3.5f);
        addRun(db, new Date(), 1.5f);
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        // A run dated one month back counts only in the total ("3 runs in total"), not in the
        // month's figures or its list.
        addRun(db, lastMonth.getTime(), 4f);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView total = main.findViewById(R.id.homeTotalRunsTV);
        // The figures are read only after the total line has text, so they are not checked before
        // the home tab has filled them.
        SignedIn.waitUntil(() -> total.getText().length() > 0, "home tab");

        assertEquals("05.00 KM", text(main, R.id.homeMonthDistanceTV));
        assertEquals("2 runs this month", text(main, R.id.homeMonthRunsTV));
        assertEquals("3 runs in total", total.getText().toString());
        // Two rows, one for each run of the current month; last month's run has no row.
        assertEquals(2, ((LinearLayout) main.findViewById(R.id.homeRunsLayout)).getChildCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.homeLastRunLayout).getVisibility());

        ((LinearLayout) main.findViewById(R.id.homeRunsLayout)).getChildAt(0).performClick();
        // getNextStartedActivity takes the intent off Robolectric's queue, so the profile check
        // below sees only the intent that the profile button starts.
        assertEquals(RunDetailsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.homeProfileBtn).performClick();
        assertEquals(ProfileActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eachTabOpensItsFragment() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTab(main, R.id.eventBtn, EventFragment.class, R.string.text_event_activity);
        assertTab(main, R.id.rssBtn, RssFragment.class, R.string.text_rss_activity);
        assertTab(main, R.id.settingsBtn, SettingsFragment.class, R.string.text_settings_activity);
        // Home is checked last, after the other three tabs, so its button is selected again after
        // they were.
        assertTab(main, R.id.homeBtn, HomeFragment.class, R.string.text_main_activity);
    }

    @Test
    public void pushTokenIsRegisteredAndReRegisteredWhenTheServerForgetsTheDevice() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Registration happens after setup returns, so the test waits on the stored flag before
        // comparing tokens.
        SignedIn.waitUntil(() -> SPManager.getBoolean(main, "deviceRegistered", false), "device registration");
        Task<String> pushToken = FirebaseMessaging.getInstance().getToken();
        SignedIn.waitUntil(pushToken::isComplete, "push token");
        String token = pushToken.getResult();
        String guid = SPManager.getGUID(main);
        // The server must hold the same token under this device's stored GUID.
        assertEquals(token, deviceToken(guid));
        assertEquals("1.29.4", SPManager.getString(main, "appVersion"));

        // A new app version updates the device; a device the server does not know is registered anew.
        SPManager.save(main, "appVersion", "1.0");
        SPManager.saveGUID(main, "unknown-device");
        // A second launch runs the start calls again, now with an older stored version and a GUID
        // that the server does not know.
        Robolectric.buildActivity(MainActivity.class).setup();
        SignedIn.waitUntil(() -> "1.29.4".equals(SPManager.getString(main, "appVersion")), "re-registration");
        // Registering anew stores a different GUID, and the server holds the same push token under
        // it.
        assertNotEquals("unknown-device", SPManager.getGUID(main));
        assertEquals(token, deviceToken(SPManager.getGUID(main)));
    }

    @Test
    public void unsyncedRunShowsTheSyncButtonAndAlertLeadingToRunHistory() throws Exception {
        addRun(BaseApplication.getDbAdapter(), new Date(), 2f);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SignedIn.waitUntil(() -> SPManager.getBoolean(main, "deviceRegistered", false), "start calls");

        CheckUnsyncActivitiesService service = Robolectric.buildService(CheckUnsyncActivitiesService.class).create().get();
        // onHandleWork is fetched by reflection and made accessible so the test can call it
        // directly and run one unsync check on the test thread.
        Method work = CheckUnsyncActivitiesService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(service, new Intent());
        // The right toolbar image is the sync button; it becomes visible once the check has found
        // the unsynced run.
        SignedIn.waitUntil(() -> main.toolbarBtnRightImage.getVisibility() == View.VISIBLE, "sync button");

        AlertDialog alert = latestAlert();
        assertEquals(main.getString(R.string.dlg_unsync_activities), message(alert));
        // The positive button of the unsync alert opens RunHistoryActivity.
        SignedIn.click(alert.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(RunHistoryActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unsyncedAlertShowsOnceForTwoQueuedChecksAndAResume() throws Exception {
        addRun(BaseApplication.getDbAdapter(), new Date(), 2f);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        SignedIn.waitUntil(() -> SPManager.getString(main, "profile") != null, "profile");
        CheckUnsyncActivitiesService service = Robolectric.buildService(CheckUnsyncActivitiesService.class).create().get();
        Method work = CheckUnsyncActivitiesService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        // Three checks plus a pause and resume must still leave exactly one unsync alert shown.
        work.invoke(service, new Intent()); // queued by onCreate
        work.invoke(service, new Intent()); // queued by onResume
        controller.pause().resume();
        work.invoke(service, new Intent());
        // Idling the main looper runs any posted work before the shown dialogs are counted.
        shadowOf(Looper.getMainLooper()).idle();

        int alerts = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && main.getString(R.string.dlg_unsync_activities).equals(message((AlertDialog) dialog))) alerts++;
        }
        assertEquals(1, alerts);
        // The sync button shows the alert again at once; latestAlert also asserts that it is
        // showing.
        main.toolbarBtnRightImage.performClick(); // the home tab's sync button still shows it at once
        assertEquals(main.getString(R.string.dlg_unsync_activities), message(latestAlert()));
    }

    @Test
    public void checkDeviceAlertShowsOnEachLaunchOfATrackingUserUntilItsOkIsPressed() {
        // A gear is posted for the account before the first launch; assertNotNull only checks that
        // the server answered.
        assertNotNull(SignedIn.api("POST", "me/gears", "{\"data\":{\"attributes\":{\"device_class\":\"biib\",\"mac_address\":\"00:11:22:33:44:55\"}}}"));
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class);
        // The neutral button ("remind me later") dismisses the alert for this activity only.
        SignedIn.click(checkDeviceAlert(first::setup).findViewById(R.id.materialDialogNeutralBtn)); // remind me later
        // Pausing and resuming the same activity does not show it again.
        assertNull(checkDeviceAlert(() -> first.pause().resume())); // not again on a resume

        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class);
        // A second launch shows the alert again; its positive button opens CheckDeviceActivity.
        SignedIn.click(checkDeviceAlert(second::setup).findViewById(R.id.materialDialogPositiveBtn));
        assertEquals(CheckDeviceActivity.class.getName(), shadowOf(second.get()).getNextStartedActivity().getComponent().getClassName());
        // After the positive button has been pressed, a third launch shows no alert.
        assertNull(checkDeviceAlert(Robolectric.buildActivity(MainActivity.class)::setup));
    }

    /** The check-device alert that the main screen showed once the start had loaded the profile, or null. */
    private static Dialog checkDeviceAlert(Runnable start) {
        // The number of dialogs before the start, so that only a dialog shown during this start is
        // returned.
        int shown = ShadowDialog.getShownDialogs().size();
        // Removing the stored profile lets the wait below tell when this start has loaded it
        // again.
        SPManager.remove(BaseApplication.getContext(), "profile");
        start.run();
        SignedIn.waitUntil(() -> SPManager.getString(BaseApplication.getContext(), "profile") != null, "profile");
        Dialog latest = ShadowDialog.getLatestDialog();
        // A dialog counts only if one was added, the latest is a MaterialDialog and it is still
        // showing; otherwise the result is null.
        return ShadowDialog.getShownDialogs().size() > shown && latest instanceof MaterialDialog && latest.isShowing() ? latest : null;
    }

    @Test
    public void logoutFromSettingsEndsTheSessionAndReturnsToIntro() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The header is built before logging out, because logout clears the stored token.
        String authorization = "Token token=" + SPManager.getString(main, "token") + ",email=" + SignedIn.email;
        logOutFromSettings(main);
        SignedIn.click(latestAlert().getButton(DialogInterface.BUTTON_POSITIVE));

        SignedIn.waitUntil(main::isFinishing, "logout");
        assertNull(SPManager.getString(main, "token"));
        assertEquals(IntroActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The old token no longer gets an answer for the profile, so the session ended on the
        // server too.
        assertNull(SignedIn.api("GET", "me/profile", null, authorization));
    }

    @Test
    public void logoutWithUnsyncedRunsOffersSyncAndCanStillLogOut() {
        addRun(BaseApplication.getDbAdapter(), new Date(), 2f);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        logOutFromSettings(main);
        SignedIn.click(latestAlert().getButton(DialogInterface.BUTTON_POSITIVE));

        AlertDialog syncAlert = latestAlert();
        assertEquals(main.getString(R.string.dlg_unsync_activities), message(syncAlert));
        // The neutral button of the unsync alert skips syncing and still logs out.
        SignedIn.click(syncAlert.getButton(DialogInterface.BUTTON_NEUTRAL));
        SignedIn.waitUntil(main::isFinishing, "logout");
        assertNull(SPManager.getString(main, "token"));
    }

    private static void logOutFromSettings(MainActivity main) {
        main.findViewById(R.id.settingsBtn).performClick();
        SignedIn.waitUntil(() -> main.findViewById(R.id.logOutBtn) != null, "settings tab");
        main.findViewById(R.id.logOutBtn).performClick();
        // Idling lets the logout confirmation appear before the caller reads latestAlert.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertTab(MainActivity main, int button, Class<? extends Fragment> type, int title) {
        main.findViewById(button).performClick();
        // The tab is open once the container holds a fragment of the expected class; the class's
        // simple name labels the wait.
        SignedIn.waitUntil(() -> type.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.container)),
                type.getSimpleName());
        assertTrue(main.findViewById(button).isSelected());
        assertEquals(main.getString(title), main.toolbarTitle.getText().toString());
    }

    /** The device_token that the server holds for the device, read back with an empty PATCH. */
    private static String deviceToken(String guid) {
        // An empty attributes PATCH changes nothing, and the answer carries the device's current
        // attributes.
        JsonObject answer = SignedIn.api("PATCH", "me/mobile_devices/" + guid, "{\"data\":{\"attributes\":{}}}");
        return answer.getAsJsonObject("data").getAsJsonObject("attributes").get("device_token").getAsString();
    }

    private static AlertDialog latestAlert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Requiring isShowing makes a dismissed earlier alert fail here instead of being returned.
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        return (AlertDialog) dialog;
    }

    private static String message(AlertDialog alert) {
        return ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** A recorded run, not yet uploaded, as RunService and RunDetailsActivity store it. */
    private static void addRun(BiibDBAdapter db, Date start, float km) {
        // The new row id is cast to int for createRunMetric; the run is stored with the given date
        // and the "basic_run" category.
        int id = (int) db.createRun(Utilities.formatDate(start), "basic_run");
        // Each run lasts 30 minutes; only the distance changes between tests.
        db.createRunMetric(id, "00:30:00", km, 100, 6f);
    }
}
