/*
 * Checks that the run settings screen opens its countdown and distance-unit pickers, that a choice
 * made there is stored through SPManager, and that the settings screen shows it again. The
 * ActivityController is kept in a field so the settings screen can be paused and resumed, which
 * makes it show the values stored in the meantime.
 */
package com.solvelio.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.solvelio.android.R;
import com.solvelio.android.TestServer;
import com.solvelio.android.helper.SPManager;
import com.solvelio.android.helper.Utilities;
import com.solvelio.android.ui.settings.run.RunSettingsActivity;
import com.solvelio.android.ui.settings.run.SetDistanceUnitActivity;
import com.solvelio.android.ui.settings.run.SetRunCountdownActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RunSettingsActivityTest {
    private ActivityController<RunSettingsActivity> settings;

    @Before
    public void open() {
        TestServer.url();
        // The first-run defaults, as SplashActivity writes them.
        SPManager.save(RuntimeEnvironment.getApplication(), "distanceUnit", "KM");
        SPManager.save(RuntimeEnvironment.getApplication(), "runCountdown", 3);
        settings = Robolectric.buildActivity(RunSettingsActivity.class).setup();
    }

    /** Clicks a row of the run settings and builds the screen it starts. */
    private <T extends Activity> T openFromSettings(int row, Class<T> type) {
        // Asserts that the click started exactly the expected screen, then builds that screen from
        // the same intent so any extras it carries arrive.
        settings.get().findViewById(row).performClick();
        Intent next = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private String shown(int id) {
        // The pause and resume run before the text is read, so it reflects a choice that a picker
        // stored while the settings screen was in the background.
        settings.pause().resume();
        return ((TextView) settings.get().findViewById(id)).getText().toString();
    }

    @Test
    public void theChosenCountdownIsWhatTheRunScreenReads() {
        assertEquals("3 seconds", shown(R.id.runCountdownTV));
        SetRunCountdownActivity countdown = openFromSettings(R.id.runCountdownBtn, SetRunCountdownActivity.class);

        // The fourth button stores 10, as the assertions below show, so button position and
        // seconds differ.
        countdown.findViewById(R.id.fourBtn).performClick();
        countdown.findViewById(R.id.doneBtn).performClick();

        assertTrue(countdown.isFinishing());
        assertEquals(10, SPManager.getInt(countdown, "runCountdown"));
        assertEquals("10 seconds", shown(R.id.runCountdownTV));
    }

    @Test
    public void theChosenUnitChangesTheRunFigures() {
        SetDistanceUnitActivity unit = openFromSettings(R.id.distanceUnitBtn, SetDistanceUnitActivity.class);

        unit.findViewById(R.id.milesBtn).performClick();
        unit.findViewById(R.id.doneBtn).performClick();

        // 10 km is 10 / 1.609344 ≈ 6.2137 miles, which is shown with two decimals and a leading
        // zero as "06.21 MI".
        assertEquals("06.21 MI", Utilities.distanceUnitConversion(unit, 10f, true, true));
        assertEquals(unit.getString(R.string.text_miles), shown(R.id.totalDistanceUnitTV));
    }
}
