/*
 * Drives ApiProvider's sign-up, sign-in, social-login, sign-out and profile calls against
 * TestServer inside Robolectric, then checks what the app stored through SPManager, chiefly the
 * user id and the token. call() wraps each request in an APICompletionGeneral that records "ok" or
 * the failure's status code, and pumps the main looper until that callback has run. A plain
 * Activity built in setUp serves as the context for every call, and it records any activity the
 * app starts. The last test follows the app's answer to a refused token: an alert whose positive
 * button logs out and opens IntroActivity.
 */
package com.solvelio.android.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.facebook.internal.FacebookInitProvider;
import com.solvelio.android.TestServer;
import com.solvelio.android.helper.SPManager;
import com.solvelio.android.model.SessionManager;
import com.solvelio.android.ui.login.IntroActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/** The stand-in server's side of signing a new account up and in, through the app's own ApiProvider calls. */
@RunWith(RobolectricTestRunner.class)
public class ApiProviderSessionTest {
    private static final String PASSWORD = "secret-pass1";
    private final String email = "api-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
    /**
     * The shared instance, so every test goes through the same ApiProvider object the app itself
     * uses.
     */
    private final ApiProvider api = ApiProvider.getSharedInstance();
    private Activity activity;

    @Before
    public void setUp() {
        TestServer.url();
        // Android installs the manifest's providers (the Facebook SDK's init) at process start; Robolectric does not.
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.solvelio.android.FacebookInitProvider");
        // setup() takes the activity through create, start and resume, so the logout dialog can
        // show on it and the activities the app starts are recorded for getNextStartedActivity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Runs the call; its answer: "ok", or the failure's status code. */
    private String call(Consumer<ApiProvider.APICompletionGeneral> request) {
        // Null means no callback has run yet; the wait loop below stops as soon as either callback
        // sets a value.
        AtomicReference<String> answer = new AtomicReference<>();
        request.accept(new ApiProvider.APICompletionGeneral() {
            @Override
            public void onSuccess() {
                answer.set("ok");
            }

            @Override
            public void onFailure(Boolean isFailure, Integer statusCode, String message) {
                // A null status code becomes the text "null", which is not null itself, so a
                // failure without a code still ends the wait.
                answer.set(String.valueOf(statusCode));
            }
        });
        // Waits for at most 10 s, idling the main looper so that posted callbacks run and sleeping
        // so the network thread can make progress. On timeout, null is returned, and the caller's
        // assertEquals("ok", ...) fails.
        long end = System.currentTimeMillis() + 10_000;
        while (answer.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return answer.get();
    }

    private String token() {
        // Returns null once the session's token has been removed, which is what the logout test
        // checks.
        return SPManager.getString(activity, "token");
    }

    @Test
    public void anAccountSignedUpSignsInAgainWithANewSession() {
        assertEquals("ok", call(c -> api.signUp(activity, email, PASSWORD, PASSWORD, "email", c)));
        int id = SPManager.getInt(activity, "id");
        // The first session's token is kept so it can be compared with the token issued by the
        // later sign-in.
        String first = token();
        SessionManager.getSharedInstance().clear(activity);

        assertEquals("ok", call(c -> api.signIn(activity, email, PASSWORD, "email", c)));
        assertEquals(id, SPManager.getInt(activity, "id"));
        // The same id with a different token shows that the sign-in returned the existing account
        // under a new session.
        assertNotEquals(first, token());
    }

    @Test
    public void aSocialIdentityKeepsItsAccount() {
        // The uid is derived from this test's unique email, so the identity is new to the server.
        assertEquals("ok", call(c -> api.socialLogin(activity, false, "any-token", "uid-" + email, "facebook", c)));
        int id = SPManager.getInt(activity, "id");
        SessionManager.getSharedInstance().clear(activity);
        // The same uid and provider with another access token must map back to the same account
        // id.
        assertEquals("ok", call(c -> api.socialLogin(activity, false, "other-token", "uid-" + email, "facebook", c)));
        assertEquals(id, SPManager.getInt(activity, "id"));
        // The same uid under another provider yields a different account, so accounts are keyed by
        // provider and uid together.
        assertEquals("ok", call(c -> api.socialLogin(activity, false, "any-token", "uid-" + email, "google", c)));
        assertNotEquals(id, SPManager.getInt(activity, "id"));
    }

    @Test
    public void aSignedOutTokenIsRefusedAndTheAppLogsOut() {
        assertEquals("ok", call(c -> api.signUp(activity, email, PASSWORD, PASSWORD, "email", c)));
        assertEquals("ok", call(c -> api.signOut(activity, c)));
        // The token was signed out on the server but is still stored on the device, so the profile
        // request is answered with 401.
        assertEquals("401", call(c -> api.createUserProfile(activity, false, "Di", "", "", "", "", "", "female",
                "1980-01-01", "", "160", "55", "Europe/Oslo", c)));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button's click handler is delivered through the main looper; idling runs it before
        // the token and the started activity are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(token());
        assertEquals(IntroActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
