/*
 * Shows one recorded activity: its date, category, distance, time, pace and calories, a
 * sync-status and fraud-status banner, and, for activities recorded in the app, the route drawn on
 * a Google map. The run arrives as a sticky RunEvent in setupRun or through the saved-state field,
 * and onCreate must bind views before setupRun fills them. For in-app runs, onMapReady loads path
 * points from the local database or the server and draws them. The mapIsLoaded and polylineIsAdded
 * flags let whichever of setPolyLines and onMapLoaded finishes second frame the route, save a
 * preview image and start a sync. Sharing snapshots the map after a delay and hands a Share to
 * SelectShareActivity over EventBus, while delete and sync results come back through dialog, API
 * and SyncingCompleted callbacks that refresh run and the banner.
 */
package com.solvelio.android.ui.run;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import com.solvelio.android.R;
import com.solvelio.android.adapter.BiibDBAdapter;
import com.solvelio.android.event.ActivityUpdatedEvent;
import com.solvelio.android.event.RunEvent;
import com.solvelio.android.event.ShareEvent;
import com.solvelio.android.event.SyncCompletedEvent;
import com.solvelio.android.helper.MDSUtilities;
import com.solvelio.android.helper.RunUtilsKt;
import com.solvelio.android.helper.SyncingCompleted;
import com.solvelio.android.helper.Utilities;
import com.solvelio.android.model.Activities;
import com.solvelio.android.model.GPSInfo;
import com.solvelio.android.model.Profile;
import com.solvelio.android.model.ProfileManager;
import com.solvelio.android.model.Run;
import com.solvelio.android.model.RunPath;
import com.solvelio.android.model.Share;
import com.solvelio.android.network.ApiProvider;
import com.solvelio.android.ui.base.BaseActivity;
import com.solvelio.android.ui.base.BaseApplication;
import com.solvelio.android.ui.share.SelectShareActivity;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.livefront.bridge.Bridge;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;

import timber.log.Timber;

