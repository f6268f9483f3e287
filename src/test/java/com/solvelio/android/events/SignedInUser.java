package com.solvelio.android.events;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.solvelio.android.TestServer;
import com.solvelio.android.network.ApiProvider;
import com.solvelio.stubserver.StubServer;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.net.URI;
import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Test support for the events and news tests: a fresh account on the stand-in server, signed up and
 * given a profile through ApiProvider's own calls, and small waits and lookups.
 */
public final class SignedInUser {
    private SignedInUser() {}

    /** Signs up a new account and creates its profile; returns the activity used as the calls' context. */
    public static Activity create(String firstName, String lastName) {
        TestServer.url();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        String email = "runner-" + UUID.randomUUID() + "@example.com";
        boolean[] done = new boolean[2];
        ApiProvider.getSharedInstance().signUp(host, email, "secret123", "secret123", "email", completion(done, 0));
        waitFor(() -> done[0]);
        ApiProvider.getSharedInstance().createUserProfile(host, false, firstName, lastName, "", "", "", "",
                "female", "1990-01-01", "", "170", "60", "UTC", completion(done, 1));
        waitFor(() -> done[1]);
        return host;
    }

    public static ApiProvider.APICompletionGeneral completion(boolean[] done, int index) {
        return new ApiProvider.APICompletionGeneral() {
            @Override
            public void onSuccess() {
                done[index] = true;
            }

            @Override
            public void onFailure(Boolean failure, Integer statusCode, String message) {
                throw new AssertionError(statusCode + " " + message);
            }
        };
    }

    /** Lets the main looper run until the condition holds (Retrofit answers on OkHttp's threads), at most 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The view under root that shows exactly this text, or null. */
    public static TextView findText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Pulls the list down: runs the listener that the layout's swipe gesture calls. */
    public static void pullToRefresh(SwipeRefreshLayout layout) {
        try {
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            layout.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the action with the stand-in server stopped, then starts it again on its port (empty, as it starts). */
    public static void withServerDown(Runnable action) {
        int port = URI.create(TestServer.url()).getPort();
        StubServer.stop();
        try {
            action.run();
        } finally {
            StubServer.start(port);
        }
    }

}
