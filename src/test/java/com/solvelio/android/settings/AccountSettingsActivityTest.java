/*
 * Drives the change-password form of the account settings screen against the test server. Each
 * test signs up a fresh account through SignedIn.user, fills the three password fields and taps
 * the change button. It then checks the dialog the screen shows and, with direct sign-in requests,
 * which password the server now accepts: in these assertions a 201 status means accepted and 422
 * means refused.
 */
package com.solvelio.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.solvelio.android.R;
import com.solvelio.android.ui.settings.account.AccountSettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountSettingsActivityTest {
    /**
     * Must differ from SignedIn.PASSWORD, or the sign-in statuses could not tell whether the
     * change reached the server.
     */
    private static final String NEW_PASSWORD = "second-pass2";

    private String email;
    private AccountSettingsActivity screen;

    @Before
    public void open() {
        email = SignedIn.user();
        screen = Robolectric.buildActivity(AccountSettingsActivity.class).setup().get();
    }

    /**
     * All three fields are filled before the click, since the click handler reads them when it
     * runs.
     */
    private void submit(String current, String password, String confirmation) {
        ((EditText) screen.findViewById(R.id.currentPasswordET)).setText(current);
        ((EditText) screen.findViewById(R.id.newPasswordET)).setText(password);
        ((EditText) screen.findViewById(R.id.confirmPasswordET)).setText(confirmation);
        screen.findViewById(R.id.changePasswordBtn).performClick();
    }

    /**
     * Gives an empty string while no dialog exists, so waitFor conditions can poll before the
     * first dialog appears.
     */
    private String latestMessage() {
        return ShadowDialog.getLatestDialog() == null ? "" : SignedIn.dialogMessage();
    }

    @Test
    public void changingThePasswordWorksAgainstTheServer() throws Exception {
        submit(SignedIn.PASSWORD, NEW_PASSWORD, NEW_PASSWORD);
        String success = screen.getString(R.string.text_password_change_success);
        SignedIn.waitFor(() -> success.equals(latestMessage()));

        assertEquals(201, SignedIn.signInStatus(email, NEW_PASSWORD));
        assertEquals(422, SignedIn.signInStatus(email, SignedIn.PASSWORD));
        // Dismissing the success dialog is what finishes the screen.
        SignedIn.clickDialog(android.content.DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aWrongCurrentPasswordShowsTheServersError() throws Exception {
        submit("not-my-pass", NEW_PASSWORD, NEW_PASSWORD);
        SignedIn.waitFor(() -> latestMessage().contains("current_password is invalid"));

        assertEquals(201, SignedIn.signInStatus(email, SignedIn.PASSWORD));
    }

    @Test
    public void aMismatchedConfirmationStopsBeforeTheServer() throws Exception {
        submit(SignedIn.PASSWORD, NEW_PASSWORD, "other-pass3");

        // No wait is needed here because the mismatch error appears on the click itself, and the
        // old password still signing in with 201 shows no change went out.
        assertEquals(screen.getString(R.string.error_confirm_password), latestMessage());
        assertEquals(201, SignedIn.signInStatus(email, SignedIn.PASSWORD));
    }
}
