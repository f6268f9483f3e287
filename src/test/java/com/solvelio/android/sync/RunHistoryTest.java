/*
 * Exercises the run history screen against the server. It merges runs uploaded elsewhere into the
 * local database, syncs unsynced local runs after the event-choice dialog, and lists runs newest
 * first with a header before each month. Further tests cover a version 8 database, a retry after a
 * failed pass, opening and deleting a run through the details screen, and the older
 * RunHistoryAdapter.
 */
package com.solvelio.android.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.solvelio.android.R;
import com.solvelio.android.adapter.BiibDBAdapter;
import com.solvelio.android.adapter.RunHistoryAdapter;
import com.solvelio.android.event.RunEvent;
import com.solvelio.android.helper.Utilities;
import com.solvelio.android.item.RunHistoryHeaderItem;
import com.solvelio.android.item.RunHistoryItem;
import com.solvelio.android.model.Run;
import com.solvelio.android.ui.base.BaseApplication;
import com.solvelio.android.ui.run.RunDetailsActivity;
import com.solvelio.android.ui.run.RunHistoryActivity;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Job 8: the run history merges the server's runs, lists them by month, syncs the unsynced ones. */
@RunWith(RobolectricTestRunner.class)
public class RunHistoryTest {
    private static final long DAY = 24 * 3600_000L;
    private BiibDBAdapter db;

    @Before
    public void setUp() {
        RunFixture.reset();
        RunFixture.signIn();
        db = BaseApplication.getDbAdapter();
    }

    /**
     * Looked up on each call, so a wait always sees whatever adapter the list holds at that
     * moment.
     */
    private static FlexibleAdapter<?> adapterOf(RunHistoryActivity history) {
        return (FlexibleAdapter<?>) ((RecyclerView) history.findViewById(R.id.rcv_runhistory_container)).getAdapter();
    }

    @Test
    public void historyListsRunsByMonthAndSyncsTheUnsyncedOnes() throws Exception {
        // Uploaded as another device would, 100 days back with 3.0 km, so the history has to fetch
        // this run and store it.
        int serverId = RunFixture.serverRun(System.currentTimeMillis() - 100 * DAY, 3.0f);
        // Runs the service discarded as too short keep the local run ids ahead of the achievement ids.
        for (int i = 0; i < 3; i++) {
            // Each run is created and deleted at once, using up three local ids.
            db.deleteRun((int) db.createRun(Utilities.formatDate(System.currentTimeMillis()), "basic_run"));
        }
        // The recent 1.0 km run, the only one expected to count for the chosen event.
        RunFixture.recordRun(System.currentTimeMillis() - 3600_000L, 4, 1.0f);
        // Outside every event: the sync stores a placeholder achievement as already synced.
        RunFixture.recordRun(System.currentTimeMillis() - 45 * DAY, 4, 2.0f);

        RunHistoryActivity history = Robolectric.buildActivity(RunHistoryActivity.class).setup().get();
        View banner = history.findViewById(R.id.rl_runhistory_unsync);
        // Shown because two local runs are unsynced.
        assertEquals(View.VISIBLE, banner.getVisibility());

        RunFixture.pickInListDialog("City 50K Month");
        assertTrue(RunFixture.waitFor(() -> banner.getVisibility() == View.GONE));
        assertTrue(db.getAllUnsync().isEmpty());
        assertEquals(history.getString(R.string.dlg_unsync_activities_success),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // Event 1 gains only the recent run's 1.0 km.
        assertEquals(1.0, RunFixture.completedDistance(history, 1), 0.001);

        // The three runs lie now, 45 days back and 100 days back, each pair more than 31 days
        // apart, so they fall in three months. That gives six items alternating header and run.
        assertTrue(RunFixture.waitFor(() -> adapterOf(history).getItemCount() == 6));
        List<Float> distances = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            Object item = adapterOf(history).getItem(i);
            assertEquals(i % 2 == 0 ? RunHistoryHeaderItem.class : RunHistoryItem.class, item.getClass());
            if (item instanceof RunHistoryItem) distances.add(((RunHistoryItem) item).getRun().distance);
        }
        // Newest first: 1.0 km from today, 2.0 km from 45 days back, 3.0 km from 100 days back.
        assertEquals(List.of(1.0f, 2.0f, 3.0f), distances);
        // The server's run is now stored locally under its server id.
        assertEquals(3.0f, db.getRunByRunId(serverId).distance, 0.001f);
    }

    @Test
    public void historyOpensAfterAnUpgradeFromAVersion8Database() throws Exception {
        // The adapter's SQLite connection is private, so reflection reads it to find the file
        // path.
        Field connection = BiibDBAdapter.class.getDeclaredField("db");
        connection.setAccessible(true);
        String path = ((SQLiteDatabase) connection.get(db)).getPath();
        // Closed so the raw connection below can change the file without the adapter's open
        // handle.
        db.close();
        SQLiteDatabase old = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        // Version 8 had neither the achievement nor the step table.
        old.execSQL("DROP TABLE AchievementTable");
        old.execSQL("DROP TABLE StepTable");
        // With both tables dropped and the version set back to 8, the rest of the test passes only
        // if the database is brought back up from version 8 with those tables.
        old.setVersion(8);
        old.close();
        RunFixture.recordRun(System.currentTimeMillis() - 3600_000L, 4, 1.0f);

        RunHistoryActivity history = Robolectric.buildActivity(RunHistoryActivity.class).setup().get();
        RunFixture.pickInListDialog("City 50K Month");
        assertTrue(RunFixture.waitFor(() -> db.getAllUnsync().isEmpty()));
        // One header and one run.
        assertTrue(RunFixture.waitFor(() -> adapterOf(history).getItemCount() == 2));
    }

