package com.solvelio.android.main;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.internal.FacebookInitProvider;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvelio.android.TestServer;
import com.solvelio.android.helper.SPManager;
import com.solvelio.android.network.ApiProvider;
import com.solvelio.android.ui.base.BaseApplication;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** A fresh user signed up, signed in and with a complete profile, through ApiProvider's own calls. */
final class SignedIn {
    static final String PASSWORD = "secret123";
    static String email;

    private SignedIn() {}

    static void newUser() {
        // The server is reached first, before any provider or account is set up.
        TestServer.url();
        // Android installs the manifest's providers at process start, Robolectric does not.
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.solvelio.android.FacebookInitProvider");
        // Runs left in the local database by earlier tests would otherwise appear in this user's
        // graphs.
        BaseApplication.getDbAdapter().deleteAllRun();
        // A random address keeps every test's account new on a server shared by all tests.
        email = "runner-" + UUID.randomUUID() + "@example.com";
        TestServer.newUser(email, "Ann", "Runner", "1990-04-02", "Europe/Berlin").finish();
    }

    /** Runs the main looper until the condition holds (Retrofit answers post back to it); at most 10 s. */
    static void waitUntil(BooleanSupplier condition, String what) {
        // The deadline is measured on the real clock, because the server answers on real threads.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            // The condition is checked before each step, so a timeout names what was awaited.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // idleFor also moves the looper's clock forward, so delayed posts run as well.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                // The real sleep gives OkHttp's threads time to receive the answer.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // This runs whatever the answer posted after the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a dialog button; the dialog hands the click to its listener through the main looper. */
    static void click(android.widget.Button button) {
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A call to the stand-in server's API as the signed-in user; answers the JSON body, or null for an error. */
    static JsonObject api(String method, String path, String json) {
        // The token is the one the app saved when it signed in; the header pairs it with this
        // user's email.
        String auth = "Token token=" + SPManager.getString(BaseApplication.getContext(), "token") + ",email=" + email;
        return api(method, path, json, auth);
    }

    static JsonObject api(String method, String path, String json, String authorization) {
        // A null body is passed for GET, which must not carry one.
        RequestBody body = json == null ? null : RequestBody.create(MediaType.parse("application/json"), json);
        Request request = new Request.Builder().url(TestServer.url() + "/api/v1/" + path)
                .header("Authorization", authorization).method(method, body).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            String text = response.body().string();
            // Any non-2xx status gives null, whatever the body says.
            return response.isSuccessful() ? JsonParser.parseString(text).getAsJsonObject() : null;
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
