/*
 * Drives a user whose server account has no profile from the intro screen through sign-in and
 * profile creation to the main screen, using Robolectric and the test server. Sign-in ends with
 * the intro's create-profile result code. The test hands that result back to the intro with
 * receiveResult, since each activity is built on its own, and the intro then starts profile
 * creation. The form must refuse Next for a missing gender and then for a missing birth date
 * before it saves the profile and opens the main screen with the login flag.
 */
package com.solvelio.android.ui.login;

import static com.solvelio.android.ui.login.LoginFlow.PASSWORD;
import static com.solvelio.android.ui.login.LoginFlow.alertMessage;
import static com.solvelio.android.ui.login.LoginFlow.type;
import static com.solvelio.android.ui.login.LoginFlow.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.solvelio.android.R;
import com.solvelio.android.model.Profile;
import com.solvelio.android.model.ProfileManager;
import com.solvelio.android.ui.main.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CreateProfileActivityTest {

    @Before
    public void setUp() {
        LoginFlow.startApp();
    }

    @Test
    public void signInWithoutAProfileLeadsToProfileCreationThenMain() {
        String email = LoginFlow.newEmail();
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // No first name is given, so the account has no profile and no local session, and the
        // sign-in screen below has to do the real login.
        LoginFlow.seedAccount(intro, email, null);
        intro.findViewById(R.id.loginBtn).performClick();
        Intent toSignIn = shadowOf(intro).getNextStartedActivity();
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, toSignIn).setup().get();
        type(signIn, R.id.emailET, email);
        type(signIn, R.id.passwordET, PASSWORD);
        signIn.findViewById(R.id.signBtn).performClick();
        until(signIn::isFinishing);
        assertEquals(IntroActivity.RESULT_CREATE_PROFILE, shadowOf(signIn).getResultCode());

        shadowOf(intro).receiveResult(toSignIn, IntroActivity.RESULT_CREATE_PROFILE, null);
        Intent toCreate = shadowOf(intro).getNextStartedActivity();
        CreateProfileActivity activity = Robolectric.buildActivity(CreateProfileActivity.class, toCreate).setup().get();
        type(activity, R.id.firstNameET, "Bo");
        activity.findViewById(R.id.nextBtn).performClick();
        assertEquals(activity.getString(R.string.error_gender), alertMessage());
        activity.findViewById(R.id.genderTV).performClick();
        // Row 1 of the gender popup is the one saved as "female", as the last checks show.
        LoginFlow.pickFromPopup(1);
        activity.findViewById(R.id.nextBtn).performClick();
        assertEquals(activity.getString(R.string.error_dob), alertMessage());
        activity.findViewById(R.id.dobTV).performClick();
        // Months are zero-based in the date dialog, so 0 is January and the saved date is
        // 1985-01-30.
        LoginFlow.pickDate(1985, 0, 30);
        activity.findViewById(R.id.nextBtn).performClick();
        until(activity::isFinishing);

        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra(IntroActivity.EXTRA_LOGIN, false));
        Profile.Attributes saved = ProfileManager.getSharedInstance().getCurrentProfile(activity).profileData.attributes;
        assertEquals("Bo", saved.firstName);
        assertEquals("female", saved.gender);
        assertEquals("1985-01-30", saved.dob);
        // Height is never entered, so this checks the value the screen saves without input.
        assertEquals("165", saved.height);
    }
}