public class RunDetailsActivity extends BaseActivity implements OnMapReadyCallback,
        View.OnClickListener, GoogleMap.OnMapLoadedCallback, SyncingCompleted {
    /**
     * Filled from the sticky RunEvent in setupRun and replaced by sync callbacks; also the field
     * the Icepick injector saves and restores.
     */
    Run run;
    FloatingActionButton fitBtn;
    ImageView runTypeIV;
    ImageView activityCustomBg;
    ImageView activityCustomLogo;
    TextView runTypeTV;
    TextView distanceRunTV;
    TextView totalRunTimeTV;
    TextView averagePaceTV;
    TextView caloriesTV;
    TextView activityCustomMsgAppendTV;
    TextView activityCustomMsgPrependTV;
    ImageView deleteRunBtn;
    RelativeLayout parentLayout;
    RelativeLayout rlFraudVerifying;
    RelativeLayout rlFraudVerified;
    RelativeLayout rlSyncFailed;
    RelativeLayout rlActivityCustomLayout;
    MapFragment mapFragment;
    GoogleMap googleMap;
    BiibDBAdapter biibDBAdapter;
    /**
     * Server id copied from run.run_id; 0 is handled as having no server copy, so delete stays
     * local and the title gets no # suffix.
     */
    int runRemoteId;
    /**
     * Pending-sync flags copied from RunUtilsKt in setShouldSyncVariables; any one of them
     * together with run.syncError shows the sync-failed banner.
     */
    boolean activityShouldSync;
    boolean metricShouldSync;
    boolean gpsShouldSync;
    boolean achievementShouldSync;
    boolean shouldGetEvents;
    boolean hasSetEvent;
    private final String loadingMsg = "Loading...";
    private ProgressDialog progressDialog;
    /**
     * Display copies of the run's figures set by setRunVariables; duration may be a shortened form
     * of run.duration.
     */
    String duration = "";
    float distance = 0;
    int caloriesBurnt = 0;
    float averagePace = 0;
    /**
     * Polylines currently on the map; refreshMapLines removes them from the map and empties the
     * list before redrawing, and both camera framing methods read their points.
     */
    ArrayList<Polyline> polylineArrayList = new ArrayList<>();
    Handler shareHandler = new Handler();
    /**
     * Handshake between onMapLoaded and setPolyLines so the framing, preview and sync step runs
     * from whichever of the two finishes last.
     */
    boolean mapIsLoaded = false;
    boolean polylineIsAdded = false;
    /**
     * Both are built once in setupSnapshotForSocialShare; the runnable is posted with a delay from
     * the share button.
     */
    Runnable shareRunnable;
    GoogleMap.SnapshotReadyCallback snapshotReadyCallback;
    /**
     * Request code checked in onActivityResult to reframe the map after sharing.
     */
    public static final int SHARE_INTENT = 1000;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_run_details);
        toolbarTitle.setText(getResources().getString(R.string.text_run_details_activity));
        toolbarBtnRightText.setText(getString(R.string.all_toolbar_share).toUpperCase());

        initBackButton();

        // Views must be bound before setupRun writes to them, and the snapshot callbacks must
        // exist before the share button can be tapped.
        initUI();
        biibDBAdapter = BaseApplication.getDbAdapter();
        setupSnapshotForSocialShare();
        setupRun();
        // Depends on setupRun having set run; a null run counts as an in-app activity and gets the
        // map.
        if (isBiiBAppActivity()) {
            setupGoogleMaps();
        } else {
            // Hide Map
            hideMap();
            renderNonMapElements();
        }
    }

    /**
     * Used for imported or submitted activities: picks the source logo and trailing message from
     * the first non-empty id in the order Strava, MapMyRun, Garmin, Coros, and otherwise uses the
     * manual-submission look.
     */
    private void renderNonMapElements() {
        activityCustomBg.setVisibility(View.VISIBLE);
        rlActivityCustomLayout.setVisibility(View.VISIBLE);

        if (!TextUtils.isEmpty(run.stravaActivityId)) {
            activityCustomLogo
                    .setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_strava_logo_orange));
            activityCustomMsgAppendTV.setText(R.string.activity_strava_append);
        } else if (!TextUtils.isEmpty(run.mapmyrunActivityId)) {
            activityCustomLogo
                    .setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_mapmyrun_logo));
            activityCustomMsgAppendTV.setText(R.string.activity_mapmyrun_append);
        } else if (!TextUtils.isEmpty(run.garminActivityId)) {
            activityCustomLogo.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_garmin));
            activityCustomMsgAppendTV.setText(R.string.activity_garmin_append);
        } else if (!TextUtils.isEmpty(run.corosActivityId)) {
            activityCustomLogo.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_coros));
            activityCustomMsgAppendTV.setText(R.string.activity_coros_append);
        } else {
            activityCustomLogo
                    .setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_activity_custom));

            // The layout params are changed in place, so requestLayout is needed for the new width
            // to take effect; the same holds for the margin change below.
            activityCustomLogo.getLayoutParams().width = (int) getResources().getDimension(R.dimen.spacing_24x);
            activityCustomLogo.requestLayout();

            ((ViewGroup.MarginLayoutParams) activityCustomMsgPrependTV.getLayoutParams()).topMargin =
                    (int) getResources().getDimension(R.dimen.spacing_1x);
            activityCustomMsgPrependTV.requestLayout();

            activityCustomMsgAppendTV.setText(R.string.activity_manualsubmission_append);
        }
    }

    private void initUI() {
        parentLayout = findViewById(R.id.parentLayout);
        rlFraudVerifying = findViewById(R.id.rl_rundetails_fraudverifying);
        rlFraudVerified = findViewById(R.id.rl_rundetails_fraudverified);
        rlSyncFailed = findViewById(R.id.rl_rundetails_syncfailed);
        rlActivityCustomLayout = findViewById(R.id.rl_activity_custom);

        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);

        runTypeIV = (ImageView) findViewById(R.id.runTypeIV);
        activityCustomBg = (ImageView) findViewById(R.id.imv_activity_custom_bg);
        activityCustomLogo = (ImageView) findViewById(R.id.imv_activity_custom_logo);
        runTypeTV = (TextView) findViewById(R.id.runTypeTV);
        distanceRunTV = (TextView) findViewById(R.id.distanceRunTV);
        totalRunTimeTV = (TextView) findViewById(R.id.totalRunTimeTV);
        averagePaceTV = (TextView) findViewById(R.id.averagePaceTV);
        caloriesTV = (TextView) findViewById(R.id.caloriesTV);
        activityCustomMsgAppendTV = (TextView) findViewById(R.id.tv_activity_msg_append);
        activityCustomMsgPrependTV = (TextView) findViewById(R.id.tv_activity_msg_prepend);
        deleteRunBtn = (ImageView) findViewById(R.id.deleteRunBtn);
        fitBtn = (FloatingActionButton) findViewById(R.id.fitBtn);

        // One listener handles all five clickable views, dispatched by view id in onClick.
        toolbarBtnRightText.setOnClickListener(this);
        deleteRunBtn.setOnClickListener(this);
        fitBtn.setOnClickListener(this);
        rlFraudVerified.setOnClickListener(this);
        rlSyncFailed.setOnClickListener(this);
    }

    /**
     * True when run is null or every external activity id, including submissionId, is empty; such
     * runs get the map, the others get the custom layout.
     */
    private boolean isBiiBAppActivity() {
        return run == null || (
                TextUtils.isEmpty(run.stravaActivityId)
                        && TextUtils.isEmpty(run.submissionId)
                        && TextUtils.isEmpty(run.mapmyrunActivityId)
                        && TextUtils.isEmpty(run.garminActivityId)
                        && TextUtils.isEmpty(run.corosActivityId)
        );
    }

    private void setupGoogleMaps() {
        mapFragment.getMapAsync(this);
    }

    /**
     * Hides the map fragment only if the layout has one, and removes the fit button since there is
     * no route to frame.
     */
    private void hideMap() {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment f = fm.findFragmentById(R.id.map);
        if (f != null) {
            ft.hide(f);
            ft.commit();
        }

        fitBtn.setVisibility(View.GONE);
    }

    /**
     * Prepares the share pipeline: shareRunnable asks the map for a snapshot, and the callback
     * turns it into two image files and a Share item.
     */
    private void setupSnapshotForSocialShare() {
        // Run on UI Thread
        snapshotReadyCallback = new GoogleMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap snapshot) {
                // The loading dialog shown by the share click is closed first, so it also closes
                // when an image fails and nothing is shared.
                stopLoading();

                String routeMap = Utilities.createImageFromBitmap(RunDetailsActivity.this, snapshot, "routeMap");
                // The second image is the run icon drawn at the map view's size; both files must
                // be written for sharing to continue.
                Bitmap positionBitmap = RunUtilsKt.createRunIcon(run, RunDetailsActivity.this,
                        mapFragment.getView().getWidth(), mapFragment.getView().getHeight(), googleMap);
                String route = Utilities.createImageFromBitmap(RunDetailsActivity.this, positionBitmap, "route");

                if (routeMap != null && route != null) {
                    // Figures are taken from the text views, so the share carries the same
                    // formatted values shown on screen.
                    Share shareItem = new Share(routeMap,
                            route,
                            distanceRunTV.getText().toString(),
                            totalRunTimeTV.getText().toString(),
                            averagePaceTV.getText().toString(),
                            caloriesTV.getText().toString());
                    continueToShareEvent(shareItem);


                }

            }
        };

        // Run on UI Thread
        shareRunnable = new Runnable() {
            @Override
            public void run() {
                // googleMap is null until onMapReady has run.
                if (googleMap != null) {
                    googleMap.snapshot(snapshotReadyCallback);
                }
            }
        };

    }

    private void getEvent(int eventId, ApiProvider.APICompletionEventSolo apiCompletionEventSolo) {
        ApiProvider.getSharedInstance().getEventSolo(this, true,
                eventId, apiCompletionEventSolo);
    }

    private void continueToShareEvent(Share shareItem) {
        // Posted sticky so SelectShareActivity can read the Share after it starts; the camera then
        // goes back from the 85dp share framing to the normal 35dp framing.
        EventBus.getDefault().postSticky(new ShareEvent(shareItem));
        startActivity(SelectShareActivity.newIntent(this));
        moveToBounds(polylineArrayList, false);
    }

    @Override
    protected void onDestroy() {
        // Dismissed here even while finishing, which stopLoading skips, so no dialog outlives the
        // window.
        dismissProgressDialog();

        super.onDestroy();

        // Releases any state the Bridge library holds for this activity once it is destroyed.
        Bridge.clear(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from the share flow with this request code restores the normal framing.
        if (requestCode == SHARE_INTENT) {
            moveToBounds(polylineArrayList, false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbarBtnRightText:
                // Frames the route with wider padding and shows the loading dialog, then waits
                // 1000 ms so the camera move is drawn before shareRunnable takes the snapshot.
                screenShotBound(polylineArrayList);
                showLoading(this);
                shareHandler.postDelayed(shareRunnable, 1000);
                break;
            case R.id.deleteRunBtn:
                MDSUtilities.showGenericAlert(this, "Delete Activity",
                        "Are you sure you want to delete this activity?\nYou won't be able to retrieve this activity again.",
                        "Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A run with a server id is deleted remotely first and removed locally
                        // only on success; a failure keeps both copies and shows an alert.
                        if (runRemoteId != 0) {
                            ApiProvider.getSharedInstance().deleteActivity(RunDetailsActivity.this, true, runRemoteId, new ApiProvider.APICompletionGeneral() {
                                @Override
                                public void onSuccess() {
                                    // Delete local copy
                                    biibDBAdapter.deleteRun(run.id);

                                    // The true flag is posted in both delete branches; sticky
                                    // delivery keeps the event for subscribers that register
                                    // later.
                                    EventBus.getDefault().postSticky(new ActivityUpdatedEvent(run, true));
                                    finish();
                                }

                                @Override
                                public void onFailure(Boolean aBoolean, Integer integer, String error) {
                                    MDSUtilities.showGenericAlert(RunDetailsActivity.this, "",
                                            "Unable to delete activity. Please try again later");
                                }
                            });
                        } else {
                            // No server id, so only the local row is removed before closing.
                            if (run != null) {
                                EventBus.getDefault().postSticky(new ActivityUpdatedEvent(run, true));
                                biibDBAdapter.deleteRun(run.id);
                            }
                            finish();
                        }
                        // Runs right after the delete request is started, without waiting for its
                        // result.
                        dialog.dismiss();
                    }
                }, "Cancel", null);
                break;
            case R.id.fitBtn:
                // Only the fit button animates the camera; every other framing call jumps.
                moveToBounds(polylineArrayList, true);
                break;
            case R.id.rl_rundetails_fraudverified:
                MDSUtilities.showGenericAlert(this, "", getString(R.string.dialog_message_fraudVerified));
                break;
            case R.id.rl_rundetails_syncfailed:
                // Retries the sync with this activity as the SyncingCompleted listener, whose
                // callbacks refresh run and the banner.
                RunUtilsKt.sync(run, this, biibDBAdapter, this, true);
                break;
        }
    }

    private void setupRun() {
        // Removing the sticky event means a later opening of this screen will not reuse the same
        // run; if none is pending, run keeps its current value, which may be null.
        RunEvent receivedEvent = EventBus.getDefault().removeStickyEvent(RunEvent.class);
        if (receivedEvent != null) {
            run = receivedEvent.getRun();
        }

        if (run != null) {
            Date startDate = Utilities.parseDate(run.start_at);

            Profile currentProfile = ProfileManager.getSharedInstance().getCurrentProfile(this);
            SimpleDateFormat formatter = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
            String startDateTimezo
                    = currentProfile.profileData.attributes.timezone;
            // Dates are formatted in the profile's timezone; an empty timezone string falls back
            // to the device default id.
            if ("".equals(startDateTimezo)) {
                startDateTimezo = TimeZone.getDefault().getID();
            }
            TimeZone startDateTimezone
                    = TimeZone.getTimeZone(startDateTimezo);
            formatter.setTimeZone(startDateTimezone);

            String date = formatter.format(startDate);

            date = Utilities.convertStringLongDateToMobileCalendar(date);
            toolbarTitle.setText(date);

            for (int i = 0; i < run.pathList.size(); i++) {
                if (i < run.pathList.size() - 1) {
                    Location startPoint = new Location("Location A");
                    startPoint.setLatitude(run.pathList.get(i).latitude);
                    startPoint.setLongitude(run.pathList.get(i).longitude);

                    Location endPoint = new Location("Location B");
                    endPoint.setLatitude(run.pathList.get(i + 1).latitude);
                    endPoint.setLongitude(run.pathList.get(i + 1).longitude);
                }
            }

            // setRunVariables must run before the text views below, which read the fields it sets,
            // and setShouldSyncVariables must run before displayStatusBanner.
            setRunVariables();
            setShouldSyncVariables();

            setRunTypeTV();
            distanceRunTV.setText(Utilities.distanceUnitConversion(this, distance, true, true));
            totalRunTimeTV.setText(this.duration);
            // Pace is converted by paceConverter first, then formatted as a time string.
            averagePaceTV.setText(Utilities.decimalToTime(Utilities.paceConverter(this, this.averagePace), false));
            caloriesTV.setText(String.valueOf(caloriesBurnt));

            displayStatusBanner();
        }
    }

    private void setRunVariables() {
        if (run.duration != null) {
            // A 12-character duration has its last 4 characters dropped, e.g. "01:02:03.456"
            // becomes "01:02:03"; other lengths are kept as is, and a null duration leaves the
            // previous value.
            if (run.duration.length() == 12) {
                duration = run.duration.substring(0, run.duration.length() - 4);
            } else {
                duration = run.duration;
            }
        }
        distance = run.distance;
        caloriesBurnt = run.calories_burnt;
        averagePace = run.average_pace;
        runRemoteId = run.run_id;
    }

    private void setRunTypeTV() {
        // Set type and append special ID if any
        String cat = Utilities.getRunCategoryName(this, run.category) + (runRemoteId == 0 ? "" : " #" + runRemoteId);
        runTypeTV.setText(cat);
    }

    /**
     * Copies RunUtilsKt's per-run sync checks into fields so displayStatusBanner and the
     * sync-failure handling can read them.
     */
    private void setShouldSyncVariables() {
        shouldGetEvents = RunUtilsKt.shouldGetEvents(run);
        hasSetEvent = run.hasSetEvent;
        activityShouldSync = RunUtilsKt.activityShouldSync(run);
        metricShouldSync = RunUtilsKt.metricShouldSync(run);
        gpsShouldSync = RunUtilsKt.gpsShouldSync(run);
        achievementShouldSync = RunUtilsKt.achievementShouldSync(run);
    }

    private void displayStatusBanner() {
        // Check for error
        rlSyncFailed.setVisibility(run.syncError &&
                (activityShouldSync || metricShouldSync || gpsShouldSync
                        || shouldGetEvents || achievementShouldSync) ? View.VISIBLE : View.GONE);

        if (run != null) {
            // fraudVerified takes precedence, so a run with both flags at 1 shows only the
            // verified banner.
            if (run.fraudVerified == 1) {
                rlFraudVerified.setVisibility(View.VISIBLE);
                rlFraudVerifying.setVisibility(View.GONE);
            } else {
                if (run.fraudDetected == 1) {
                    rlFraudVerified.setVisibility(View.GONE);
                    rlFraudVerifying.setVisibility(View.VISIBLE);
                } else {
                    rlFraudVerified.setVisibility(View.GONE);
                    rlFraudVerifying.setVisibility(View.GONE);
                }
            }
        } else {
            rlFraudVerified.setVisibility(View.GONE);
            rlFraudVerifying.setVisibility(View.GONE);
        }
    }

    private void refreshMapLines() {
        // Starts from scratch: clears the in-memory points and removes old polylines from the map
        // so a redraw does not stack lines.
        run.pathList.clear();
        for (int i = 0; i < polylineArrayList.size(); i++) {
            polylineArrayList.get(i).remove();
        }
        polylineArrayList.clear();
        // Points stored in the local database come first; the server is asked only when none are
        // stored.
        List<RunPath> result = biibDBAdapter.getRunPaths(run.id);
        run.pathList.addAll(result);

        if (run.pathList.isEmpty()) {
            ApiProvider.getSharedInstance().showGPSInfo(this, true, String.valueOf(run.run_id),
                    new ApiProvider.APICompletionGPS() {
                        @Override
                        public void onSuccess(GPSInfo gpsInfo) {
                            // Only the first GPS data entry is used; an empty response or a
                            // failure leaves the map without a route.
                            if (gpsInfo.data.size() != 0) {
                                run.paceList = gpsInfo.data.get(0).attributes.pace;
                                run.elevationList = gpsInfo.data.get(0).attributes.elevation;
                                run.timestampList = gpsInfo.data.get(0).attributes.timestamps;
                                run.pauseList = gpsInfo.data.get(0).attributes.pauses;
                                // processStringPath also stores each point in the database, so the
                                // next refresh finds the points locally.
                                processStringPath(gpsInfo.data.get(0).attributes.path,
                                        run.paceList,
                                        run.elevationList,
                                        run.timestampList,
                                        run.pauseList);
                                setPolyLines();
                            }
                        }

                        @Override
                        public void onFailure(Boolean offline, Integer statusCode, String error) {

                        }
                    });
        } else {
            // Locally loaded paths still need RunUtilsKt to rebuild the run's detail lists before
            // drawing.
            RunUtilsKt.updateRunDetailsLists(run);
            setPolyLines();
        }
    }

    private void processStringPath(String path, ArrayList<Float> paceList, ArrayList<Double> dottedElevationList, ArrayList<String> dottedTimestampList, ArrayList<Boolean> pauseList) {
        ArrayList<Double> latitudes = new ArrayList<>();
        ArrayList<Double> longitudes = new ArrayList<>();
        // Drops a fixed 12-character prefix and the last character, then splits on commas into
        // space-separated pairs; e.g. "103.8 1.3, 103.9 1.4" after trimming gives latitudes [1.3,
        // 1.4] and longitudes [103.8, 103.9].
        String trimmedPath = path.substring(12);
        trimmedPath = trimmedPath.substring(0, trimmedPath.length() - 1);
        String[] segs = trimmedPath.split(",");
        for (String seg : segs) {
            String[] coords = seg.trim().split(" ");
            // Index 1 is the latitude and index 0 the longitude, so each pair is read longitude
            // first.
            latitudes.add(Double.valueOf(coords[1]));
            longitudes.add(Double.valueOf(coords[0]));
        }

        Float pace;
        double latitude;
        double longitude;
        double elevation;
        String timestampString;
        long timestamp;

        boolean pause;

        // paceList sets the point count in both branches; coordinates and elevation past the end
        // of their lists default to 0.0, and a null pace becomes 0.
        if (dottedTimestampList.size() != 0) {
            for (int i = 0; i < paceList.size(); i++) {
                pace = paceList.get(i);
                latitude = i < latitudes.size() ? latitudes.get(i) : 0.0;
                longitude = i < longitudes.size() ? longitudes.get(i) : 0.0;
                elevation = i < dottedElevationList.size() ? dottedElevationList.get(i) : 0.0;
                timestampString = i < dottedTimestampList.size() ? dottedTimestampList.get(i) : "";

                if (pace == null) {
                    pace = 0.0f;
                }

                // An empty timestamp stores 0, and a missing pause entry stores false, written to
                // the database as 0.
                if (StringUtils.isNotEmpty(timestampString)) {
                    timestamp = Utilities.dateToTimepstamp(timestampString);
                    if (i < pauseList.size()) {
                        pause = pauseList.get(i);
                        // Each point goes both into run.pathList for drawing and into the database
                        // under run.id.
                        run.pathList.add(new RunPath(timestamp, latitude, longitude, 0.0f, 0.0f, elevation, pace, pause));
                        biibDBAdapter.createPath(run.id, timestamp, latitude, longitude, 0.0f, 0.0f, elevation, pace, pause ? 1 : 0);
                    } else {
                        run.pathList.add(new RunPath(timestamp, latitude, longitude, 0.0f, 0.0f, elevation, pace, false));
                        biibDBAdapter.createPath(run.id, timestamp, latitude, longitude, 0.0f, 0.0f, elevation, pace, 0);
                    }
                } else {
                    run.pathList.add(new RunPath(0, latitude, longitude, 0.0f, 0.0f, elevation, pace, false));
                    biibDBAdapter.createPath(run.id, 0, latitude, longitude, 0.0f, 0.0f, elevation, pace, 0);
                }
            }
        } else {
            // Without timestamps every point gets timestamp 0; pause handling matches the branch
            // above.
            for (int i = 0; i < paceList.size(); i++) {
                pace = paceList.get(i);
                latitude = i < latitudes.size() ? latitudes.get(i) : 0.0;
                longitude = i < longitudes.size() ? longitudes.get(i) : 0.0;
                elevation = i < dottedElevationList.size() ? dottedElevationList.get(i) : 0.0;

                if (pace == null) {
                    pace = 0.0f;
                }

                if (i < pauseList.size()) {
                    pause = pauseList.get(i);
                    run.pathList.add(new RunPath(0, latitude, longitude, 0.0f, 0.0f, elevation, pace, pause));
                    biibDBAdapter.createPath(run.id, 0, latitude, longitude, 0.0f, 0.0f, elevation, pace, pause ? 1 : 0);
                } else {
                    run.pathList.add(new RunPath(0, latitude, longitude, 0.0f, 0.0f, elevation, pace, false));
                    biibDBAdapter.createPath(run.id, 0, latitude, longitude, 0.0f, 0.0f, elevation, pace, 0);
                }
            }
        }

    }

    private void setPolyLines() {
        ArrayList<LatLng> lineOptionsA = new ArrayList<>();
        ArrayList<ArrayList<LatLng>> arrayLists = new ArrayList<>();

        // Collects the coordinates of non-paused points; each paused point adds one more entry to
        // arrayLists, so the loop below adds one polyline plus one per paused point, each built
        // from lineOptionsA.
        for (int i = 0; i < run.pathList.size(); i++) {
            RunPath runPath = run.pathList.get(i);
            boolean isPaused = runPath.pause;
            if (!isPaused) {
                lineOptionsA.add(new LatLng(runPath.latitude, runPath.longitude));
            } else {
                arrayLists.add(lineOptionsA);
            }
        }

        arrayLists.add(lineOptionsA);

        for (int i = 0; i < arrayLists.size(); i++) {
            PolylineOptions polyline = new PolylineOptions()
                    .width(MDSUtilities.convertDipToPixels(4))
                    .color(ContextCompat.getColor(this, R.color.colorTurquoise))
                    .addAll(lineOptionsA)
                    .geodesic(true);

            Polyline testPolyline = googleMap.addPolyline(polyline);
            testPolyline.setPoints(lineOptionsA);

            polylineArrayList.add(testPolyline);
        }

        // Whichever of this method and onMapLoaded runs second frames the route, draws the run
        // icon and starts the sync; if the map has not loaded yet, onMapLoaded does it.
        polylineIsAdded = true;
        if (mapIsLoaded) {
            moveToBounds(polylineArrayList, false);
            RunUtilsKt.createRunIcon(run, this, mapFragment.getView().getWidth(), mapFragment.getView().getHeight(), googleMap);
            RunUtilsKt.sync(run, this, biibDBAdapter, this, true);
        }

        // Add Start & End Markers
        if (run.pathList.size() > 0) {
            LatLng start = new LatLng(run.pathList.get(0).latitude,
                    run.pathList.get(0).longitude);
            LatLng end = new LatLng(run.pathList.get(run.pathList.size() - 1).latitude,
                    run.pathList.get(run.pathList.size() - 1).longitude);

            googleMap.addMarker(new MarkerOptions().position(start)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_start)));
            googleMap.addMarker(new MarkerOptions().position(end)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_end)));
        }

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // googleMap must be stored before refreshMapLines, whose drawing uses it.
        this.googleMap = googleMap;
        googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.style_json));

        // Hide maps built-in 'My location' button
        this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);

        if (run != null) {
            refreshMapLines();
        }

        // When paths come from the database they are drawn synchronously above, so onMapLoaded
        // later finds polylineIsAdded already set.
        this.googleMap.setOnMapLoadedCallback(this);
    }

    private void moveToBounds(ArrayList<Polyline> polylines, boolean animateMove) {
        // Gathers every point of every polyline into one bounds box with 35dp padding; the point
        // count guard keeps LatLngBounds.Builder.build, which rejects an empty builder, from
        // running with no points.
        if (polylines.size() > 0) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            List<LatLng> points = new ArrayList<>();
            for (Polyline line : polylines) {
                points.addAll(line.getPoints());
            }

            int totalBuild = 0;
            for (int i = 0; i < points.size(); i++) {
                totalBuild++;
                builder.include(points.get(i));
            }
            if (totalBuild > 0) {
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(),
                        MDSUtilities.convertDipToPixels(this, 35));

                if (animateMove) {
                    googleMap.animateCamera(cameraUpdate);
                } else {
                    googleMap.moveCamera(cameraUpdate);
                }
            }

        }
    }

    private void screenShotBound(ArrayList<Polyline> polylines) {
        // Same framing as moveToBounds but with 85dp padding for the share snapshot, and it always
        // jumps, never animates.
        if (polylines.size() > 0) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            List<LatLng> points = new ArrayList<>();
            for (Polyline line : polylines) {
                points.addAll(line.getPoints());
            }
            for (int i = 0; i < points.size(); i++) {
                builder.include(points.get(i));
            }
            CameraUpdate mCameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(),
                    MDSUtilities.convertDipToPixels(this, 85));
            googleMap.moveCamera(mCameraUpdate);
        }
    }

    @Override
    public void onMapLoaded() {
        mapIsLoaded = true;
        if (polylineIsAdded) {
            moveToBounds(polylineArrayList, false);
            // The run icon at the map view's size is saved as a PNG; on success its file URI
            // becomes run.mapUrl both in the database and in memory.
            Bitmap mapPreview = RunUtilsKt.createRunIcon(run, this, mapFragment.getView().getWidth(),
                    mapFragment.getView().getHeight(), googleMap);
            File file = saveToStorage(mapPreview);
            if (file != null) {
                String mapUrl = Uri.fromFile(file).toString();
                biibDBAdapter.updateMapUrl(run.id, mapUrl);
                run.mapUrl = mapUrl;
            }
            RunUtilsKt.sync(run, this, biibDBAdapter, this, true);
        }
        // The share action becomes visible whenever the map has loaded, even before the route is
        // drawn.
        toolbarBtnRightText.setVisibility(View.VISIBLE);
    }

    public Bitmap resizeMapIcons(String iconName, int width, int height) {
        // Looks up a drawable by resource name in this app's package and scales it to exactly
        // width by height pixels without filtering.
        Bitmap imageBitmap = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(iconName, "drawable", getPackageName()));
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(imageBitmap, width, height, false);
        return resizedBitmap;
    }

    private void syncActivityServerToMobile(Context context, int activityId) {
        ApiProvider.getSharedInstance().getActivity(context, true, activityId, new ApiProvider.APICompletionActivity() {
            @Override
            public void onSuccess(Activities activity) {
                DateTime serverUpdateDate = Utilities.jodaParseDate(activity.activitySummaryData.attributes.updatedAt);

                if ("".equals(run.updated_at) || Utilities.jodaParseDate(run.updated_at).isBefore(serverUpdateDate)) {
                    if (biibDBAdapter.updateRun(activityId, activity)) {
                        updateUI(biibDBAdapter.getRunByRunId(activityId));
                        if (run != null) {
                            EventBus.getDefault().postSticky(new ActivityUpdatedEvent(run, false));
                        }

                    }
                }
            }

            @Override
            public void onFailure(Boolean offline, Integer statusCode, String error) {
                setShouldSyncVariables();
                displayStatusBanner();
            }
        });
    }

    private void showLoading(Context context) {
        // Any dialog already showing is dismissed and dropped first, so a fresh one is created.
        stopLoading();
        if (progressDialog == null && context != null) {
            progressDialog = new ProgressDialog(context, R.style.AlertDialogCustom);
            progressDialog.setMessage(loadingMsg);
            progressDialog.setCancelable(false);
        }
        // The context is cast to Activity, so callers must pass one; nothing is shown once the
        // activity is finishing.
        if (context != null && !((Activity) context).isFinishing()) {
            progressDialog.show();
        }
    }

    private void stopLoading() {
        // Skipped while finishing, since onDestroy dismisses the dialog then.
        if (!isFinishing())
            dismissProgressDialog();
    }

    private void dismissProgressDialog() {
        // The reference is cleared only when a showing dialog is dismissed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private File saveToStorage(Bitmap imageData) {
        if (isExternalStorageWritable()) {
            File imageFile = null;

            try {
                File parentDir = new File(Environment.getExternalStorageDirectory()
                        + "/Android/data/"
                        + getApplicationContext().getPackageName());

                File imagesDir = new File(parentDir + "/images");
                // The millisecond timestamp gives each preview its own file name.
                imageFile = new File(imagesDir, "run_path_image" + System.currentTimeMillis() + ".png");

                // mkdir creates one level only, so the package folder must exist before images is
                // made.
                if (!parentDir.exists()) {
                    parentDir.mkdir();
                }

                if (!imagesDir.exists()) {
                    imagesDir.mkdir();
                }

                FileOutputStream fos = new FileOutputStream(imageFile);
                // PNG is lossless, so the quality value 85 does not change the output.
                imageData.compress(Bitmap.CompressFormat.PNG, 85, fos);
                fos.flush();
                fos.close();

            } catch (Exception e) {
                // Any failure, such as an unwritable directory, returns null, and onMapLoaded then
                // keeps the old map URL.
                e.printStackTrace();
                Timber.d("Save file error!");

                return null;
            }

            return imageFile;
        }

        // Returns null when external storage is not mounted.
        return null;
    }

    public boolean isExternalStorageWritable() {
        // Only MEDIA_MOUNTED counts as writable; a read-only mount returns false.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    public static Bitmap cropCenter(Bitmap bmp) {
        // Crops a square of side min(width, height) from the center, e.g. 400x300 gives 300x300.
        int dimension = Math.min(bmp.getWidth(), bmp.getHeight());
        return ThumbnailUtils.extractThumbnail(bmp, dimension, dimension);
    }

    /**
     * Swaps in the synced run and refreshes the stored figures and title, but not the sync flags
     * or banner.
     */
    @Override
    public void onSyncActivity(Run run) {
        this.run = run;
        setRunVariables();
        setRunTypeTV();
    }

    @Override
    public void onFailure(Run run) {
        updateUI(run);
    }

    @Override
    public void onSuccess(Run run) {
        updateUI(run);
        // A successful sync also posts a sticky SyncCompletedEvent for any subscriber.
        EventBus.getDefault().postSticky(new SyncCompletedEvent());
    }

    /**
     * Replaces run and recomputes the figures, sync flags and banner; the distance, time, pace and
     * calorie views are set only in setupRun.
     */
    private void updateUI(Run run) {
        this.run = run;
        setRunVariables();
        setShouldSyncVariables();
        displayStatusBanner();
    }

}
