/*
 * Exercises the background check that DiagnosticActivity runs with VerifyBackgroundService, both
 * keeping its state under the verifyBackgroundStatus key through SPManager. SCREEN_OFF makes the
 * screen store "verifying" and bind and start the service. SCREEN_ON makes it show a success or
 * failed title, and after a success, or once fifteen minutes have passed, the status is removed.
 * Tests send those broadcasts, advance the main looper's clock and call the service's
 * onStartCommand and onDestroy themselves. The last test checks CheckDeviceActivity's numbered
 * step list.
 */
package com.solvelio.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solvelio.android.R;
import com.solvelio.android.TestServer;
import com.solvelio.android.helper.SPManager;
import com.solvelio.android.service.VerifyBackgroundService;
import com.solvelio.android.ui.main.activity.MainActivity;
import com.solvelio.android.ui.settings.CheckDeviceActivity;
import com.solvelio.android.ui.settings.DiagnosticActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticActivityTest {
    /**
     * The SPManager key under which the screen and the service keep the check's state; tests write
     * and read it directly.
     */
    private static final String STATUS = "verifyBackgroundStatus";
    private Application app;
    private VerifyBackgroundService service;

    @Before
    public void setUp() {
        TestServer.url();
        app = RuntimeEnvironment.getApplication();
        // The service as the system creates it, bound through its own onBind.
        service = Robolectric.buildService(VerifyBackgroundService.class).create().get();
        Intent intent = new Intent(app, VerifyBackgroundService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, VerifyBackgroundService.class), service.onBind(intent));
    }

    /**
     * Takes started intents off the queue until one names the given class; those before it are
     * consumed, and null means none matched.
     */
    private static Intent started(MainActivity main, Class<?> type) {
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) return next;
        }
        return null;
    }

    @Test
    public void aNewSignInOpensTheCheckAndACheckCutShortReopensAsFailed() {
        SignedIn.user();
        // The extra_login flag marks a fresh sign-in, after which MainActivity starts the check
        // screen.
        MainActivity signedIn = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("extra_login", true)).setup().get();
        assertNotNull(started(signedIn, DiagnosticActivity.class));

        // The process died during the check: the next start shows the result.
        SPManager.save(app, STATUS, "verifying");
        // A leftover "verifying" makes the next launch start the check screen again, which then
        // shows the failed title.
        MainActivity relaunched = Robolectric.buildActivity(MainActivity.class).setup().get();
        DiagnosticActivity screen = Robolectric.buildActivity(DiagnosticActivity.class,
                started(relaunched, DiagnosticActivity.class)).setup().get();
        assertEquals(screen.getString(R.string.diagnostic_message_failed_title),
                ((TextView) screen.findViewById(R.id.tv_diagnostic_title)).getText().toString());
    }

    @Test
    public void aServiceThatOutlivesTheScreenOffReportsSuccess() {
        DiagnosticActivity screen = Robolectric.buildActivity(DiagnosticActivity.class).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rl_diagnostic_body).getVisibility());

        // These are baseline counts, since connections made earlier in this process may already be
        // recorded.
        int bound = shadowOf(app).getBoundServiceConnections().size();
        int unbound = shadowOf(app).getUnboundServiceConnections().size();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("verifying", SPManager.getString(app, STATUS));
        Intent start = shadowOf(app).getNextStartedService();
        while (start.getComponent() == null) start = shadowOf(app).getNextStartedService();
        assertEquals(VerifyBackgroundService.class.getName(), start.getComponent().getClassName());
        assertEquals(bound + 1, shadowOf(app).getBoundServiceConnections().size());

        // The service is started by hand with start id 1, as nothing else delivers the start here.
        service.onStartCommand(start, 0, 1);
        // Fifteen minutes of looper time end in success; the next test, with five, ends in
        // failure.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(screen.getString(R.string.diagnostic_message_success_title),
                ((TextView) screen.findViewById(R.id.tv_diagnostic_title)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.rl_diagnostic_body).getVisibility());
        // A success clears the stored status and the screen unbinds exactly once.
        assertNull(SPManager.getString(app, STATUS));
        assertEquals(unbound + 1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void aCheckCutShortLeavesNoStatusOnceFifteenMinutesHavePassed() {
        DiagnosticActivity screen = Robolectric.buildActivity(DiagnosticActivity.class).setup().get();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        service.onStartCommand(new Intent(app, VerifyBackgroundService.class), 0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.diagnostic_message_failed_title),
                ((TextView) screen.findViewById(R.id.tv_diagnostic_title)).getText().toString());

        // The screen stopped the service; the system destroys it.
        assertEquals(VerifyBackgroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The service is destroyed by hand after the stop request, since no system does it here.
        service.onDestroy();
        // Even so, once fifteen minutes of looper time have passed the status is removed, so a
        // cut-short check leaves nothing behind.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        assertNull(SPManager.getString(app, STATUS));
    }

    @Test
    public void theResultScreenChecksAgainWhenTheScreenGoesOffAndOn() {
        // A stored success result does not prevent a new check: SCREEN_OFF replaces it with
        // "verifying".
        SPManager.save(app, STATUS, "success");
        DiagnosticActivity screen = Robolectric.buildActivity(DiagnosticActivity.class).setup().get();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("verifying", SPManager.getString(app, STATUS));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON)); // the service was not kept alive
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.diagnostic_message_failed_title),
                ((TextView) screen.findViewById(R.id.tv_diagnostic_title)).getText().toString());
    }

    @Test
    public void checkDeviceShowsTheNumberedStepsOfTheChosenDevice() {
        CheckDeviceActivity screen = Robolectric.buildActivity(CheckDeviceActivity.class).setup().get();
        RecyclerView steps = screen.findViewById(R.id.rcv_checkDevice_steps);

        ((Spinner) screen.findViewById(R.id.spn_checkDevice_currentDevice)).setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        // RecyclerView creates child views only after measure and layout, and the 1080 by 1920
        // size must fit at least two rows for getChildAt(1) to work.
        steps.measure(0, 0);
        steps.layout(0, 0, 1080, 1920);

        String[] all = screen.getResources().getStringArray(R.array.mobile_devices_steps)[3].split("----");
        assertEquals(all.length, steps.getAdapter().getItemCount());
        // Step prefixes count from 1, so the second row shows "2" beside all[1].
        assertEquals("2", ((TextView) steps.getChildAt(1).findViewById(R.id.tv_checkDevice_steps_prefix)).getText());
        assertEquals(all[1], ((TextView) steps.getChildAt(1).findViewById(R.id.tv_checkDevice_steps)).getText());
    }
}