    @Test
    public void aRetryAfterAFailedPassSendsTheRouteOnce() throws Exception {
        RunFixture.recordRun(System.currentTimeMillis() - 3600_000L, 4, 1.0f);
        // The first pass goes to a closed loopback port.
        String serverUrl = RunFixture.serverDown();
        try {
            Robolectric.buildActivity(RunHistoryActivity.class).setup();
            assertTrue(RunFixture.waitFor(() -> ShadowDialog.getLatestDialog() != null && message(ShadowDialog.getLatestDialog())
                    .equals(BaseApplication.getContext().getString(R.string.dlg_unsync_activities_failure))));
        } finally {
            // Restored before the retry, so the retry reaches the server.
            RunFixture.serverBack(serverUrl);
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Once the failure dialog is dismissed, the retry asks for the event again.
        RunFixture.pickInListDialog("City 50K Month");
        assertTrue(RunFixture.waitFor(() -> db.getAllUnsync().isEmpty()));
        JsonObject gps = RunFixture.json(BaseApplication.getContext(), "me/activities/" + db.getLastRecord().run_id + "/gps_infos")
                .getAsJsonArray("data").get(0).getAsJsonObject().getAsJsonObject("attributes");
        // Four path points give four pace values, the count for a single upload of the route.
        assertEquals(4, gps.getAsJsonArray("pace").size());
    }

    /**
     * Returns "" when the dialog has no message view, such as a list dialog, so the wait above can
     * test any dialog until the failure one appears.
     */
    private static String message(android.app.Dialog dialog) {
        TextView text = dialog.findViewById(android.R.id.message);
        return text == null ? "" : text.getText().toString();
    }

    @Test
    public void runOpensFromTheHistoryAndIsDeletedOnBothSides() throws Exception {
        // Only a server run exists, 2 days old with 4.5 km. Nothing local is unsynced, so the
        // banner stays hidden.
        int serverId = RunFixture.serverRun(System.currentTimeMillis() - 2 * DAY, 4.5f);
        RunHistoryActivity history = Robolectric.buildActivity(RunHistoryActivity.class).setup().get();
        RecyclerView list = history.findViewById(R.id.rcv_runhistory_container);
        // Two children: the month header and the run.
        assertTrue(RunFixture.waitFor(() -> list.getChildCount() == 2));
        assertEquals(View.GONE, history.findViewById(R.id.rl_runhistory_unsync).getVisibility());

        // Child 1 is the run row. Under Robolectric the tap only records the next intent, which
        // the test then launches itself.
        list.getChildAt(1).performClick();
        Intent next = shadowOf(history).getNextStartedActivity();
        ActivityController<RunDetailsActivity> controller = Robolectric.buildActivity(RunDetailsActivity.class, next).setup();
        // The run is kept in the saved state when the screen is made again.
        controller.recreate();
        RunDetailsActivity details = controller.get();
        // The expected text is built with the same conversion helper rather than a fixed string.
        assertEquals(Utilities.distanceUnitConversion(details, 4.5f, true, true),
                ((TextView) details.findViewById(R.id.distanceRunTV)).getText().toString());
        assertTrue(((TextView) details.findViewById(R.id.runTypeTV)).getText().toString().endsWith("#" + serverId));

        // Deleting asks for confirmation; its positive button goes ahead.
        details.findViewById(R.id.deleteRunBtn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(RunFixture.waitFor(details::isFinishing));
        // The run is gone on both sides: the server answers 404 and the local database has no row
        // for it.
        assertEquals("404", RunFixture.get(details, "me/activities/" + serverId)[0]);
        assertNull(db.getRunByRunId(serverId));
        assertEquals(1, adapterOf(history).getItemCount());
    }

    @Test
    public void oldHistoryAdapterHandsTheTappedRunToItsDetails() {
        Run run = RunFixture.recordRun(System.currentTimeMillis() - 3600_000L, 2, 0.3f);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(host);
        list.setLayoutManager(new LinearLayoutManager(host));
        list.setAdapter(new RunHistoryAdapter(host, new ArrayList<>(List.of(run))));
        // The list has to be attached to the window to be laid out. waitFor then idles the looper
        // until the single row exists.
        host.setContentView(list);
        assertTrue(RunFixture.waitFor(() -> list.getChildCount() == 1));

        list.getChildAt(0).performClick();
        assertEquals(RunDetailsActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        // The run reaches the details screen as a sticky RunEvent, compared with equals against
        // the stored run.
        assertEquals(run, EventBus.getDefault().getStickyEvent(RunEvent.class).getRun());
    }
}
