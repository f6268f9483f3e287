package com.solvelio.android.events;


import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.solvelio.android.TestServer;
import com.solvelio.android.network.ApiProvider;
import com.solvelio.stubserver.StubServer;


import java.lang.reflect.Field;
import java.net.URI;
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
        // A random email gives every test its own new account on the shared server.
        return TestServer.newUser("runner-" + UUID.randomUUID() + "@example.com", firstName, lastName, "1990-01-01", "UTC");
    }

    public static ApiProvider.APICompletionGeneral completion(boolean[] done, int index) {
        return TestServer.completion(done, index);
    }

    public static void waitFor(BooleanSupplier condition) {
        TestServer.waitFor(condition);
    }

    /** The view under root that shows exactly this text, or null. */
    public static TextView findText(View root, String text) {
        // The match is exact and depth-first; the first view in child order wins.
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
            // The refresh listener is only kept in this private field, so reflection is the way to
            // reach it.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            // setRefreshing(true) does not call the listener, so the spinner is set by hand before
            // onRefresh. Callers then wait for isRefreshing to turn false.
            layout.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the action with the stand-in server stopped, then starts it again on its port (empty, as it starts). */
    public static void withServerDown(Runnable action) {
        // The port is read before stopping, so the server comes back at the same address the app
        // uses.
        int port = URI.create(TestServer.url()).getPort();
        StubServer.stop();
        try {
            action.run();
        } finally {
            // The server restarts even if the action throws. The data made before is gone.
            StubServer.start(port);
        }
    }

}
