/*
 * Drives the run details screen through syncing a locally recorded run. RunFixture stores the run,
 * and open posts it as a sticky RunEvent for the screen. The test answers the event-choice dialog,
 * then waits until the database has no unsynced rows. Results are read back from the server's
 * activity, GPS and event-membership endpoints, including a pass where the server is unreachable
 * and the sync is retried from the failure banner.
 */
package com.solvelio.android.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.solvelio.android.R;
import com.solvelio.android.adapter.BiibDBAdapter;
import com.solvelio.android.event.RunEvent;
import com.solvelio.android.helper.Utilities;
import com.solvelio.android.model.Run;
import com.solvelio.android.ui.base.BaseApplication;
import com.solvelio.android.ui.run.RunDetailsActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 7: a run recorded offline syncs with the server from its details screen. */
@RunWith(RobolectricTestRunner.class)
public class RunDetailsSyncTest {
    private BiibDBAdapter db;

    @Before
    public void setUp() {
        // Clears sticky events and stored runs left by earlier tests, then signs up a fresh
        // account, so the unsynced count starts at zero.
        RunFixture.reset();
        RunFixture.signIn();
        db = BaseApplication.getDbAdapter();
    }

    private RunDetailsActivity open(Run run) {
        // As RunService hands a finished run on.
        EventBus.getDefault().postSticky(new RunEvent(run));
        // Posted before building, so the event is already there when the screen is set up.
        return Robolectric.buildActivity(RunDetailsActivity.class).setup().get();
    }

    @Test
    public void recordedRunSyncsActivityMetricGpsAndChosenAchievement() throws Exception {
        // Started an hour ago, with 5 path points a minute apart and 1.2 km. The server should end
        // up with one pace value per point.
        Run run = RunFixture.recordRun(System.currentTimeMillis() - 3600_000L, 5, 1.2f);
        assertEquals(1, db.getAllUnsync().size());

        RunDetailsActivity details = open(run);
        // Three joined run events hold the run's start: the app asks which ones it counts for.
        RunFixture.pickInListDialog("City 50K Month");
        // The sync counts as done once no local row is unsynced. waitFor idles the main looper in
        // 50 ms steps for up to 10 s.
        assertTrue(RunFixture.waitFor(() -> db.getAllUnsync().isEmpty()));

        Run synced = db.getLastRecord();
        assertTrue(synced.run_id > 0);
        assertTrue(((TextView) details.findViewById(R.id.runTypeTV)).getText().toString().endsWith("#" + synced.run_id));
        assertEquals(View.GONE, details.findViewById(R.id.rl_rundetails_syncfailed).getVisibility());

        JsonObject activity = RunFixture.json(details, "me/activities/" + synced.run_id + "?include=activity_metric");
        assertEquals(1.2, activity.getAsJsonArray("included").get(0).getAsJsonObject()
                .getAsJsonObject("attributes").get("distance").getAsDouble(), 0.001);
        JsonObject gps = RunFixture.json(details, "me/activities/" + synced.run_id + "/gps_infos")
                .getAsJsonArray("data").get(0).getAsJsonObject().getAsJsonObject("attributes");
        assertEquals(5, gps.getAsJsonArray("pace").size());
        // Only the chosen event gains the 1.2 km; event 3 gets nothing.
        assertEquals(1.2, RunFixture.completedDistance(details, 1), 0.001);
        assertEquals(0, RunFixture.completedDistance(details, 3), 0.001);
    }

    @Test
    public void runCountedForNoneOfItsEventsSyncsWithoutAskingAgain() throws Exception {
        // A run of 0.8 km over 3 points. Picking "none of them" still syncs it, and event 1 gains
        // nothing.
        Run run = RunFixture.recordRun(System.currentTimeMillis() - 3600_000L, 3, 0.8f);
        RunDetailsActivity details = open(run);
        RunFixture.pickInListDialog("none of them");
        assertTrue(RunFixture.waitFor(() -> db.getAllUnsync().isEmpty()));
        assertEquals(0, RunFixture.completedDistance(details, 1), 0.001);
    }

    @Test
    public void paceSecondsRoundedUpToAMinuteCarryIntoTheMinutes() {
        // 5.99 minutes is 5 minutes and about 59.4 seconds. Rounded to 60 seconds, that carries
        // into the minutes, giving 6:00 rather than 5:60.
        assertEquals("6:00", Utilities.decimalToTime(5.99f, false));
    }

    @Test
    public void syncWhileServerIsDownShowsErrorAndRetriesFromTheBanner() throws Exception {
        Run run = RunFixture.recordRun(System.currentTimeMillis() - 3600_000L, 3, 0.5f);
        // Points the API at a loopback port that was opened and closed again, so nothing answers.
        // It returns the earlier base URL for restoring.
        String serverUrl = RunFixture.serverDown();
        View banner;
        try {
            RunDetailsActivity details = open(run);
            banner = details.findViewById(R.id.rl_rundetails_syncfailed);
            assertTrue(RunFixture.waitFor(() -> banner.getVisibility() == View.VISIBLE));
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.mds_connection_error_not_synced),
                    ShadowToast.getTextOfLatestToast());
            assertEquals(1, db.getAllUnsync().size());
        } finally {
            RunFixture.serverBack(serverUrl);
        }

        // Tapping the failure banner retries the sync, which asks for the event again.
        banner.performClick();
        RunFixture.pickInListDialog("Team Relay 200K");
        assertTrue(RunFixture.waitFor(() -> db.getAllUnsync().isEmpty()));
        assertEquals(View.GONE, banner.getVisibility());
        // The banner's context is the details screen. Event 3 now holds the run's 0.5 km.
        assertEquals(0.5, RunFixture.completedDistance(banner.getContext(), 3), 0.001);
    }
}
