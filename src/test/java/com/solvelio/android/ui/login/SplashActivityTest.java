/*
 * Checks that a first launch with nothing stored writes default settings and sends the splash
 * screen on to the intro.
 */
package com.solvelio.android.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.solvelio.android.TestServer;
import com.solvelio.android.helper.SPManager;
import com.solvelio.android.ui.base.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import android.os.Looper;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void firstStartSeedsDefaultsAndRoutesToIntro() {
        TestServer.url();
        // Confirms that Robolectric built the manifest's BaseApplication rather than a plain
        // Application.
        assertTrue(RuntimeEnvironment.getApplication() instanceof BaseApplication);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advances the main looper two seconds so that work the splash posts with a delay within
        // that time runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertTrue(SPManager.getBoolean(splash, "initSettings"));
        // KM is the distance unit written as a default.
        assertEquals("KM", SPManager.getString(splash, "distanceUnit"));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
