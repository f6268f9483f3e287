package com.solvelio.android.settings;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.solvelio.android.TestServer;
import com.solvelio.android.network.ApiProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test helper: a fresh account signed up and in through ApiProvider, and a bounded wait on the main looper. */
public final class SignedIn {
    /**
     * Used for both password fields at sign-up. Public so tests can sign in again with it.
     */
    public static final String PASSWORD = "first-pass1";

    private SignedIn() {}

    /** Signs a new account up and in and gives it a complete profile; returns its email. */
    public static String user() {
        TestServer.url();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // nanoTime makes every email unique, so repeated sign-ups on the same server never
        // collide.
        String email = "settings-" + System.nanoTime() + "@example.com";
        ApiProvider api = ApiProvider.getSharedInstance();
        Result signUp = new Result();
        // Each call must finish before the next: sign-in needs the account and the profile needs
        // the session.
        api.signUp(host, email, PASSWORD, PASSWORD, "email", signUp);
        waitFor(() -> signUp.done);
        Result signIn = new Result();
        api.signIn(host, email, PASSWORD, "email", signIn);
        waitFor(() -> signIn.done);
        Result profile = new Result();
        api.createUserProfile(host, false, "Ann", "Runner", "", "", "", "", "female", "1990-01-01", "",
                "170", "60", "UTC", profile);
        waitFor(() -> profile.done);
        // A failure still sets done, so the waits end and this assertion reports which flow
        // failed.
        assertTrue(signUp.ok && signIn.ok && profile.ok);
        host.finish();
        return email;
    }

    /** Lets the main looper run until the condition holds, at most 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        // 200 rounds of 50 ms give at most 10 s. Each round advances the looper clock and also
        // sleeps in real time.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                // The real sleep lets network threads deliver answers that idleFor alone would
                // never produce.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the loop goes on with its remaining rounds.
                Thread.currentThread().interrupt();
            }
        }
        // Runs whatever was posted after the last check, then checks once more.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not met within 10 s", condition.getAsBoolean());
    }

    /** The message of the dialog shown last. */
    public static String dialogMessage() {
        // android.R.id.message is the standard message view of an AlertDialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Taps a button of the AlertDialog shown last. */
    public static void clickDialog(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Idling runs the handlers the click posted before the caller checks their effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A GET on the stand-in server; returns the body (empty on an error status). */
    public static String get(String path, String authorization) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(TestServer.url() + path).openConnection();
        if (authorization != null) {
            connection.setRequestProperty("Authorization", authorization);
        }
        // getInputStream would throw on an error status, so any status of 400 or above gives ""
        // instead.
        if (connection.getResponseCode() >= 400) {
            return "";
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The stand-in server's answer status to a sign-in (POST session) with this email and password. */
    public static int signInStatus(String email, String password) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(TestServer.url() + "/api/v1/session").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        // The email and password are pasted into the JSON unescaped, so they must hold no quotes
        // or backslashes.
        String body = "{\"data\":{\"type\":\"sessions\",\"attributes\":{\"email\":\"" + email
                + "\",\"password\":\"" + password + "\"}}}";
        connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        // Asking for the status sends the request. The body is never read.
        return connection.getResponseCode();
    }

    /**
     * done is set on both paths and ok only on success, so waits end either way.
     */
    private static final class Result implements ApiProvider.APICompletionGeneral {
        boolean done;
        boolean ok;

        @Override
        public void onSuccess() {
            done = true;
            ok = true;
        }

        @Override
        public void onFailure(Boolean isFailure, Integer statusCode, String message) {
            done = true;
        }
    }
}
