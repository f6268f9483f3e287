/*
 * Exercises the email registration screen against the test server: its two-page form, its field
 * checks, and a sign-up the server refuses. The main path walks from the intro to register-select
 * to the email screen. It fills the first page, picks a birth date and timezone on the second, and
 * registers. It then passes each result code back up the chain by hand, so the intro starts the
 * main screen. The two other tests build the email screen directly, without an intent.
 */
package com.solvelio.android.ui.login;

import static com.solvelio.android.ui.login.LoginFlow.PASSWORD;
import static com.solvelio.android.ui.login.LoginFlow.alertMessage;
import static com.solvelio.android.ui.login.LoginFlow.type;
import static com.solvelio.android.ui.login.LoginFlow.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.solvelio.android.R;
import com.solvelio.android.helper.SPManager;
import com.solvelio.android.model.Profile;
import com.solvelio.android.model.ProfileManager;
import com.solvelio.android.ui.main.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class RegisterEmailActivityTest {
    /**
     * JUnit makes a new instance for each test, so each test registers its own random address.
     */
    private final String email = LoginFlow.newEmail();

    @Before
    public void setUp() {
        LoginFlow.startApp();
    }

    /**
     * Idles the main looper after setup so that work the activity posts while starting has run
     * before any field is typed into.
     */
    private RegisterEmailActivity open(Intent intent) {
        RegisterEmailActivity activity = Robolectric.buildActivity(RegisterEmailActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Fills the four first-page fields and taps Next; whether the pager moves depends on the
     * screen's checks, which each caller asserts.
     */
    private void firstPage(RegisterEmailActivity activity, String first, String mail, String password, String confirm) {
        type(activity, R.id.firstNameET, first);
        type(activity, R.id.emailET, mail);
        type(activity, R.id.passwordET, password);
        type(activity, R.id.confirmPasswordET, confirm);
        activity.findViewById(R.id.nextBtn).performClick();
    }

    @Test
    public void newUserRegistersWithEmailCompletesTheProfileAndLandsOnMain() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        intro.findViewById(R.id.registerBtn).performClick();
        Intent toSelect = shadowOf(intro).getNextStartedActivity();
        RegisterSelectActivity select = Robolectric.buildActivity(RegisterSelectActivity.class, toSelect).setup().get();
        select.findViewById(R.id.emailBtn).performClick();
        Intent toEmail = shadowOf(select).getNextStartedActivity();
        RegisterEmailActivity activity = open(toEmail);

        firstPage(activity, "Ann", email, PASSWORD, PASSWORD);
        // Valid first-page input moves the pager to item 1, the second page.
        assertEquals(1, activity.registerViewPager.getCurrentItem());
        activity.findViewById(R.id.dobTV).performClick();
        // Zero-based month 4 is May, which gives the 1990-05-12 asserted below.
        LoginFlow.pickDate(1990, 4, 12);
        activity.findViewById(R.id.timezoneTV).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A RecyclerView creates its row views only during layout, so the list is measured and
        // laid out at 1000 by 1000 pixels before its first row is tapped.
        RecyclerView zones = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view);
        zones.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        zones.layout(0, 0, 1000, 1000);
        zones.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Picking a zone closes the sheet.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        activity.findViewById(R.id.registerBtn).performClick();
        until(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(email, SPManager.getString(activity, "email"));
        Profile.Attributes saved = ProfileManager.getSharedInstance().getCurrentProfile(activity).profileData.attributes;
        assertEquals("Ann", saved.firstName);
        assertEquals("1990-05-12", saved.dob);
        // The zone is checked by raw offset, -11 × 3,600,000 = -39,600,000 ms, not by its id.
        assertEquals(-11 * 3600_000, TimeZone.getTimeZone(saved.timezone).getRawOffset()); // the first zone of the sheet

        // Register-select receives RESULT_OK and finishes, and its own result code is what the
        // intro then receives.
        shadowOf(select).receiveResult(toEmail, Activity.RESULT_OK, null);
        assertTrue(select.isFinishing());
        shadowOf(intro).receiveResult(toSelect, shadowOf(select).getResultCode(), null);
        Intent main = shadowOf(intro).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra(IntroActivity.EXTRA_LOGIN, false));
    }

    @Test
    public void emptyOrInvalidFieldsAreRefusedWithTheAppsMessage() {
        RegisterEmailActivity activity = open(null);
        // Each attempt breaks one field of otherwise valid input, so the message names the check
        // that refused it: an empty first name, an address with no domain, a five-character
        // password, and a confirmation that differs by one character.
        firstPage(activity, "", email, PASSWORD, PASSWORD);
        assertEquals(activity.getString(R.string.error_first_name), alertMessage());
        firstPage(activity, "Ann", "ann@", PASSWORD, PASSWORD);
        assertEquals(activity.getString(R.string.error_email_format), alertMessage());
        firstPage(activity, "Ann", email, "short", "short");
        assertEquals(activity.getString(R.string.error_password_too_short), alertMessage());
        firstPage(activity, "Ann", email, PASSWORD, PASSWORD + "x");
        assertEquals(activity.getString(R.string.error_confirm_password), alertMessage());
        // None of the four attempts left the first page.
        assertEquals(0, activity.registerViewPager.getCurrentItem());
    }

    @Test
    public void aTakenEmailShowsTheServersErrorAndKeepsNoSession() {
        RegisterEmailActivity activity = open(null);
        // The address is registered first through the API, so the screen's sign-up for it fails;
        // seedAccount leaves no session behind, so the token check below concerns the screen
        // alone.
        LoginFlow.seedAccount(activity, email, null);
        firstPage(activity, "Ann", email, PASSWORD, PASSWORD);
        activity.findViewById(R.id.registerBtn).performClick();
        // Waits for the server's own wording instead of an app string.
        until(() -> alertMessage().contains("has already been taken"));
        assertFalse(activity.isFinishing());
        assertNull(SPManager.getString(activity, "token"));
    }
}
