package com.solvelio.android.ui.login;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.facebook.internal.FacebookInitProvider;
import com.solvelio.android.TestServer;
import com.solvelio.android.model.Session;
import com.solvelio.android.model.SessionManager;
import com.solvelio.android.network.ApiProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/** Test support for the sign-in and registration screens: waiting on server answers, reading alerts, seeding accounts. */
final class LoginFlow {
    static final String PASSWORD = "secret-pass1";

    private LoginFlow() {}

    /**
     * The stand-in server, and the Facebook SDK's init provider from the manifest: Android installs manifest
     * providers at process start, Robolectric does not.
     */
    static void startApp() {
        TestServer.url();
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.solvelio.android.FacebookInitProvider");
    }

    static String newEmail() {
        // 8 characters of a random UUID, so each test uses a new address.
        return "user-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
    }

    /** Runs the main looper until the condition holds; Retrofit answers arrive from OkHttp's threads. */
    static void until(BooleanSupplier condition) {
        // Unlike RunFixture.waitFor, a timeout fails at once, with the showing alert in the
        // message to tell why.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out; alert: " + alertMessage(), System.currentTimeMillis() < end);
            // Runs what is due on the main looper; the sleep below lets OkHttp threads post their
            // replies.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The message of the latest dialog that is showing, or "". */
    static String alertMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return "";
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /** Taps the row at position of the popup menu that is showing. */
    static void pickFromPopup(int position) {
        // Lets the tap that opens the popup take effect first.
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View content = popup.getContentView();
        while (!(content instanceof ListView)) content = ((ViewGroup) content).getChildAt(0);
        ((ListView) content).performItemClick(null, position, position);
    }

    /** Sets a date in the latest date dialog and confirms it. */
    static void pickDate(int year, int month, int day) {
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the date listener before the caller checks its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** An account on the server made through the app's own calls, with a profile when firstName is given; no local session is left. */
    static Session seedAccount(Activity context, String email, String firstName) {
        AtomicBoolean done = new AtomicBoolean();
        ApiProvider.getSharedInstance().signUp(context, email, PASSWORD, PASSWORD, "email", completion(done));
        until(done::get);
        if (firstName != null) {
            done.set(false);
            ApiProvider.getSharedInstance().createUserProfile(context, false, firstName, "", "", "", "", "",
                    "female", "1991-02-03", "", "170", "60", "Europe/Paris", completion(done));
            until(done::get);
        }
        // Read before clearing, so the caller keeps the session while the app has none.
        Session session = SessionManager.getSharedInstance().currentSession;
        SessionManager.getSharedInstance().clear(context);
        return session;
    }

    static ApiProvider.APICompletionGeneral completion(AtomicBoolean done) {
        return new ApiProvider.APICompletionGeneral() {
            @Override
            public void onSuccess() {
                done.set(true);
            }

            @Override
            public void onFailure(Boolean isFailure, Integer statusCode, String message) {
                // A failed call fails the test at once instead of leaving until() to time out.
                throw new AssertionError("call failed: " + statusCode + " " + message);
            }
        };
    }
}
