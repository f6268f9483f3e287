/*
 * Checks that the personal-details screen, opened with the login extra, fills in an existing
 * profile and then saves it and starts the main screen once the missing birth date is given. The
 * account and a profile without gender and birth date are made through ApiProvider before the
 * screen is built. The screen therefore loads them from the profile instead of the test typing
 * them.
 */
package com.solvelio.android.ui.login;

import static com.solvelio.android.ui.login.LoginFlow.PASSWORD;
import static com.solvelio.android.ui.login.LoginFlow.alertMessage;
import static com.solvelio.android.ui.login.LoginFlow.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.solvelio.android.R;
import com.solvelio.android.model.Profile;
import com.solvelio.android.model.ProfileManager;
import com.solvelio.android.network.ApiProvider;
import com.solvelio.android.ui.main.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class PersonalDetailsActivityTest {

    @Before
    public void setUp() {
        LoginFlow.startApp();
    }

    @Test
    public void completesAProfileThatLacksGenderAndBirthDate() {
        IntroActivity context = Robolectric.buildActivity(IntroActivity.class).setup().get();
        AtomicBoolean done = new AtomicBoolean();
        ApiProvider.getSharedInstance().signUp(context, LoginFlow.newEmail(), PASSWORD, PASSWORD, "email", LoginFlow.completion(done));
        until(done::get);
        done.set(false);
        // The empty strings in the gender and birth-date places leave both out; the height 180
        // comes back in the form below.
        ApiProvider.getSharedInstance().createUserProfile(context, false, "Cy", "", "", "", "", "", "", "", "",
                "180", "75", "Asia/Tokyo", LoginFlow.completion(done));
        until(done::get);

        Intent intent = new Intent(context, PersonalDetailsActivity.class).putExtra(IntroActivity.EXTRA_LOGIN, true);
        PersonalDetailsActivity activity = Robolectric.buildActivity(PersonalDetailsActivity.class, intent).setup().get();
        assertEquals("Cy", ((EditText) activity.findViewById(R.id.firstNameET)).getText().toString());
        // The stored 180 is shown with its unit.
        assertEquals("180 cm", activity.heightTV.getText().toString());
        ShadowDialog.getLatestDialog().dismiss(); // the welcome note
        activity.toolbarBtnRightText.performClick();
        // Gender is never picked, yet only the birth date is refused.
        assertEquals(activity.getString(R.string.error_dob), alertMessage());
        activity.dobTV.performClick();
        // Zero-based month 6 is July, which gives the 2000-07-01 checked below.
        LoginFlow.pickDate(2000, 6, 1);
        activity.toolbarBtnRightText.performClick();
        until(activity::isFinishing);

        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra(IntroActivity.EXTRA_LOGIN, false));
        Profile.Attributes saved = ProfileManager.getSharedInstance().getCurrentProfile(activity).profileData.attributes;
        // The saved gender is male although the test never chose one, and the timezone from the
        // server profile is kept.
        assertEquals("male", saved.gender);
        assertEquals("2000-07-01", saved.dob);
        assertEquals("Asia/Tokyo", saved.timezone);
    }
}
