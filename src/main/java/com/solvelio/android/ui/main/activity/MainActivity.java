package com.solvelio.android.ui.main.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.transition.Fade;
import androidx.transition.Slide;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import com.solvelio.android.R;
import com.solvelio.android.adapter.BiibDBAdapter;
import com.solvelio.android.event.SyncCompletedEvent;
import com.solvelio.android.helper.MDSUtilities;
import com.solvelio.android.helper.RunUtilsKt;
import com.solvelio.android.helper.SPManager;
import com.solvelio.android.helper.SyncingCompleted;
import com.solvelio.android.helper.Utilities;
import com.solvelio.android.model.BiibManager;
import com.solvelio.android.model.Profile;
import com.solvelio.android.model.ProfileManager;
import com.solvelio.android.model.Run;
import com.solvelio.android.model.RunPath;
import com.solvelio.android.model.SessionManager;
import com.solvelio.android.network.ApiProvider;
import com.solvelio.android.service.CheckUnsyncActivitiesService;
import com.solvelio.android.ui.base.BaseActivity;
import com.solvelio.android.ui.base.BaseApplication;
import com.solvelio.android.ui.custom.MaterialDialog;
import com.solvelio.android.ui.login.CreateProfileActivity;
import com.solvelio.android.ui.login.IntroActivity;
import com.solvelio.android.ui.login.PersonalDetailsActivity;
import com.solvelio.android.ui.main.fragment.EventFragment;
import com.solvelio.android.ui.main.fragment.HomeFragment;
import com.solvelio.android.ui.main.fragment.RssFragment;
import com.solvelio.android.ui.main.fragment.SettingsFragment;
import com.solvelio.android.ui.run.RunHistoryActivity;
import com.solvelio.android.ui.run.RunSelectActivity;
import com.solvelio.android.ui.run.RunSetupActivity;
import com.solvelio.android.ui.settings.CheckDeviceActivity;
import com.solvelio.android.ui.settings.DiagnosticActivity;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class MainActivity extends BaseActivity
        implements View.OnClickListener, ResultCallback<LocationSettingsResult> {

    private static final String TAG = "MainActivity";

    public static final String SETTINGS_DISPLAY_DEPRECATED_BANNER = "displayDeprecatedBanner";

    ImageView homeBtn;
    ImageView eventBtn;
    Button startBtn;
    ImageView rssBtn;
    ImageView settingsBtn;
    TextView linkThirdParty;

    FrameLayout container;
    Fragment currentFragment;
    RelativeLayout mainContainer;
    LinearLayout deprecatedTrackingNotice;

    BiibDBAdapter biibDBAdapter;
    boolean hasUnsynced;
    List<Run> unsyncedRuns = new ArrayList<>();
    int unsyncedRunIndex;
    Animation myFadeInAnimation;
    boolean usesGpsTracking;
    boolean popupsShown;
    SparseBooleanArray syncFails;

    LocationManager locationManager;

    String deeplinkFragment = "";

    static final int GPS_STATUS_RESULT = 1000;

    /**
     * BroadCast receiver to receive unsync status broadcasts.
     */
    private BroadcastReceiver broadcastCheckSyncReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null && intent.getExtras() != null) {
                // A missing extra counts as no unsynced runs, and the field is overwritten on
                // every broadcast.
                hasUnsynced = intent.getExtras().getBoolean("SERVICE_HAS_UNSYNC", false);
                if (hasUnsynced) {
                    renderNotifyUnsyncButton();

                    // The alert shows only on the home tab and at most once a day.
                    checkAndShowSync();
                }

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // check if running activity is running
        // A run still in progress (the same rule as the splash screen's) opens the run screen on
        // top of this one.
        if (Utilities.userIsRunning(this)) {
            startActivity(new Intent(this, RunSelectActivity.class));
        }

        setContentView(R.layout.activity_main);

        setupUI();

        // Must follow setupUI, because it selects tab buttons and sets the toolbar title using the
        // views found there.
        showCurrentFragment();

        // BroadCast Receiver for unsync status.
        registerReceiver(broadcastCheckSyncReceiver,
                new IntentFilter("com.solvelio.android.Service.CheckUnsync.Unsync"));

        // Start service to check for unsync activities.
        startCheckingForUnsyncActivitiesService();

        // Instantiate location manager object for later use.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // InitGoogleApiClient
        initGoogleApiClient();

        SessionManager.getSharedInstance().loadCurrentSession(this);
        // Operator precedence groups this as (not impersonating AND not yet registered) OR app
        // version changed, so a version change re-registers the token even while impersonating.
        if (!SessionManager.getSharedInstance().currentSession.isImpersonation
                && !SPManager.getBoolean(this, "deviceRegistered", false)
                || !isSameAppVersion()) {
            registerDeviceToken();
        }

        setCrashlyticsUser();

        // Check if Diagnostic is running; a new sign-in opens it for its first verification
        if (isNewSignIn() || Utilities.diagnosticIsRunning(this)) {
            Intent diagnosticIntent = new Intent(this, DiagnosticActivity.class);
            diagnosticIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(diagnosticIntent);
        }
    }

    private void setCrashlyticsUser() {
        // Crashlytics gets no user id when the id is zero.
        int programId = SessionManager.getSharedInstance().currentSession.data.id;
        if (programId != 0) {
            FirebaseCrashlytics.getInstance().setUserId(String.valueOf(programId));
        }
    }

    /**
     * Start service to check for unsync activities.
     */
    private void startCheckingForUnsyncActivitiesService() {
        Intent i = new Intent();
        CheckUnsyncActivitiesService.enqueueWork(getApplicationContext(), i);
    }

    /**
     * Setup ui components.
     */
    private void setupUI() {

        // Set up references to ui.
        mainContainer = findViewById(R.id.main_container);
        deprecatedTrackingNotice = findViewById(R.id.deprecatedTrackingNotice);
        container = findViewById(R.id.container);
        homeBtn = findViewById(R.id.homeBtn);
        eventBtn = findViewById(R.id.eventBtn);
        startBtn = findViewById(R.id.startBtn);
        rssBtn = findViewById(R.id.rssBtn);
        settingsBtn = findViewById(R.id.settingsBtn);
        linkThirdParty = findViewById(R.id.btn_link_third_party);

        // Set up listeners to ui.
        homeBtn.setOnClickListener(this);
        eventBtn.setOnClickListener(this);
        startBtn.setOnClickListener(this);
        rssBtn.setOnClickListener(this);
        settingsBtn.setOnClickListener(this);
        linkThirdParty.setOnClickListener(this);

        // Initialize animation.
        myFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.tween);
    }

    /**
     * Check and show sync alert.
     *
     * @return true if there unsync activities.
     */
    private boolean checkAndShowSync() {

        final boolean unsynced = hasUnsyncedActivities();

        if (unsynced) {
            showSyncAlert(false);
            // Recorded under the key that lastNotifiedIsMoreThan1Day reads, so the alert shows
            // again only after a day.
            updateLastSyncPreferenceTime();
        }

        return unsynced;
    }

    /**
     * Show all required pop ups.
     */
    private void showPopups() {
        // Check all unsync activities.
        if (!checkAndShowSync()) {
            // Show checkdevice alert.
            showCheckDeviceAlert();
        }
    }

    /**
     * Checks if there are unsync activities.
     *
     * @return true if there are any. Otherwise, false.
     */
    private boolean hasUnsyncedActivities() {

        // The sync alert is offered only while the home tab is selected, the service has reported
        // unsynced runs, the "notifySyncActivity" preference is on (default true) and at least a
        // day has passed since the last sync.
        return (homeBtn.isSelected() && hasUnsynced
                && SPManager.getBoolean(this, "notifySyncActivity", true)
                && lastNotifiedIsMoreThan1Day());
    }

    /**
     * Check if last notified time is more than 24 hours.
     *
     * @return true if last notified time is more than 24 hours.
     */
    private boolean lastNotifiedIsMoreThan1Day() {

        // The default is exactly 24 hours ago, so with no saved "lastSyncActivity" the check
        // passes on the first run.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);

        long lastNotifiedTime =
                SPManager.getLong(this, "lastSyncActivity", yesterday.getTimeInMillis());

        long nowTime = Calendar.getInstance().getTimeInMillis();

        // The threshold is in seconds: 24 * 60 * 60 = 86400, so this assumes calculateDifference
        // returns seconds between the two millisecond times.
        return (Utilities.calculateDifference(lastNotifiedTime, nowTime) >= (24 * 60 * 60));
    }

    /**
     * Render notify sync button.
     */
    private void renderNotifyUnsyncButton() {

        if (homeBtn.isSelected() && hasUnsynced) {
            toolbarBtnRightImage.setVisibility(View.VISIBLE);
            toolbarBtnRightImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_sync));

            if (myFadeInAnimation != null) {
                toolbarBtnRightImage.startAnimation(myFadeInAnimation);
            }

            toolbarBtnRightImage.setOnClickListener(this);
        } else {
            toolbarBtnRightImage.setVisibility(View.GONE);

            if (myFadeInAnimation != null) {
                toolbarBtnRightImage.clearAnimation();
            }
        }
    }

    /**
     * Checks for unsync activities.
     */
    private void checkForUnsyncActivities() {
        if (biibDBAdapter == null) {
            biibDBAdapter = BaseApplication.getDbAdapter();
        }

        // Replaces the in-memory queue with what is currently stored, discarding any progress from
        // a sync pass.
        unsyncedRuns = biibDBAdapter.getAllUnsync();
        hasUnsynced = !unsyncedRuns.isEmpty();
    }

    /**
     * Show current fragment based on the selected tab.
     */
    private void showCurrentFragment() {

        // Get the current intent.
        Intent currentFragmentIntent = getIntent();

        if (currentFragmentIntent.hasExtra("extra_main")) {
            // Get the fragment value of the intent.
            deeplinkFragment = currentFragmentIntent.getStringExtra("extra_main");

            // An unknown value falls back to the home tab. Only the settings tab receives the
            // intent extras as fragment arguments.
            switch (deeplinkFragment) {
                case "events":
                    currentFragment = new EventFragment();
                    eventBtn.setSelected(true);
                    toolbarTitle.setText(getResources().getString(R.string.text_event_activity));
                    break;
                case "rss":
                    currentFragment = new RssFragment();
                    rssBtn.setSelected(true);
                    toolbarTitle.setText(getResources().getString(R.string.text_rss_activity));
                    break;
                case "settings":
                    currentFragment = new SettingsFragment();
                    currentFragment.setArguments(currentFragmentIntent.getExtras());
                    settingsBtn.setSelected(true);
                    toolbarTitle.setText(getResources().getString(R.string.text_settings_activity));
                    break;
                default:
                    currentFragment = new HomeFragment();
                    homeBtn.setSelected(true);
                    toolbarTitle.setText(getResources().getString(R.string.text_main_activity));
                    break;
            }
        } else {
            currentFragment = new HomeFragment();
            homeBtn.setSelected(true);
            toolbarTitle.setText(getResources().getString(R.string.text_main_activity));
        }

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, currentFragment).commit();
    }

    /**
     * Get last saved app version.
     *
     * @return true if the last saved app version is the same with the current app version.
     */
    private boolean isSameAppVersion() {
        // Must match the version saved by updateToken after a successful registration; if the two
        // strings differ, every launch re-registers the device token.
        String appVersion = "1.29.4";

        String savedAppVersion = SPManager.getString(this, "appVersion", "");

        return savedAppVersion.equals(appVersion);
    }

    /**
     * Get whether if the user is newly signed in.
     *
     * @return true if newly signed in. Otherwise, false.
     */
    private boolean isNewSignIn() {
        Intent intent = getIntent();

        if (intent != null) {
            return intent.getBooleanExtra("extra_login", false);
        }

        return false;
    }

    /**
     * Get the device token and register it with the server.
     */
    private void registerDeviceToken() {
        try {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            // The token arrives asynchronously, so it is ignored once this
                            // activity is finishing.
                            if (!MainActivity.this.isFinishing()) {
                                if (task.isSuccessful()) {
                                    updateToken(task);
                                }
                            }
                        }
                    });

        } catch (Exception exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
        }
    }

    /**
     * Update device tokens.
     *
     * @param task contains the device token.
     */
    private void updateToken(Task<String> task) {
        String token = task.getResult();

        Timber.d("FCM Token: %s", token);

        String savedGuid = SPManager.getGUID(this);
        // Saved as "appVersion" only on a successful create or update, so a failed call leaves
        // isSameAppVersion false and registration is retried on the next launch.
        final String version = "1.29.4";

        // With no saved GUID a token is created on the server, otherwise the existing one is
        // updated; both record the same preferences on success.
        if (savedGuid == null) {
            ApiProvider.getSharedInstance().createFCMToken(this, false, token,
                    new ApiProvider.APICompletionGeneral() {

                        @Override
                        public void onSuccess() {
                            SPManager.save(MainActivity.this, "deviceRegistered", true);
                            SPManager.save(MainActivity.this, "appVersion", version);
                        }

                        @Override
                        public void onFailure(Boolean isCancelled, Integer errorCode, String errorMessage) {
                            SPManager.save(MainActivity.this, "deviceRegistered", false);
                        }
                    });
        } else {
            ApiProvider.getSharedInstance().updateFCMToken(this, false, token,
                    new ApiProvider.APICompletionGeneral() {

                        @Override
                        public void onSuccess() {
                            SPManager.save(MainActivity.this, "deviceRegistered", true);
                            SPManager.save(MainActivity.this, "appVersion", version);
                        }

                        @Override
                        public void onFailure(Boolean isCancelled, Integer errorCode, String errorMessage) {
                            SPManager.save(MainActivity.this, "deviceRegistered", false);
                        }
                    });
        }
    }

    /**
     * Get the user profile from api, falling back to the stored one, and check its requirements.
     */
    private void syncProfile() {
        ApiProvider.getSharedInstance().showUserProfile(this, true,
                new ApiProvider.APICompletionProfile() {
                    @Override
                    public void onSuccess(Profile profileResponse) {
                        checkProfileRequirement(profileResponse);
                    }

                    @Override
                    public void onFailure(Boolean isCancelled, Integer errorCode, String errorMessage) {
                        Profile currentProfile = ProfileManager.getSharedInstance()
                                .getCurrentProfile(BaseApplication.getContext());
                        if (currentProfile != null) {
                            checkProfileRequirement(currentProfile);
                        }
                    }
                });
    }

    /**
     * Check if current user is using biib tracking.
     *
     * @param profile contains information if the current user is using biib tracking.
     */
    private void checkProfileRequirement(Profile profile) {
        if (Utilities.needCreateProfile(profile)) {
            Intent intent;
            // A profile that has profile data but still needs completing goes to personal details;
            // one with no data goes to profile creation. This activity finishes in both cases.
            if (profile != null && profile.profileData != null) {
                intent = new Intent(this, PersonalDetailsActivity.class);
            } else {
                intent = new Intent(this, CreateProfileActivity.class);
            }
            startActivity(intent);
            finish();
        } else {
            // This is only reached when needCreateProfile returned false, so it relies on
            // profile.profileData being present in that case.
            usesGpsTracking = profile.profileData.attributes.isBiibTrackingUser;
            renderDeprecatedBanner(false, true);
            // The pop-ups wait for the profile that sets usesGpsTracking, and show once a launch.
            if (!popupsShown) {
                popupsShown = true;
                showPopups();
            }
        }
    }

    /**
     * Log out, asking to sync first if there are unsynced runs.
     */
    public void logOut() {

        // Check unsync run alerts.
        checkForUnsyncActivities();
        if (hasUnsynced) {
            showSyncAlert(true);
        } else {
            continueToLogout();
        }
    }

    /**
     * Continue logout confirmation. This is set into a separate method so that we can reuse it
     * through multiple options.
     */
    private void continueToLogout() {
        SessionManager.getSharedInstance().loadCurrentSession(this);
        // An impersonation session is cleared only on the device, with no sign-out call to the
        // server. On a failed server sign-out the user stays logged in.
        if (!SessionManager.getSharedInstance().currentSession.isImpersonation) {
            ApiProvider.getSharedInstance().signOut(this, new ApiProvider.APICompletionGeneral() {
                @Override
                public void onSuccess() {
                    clearDataOnMobile();
                }

                @Override
                public void onFailure(Boolean isCancelled, Integer errorCode, String errorMessage) {

                }
            });
        } else {
            clearDataOnMobile();
        }
    }

    /**
     * Clear user's data on the device and go back to the intro screen.
     */
    private void clearDataOnMobile() {
        Utilities.logoutMobile(this);
        // The activity finishes before the intro screen starts, so back navigation from the intro
        // screen does not return here.
        finish();
        Intent intent = new Intent(this, IntroActivity.class);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.homeBtn:
                if (!homeBtn.isSelected()) {
                    homeBtn.setSelected(true);
                    eventBtn.setSelected(false);
                    rssBtn.setSelected(false);
                    settingsBtn.setSelected(false);

                    currentFragment = new HomeFragment();
                    // Allowing state loss lets a tab switch right after state is saved replace the
                    // fragment instead of throwing.
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, currentFragment)
                            .commitAllowingStateLoss();

                    toolbarTitle.setText(getResources().getString(R.string.text_main_activity));
                    // The queue is reloaded from the database so the sync button shows the current
                    // state when returning home.
                    checkForUnsyncActivities();

                    renderDeprecatedBanner(true, true);

                    renderNotifyUnsyncButton();
                }
                break;
            case R.id.eventBtn:
                if (!eventBtn.isSelected()) {
                    homeBtn.setSelected(false);
                    eventBtn.setSelected(true);
                    rssBtn.setSelected(false);
                    settingsBtn.setSelected(false);

                    currentFragment = new EventFragment();
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, currentFragment)
                            .commitAllowingStateLoss();

                    toolbarTitle.setText(getResources().getString(R.string.text_event_activity));

                    renderDeprecatedBanner(true, true);

                    renderNotifyUnsyncButton();
                }
                break;
            case R.id.rssBtn:
                if (!rssBtn.isSelected()) {
                    homeBtn.setSelected(false);
                    eventBtn.setSelected(false);
                    rssBtn.setSelected(true);
                    settingsBtn.setSelected(false);

                    currentFragment = new RssFragment();
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, currentFragment)
                            .commitAllowingStateLoss();

                    toolbarTitle.setText(getResources().getString(R.string.text_rss_activity));

                    renderDeprecatedBanner(true, true);

                    renderNotifyUnsyncButton();
                }
                break;
            case R.id.settingsBtn:
            case R.id.btn_link_third_party:
                // Go to settings
                goToSettings();
                break;
            case R.id.toolbarBtnRightImage:
                showSyncAlert(false);
                break;
            case R.id.startBtn:

                final LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                        .addLocationRequest(createLocationRequest());

                // setAlwaysShow asks the settings check to present the enable-location dialog
                // without a "never" option.
                builder.setAlwaysShow(true);

                checkGoogleApiClient(false, new CheckGoogleApiClientCallback() {
                    @Override
                    public void onSuccess() {
                        if (mGoogleApiClient != null) {
                            // Instantiate location setting result and get the result.
                            locationSettingsResultPendingResult =
                                    LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
                            locationSettingsResultPendingResult.setResultCallback(MainActivity.this);
                        }
                    }

                    @Override
                    public void onFailure(String error) {
                        Timber.d(error);
                    }
                });

                break;
        }
    }

    /**
     * Render which tracking banner should be displayed.
     *
     * @param fromTabSelection true to animate the banner change. Otherwise, false.
     * @param isGoToRightFragment true to animate with a slide, false to animate with a fade.
     */
    private void renderDeprecatedBanner(boolean fromTabSelection, boolean isGoToRightFragment) {
        if (fromTabSelection) {
            Transition transition;

            if (isGoToRightFragment) {
                // A slide from the top is used for switches between content tabs, and a fade when
                // opening settings.
                transition = new Slide(Gravity.TOP);
                transition.setDuration(600);
            } else {
                transition = new Fade();
                transition.setDuration(300);
            }

            transition.addTarget(deprecatedTrackingNotice);

            TransitionManager.beginDelayedTransition(mainContainer, transition);
        }

        // The banner is hidden on the settings tab, which receives usesGpsTracking as an argument
        // instead. The start button follows usesGpsTracking on every tab.
        if (!settingsBtn.isSelected()) {
            // Show deprecated banner if current user uses gps tracking.
            deprecatedTrackingNotice.setVisibility(usesGpsTracking ? View.VISIBLE : View.GONE);
        } else {
            // Hide deprecated banner if settings is selected.
            deprecatedTrackingNotice.setVisibility(View.GONE);
        }

        // Show start button if current user uses gps tracking.
        startBtn.setVisibility(usesGpsTracking ? View.VISIBLE : View.GONE);
    }

    /**
     * Select settings tab.
     */
    private void goToSettings() {
        if (!settingsBtn.isSelected()) {
            homeBtn.setSelected(false);
            eventBtn.setSelected(false);
            rssBtn.setSelected(false);
            settingsBtn.setSelected(true);

            currentFragment = new SettingsFragment();

            Bundle args = new Bundle();
            args.putBoolean(SETTINGS_DISPLAY_DEPRECATED_BANNER, usesGpsTracking);
            currentFragment.setArguments(args);

            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, currentFragment)
                    .commitAllowingStateLoss();

            toolbarTitle.setText(getResources().getString(R.string.text_settings_activity));

            renderDeprecatedBanner(true, false);

            renderNotifyUnsyncButton();
        }
    }

    /**
     * Show check device alert dialog.
     */
    private void showCheckDeviceAlert() {
        if (shouldDisplay()
                && !SPManager.getBoolean(MainActivity.this, "CheckDevice", false)
                && !isFinishing()) {

            final MaterialDialog dialog = new MaterialDialog(this,
                    android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            dialog.setTitle(getString(R.string.dlg_checkDevice_title));
            String manufacturer = Build.MANUFACTURER;
            // The first letter is uppercased and the rest lowercased. An empty manufacturer string
            // would make substring(0, 1) throw.
            manufacturer = manufacturer.substring(0, 1).toUpperCase() + manufacturer.substring(1).toLowerCase();
            dialog.setMessage(getString(R.string.dlg_checkDevice_message, manufacturer));
            dialog.setupPositiveButton(getString(R.string.dlg_checkDevice_ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is saved only by the positive button, so "remind" shows the dialog
                    // again on a later launch.
                    SPManager.save(MainActivity.this, "CheckDevice", true);
                    Intent intent = new Intent(MainActivity.this, CheckDeviceActivity.class);
                    startActivity(intent);
                    dialog.dismiss();
                }
            });
            dialog.setupNeutralButton(getString(R.string.dlg_checkDevice_remind), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            ImageView imageView = new ImageView(this);
            imageView.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_check_device));
            int size = MDSUtilities.convertDipToPixels(this, 128);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
            params.gravity = Gravity.CENTER;
            imageView.setLayoutParams(params);
            dialog.setCustomView(imageView);

            dialog.setCancelable(false);
            dialog.dismissOnTouchOutside(false);

            dialog.show();
        }
    }

    /**
     * Checks if dialog should show based on the current fragment. Show dialog only in home fragment
     * and only for users who use gps tracking.
     *
     * @return true if home fragment is selected by intent and the user uses gps tracking.
     */
    private boolean shouldDisplay() {
        // The check-device alert is shown only when the activity was not opened on the events, RSS
        // or settings tab.
        return !"settings".equalsIgnoreCase(deeplinkFragment)
                && !"events".equalsIgnoreCase(deeplinkFragment)
                && !"rss".equalsIgnoreCase(deeplinkFragment)
                && usesGpsTracking;
    }

    /**
     * Show sync alert based on passed parameter.
     *
     * @param isFromLogout indicates whether it is triggered by logout button or not.
     */
    private void showSyncAlert(final boolean isFromLogout) {
        String dialogButton3Text = null;
        DialogInterface.OnClickListener onClick3 = null;
        // The third button appears only in the logout flow, letting the user give up on syncing
        // and log out anyway.
        if (isFromLogout) {
            dialogButton3Text = getString(R.string.dialog_btn_cancel_and_logout);
            onClick3 = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    continueToLogout();
                }
            };
        }
        MDSUtilities.showGenericAlert(this, null,
                getString(R.string.dlg_unsync_activities),
                getString(R.string.all_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming does not sync here; it opens the run history screen.
                        Intent intent = new Intent(MainActivity.this, RunHistoryActivity.class);
                        startActivity(intent);
                    }
                },
                getString(R.string.dialog_btn_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                },
                dialogButton3Text,
                onClick3);
    }

    /**
     * Start synchronization of next run.
     *
     * @param isFromLogout that keeps track if the sync is running from logout. If true, user pressed
     *                     log out button and informed that there are still unsynced runs. On sync,
     *                     this will direct user to logout process. Otherwise, this will
     *                     only show results if all unsynced runs have successfully synced.
     */
    private void syncNextRun(final boolean isFromLogout) {

        // Recursion ends once every queued run has been tried; an empty list goes straight to
        // syncCompleted.
        if (unsyncedRunIndex >= unsyncedRuns.size()) {
            syncCompleted(isFromLogout);
            return;
        }

        Run run = unsyncedRuns.get(unsyncedRunIndex);

        RunUtilsKt.updateMapUrlBase64(run);

        // The run's pathList is refilled from the database, so a retry of the same Run object
        // sends each path once.
        List<RunPath> runPathList = biibDBAdapter.getRunPaths(run.id);
        run.pathList.clear();
        run.pathList.addAll(runPathList);

        // A run with no paths is neither synced nor counted, and the index is not advanced, so the
        // chain stops here without reaching syncCompleted.
        if (!run.pathList.isEmpty()) {
            RunUtilsKt.updateRunDetailsLists(run);

            RunUtilsKt.sync(run, this, biibDBAdapter, new SyncingCompleted() {
                @Override
                public void onSuccess(Run run) {
                    // Both outcomes advance the index before recursing, so one failed run never
                    // blocks the rest of the queue.
                    unsyncedRunIndex += 1;
                    syncNextRun(isFromLogout);
                }

                @Override
                public void onFailure(Run run) {
                    // Failures are keyed by run_id; getUnsyncedRuns later reads this map to build
                    // the retry list.
                    syncFails.put(run.run_id, true);

                    unsyncedRunIndex += 1;
                    syncNextRun(isFromLogout);
                }

                @Override
                public void onSyncActivity(Run run) {

                }
            }, true);
        }
    }

    /**
     * Check for any failed sync. If no failed sync, inform user that it was successful. Otherwise, inform user
     * that there are sync failures and once pressed, continue syncing again.
     *
     * @param isFromLogout that keeps track if the sync is running from logout. If true, user pressed
     *                     log out button and informed that there are still unsynced runs. On sync,
     *                     this will direct user to logout process. Otherwise, this will
     *                     only show results if all unsynced runs have successfully synced.
     */
    private void syncCompleted(final boolean isFromLogout) {

        updateLastSyncPreferenceTime();

        refreshHomeFragment();

        // After a pass, only the runs recorded in syncFails stay queued, so a retry does not
        // resend runs that already succeeded.
        unsyncedRuns = getUnsyncedRuns();

        hasUnsynced = !unsyncedRuns.isEmpty();

        if (!hasUnsynced) {
            // When nothing failed, the list is reloaded from the database so hasUnsynced reflects
            // stored state rather than only this pass.
            checkForUnsyncActivities();

            // Hide unsync button if there are no unsynced runs.
            renderNotifyUnsyncButton();

            if (!isFromLogout) {
                MDSUtilities.showGenericAlert(this, null, getString(R.string.dlg_unsync_activities_success));
            } else {
                continueToLogout();
            }
        } else {
            String dialogButton3Text = null;
            DialogInterface.OnClickListener onClick3 = null;
            if (isFromLogout) {
                dialogButton3Text = getString(R.string.dialog_btn_cancel_and_logout);
                onClick3 = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        continueToLogout();
                    }
                };
            }
            MDSUtilities.showGenericAlert(this, null,
                    getString(R.string.dlg_unsync_activities_failure),
                    getString(R.string.all_ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry starts a new pass over only the runs that failed.
                            startSyncAllUnsyncedRuns(isFromLogout);
                        }
                    },
                    getString(R.string.dialog_btn_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    },
                    dialogButton3Text,
                    onClick3);
        }
    }

    /**
     * Update the timestamp of last synchronization.
     */
    private void updateLastSyncPreferenceTime() {
        long lastSyncActivityTimeInMillis = Calendar.getInstance().getTimeInMillis();
        SPManager.save(MainActivity.this, "lastSyncActivity", lastSyncActivityTimeInMillis);
    }

    /**
     * Send sync completed event to home fragment to update the ui.
     */
    private void refreshHomeFragment() {
        EventBus.getDefault().post(new SyncCompletedEvent());
    }

    /**
     * Get the runs whose upload failed, as a new list.
     *
     * @return copy of failed uploaded activities.
     */
    private List<Run> getUnsyncedRuns() {
        List<Run> unsyncedRuns = new ArrayList<>();
        for (int i = 0; i < this.unsyncedRuns.size(); i++) {
            Run unsyncedRun = this.unsyncedRuns.get(i);
            // Keeps only runs marked failed in the last pass. For example, of runs with ids 3, 5
            // and 8, if only 5 failed the result is [run 5].
            if (syncFails.get(unsyncedRun.run_id, false)) {
                unsyncedRuns.add(unsyncedRun);
            }
        }
        return unsyncedRuns;
    }

    /**
     * Start sync all unsynced runs and and execute further based on boolean.
     *
     * @param isFromLogout that keeps track if the sync is running from logout. If true, user pressed
     *                     log out button and informed that there are still unsynced runs. On sync,
     *                     this will direct user to logout process. Otherwise, this will
     *                     only show results if all unsynced runs have successfully synced.
     */
    private void startSyncAllUnsyncedRuns(boolean isFromLogout) {

        // The index and failure map are reset before each pass; syncFails is only created here, so
        // syncNextRun must not run before this method.
        unsyncedRunIndex = 0;
        syncFails = new SparseBooleanArray();

        syncNextRun(isFromLogout);
    }

    @Override
    public void onBackPressed() {
        // Either answer closes this activity; "Yes" first turns the BiiB connection off.
        if (BiibManager.getSharedInstance().biibConnection) {
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("")
                    .setMessage("Do you want to turn off BiiB?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            turnOffBiib(true);
                        }

                    }).setNegativeButton("No", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            })
                    .show();
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        syncProfile();

        // Start service to check for unsync activities.
        startCheckingForUnsyncActivitiesService();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The receiver registered in onCreate is unregistered here, since the field is never
        // cleared.
        if (broadcastCheckSyncReceiver != null) {
            unregisterReceiver(broadcastCheckSyncReceiver);
        }
    }

    /**
     * Initialise the google api client.
     */
    private void initGoogleApiClient() {
        checkGoogleApiClient(false, new CheckGoogleApiClientCallback() {
            @Override
            public void onSuccess() {
                if (mGoogleApiClient != null) {
                    // Connect Google Api Client.
                    mGoogleApiClient.connect();
                }
            }

            @Override
            public void onFailure(String error) {
                Timber.d(error);
            }
        });
    }

    @Override
    public void onResult(LocationSettingsResult locationSettingsResult) {

        final Status status = locationSettingsResult.getStatus();
        final LocationSettingsStates locationSettingsStates = locationSettingsResult.getLocationSettingsStates();

        // Run setup opens straight away when GPS is present and usable. Otherwise the status code
        // decides; codes not listed are ignored.
        if (locationSettingsStates != null) {
            if (locationSettingsStates.isGpsPresent() && locationSettingsStates.isGpsUsable()) {
                Intent intent = new Intent(MainActivity.this, RunSetupActivity.class);
                // runType 1 is the same value passed on every path that opens run setup from this
                // screen.
                intent.putExtra("runType", 1);
                startActivity(intent);
            } else {
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            // Show the dialog by calling startResolutionForResult(),
                            // and check the result in onActivityResult().
                            status.startResolutionForResult(MainActivity.this, GPS_STATUS_RESULT);
                        } catch (IntentSender.SendIntentException e) {
                            e.printStackTrace();
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        // Location settings are not satisfied.
                        // However, we have no way to fix the settings so we won't show the dialog.
                        MDSUtilities.showGenericAlert(this, "", getString(R.string.dialog_message_locationchangeunavailable));
                        break;
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == GPS_STATUS_RESULT) {
            if (resultCode == Activity.RESULT_OK) {
                // All required changes were successfully made
                Intent intent = new Intent(MainActivity.this,
                        RunSetupActivity.class);
                intent.putExtra("runType", 1);
                startActivity(intent);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // Double check gps if enabled.
                LocationManager service = (LocationManager) getSystemService(LOCATION_SERVICE);
                boolean isGPSEnabled = service
                        .isProviderEnabled(LocationManager.GPS_PROVIDER);
                if (!isGPSEnabled) {
                    MDSUtilities.showGenericAlert(this, "",
                            getString(R.string.running_gps_error),
                            getString(R.string.all_ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            },
                            null,
                            null);
                } else {
                    Intent intent = new Intent(
                            MainActivity.this,
                            RunSetupActivity.class);
                    intent.putExtra("runType", 1);
                    startActivity(intent);
                }
            }
        }
    }
}
