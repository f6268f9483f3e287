package com.solvelio.android.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvelio.android.TestServer;
import com.solvelio.android.adapter.BiibDBAdapter;
import com.solvelio.android.helper.Utilities;
import com.solvelio.android.model.Activities;
import com.solvelio.android.model.Run;
import com.solvelio.android.network.ApiProvider;
import com.solvelio.android.ui.base.BaseApplication;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/** Set-up shared by the sync and share tests: a signed-in user, a recorded run, the server's answers. */
public final class RunFixture {
    private RunFixture() {}

    /** Lets the main looper run until the condition holds (at most 10 s); true if it did. */
    public static boolean waitFor(BooleanSupplier condition) {
        // Each round advances the main looper 50 ms, checks, then parks 20 ms of real time so
        // replies on network threads can be posted.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return true;
            LockSupport.parkNanos(20_000_000L);
        }
        // One last check, so a condition met during the final park still counts.
        return condition.getAsBoolean();
    }

    /** Forgets what an earlier test left in the process-wide singletons: sticky events, the runs' database. */
    public static void reset() {
        EventBus.getDefault().removeAllStickyEvents();
        // The database is emptied after the events, so tests that count unsynced rows start from
        // zero.
        BaseApplication.getDbAdapter().deleteAllRun();
    }

    /** Signs a fresh account up and in through ApiProvider's own calls. */
    public static void signIn() {
        // Called for its effect; the returned URL is not used.
        TestServer.url();
        Activity context = Robolectric.buildActivity(Activity.class).setup().get();
        // A random address, so each test gets a new account on the shared server.
        String email = "runner-" + UUID.randomUUID() + "@example.com";
        AtomicInteger done = new AtomicInteger();
        // The same counter serves both calls: sign-up must reach 1 before sign-in is sent.
        ApiProvider.getSharedInstance().signUp(context, email, "secret123", "secret123", "email", count(done));
        assertTrue("signed up", waitFor(() -> done.get() == 1));
        ApiProvider.getSharedInstance().signIn(context, email, "secret123", "email", count(done));
        assertTrue("signed in", waitFor(() -> done.get() == 2));
    }

    private static ApiProvider.APICompletionGeneral count(AtomicInteger done) {
        return new ApiProvider.APICompletionGeneral() {
            @Override public void onSuccess() {
                done.incrementAndGet();
            }

            // A failure does not count, so it shows as the wait below timing out.
            @Override public void onFailure(Boolean failure, Integer code, String message) {
            }
        };
    }

    /** Points the app at a loopback port that nothing listens on; returns the server's URL for {@link #serverBack}. */
    public static String serverDown() throws Exception {
        ApiProvider api = ApiProvider.getSharedInstance();
        String serverUrl = api.BASE_URL;
        // Port 0 lets the system pick a free port; the socket closes at the end of the try, so
        // nothing listens and connections are refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            api.BASE_URL = "http://127.0.0.1:" + socket.getLocalPort() + "/api/v1/";
        }
        // Reset after every BASE_URL change; serverBack does the same.
        api.setNeuPlusApi(null);
        return serverUrl;
    }

    /**
     * Takes the URL returned by serverDown.
     */
    public static void serverBack(String serverUrl) {
        ApiProvider.getSharedInstance().BASE_URL = serverUrl;
        ApiProvider.getSharedInstance().setNeuPlusApi(null);
    }

    /** A finished run stored as RunService stores it: run row, one path point a minute, end, metric. */
    public static Run recordRun(long startMillis, int points, float distanceKm) {
        BiibDBAdapter db = BaseApplication.getDbAdapter();
        int runId = (int) db.createRun(Utilities.formatDate(startMillis), "basic_run");
        for (int i = 0; i < points; i++) {
            // Each point is one minute after the last, with both coordinates stepping by 0.001.
            db.createPath(runId, startMillis + i * 60_000L, 13.75 + i * 0.001, 100.50 + i * 0.001, 0f, i * 100f, 10.0 + i, 6.0f, 0);
        }
        // One minute per point: 5 points give 300,000 ms.
        long duration = points * 60_000L;
        db.updateRun(runId, Utilities.formatDate(startMillis + duration), "");
        db.updateRunMetric(runId, Utilities.convertDuration(duration, true), distanceKm,
                Utilities.calculateCaloriesBurnt(distanceKm), Utilities.calculateAveragePace(duration, distanceKm));
        // Read back, so the caller gets the row as the database holds it.
        return db.getLastRecord();
    }

    /** A run that another device uploaded (activity and metric); returns its id on the server. */
    public static int serverRun(long startMillis, float distanceKm) {
        Activity context = Robolectric.buildActivity(Activity.class).setup().get();
        // The same token goes with the activity and its metric.
        String token = UUID.randomUUID().toString();
        AtomicInteger id = new AtomicInteger();
        ApiProvider.getSharedInstance().addActivity(context, false, "", "basic_run", Utilities.formatDate(startMillis),
                Utilities.formatDate(startMillis + 1800_000L), "", "", false, token,
                new ApiProvider.APICompletionActivities() {
                    @Override public void onSuccess(Activities activities) {
                        id.set(activities.activitySummaryData.id);
                    }

                    @Override public void onFailure(Boolean failure, Integer code, String message) {
                    }
                });
        // The id is only set on success, so above 0 means uploaded.
        assertTrue("activity uploaded", waitFor(() -> id.get() > 0));
        AtomicInteger metric = new AtomicInteger();
        ApiProvider.getSharedInstance().addActivityMetric(context, false, String.valueOf(id.get()), "00:30:00.000",
                distanceKm, 100, 6.0f, token, count(metric));
        assertTrue("metric uploaded", waitFor(() -> metric.get() == 1));
        return id.get();
    }

    /** Waits for the app's multiple-choice list dialog, ticks the item with that text and confirms. */
    public static void pickInListDialog(String item) {
        // Waits for a showing AlertDialog with a list, not a plain message dialog.
        assertTrue("list dialog", waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Every row with that text is ticked; with no match nothing is ticked and the dialog
            // is still confirmed.
            if (item.equals(String.valueOf(list.getItemAtPosition(i)))) list.performItemClick(null, i, i);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** GET under /api/v1/ on the stand-in server as the signed-in user: the status, then the body. */
    public static String[] get(Context context, String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(TestServer.url() + "/api/v1/" + path).openConnection();
        connection.setRequestProperty("Authorization", ApiProvider.Authorization(context));
        int status = connection.getResponseCode();
        // HttpURLConnection throws from getInputStream on 4xx and 5xx, so error bodies are read
        // from the error stream; a missing stream gives "".
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        return new String[]{String.valueOf(status), in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8)};
    }

    public static JsonObject json(Context context, String path) throws Exception {
        String[] answer = get(context, path);
        // The body is the assertion message, so a failure shows the server's answer.
        assertEquals(answer[1], "200", answer[0]);
        return JsonParser.parseString(answer[1]).getAsJsonObject();
    }

    /** The distance the server counts for the user in an event, from the runs put into it. */
    public static double completedDistance(Context context, int eventId) throws Exception {
        return json(context, "me/events/" + eventId + "/event_membership").getAsJsonObject("data")
                .getAsJsonObject("attributes").get("completed_distance").getAsDouble();
    }
}
