/*
 * Signs up a fresh account through ApiProvider and may give it a profile. It then replaces the
 * in-memory session and profile and launches the splash screen to see which activity it starts.
 * Both tests go through routeAfterRestart and differ only in whether the profile was created, so
 * the splash's choice rests on what was stored.
 */
package com.solvelio.android.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.solvelio.android.model.Profile;
import com.solvelio.android.model.ProfileManager;
import com.solvelio.android.model.Session;
import com.solvelio.android.model.SessionManager;
import com.solvelio.android.network.ApiProvider;
import com.solvelio.android.ui.main.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

/** A restart of a signed-in user: the launcher routes by the stored session and profile. */
@RunWith(RobolectricTestRunner.class)
public class SplashSignedInTest {

    @Before
    public void setUp() {
        LoginFlow.startApp();
    }

    private String routeAfterRestart(boolean withProfile) {
        IntroActivity first = Robolectric.buildActivity(IntroActivity.class).setup().get();
        AtomicBoolean done = new AtomicBoolean();
        ApiProvider.getSharedInstance().signUp(first, LoginFlow.newEmail(), LoginFlow.PASSWORD, LoginFlow.PASSWORD, "email",
                LoginFlow.completion(done));
        LoginFlow.until(done::get);
        if (withProfile) {
            done.set(false);
            ApiProvider.getSharedInstance().createUserProfile(first, false, "Ed", "", "", "", "", "", "male", "1970-03-04",
                    "", "175", "70", "Europe/Rome", LoginFlow.completion(done));
            LoginFlow.until(done::get);
        }
        // A new process: what was kept in memory is gone, what was stored stays.
        SessionManager.getSharedInstance().currentSession = new Session();
        // Only the in-memory objects are replaced with empty ones; nothing stored is touched.
        ProfileManager.getSharedInstance().setCurrentProfile(new Profile());

        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = null;
        // Polls in steps of 100 ms of looper time, up to 100 steps or ten seconds in all, and
        // stops as soon as the splash has started an activity.
        for (int i = 0; i < 100 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadowOf(splash.get()).getNextStartedActivity();
        }
        // The splash finishes itself once it has routed.
        assertTrue(splash.get().isFinishing());
        return next.getComponent().getClassName();
    }

    @Test
    public void aSignedInUserWithAProfileGoesToMain() {
        assertEquals(MainActivity.class.getName(), routeAfterRestart(true));
    }

    @Test
    public void aSignedInUserWithoutAProfileGoesToProfileCreation() {
        // With a stored session but no profile, the route is profile creation rather than main.
        assertEquals(CreateProfileActivity.class.getName(), routeAfterRestart(false));
    }
}
