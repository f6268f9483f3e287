package com.solvelio.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.solvelio.android.network.ApiProvider;
import com.solvelio.stubserver.StubServer;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts the stand-in back end once for the whole test run and points the app at it through the
 * solvelio.server.url setting. Call it before the app's first ApiProvider call (in @Before).
 */
public final class TestServer {
    private TestServer() {}

    /**
     * Synchronized, and the property doubles as the started flag, so the server starts once per
     * JVM. A URL already set from outside is used as it is, and no stub starts.
     */
    public static synchronized String url() {
        String url = System.getProperty("solvelio.server.url");
        if (url == null) {
            url = StubServer.start();
            System.setProperty("solvelio.server.url", url);
        }
        return url;
    }

    /** Signs a new account up (which signs it in) and creates its profile through ApiProvider's own calls;
     * returns the activity used as the calls' context. */
    public static Activity newUser(String email, String firstName, String lastName, String birthDate, String timezone) {
        url();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // One flag for each call, set by its completion.
        boolean[] done = new boolean[2];
        // The password and its confirmation are the same fixed value, so sign-up validation
        // passes.
        ApiProvider.getSharedInstance().signUp(host, email, "secret123", "secret123", "email", completion(done, 0));
        waitFor(() -> done[0]);
        ApiProvider.getSharedInstance().createUserProfile(host, false, firstName, lastName, "", "", "", "",
                "female", birthDate, "", "170", "60", timezone, completion(done, 1));
        waitFor(() -> done[1]);
        return host;
    }

    /** A call's completion that sets done[index] on success and fails the test on failure. */
    public static ApiProvider.APICompletionGeneral completion(boolean[] done, int index) {
        return new ApiProvider.APICompletionGeneral() {
            @Override
            public void onSuccess() {
                done[index] = true;
            }

            @Override
            public void onFailure(Boolean failure, Integer statusCode, String message) {
                // Throwing here fails the test. The callback runs on the main looper that waitFor
                // drives from the test thread.
                throw new AssertionError(statusCode + " " + message);
            }
        };
    }

    /** Lets the main looper run until the condition holds (Retrofit answers post back to it), at most 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is checked after the condition, so an answer that lands at the last moment
        // still passes.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Idles 20 ms of looper time, then sleeps 20 ms of real time so background threads can
            // finish and post their answers back.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interruption is turned into a test failure rather than ignored.
                throw new AssertionError(e);
            }
        }
    }
}
