/*
 * Shows the user's runs from the local database, grouped under month headers. It also merges
 * server activities into that database and uploads runs that are not yet synced. onCreate posts a
 * first fetch, loads the unsynced runs and, if there are any, starts a chain that uploads them one
 * at a time. Each fetch writes new or fully synced server activities into the database, and
 * refresh then rebuilds the list from the database alone. EventBus events received between onStart
 * and onStop update the unsync banner and single list rows.
 */
package com.solvelio.android.ui.run;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.solvelio.android.R;
import com.solvelio.android.adapter.BiibDBAdapter;
import com.solvelio.android.event.ActivityUpdatedEvent;
import com.solvelio.android.event.SyncCompletedEvent;
import com.solvelio.android.helper.MDSUtilities;
import com.solvelio.android.helper.RunUtilsKt;
import com.solvelio.android.helper.SPManager;
import com.solvelio.android.helper.SyncingCompleted;
import com.solvelio.android.helper.Utilities;
import com.solvelio.android.item.RunHistoryHeaderItem;
import com.solvelio.android.item.RunHistoryItem;
import com.solvelio.android.model.Activities;
import com.solvelio.android.model.ActivityList;
import com.solvelio.android.model.Run;
import com.solvelio.android.model.RunPath;
import com.solvelio.android.network.ApiProvider;
import com.solvelio.android.ui.base.BaseActivity;
import com.solvelio.android.ui.base.BaseApplication;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

public class RunHistoryActivity extends BaseActivity {

    BiibDBAdapter biibDBAdapter;
    LinearLayoutManager linearLayoutManager;

    SwipeRefreshLayout srlRunHistory;
    TextView noRunHistoryTV;
    RecyclerView runHistoryRV;
    View unsyncedActivitiesBanner;

    /**
     * Runs read from the database on each refresh and sorted; items are added to the adapter in
     * this order.
     */
    ArrayList<Run> runArrayList = new ArrayList<>();
    /**
     * Runs waiting for upload. After a sync pass this list is replaced by only the runs that
     * failed, so a retry covers just those.
     */
    List<Run> unsyncedRuns = new ArrayList<>();
    List<IFlexible> runHistoryItems = new ArrayList<>();
    FlexibleAdapter<IFlexible> adapter;
    /**
     * Month label of the last header created. It is a field, so it carries over between refreshes;
     * a run starts a new header only when its month label differs from this one.
     */
    String monthName = "";
    private boolean moreToLoad = true;
    /**
     * Page passed to every fetch; the first load and a swipe refresh both use it.
     */
    private int currentPage = 1;

