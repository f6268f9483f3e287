/*
 * Exercises every sign-in path under Robolectric: email and password, field checks, password
 * reset, Facebook, Google and Apple through HTMLActivity redirects. Screens are chained by taking
 * the next started intent from one activity's shadow and building the next activity from that
 * intent, and results are fed back with receiveResult on the same intent that started the screen.
 * Network calls complete asynchronously, so each step waits with until on a condition before
 * asserting. State is checked through SPManager, the local database and the session, and tests
 * that need a signed-out start clear the session themselves.
 */
package com.solvelio.android.ui.login;

import static com.solvelio.android.ui.login.LoginFlow.PASSWORD;
import static com.solvelio.android.ui.login.LoginFlow.alertMessage;
import static com.solvelio.android.ui.login.LoginFlow.type;
import static com.solvelio.android.ui.login.LoginFlow.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.facebook.FacebookActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.solvelio.android.R;
import com.solvelio.android.adapter.BiibDBAdapter;
import com.solvelio.android.helper.SPManager;
import com.solvelio.android.model.Activities;
import com.solvelio.android.model.Run;
import com.solvelio.android.model.Session;
import com.solvelio.android.model.SessionManager;
import com.solvelio.android.network.ApiProvider;
import com.solvelio.android.run.PlayServices;
import com.solvelio.android.ui.base.BaseApplication;
import com.solvelio.android.ui.main.activity.MainActivity;
import com.solvelio.android.ui.settings.HTMLActivity;
import com.solvelio.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {
    /**
     * JUnit makes a fresh instance per test, so each test works with its own address from
     * newEmail.
     */
    private final String email = LoginFlow.newEmail();

    @Before
    public void setUp() {
        LoginFlow.startApp();
    }

    /**
     * Tests pass null when the screen needs no extras from a caller.
     */
    private SignInActivity signIn(Intent intent) {
        return Robolectric.buildActivity(SignInActivity.class, intent).setup().get();
    }

    /**
     * Both fields are typed before the click, so each call fully replaces what an earlier submit
     * left in them.
     */
    private void submit(SignInActivity activity, String mail, String password) {
        type(activity, R.id.emailET, mail);
        type(activity, R.id.passwordET, password);
        activity.findViewById(R.id.signBtn).performClick();
    }

    @Test
    public void signsInWithEmailThenStoresProfileAndFirstPageOfRuns() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        LoginFlow.seedAccount(intro, email, "Ann");
        // Leaves one run on the server and the session cleared, so the sign-in below starts signed
        // out.
        addRunOnServer(intro);

        intro.findViewById(R.id.loginBtn).performClick();
        // Kept so the result below can be delivered against the same intent.
        Intent toSignIn = shadowOf(intro).getNextStartedActivity();
        SignInActivity activity = signIn(toSignIn);
        submit(activity, email, PASSWORD);
        until(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(email, SPManager.getString(activity, "email"));
        assertNotNull(SPManager.getString(activity, "token"));
        BiibDBAdapter db = BaseApplication.getDbAdapter().open();
        ArrayList<Run> runs = db.getAllRun();
        db.close();
        assertEquals(1, runs.size());
        // The 5.0 distance is the one sent in addActivityMetric, which shows the first page of
        // runs was fetched and stored.
        assertEquals(5.0f, runs.get(0).distance, 0.001f);

        shadowOf(intro).receiveResult(toSignIn, Activity.RESULT_OK, null);
        // With RESULT_OK the intro screen goes on to MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }

    /** One run with its metric on the server, added by the app's own calls under the user's session. */
    private void addRunOnServer(Activity context) {
        // Signs in through ApiProvider directly; the following calls run under the session this
        // creates.
        AtomicBoolean signedIn = new AtomicBoolean();
        ApiProvider.getSharedInstance().signIn(context, email, PASSWORD, "email", LoginFlow.completion(signedIn));
        until(signedIn::get);
        AtomicReference<Activities> added = new AtomicReference<>();
        ApiProvider.getSharedInstance().addActivity(context, false, "", "basic_run", "2024-05-01T07:00:00Z",
                "2024-05-01T07:30:00Z", "", null, false, "sync-1", new ApiProvider.APICompletionActivities() {
                    @Override
                    public void onSuccess(Activities activities) {
                        added.set(activities);
                    }

                    // Any failure ends the test at once instead of leaving until to wait for a
                    // result that never comes.
                    @Override
                    public void onFailure(Boolean isFailure, Integer statusCode, String message) {
                        throw new AssertionError(message);
                    }
                });
        until(() -> added.get() != null);
        AtomicBoolean metric = new AtomicBoolean();
        // The metric is tied to the activity just created through the id the server returned; the
        // same sync id links the two calls.
        ApiProvider.getSharedInstance().addActivityMetric(context, false, String.valueOf(added.get().activitySummaryData.id),
                "00:30:00", 5.0f, 300, 6.0f, "sync-1", LoginFlow.completion(metric));
        until(metric::get);
        // Leaves nobody signed in, so the run can only reach the device through the sign-in under
        // test.
        SessionManager.getSharedInstance().clear(context);
    }

    @Test
    public void refusesEmptyOrInvalidFieldsAndAWrongPassword() {
        SignInActivity activity = signIn(null);
        LoginFlow.seedAccount(activity, email, "Ann");

        // The three field checks give their alerts synchronously, with no waiting, so they are
        // decided before any request.
        submit(activity, "", PASSWORD);
        assertEquals(activity.getString(R.string.error_email), alertMessage());
        submit(activity, "not-an-email", PASSWORD);
        assertEquals(activity.getString(R.string.error_email_format), alertMessage());
        submit(activity, email, "");
        assertEquals(activity.getString(R.string.error_password), alertMessage());

        // Only the wrong password reaches the server, so this case waits for the server's message.
        submit(activity, email, "wrong-password");
        until(() -> alertMessage().contains("password is invalid"));
        assertFalse(activity.isFinishing());
        // A refused sign-in stores no token.
        assertNull(SPManager.getString(activity, "token"));
    }

    @Test
    public void forgotPasswordRequestReachesServerAndTheResetHandsTheEmailBack() {
        SignInActivity activity = signIn(null);
        LoginFlow.seedAccount(activity, email, "Ann");

        activity.findViewById(R.id.forgotPasswordTV).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.emailET)).setText(email);
        dialog.findViewById(R.id.sendBtn).performClick();
        // Waits both for the server to hold a reset token for this address and for the dialog to
        // close.
        until(() -> StubServer.resetTokenFor(email) != null && !dialog.isShowing());
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(email, opened.getStringExtra(ForgetPasswordActivity.EMAIL_INTENT));

        // "I have a token": the reset screen opened for a result
        activity.findViewById(R.id.forgotPasswordTV).performClick();
        // The neutral button opens the reset screen for a result.
        ShadowDialog.getLatestDialog().findViewById(R.id.neutralBtn).performClick();
        Intent forResult = shadowOf(activity).getNextStartedActivity();
        ForgetPasswordActivity reset = Robolectric.buildActivity(ForgetPasswordActivity.class, forResult).setup().get();
        // Uses the token the server issued for the request made above.
        type(reset, R.id.tokenET, StubServer.resetTokenFor(email));
        type(reset, R.id.newPasswordET, "new-secret-2");
        type(reset, R.id.confirmPasswordET, "new-secret-2");
        reset.findViewById(R.id.changePasswordBtn).performClick();
        until(() -> alertMessage().equals(reset.getString(R.string.text_password_change_success)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(reset::isFinishing);

        // Cleared first, so the assertion after the result shows the address came back in the
        // reset screen's result intent.
        type(activity, R.id.emailET, "");
        shadowOf(activity).receiveResult(forResult, shadowOf(reset).getResultCode(), shadowOf(reset).getResultIntent());
        assertEquals(email, ((EditText) activity.findViewById(R.id.emailET)).getText().toString());
        // Signing in with the new password confirms the change took effect on the server.
        submit(activity, email, "new-secret-2");
        until(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void facebookButtonOpensTheSdkLoginAndItsAnswerReachesTheCallback() {
        SignInActivity activity = signIn(null);
        activity.findViewById(R.id.facebookBtn).performClick();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), login.getComponent().getClassName());

        // A cancelled SDK answer only shows a toast.
        shadowOf(activity).receiveResult(login, Activity.RESULT_CANCELED, null);
        assertEquals("Login Cancel", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutPlayServicesTheGoogleButtonIsHidden() {
        SignInActivity activity = signIn(null);
        // Without the PlayServices.Installed shadow used by the Google test, the button is hidden
        // and clicking it starts nothing.
        assertEquals(View.GONE, activity.googleBtn.getVisibility());
        activity.googleBtn.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void appleRedirectsFromTheWebViewReachSignInAndRegister() {
        SignInActivity activity = signIn(null);
        Session account = LoginFlow.seedAccount(activity, email, "Ann");
        String token = account.data.attributes.auth_token;
        // Values are encoded so the address's characters and the token stay intact inside a query
        // string.
        String query = "?id=" + account.data.id + "&email=" + Uri.encode(email) + "&auth_token=" + Uri.encode(token);
        RegisterSelectActivity select = Robolectric.buildActivity(RegisterSelectActivity.class).setup().get();
        select.findViewById(R.id.appleBtn).performClick();
        Intent registerPage = shadowOf(select).getNextStartedActivity();
        Intent registerCallback = followRedirect(registerPage, query);
        assertEquals("apple", registerCallback.getStringExtra("extra_register"));
        // Cleared so the sign-in half below starts signed out.
        SessionManager.getSharedInstance().clear(activity);

        activity.findViewById(R.id.appleBtn).performClick();
        Intent signInPage = shadowOf(activity).getNextStartedActivity();
        Intent callback = followRedirect(signInPage, query);
        assertEquals(IntroActivity.class.getName(), callback.getComponent().getClassName());
        // The token is stored by the redirect itself, before IntroActivity runs.
        assertEquals(token, SPManager.getString(activity, "token"));

        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, callback).setup().get();
        Intent toSignIn = shadowOf(intro).getNextStartedActivity();
        assertEquals("apple", toSignIn.getStringExtra("extra_signin"));
        SignInActivity continued = signIn(toSignIn);
        // The continued screen finishes with no fields typed.
        until(continued::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(continued).getResultCode());
    }

    @Test
    @Config(shadows = PlayServices.Installed.class)
    public void googleAccountFromThePickerSignsInAndOpensProfileCreation() throws Exception {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        intro.findViewById(R.id.loginBtn).performClick();
        Intent toSignIn = shadowOf(intro).getNextStartedActivity();
        SignInActivity activity = signIn(toSignIn);
        activity.googleBtn.performClick();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        // The picker's answer as its SignInHubActivity hands it back; the account in the library's own JSON form
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"id\":\"" + email + "\",\"tokenId\":\"id-token\",\"displayName\":\"Ann\",\"email\":\""
                + email + "\",\"expirationTime\":\"" + Long.MAX_VALUE + "\",\"obfuscatedIdentifier\":\"o\",\"grantedScopes\":[]}");
        // Hands the account back under the extras keys the picker result uses, with a success
        // status.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
        until(activity::isFinishing);
        assertNotNull(SPManager.getString(activity, "token"));

        shadowOf(intro).receiveResult(toSignIn, shadowOf(activity).getResultCode(), null);
        // Unlike the email test, where the account was seeded first and MainActivity opened, this
        // path goes to CreateProfileActivity.
        assertEquals(CreateProfileActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void appleSignInLinkOnAnyOtherPageSignsNobodyIn() {
        SignInActivity activity = signIn(null);
        Session account = LoginFlow.seedAccount(activity, email, "Ann");
        // This URL has no mobile_redirect_uri, so handleUrl's redirect is null and
        // DeeplinkUtil.getIntent receives false.
        HTMLActivity news = Robolectric.buildActivity(HTMLActivity.class, HTMLActivity.newIntent(activity, "News", "https://news.example/1")).setup().get();
        WebView webView = news.findViewById(R.id.webView);
        // Called directly as if the page had navigated to an app-scheme link carrying a real
        // account's id and token.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "biib://deeplink-host.example/signin/apple?id="
                + account.data.id + "&email=" + Uri.encode(email) + "&auth_token=" + Uri.encode(account.data.attributes.auth_token));
        // The link only opens MainActivity; no token is stored.
        assertEquals(MainActivity.class.getName(), shadowOf(news).getNextStartedActivity().getComponent().getClassName());
        assertNull(SPManager.getString(activity, "token"));
    }

    @Test
    public void appleErrorRedirectShowsTheErrorOnSignInAndSignsNobodyIn() {
        SignInActivity activity = signIn(null);
        activity.findViewById(R.id.appleBtn).performClick();
        // The errors parameter replaces the account fields in the redirect.
        Intent callback = followRedirect(shadowOf(activity).getNextStartedActivity(), "?errors=" + Uri.encode("Sign in cancelled"));
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, callback).setup().get();
        SignInActivity continued = signIn(shadowOf(intro).getNextStartedActivity());
        assertEquals("Sign in cancelled", alertMessage());
        assertFalse(continued.isFinishing());
        assertNull(SPManager.getString(continued, "token"));
    }

    /** Opens the web page the screen asked for and lets it follow the page's redirect to its mobile_redirect_uri. */
    private Intent followRedirect(Intent page, String query) {
        HTMLActivity html = Robolectric.buildActivity(HTMLActivity.class, page).setup().get();
        WebView webView = html.findViewById(R.id.webView);
        // The page's address is the last URL loaded in onCreate, so its mobile_redirect_uri is the
        // one the calling screen put there.
        String redirect = Uri.parse(shadowOf(webView).getLastLoadedUrl()).getQueryParameter("mobile_redirect_uri");
        // Appending the query keeps the link starting with that redirect, so DeeplinkUtil is told
        // it may sign in; true comes back only for a non-web scheme, which shows the redirect is
        // an app link.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect + query));
        // Holds only when the calling screen opened the page with closeOnRedirect set.
        assertTrue(html.isFinishing());
        // The intent DeeplinkUtil built for the redirect.
        return shadowOf(html).getNextStartedActivity();
    }
}