    /**
     * Index in unsyncedRuns of the run being synced. Every outcome advances it, including success,
     * failure and a skipped run.
     */
    int unsyncedRunIndex;
    /**
     * run_ids whose upload failed in the current pass. startSyncAllUnsyncedRuns creates a new
     * array, so this is null until the first pass starts.
     */
    SparseBooleanArray syncFails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_run_history);
        initBackButton();
        toolbarTitle.setText(getString(R.string.text_run_history_activity));

        srlRunHistory = findViewById(R.id.srl_runhistory_container);
        noRunHistoryTV = findViewById(R.id.tv_runhistory_empty);
        runHistoryRV = findViewById(R.id.rcv_runhistory_container);
        unsyncedActivitiesBanner = findViewById(R.id.rl_runhistory_unsync);

        linearLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        runHistoryRV.setLayoutManager(linearLayoutManager);
        adapter = new FlexibleAdapter<>(runHistoryItems);
        adapter.setDisplayHeadersAtStartUp(true);
        FlexibleAdapter.enableLogs(Log.DEBUG);

        biibDBAdapter = BaseApplication.getDbAdapter();

        // The first fetch is posted so the spinner can be turned on once the view is attached.
        srlRunHistory.post(new Runnable() {

            @Override
            public void run() {
                srlRunHistory.setRefreshing(true);
                fetchMyActivities(currentPage);
            }
        });
        srlRunHistory.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                fetchMyActivities(currentPage);


            }
        });

        // load unsynced activities
        checkForUnsyncActivities();

        //update
        renderNotifyUnsyncBanner();

        // Opening the history syncs the runs not yet uploaded, one after another.
        if (!unsyncedRuns.isEmpty()) {
            startSyncAllUnsyncedRuns();
        }
    }

    /**
     * Handles one run, then calls itself again from the sync callback, so runs upload one after
     * another in list order. Example: with three runs where the second fails, index 0 succeeds,
     * index 1 is marked in syncFails, index 2 succeeds, and at index 3, which equals the size,
     * syncCompleted runs and keeps only the second run.
     */
    private void syncNextRun() {
        if (unsyncedRunIndex >= unsyncedRuns.size()) {
            syncCompleted();

        } else {
            final Run run = unsyncedRuns.get(unsyncedRunIndex);
            List<RunPath> paths;
            // Path points are reloaded from the database into the run before the details are
            // rebuilt and the upload is sent, so a retry sends each point once.
            RunUtilsKt.updateMapUrlBase64(run);
            paths = biibDBAdapter.getRunPaths(run.id);
            run.pathList.clear();
            run.pathList.addAll(paths);
            // A run with no path points starts no sync, so it is skipped and the chain moves on to
            // the next run.
            if (!run.pathList.isEmpty()) {
                RunUtilsKt.updateRunDetailsLists(run);
                RunUtilsKt.sync(run, this, biibDBAdapter, new SyncingCompleted() {
                    @Override
                    public void onSuccess(Run run) {
                        unsyncedRunIndex++;
                        syncNextRun();
                    }

                    @Override
                    public void onSyncActivity(Run run) {

                    }

                    @Override
                    public void onFailure(Run run) {
                        // A failure is recorded by run_id and the chain still moves on, so one
                        // failed run does not stop the rest.
                        syncFails.put(run.run_id, true);

                        unsyncedRunIndex++;
                        syncNextRun();
                    }
                }, true);

            } else {
                unsyncedRunIndex++;
                syncNextRun();
            }
        }
    }

    /**
     * The sync time is stored even when some uploads failed. On full success the banner is
     * refreshed from the database; otherwise a dialog offers a retry.
     */
    private void syncCompleted() {
        updateLastSyncPreferenceTime();
        unsyncedRuns = getUnsyncedRuns();
        if (unsyncedRuns.isEmpty()) {
            checkForUnsyncActivities();
            renderNotifyUnsyncBanner();
            MDSUtilities.showGenericAlert(this, null, getString(R.string.dlg_unsync_activities_success));
        } else {
            MDSUtilities.showGenericAlert(this, null,
                    getString(R.string.dlg_unsync_activities_failure),
                    getString(R.string.all_ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The retry restarts at index 0 over unsyncedRuns, which now holds
                            // only the failed runs.
                            startSyncAllUnsyncedRuns();
                        }
                    },
                    getString(R.string.dialog_btn_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

        }


    }

    private void updateLastSyncPreferenceTime() {
        // Stored as epoch milliseconds under the "lastSyncActivity" key.
        long now = Calendar.getInstance().getTimeInMillis();
        SPManager.save(this, "lastSyncActivity", now);
    }

    /**
     * Keeps only runs whose run_id is marked in syncFails. Runs skipped for having no path points
     * are never marked, so they drop out of this list. Needs syncFails to have been created by
     * startSyncAllUnsyncedRuns.
     */
    private List<Run> getUnsyncedRuns() {
        List<Run> result = new ArrayList<Run>();
        for (int i = 0; i < unsyncedRuns.size(); i++) {
            Run run = unsyncedRuns.get(i);
            if (syncFails.get(run.run_id, false))
                result.add(run);
        }
        return result;
    }

    private void startSyncAllUnsyncedRuns() {
        // Resets the index and the failure map; this has to happen before the chain starts.
        unsyncedRunIndex = 0;
        syncFails = new SparseBooleanArray();
        syncNextRun();
    }

    private void renderNotifyUnsyncBanner() {
        if (!unsyncedRuns.isEmpty()) {
            unsyncedActivitiesBanner.setVisibility(View.VISIBLE);
        } else {
            unsyncedActivitiesBanner.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces unsyncedRuns with the database's unsynced runs, getting the database adapter first
     * if it is not set yet.
     */
    private void checkForUnsyncActivities() {
        if (biibDBAdapter == null) {
            biibDBAdapter = BaseApplication.getDbAdapter();
        }
        unsyncedRuns = biibDBAdapter.getAllUnsync();


    }

    /**
     * Writes one page of server activities into the local database, then refreshes the list from
     * that database.
     */
    private void fetchMyActivities(final int page) {
        ApiProvider.getSharedInstance().activityList(this, false, page, new ApiProvider.APICompletionActivityList() {
            @Override
            public void onSuccess(ActivityList activityList) {
                srlRunHistory.setRefreshing(false);

                if (activityList.activities.size() > 0) {

                    for (int i = 0; i < activityList.activities.size(); i++) {
                        Activities.ActivitiesData data = activityList.activities.get(i);

                        Activities activities = new Activities();
                        activities.activitySummaryData = data;
                        // Each wrapper receives the whole includeds list, not only the entries
                        // that match this activity.
                        activities.activityIncluded = activityList.includeds;

                        int id = data.id;
                        String startAt = data.attributes.startAt;
                        String endAt = data.attributes.endAt;
                        String pauseAt = data.attributes.pauseAt;
                        String updatedAt = data.attributes.updatedAt;
                        String mapUrl = data.attributes.mapUrl;
                        int gearId = data.attributes.gearId;
                        String type = data.attributes.category;
                        boolean isFraud = data.attributes.fraudDetected;
                        boolean isFraudVerified = data.attributes.fraudVerified;
                        String token = data.attributes.syncToken;
                        String strava_id = data.attributes.stravaActivityId;
                        String submission_id = data.attributes.submissionId;
                        String mapmyrun_id = data.attributes.mapmyrunActivityId;
                        String garmin_id = data.attributes.garminActivityId;
                        String coros_id = data.attributes.corosActivityId;

                        // A null token becomes an empty string, so the checks below can compare it
                        // with "".
                        if (token == null) {
                            token = "";
                        }

                        String distanceText = "";
                        float distance = 0;
                        int calories = 0;
                        float pace = 0;

                        // Scans every included entry for this activity id. If several match, the
                        // last one wins; if none match, the metrics stay empty or zero.
                        for (Activities.Included included : activityList.includeds) {
                            if (included.attributes.biibActivity.activityId == id) {
                                distanceText = included.attributes.duration;
                                distance = included.attributes.distance;
                                calories = (int) included.attributes.caloriesBurnt;
                                pace = included.attributes.pace;
                            }
                        }

                        // Looks up the local run by its server activity id.
                        Run runId = biibDBAdapter.getRunByRunId(id);

                        // A run that this screen's sync has just uploaded, and whose new id is not
                        // stored yet, is found by its sync token, so it is not added a second time.
                        if (runId == null && !"".equals(token) && biibDBAdapter.hasRunWithSyncToken(token)) {
                            continue;
                        }

                        if (runId == null) {
                            // createRun returns the new database row id, narrowed to int, and the
                            // metric row is attached to that id.
                            int runDBId = (int) biibDBAdapter.createRun(id, startAt, endAt, pauseAt, mapUrl, gearId, type, isFraud, isFraudVerified, updatedAt, token, 0,
                                    strava_id, submission_id, mapmyrun_id, garmin_id,  coros_id);

                            biibDBAdapter.createRunMetric(runDBId, distanceText, distance, calories, pace);


                        } else {

                            // A local run that still has anything unsynced is not updated from the
                            // server, so its local data stays as it is.
                            if (!Utilities.hasSyncedEverything(runId)) {
                                continue;
                            }

                            biibDBAdapter.updateRun(id, activities);
                        }
                    }
                }

                // Runs after every page, whether it succeeded or failed, and rebuilds the list
                // from the database.
                refresh();


            }

            @Override
            public void onFailure(Boolean error, Integer statusCode, String message) {
                srlRunHistory.setRefreshing(false);
                refresh();
            }
        });
    }

    /**
     * Rebuilds the adapter from every run in the database, sorted by Run's own ordering, and adds
     * a month header wherever the month changes.
     */
    private void refresh() {

        runArrayList.clear();


        adapter.clear();
        runArrayList = biibDBAdapter.getAllRun();

        Collections.sort(runArrayList);

        if (runArrayList.size() > 0) {
            noRunHistoryTV.setVisibility(View.GONE);
        } else {
            noRunHistoryTV.setVisibility(View.VISIBLE);
        }
        RunHistoryHeaderItem rhhi = new RunHistoryHeaderItem(monthName);
        RunHistoryItem rhi;


        Timber.d(runArrayList.toString());

        for (int i = 0; i < runArrayList.size(); i++) {
            Run run = runArrayList.get(i);
            Timber.d(run.toString());

            // A run with no end time and no path points is removed from the database. It no longer
            // appears after the next refresh.
            if ("".equals(run.end_at) && biibDBAdapter.getLastPathRecord(run.id) == null) {
                // prune db
                deleteInvalidRun(run);
            }

            // Each start date is formatted as a localized full month name and year, then passed
            // through Utilities.convertMonthYear.
            SimpleDateFormat format = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
            Date startDate = Utilities.parseDate(runArrayList.get(i).start_at);
            Timber.d(startDate.toString());
            String startDateStr = format.format(startDate);
            startDateStr = Utilities.convertMonthYear(startDateStr);

            // Example: sorted runs labelled A, A, B. The first A creates header H1, unless
            // monthName already equals A; the second A reuses H1; B creates H2. Runs under one
            // header share the same header object.
            if (!monthName.equals(startDateStr)) {
                monthName = startDateStr;
                rhhi = new RunHistoryHeaderItem(monthName);
                rhi = new RunHistoryItem(runArrayList.get(i), rhhi);
                adapter.addItem(rhi);

            } else {
                rhi = new RunHistoryItem(runArrayList.get(i), rhhi);
                adapter.addItem(rhi);
            }
        }

        notifyAdapters();
    }

    private void deleteInvalidRun(Run run) {
        //delete run from database
        biibDBAdapter.deleteRun(run.id);
    }

    private void notifyAdapters() {
        runHistoryRV.setAdapter(adapter);
        runHistoryRV.setHasFixedSize(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Events are delivered only between onStart and onStop. Sticky events posted while the
        // activity is stopped arrive at the next register.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(sticky = true)
    public void onSyncCompletedEvent(SyncCompletedEvent event) {
        if (event != null) {
            checkForUnsyncActivities();
            renderNotifyUnsyncBanner();
        }
    }

    @Subscribe(sticky = true)
    public void onActivityUpdatedEvent(ActivityUpdatedEvent event) {
        if (event != null) {
            // Removed here so each update is handled only once.
            EventBus.getDefault().removeStickyEvent(event);
            Run run = event.run;

            // A result of -1 means no row shows this run, and nothing changes.
            int runPos = getPositionInAdapter(adapter, run);

            if (runPos != -1) {
                if (event.isDeleted) {
                    adapter.removeItem(runPos);
                } else {
                    // The item at runPos is a RunHistoryItem, because getPositionInAdapter only
                    // returns positions of such items.
                    RunHistoryItem rhi = (RunHistoryItem) adapter.getItem(runPos);
                    if (rhi != null) {
                        rhi.setRun(run);
                        adapter.updateItem(runPos, rhi, null);
                    }
                }
            }

        }
    }

    /**
     * Scans the adapter in order, skipping header items, and returns the first row whose run
     * compares equal (compareTo == 0), using the same ordering that refresh sorts by; returns -1
     * if there is none.
     */
    private int getPositionInAdapter(FlexibleAdapter adapter, Run run) {
        for (int i = 0; i < adapter.getItemCount(); i++) {
            IFlexible dataItem = adapter.getItem(i);
            if (dataItem instanceof RunHistoryItem && (((RunHistoryItem) dataItem).getRun().compareTo(run) == 0)) {
                return i;
            }
        }

        return -1;
    }
}
