/*
 * Runs the settings screen. Buttons open other settings screens, the store page, an about page or
 * a logout prompt, and four switches show and change whether the account is linked to mmr, garmin,
 * coros and Gfit. Each switch is drawn from the session, which is reloaded through SessionManager
 * on every sync. A user toggle goes through a confirm dialog that opens an authorization web page
 * or calls an unlink API, or for Gfit hands off to GoogleFitHelper. Fragment arguments carry the
 * result of a returning authorization, which onViewCreated turns into a success toast and session
 * update or an error dialog. Per-switch guard flags keep programmatic setChecked calls from
 * reopening the dialogs, and isInitial tells the first resume apart from later ones, which resync
 * every switch and refetch the account.
 */
package com.solvelio.android.ui.main.fragment;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.solvelio.android.R;
import com.solvelio.android.helper.CustomToast;
import com.solvelio.android.helper.GoogleFitHelper;
import com.solvelio.android.helper.LogUtil;
import com.solvelio.android.helper.MDSUtilities;
import com.solvelio.android.model.Session;
import com.solvelio.android.model.SessionManager;
import com.solvelio.android.network.ApiProvider;
import com.solvelio.android.ui.base.BaseApplication;
import com.solvelio.android.ui.main.activity.MainActivity;
import com.solvelio.android.ui.settings.CheckDeviceActivity;
import com.solvelio.android.ui.settings.HTMLActivity;
import com.solvelio.android.ui.settings.account.AccountSettingsActivity;
import com.solvelio.android.ui.settings.app.AppSettingsActivity;
import com.solvelio.android.ui.settings.biib.BiibSettingsActivity;
import com.solvelio.android.ui.settings.run.RunSettingsActivity;
import com.google.android.material.switchmaterial.SwitchMaterial;

import timber.log.Timber;

/**
 * Settings screen shown inside MainActivity
 */
public class SettingsFragment extends Fragment implements View.OnClickListener {
    /**
     * Host activity, cached in onViewCreated. It is the context for session loads, dialogs, toasts
     * and API calls, and it receives logOut, so every method below assumes onViewCreated has
     * already run.
     */
    private MainActivity activity;
    private View runSettingsBtn;
    private View accountSettingBtn;
    private View biibSettingBtn;
    private View appSettingBtn;
    /**
     * Each of the four link switches has a guard flag below and a setXSwitch method that reads its
     * state from the session.
     */
    private SwitchMaterial mmrConnectSwitch;
    private SwitchMaterial garminConnectSwitch;
    private SwitchMaterial corosConnectSwitch;
    private SwitchMaterial gfitConnectSwitch;
    private View rateUsBtn;
    private View aboutUsBtn;
    private View checkDeviceBtn;
    private View logOutBtn;

    /**
     * Shown together with checkDeviceBtn only when shouldDisplayBanner is true.
     */
    private LinearLayout deprecatedTrackingNotice;

    /**
     * While a flag is true, the matching switch listener ignores a change, so setChecked calls
     * from the setXSwitch methods do not open a link or unlink dialog. Each flag is raised just
     * before setChecked and lowered right after, so it is true only during that call.
     */
    private boolean toggleMmrProgrammatically = false;
    private boolean toggleGarminProgrammatically = false;
    private boolean toggleCorosProgrammatically = false;
    private boolean toggleGfitProgrammatically = false;

    /**
     * Authorization result per service, filled from arguments in setThirdPartyCallbacks. Example:
     * extra_settings_garmin "x" with no error key gives garminCallback true and garminError "",
     * which garminReturnsSuccessConnection reads as a successful link.
     */
    private String mmrError = "";
    private boolean mmrCallback = false;
    private String garminError = "";
    private boolean garminCallback = false;
    private String corosError = "";
    private boolean corosCallback = false;
    /**
     * True from init until the first onResume. It is passed as the animate argument of the first
     * switch syncs, and it makes onResume skip its resync once.
     */
    private boolean isInitial = false;

    /**
     * Filled in onCreateView, before the views exist, and applied in displayDeprecatedBanner.
     */
    private boolean shouldDisplayBanner = false;

    @Override

    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // This runs before onViewCreated, so the flag is ready when initFindViews calls
        // displayDeprecatedBanner. getBoolean yields false when the key is absent.
        shouldDisplayBanner = getArguments().getBoolean("displayDeprecatedBanner");
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The cast is unchecked, so this fragment assumes MainActivity as its host.
        activity = (MainActivity) getActivity();
        // Order matters. init finds the views and reads the callback arguments first, each initX
        // call syncs its switch and only then attaches the listener, and checkAccount runs last
        // because it returns early when any callback flag was set.
        init(view);
        initMmr();
        initGarmin();
        initCoros();
        initGfit();
        checkAccount();
    }

    /**
     * Resyncs the three account-linked switches from the session without triggering their
     * listeners. The Gfit switch is not included.
     */
    private void refreshThirdPartyConnection() {
        setMmrSwitch(false);
        setGarminSwitch(false);
        setCorosSwitch(false);
    }

    /**
     * Fetches the account and, on success or failure alike, resyncs the three switches from the
     * session. It returns early when any callback flag came from the arguments. Nothing in this
     * class clears those flags, so for such an instance every later call from onResume also
     * returns here.
     */
    private void checkAccount() {
        if (mmrCallback || garminCallback || corosCallback) {
            return;
        }

        // The session is reloaded from storage before being handed to getAccount.
        SessionManager.getSharedInstance().loadCurrentSession(activity);
        Session currentSession = SessionManager.getSharedInstance().currentSession;

        ApiProvider.getSharedInstance().getAccount(activity, currentSession, new ApiProvider.APICompletionGeneral() {
            @Override
            public void onSuccess() {
                refreshThirdPartyConnection();
            }

            @Override
            public void onFailure(Boolean sessionExpired, Integer statusCode, String errorMessage) {
                refreshThirdPartyConnection();
            }
        });
    }

    /**
     * Receives the result of the permission request made with code 100 in the Gfit listener and
     * passes it to GoogleFitHelper. Whatever the outcome, the Gfit switch is then resynced
     * silently. The isAdded check skips all of this once the fragment is detached.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (isAdded()) {
            GoogleFitHelper.Companion.onRequestPermissionResult(activity, SettingsFragment.this, false, requestCode, new GoogleFitHelper.Companion.OnResultCallback() {
                @Override
                public void onCompleted(GoogleFitHelper.SyncResult result, String response) {
                    setGfitSwitch(false);
                }
            });
        }
    }

    /**
     * Passes activity results, with the request code and data, to GoogleFitHelper. Its completion
     * callback only logs, so the switch is left to the next resync.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (isAdded()) {
            GoogleFitHelper.Companion.onActivityResult(activity, false, requestCode, data, new GoogleFitHelper.Companion.OnResultCallback() {
                @Override
                public void onCompleted(GoogleFitHelper.SyncResult result, String response) {
                    Timber.d("Completed OnActivityResult");
                }
            });
        }
    }

    /**
     * Syncs the Gfit switch before attaching the listener, so that first sync reaches no listener.
     */
    private void initGfit() {
        checkGfitLinkage();
        gfitConnectSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Handles user toggles only. Changes made by setGfitSwitch while its guard is
                // raised, or made while the fragment is detached, are ignored.
                if (isAdded() && !toggleGfitProgrammatically) {

                    if (isChecked) {
                        // When turning on, the session is reloaded so that shouldLog can be asked
                        // about the current email. If it answers yes, LogUtil starts logging with
                        // the fragment's context.
                        SessionManager.getSharedInstance().loadCurrentSession(BaseApplication.getContext());

                        if (LogUtil.shouldLog(SessionManager.getSharedInstance().currentSession.data.attributes.email) && getContext() != null) {
                            LogUtil.startLogging(getContext());
                        }
                    }

                    LogUtil.d(BaseApplication.getContext(), "SettingsFragment", "onCheckedChanged", "toggleGfitProgrammatically is false");
                    LogUtil.d(BaseApplication.getContext(), "SettingsFragment", "onCheckedChanged", "displaying Gfit link dialog");

                    // GoogleFitHelper runs the link or unlink flow for the new checked state. If
                    // it needs the activity-recognition permission it calls back here, and the
                    // request uses code 100 so that the answer reaches onRequestPermissionsResult.
                    GoogleFitHelper.Companion.displayGFitLinkDialog(activity, SettingsFragment.this, false, isChecked, new GoogleFitHelper.Companion.OnPermissionNotGrantedCallback() {
                        @Override
                        public void requestPermission() {
                            LogUtil.d(BaseApplication.getContext(), "SettingsFragment", "requestPermission", "Requesting ACTIVITY RECOGNITION Permission");
                            requestPermissions(new String[]{Manifest.permission.ACTIVITY_RECOGNITION}, 100);
                        }
                    }, new GoogleFitHelper.Companion.OnResultCallback() {
                        @Override
                        public void onCompleted(GoogleFitHelper.SyncResult result, String response) {
                            LogUtil.d(BaseApplication.getContext(), "SettingsFragment", "onCompleted", "Permission request completed. Setting the Gfit switch now");
                            // The switch goes back to the session's connectedToGfit value whatever
                            // the result. The steps-synced toast appears only for SYNC_SUCCESS or
                            // NO_DATA, and only while attached.
                            setGfitSwitch(false);

                            if (isAdded() && (result == GoogleFitHelper.SyncResult.SYNC_SUCCESS || result == GoogleFitHelper.SyncResult.NO_DATA)) {
                                CustomToast.Companion.showToast(getString(R.string.text_steps_synced),5000);
                            }
                        }
                    });
                }
            }
        });
        LogUtil.d(BaseApplication.getContext(), "SettingsFragment", "initGfit", "After setting Google Fit Switch OnCheckChangeListener");
    }

    /**
     * Syncs from the session and applies any returned authorization before listening. A user
     * toggle then opens the connect or disconnect dialog.
     */
    private void initGarmin() {
        checkGarminLinkage();

        garminConnectSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!toggleGarminProgrammatically) {
                    displayGarminLinkDialog(isChecked);
                }
            }
        });
    }

    /**
     * Same pattern as initGarmin, for the coros switch.
     */
    private void initCoros() {
        checkCorosLinkage();

        corosConnectSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!toggleCorosProgrammatically) {
                    displayCorosLinkDialog(isChecked);
                }
            }
        });
    }

    /**
     * Same pattern as initGarmin, for the mmr switch.
     */
    private void initMmr() {
        checkMmrLinkage();

        mmrConnectSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!toggleMmrProgrammatically) {
                    displayMmrLinkDialog(isChecked);
                }
            }
        });
    }

    /**
     * isInitial is set here so that the linkage checks in onViewCreated sync with animate true and
     * the first onResume skips its resync.
     */
    private void init(View view) {
        initFindViews(view);
        setOnClickListeners();
        isInitial = true;
        setThirdPartyCallbacks();
    }

    /**
     * A missing key yields "", so a service counts as returned only when its value is non-empty,
     * and only then is its error read. Example: extra_settings_coros "ok" with
     * extra_settings_coros_error "denied" gives corosCallback true and corosError "denied", so
     * checkCorosLinkage shows the error dialog.
     */
    private void setThirdPartyCallbacks() {
        Bundle args = getArguments();
        if (args != null) {
            String mapmyrun = args.getString("extra_settings_mmr", "");
            if (!mapmyrun.isEmpty()) {
                mmrCallback = true;
                mmrError = args.getString("extra_settings_mmr_error", "");
            }
            String garmin = args.getString("extra_settings_garmin", "");
            if (!garmin.isEmpty()) {
                garminCallback = true;
                garminError = args.getString("extra_settings_garmin_error", "");
            }
            String coros = args.getString("extra_settings_coros", "");
            if (!coros.isEmpty()) {
                corosCallback = true;
                corosError = args.getString("extra_settings_coros_error", "");
            }
        }
    }

    /**
     * All eight buttons share this fragment's onClick, which dispatches on the view id.
     */
    private void setOnClickListeners() {
        runSettingsBtn.setOnClickListener(this);
        accountSettingBtn.setOnClickListener(this);
        biibSettingBtn.setOnClickListener(this);
        appSettingBtn.setOnClickListener(this);
        rateUsBtn.setOnClickListener(this);
        aboutUsBtn.setOnClickListener(this);
        checkDeviceBtn.setOnClickListener(this);
        logOutBtn.setOnClickListener(this);
    }

    private void initFindViews(View view) {
        runSettingsBtn = view.findViewById(R.id.runSettingsBtn);
        accountSettingBtn = view.findViewById(R.id.accountSettingBtn);
        biibSettingBtn = view.findViewById(R.id.biibSettingsBtn);
        appSettingBtn = view.findViewById(R.id.appSettingBtn);
        mmrConnectSwitch = view.findViewById(R.id.swi_mmr_sync);
        garminConnectSwitch = view.findViewById(R.id.swi_garmin_sync);
        corosConnectSwitch = view.findViewById(R.id.swi_coros_sync);
        gfitConnectSwitch = view.findViewById(R.id.swi_gfit_sync);
        rateUsBtn = view.findViewById(R.id.rateUsBtn);
        aboutUsBtn = view.findViewById(R.id.aboutUsBtn);
        checkDeviceBtn = view.findViewById(R.id.btn_checkDevice);
        logOutBtn = view.findViewById(R.id.logOutBtn);

        deprecatedTrackingNotice = view.findViewById(R.id.settingsDeprecatedTrackingNotice);
        // This call must come after the lookups, because it sets the visibility of both
        // deprecatedTrackingNotice and checkDeviceBtn.
        displayDeprecatedBanner();
    }

    /**
     * checkDeviceBtn follows the banner, so the two are either both visible or both gone.
     */
    private void displayDeprecatedBanner() {
        if (shouldDisplayBanner) {
            deprecatedTrackingNotice.setVisibility(View.VISIBLE);
            checkDeviceBtn.setVisibility(View.VISIBLE);
        } else {
            deprecatedTrackingNotice.setVisibility(View.GONE);
            checkDeviceBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a yes/no dialog for the new switch state. Turning on asks to connect, and Yes opens
     * the authorization page. Turning off asks to disconnect, and Yes calls unlinkMmr. No in
     * either case puts the switch back to the session state with its listener suppressed.
     */
    private void displayMmrLinkDialog(boolean isOn) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogCustom);

        if (isOn) {
            // Because the dialog is cancelable, back or an outside touch closes it without running
            // either button listener, so the switch keeps the toggled position until a later
            // resync.
            builder.setMessage(getResources().getString(R.string.settings_mmr_connect_message))
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.all_yes), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                            startMmrWebview();
                        }
                    })
                    .setNegativeButton(getString(R.string.all_no), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                            setMmrSwitch(false);
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();

            // Returning here stops the disconnect dialog below from also being built.
            return;
        }

        builder.setMessage(getResources().getString(R.string.settings_mmr_disconnect_message))
                .setCancelable(true)
                .setPositiveButton(getString(R.string.all_yes), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        unlinkMmr();
                    }
                })
                .setNegativeButton(getString(R.string.all_no), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        setMmrSwitch(false);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Same flow as displayMmrLinkDialog, using the garmin strings, startGarminWebview,
     * unlinkGarmin and setGarminSwitch.
     */
    private void displayGarminLinkDialog(boolean isOn) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogCustom);

        if (isOn) {
            builder.setMessage(getResources().getString(R.string.settings_garmin_connect_message))
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.all_yes), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                            startGarminWebview();
                        }
                    })
                    .setNegativeButton(getString(R.string.all_no), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                            setGarminSwitch(false);
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();

            return;
        }

        builder.setMessage(getResources().getString(R.string.settings_garmin_disconnect_message))
                .setCancelable(true)
                .setPositiveButton(getString(R.string.all_yes), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        unlinkGarmin();
                    }
                })
                .setNegativeButton(getString(R.string.all_no), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        setGarminSwitch(false);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Same flow as displayMmrLinkDialog, using the coros strings, startCorosWebview, unlinkCoros
     * and setCorosSwitch.
     */
    private void displayCorosLinkDialog(boolean isOn) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogCustom);

        if (isOn) {
            builder.setMessage(getResources().getString(R.string.settings_coros_connect_message))
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.all_yes), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                            startCorosWebview();
                        }
                    })
                    .setNegativeButton(getString(R.string.all_no), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                            setCorosSwitch(false);
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();

            return;
        }

        builder.setMessage(getResources().getString(R.string.settings_coros_disconnect_message))
                .setCancelable(true)
                .setPositiveButton(getString(R.string.all_yes), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        unlinkCoros();
                    }
                })
                .setNegativeButton(getString(R.string.all_no), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        setCorosSwitch(false);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Builds the authorization page address with a mobile_redirect_uri query parameter that points
     * back into this service's settings under the app's own scheme. appendQueryParameter encodes
     * that value. The page opens in HTMLActivity with the connect title, but only while the
     * fragment is attached.
     */
    private void startMmrWebview() {
        Uri.Builder builder = Uri.parse("https://fitness-portal.example/me/map_my_run/authorize_url").buildUpon();
        builder.appendQueryParameter("mobile_redirect_uri", "biib://deeplink-host.example/settings/mapmyrun");
        Uri uri = builder.build();

        if (isAdded()) {
            startActivity(HTMLActivity.newIntent(getContext(), getString(R.string.text_connect_mapmyrun), uri.toString(), true));
        }
    }

    /**
     * Same as startMmrWebview, with the garmin page, redirect and title.
     */
    private void startGarminWebview() {
        Uri.Builder builder = Uri.parse("https://fitness-portal.example/me/garmin/authorize_url").buildUpon();
        builder.appendQueryParameter("mobile_redirect_uri", "biib://deeplink-host.example/settings/garmin");
        Uri uri = builder.build();

        if (isAdded()) {
            startActivity(HTMLActivity.newIntent(getContext(), getString(R.string.text_connect_garmin), uri.toString(), true));
        }
    }

    /**
     * Same as startMmrWebview, with the coros page, redirect and title.
     */
    private void startCorosWebview() {
        Uri.Builder builder = Uri.parse("https://fitness-portal.example/me/coros/authorize_url").buildUpon();
        builder.appendQueryParameter("mobile_redirect_uri", "biib://deeplink-host.example/settings/coros");
        Uri uri = builder.build();

        if (isAdded()) {
            startActivity(HTMLActivity.newIntent(getContext(), getString(R.string.text_connect_coros), uri.toString(), true));
        }
    }

    /**
     * Applies a returned authorization. On success it shows a toast, sets connectedToMapMyRun in
     * the freshly loaded session, saves it with updateSessionParam and resyncs silently. Otherwise
     * it syncs with animate set to isInitial and shows any returned error in a dialog that only
     * its OK button closes.
     */
    private void checkMmrLinkage() {
        if (isAdded()) {
            if (mmrReturnsSuccessConnection()) {
                Toast.makeText(activity, R.string.settings_mmr_linked, Toast.LENGTH_LONG).show();

                SessionManager.getSharedInstance().loadCurrentSession(activity);
                Session currentSession = SessionManager.getSharedInstance().currentSession;
                currentSession.data.attributes.connectedToMapMyRun = true;
                SessionManager.getSharedInstance().updateSessionParam(activity, currentSession);

                // The flag was written to the session just before this call, so the sync reads it
                // and turns the switch on.
                setMmrSwitch(false);
            } else {
                setMmrSwitch(isInitial);

                // Only an error supplied in the arguments shows this dialog. A plain screen open
                // leaves mmrError as "" and shows nothing.
                if (!mmrError.isEmpty()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogCustom);
                    builder.setTitle(R.string.text_connect_mapmyrun_error)
                            .setMessage(mmrError)
                            .setCancelable(false)
                            .setPositiveButton(R.string.all_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }
    }

    /**
     * Same as checkMmrLinkage, setting connectedToGarmin and using the garmin strings.
     */
    private void checkGarminLinkage() {
        if (isAdded()) {
            if (garminReturnsSuccessConnection()) {
                Toast.makeText(activity, R.string.settings_garmin_linked, Toast.LENGTH_LONG).show();

                SessionManager.getSharedInstance().loadCurrentSession(activity);
                Session currentSession = SessionManager.getSharedInstance().currentSession;
                currentSession.data.attributes.connectedToGarmin = true;
                SessionManager.getSharedInstance().updateSessionParam(activity, currentSession);

                setGarminSwitch(false);
            } else {
                setGarminSwitch(isInitial);

                if (!garminError.isEmpty()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogCustom);
                    builder.setTitle(R.string.text_connect_garmin_error)
                            .setMessage(garminError)
                            .setCancelable(false)
                            .setPositiveButton(R.string.all_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }
    }

    /**
     * Same as checkMmrLinkage, setting connectedToCoros and using the coros strings.
     */
    private void checkCorosLinkage() {
        if (isAdded()) {
            if (corosReturnsSuccessConnection()) {
                Toast.makeText(activity, R.string.settings_coros_linked, Toast.LENGTH_LONG).show();

                SessionManager.getSharedInstance().loadCurrentSession(activity);
                Session currentSession = SessionManager.getSharedInstance().currentSession;
                currentSession.data.attributes.connectedToCoros = true;
                SessionManager.getSharedInstance().updateSessionParam(activity, currentSession);

                setCorosSwitch(false);
            } else {
                setCorosSwitch(isInitial);

                if (!corosError.isEmpty()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogCustom);
                    builder.setTitle(R.string.text_connect_coros_error)
                            .setMessage(corosError)
                            .setCancelable(false)
                            .setPositiveButton(R.string.all_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }
    }

    /**
     * Gfit has no returned-authorization path, so this only syncs the switch.
     */
    private void checkGfitLinkage() {
        if (isAdded()) {
            setGfitSwitch(isInitial);
        }
    }

    /**
     * True only when the service's argument arrived with no error. With no arguments the fields
     * keep their defaults, false and "", so this is false.
     */
    private boolean mmrReturnsSuccessConnection() {
        return mmrCallback && mmrError.isEmpty();
    }

    private boolean garminReturnsSuccessConnection() {
        return garminCallback && garminError.isEmpty();
    }

    private boolean corosReturnsSuccessConnection() {
        return corosCallback && corosError.isEmpty();
    }

    /**
     * Reloads the session and works out the state: on when connectedToMapMyRun is true or a
     * non-empty mmr user id is stored. Example: false with mapmyrunUserId "123" gives on, while
     * false with null or "" gives off. With animate false the guard is raised; with animate true
     * it stays down, and a change reaches any attached listener.
     */
    private void setMmrSwitch(boolean animate) {
        SessionManager.getSharedInstance().loadCurrentSession(activity);
        Session.Attributes attr = SessionManager.getSharedInstance().currentSession.data.attributes;
        boolean on = attr.connectedToMapMyRun || (attr.mapmyrunUserId != null && !attr.mapmyrunUserId.isEmpty());

        if (!animate) {
            toggleMmrProgrammatically = true;
        }
        mmrConnectSwitch.setChecked(on);
        // Lowered straight after, because CompoundButton notifies its listener synchronously
        // inside setChecked and only when the state actually changes, so later user taps are
        // handled again.
        toggleMmrProgrammatically = false;
    }

    /**
     * Same derivation as setMmrSwitch, from connectedToGarmin and garminUserId.
     */
    private void setGarminSwitch(boolean animate) {
        SessionManager.getSharedInstance().loadCurrentSession(activity);
        Session.Attributes attr = SessionManager.getSharedInstance().currentSession.data.attributes;
        boolean on = attr.connectedToGarmin || (attr.garminUserId != null && !attr.garminUserId.isEmpty());

        if (!animate) {
            toggleGarminProgrammatically = true;
        }
        garminConnectSwitch.setChecked(on);
        toggleGarminProgrammatically = false;
    }

    /**
     * Same derivation as setMmrSwitch, from connectedToCoros and corosUserId.
     */
    private void setCorosSwitch(boolean animate) {
        SessionManager.getSharedInstance().loadCurrentSession(activity);
        Session.Attributes attr = SessionManager.getSharedInstance().currentSession.data.attributes;
        boolean on = attr.connectedToCoros || (attr.corosUserId != null && !attr.corosUserId.isEmpty());

        if (!animate) {
            toggleCorosProgrammatically = true;
        }
        corosConnectSwitch.setChecked(on);
        toggleCorosProgrammatically = false;
    }

    /**
     * Unlike the other three switches, this state comes only from connectedToGfit, and no user id
     * is checked.
     */
    private void setGfitSwitch(boolean animate) {
        LogUtil.d(BaseApplication.getContext(), "SettingsFragment", "setGfitSwitch", "Setting Gfit Switch");
        SessionManager.getSharedInstance().loadCurrentSession(activity);
        Session.Attributes attr = SessionManager.getSharedInstance().currentSession.data.attributes;

        if (!animate) {
            toggleGfitProgrammatically = true;
        }

        gfitConnectSwitch.setChecked(attr.connectedToGfit);
        LogUtil.d(BaseApplication.getContext(), "SettingsFragment", "setGfitSwitch", "Settings Google Fit switch to " + attr.connectedToGfit);
        toggleGfitProgrammatically = false;
    }

    /**
     * Calls the unlink API only while attached. Both callbacks check isAdded again, since the
     * fragment may be gone when the response arrives. Success resyncs the switch and shows the
     * unlinked toast, and failure resyncs and shows the returned errorMessage.
     */
    private void unlinkMmr() {
        if (isAdded()) {
            ApiProvider.getSharedInstance().unlinkMapMyRun(activity, true, new ApiProvider.APICompletionGeneral() {
                @Override
                public void onSuccess() {
                    if (isAdded()) {
                        setMmrSwitch(false);
                        Toast.makeText(activity, R.string.settings_mmr_unlinked, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(Boolean sessionExpired, Integer statusCode, String errorMessage) {
                    if (isAdded()) {
                        setMmrSwitch(false);
                        Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * Same flow as unlinkMmr, through unlinkGarmin and the garmin switch and strings.
     */
    private void unlinkGarmin() {
        if (isAdded()) {
            ApiProvider.getSharedInstance().unlinkGarmin(activity, true, new ApiProvider.APICompletionGeneral() {
                @Override
                public void onSuccess() {
                    if (isAdded()) {
                        setGarminSwitch(false);
                        Toast.makeText(activity, R.string.settings_garmin_unlinked, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(Boolean sessionExpired, Integer statusCode, String errorMessage) {
                    if (isAdded()) {
                        setGarminSwitch(false);
                        Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * Same flow as unlinkMmr, through unlinkCoros and the coros switch and strings.
     */
    private void unlinkCoros() {
        if (isAdded()) {
            ApiProvider.getSharedInstance().unlinkCoros(activity, true, new ApiProvider.APICompletionGeneral() {
                @Override
                public void onSuccess() {
                    if (isAdded()) {
                        setCorosSwitch(false);
                        Toast.makeText(activity, R.string.settings_coros_unlinked, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(Boolean sessionExpired, Integer statusCode, String errorMessage) {
                    if (isAdded()) {
                        setCorosSwitch(false);
                        Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        // Clicks that arrive after detachment are dropped, since startActivity and getString need
        // an attached fragment.
        if (!isAdded()) {
            return;
        }
        switch (view.getId()) {
            case R.id.runSettingsBtn:
                startActivity(new Intent(getContext(), RunSettingsActivity.class));
                break;
            case R.id.accountSettingBtn:
                startActivity(new Intent(getContext(), AccountSettingsActivity.class));
                break;
            case R.id.biibSettingsBtn:
                startActivity(new Intent(getContext(), BiibSettingsActivity.class));
                break;
            case R.id.appSettingBtn:
                startActivity(new Intent(getContext(), AppSettingsActivity.class));
                break;
            case R.id.btn_checkDevice:
                startActivity(new Intent(getContext(), CheckDeviceActivity.class));
                break;
            case R.id.rateUsBtn:
                // Tries the store app first, with a market URI for this package. The flags keep
                // the store out of this task's history and open it as a separate document task.
                Uri uri = Uri.parse("market://details?id=" + getActivity().getApplicationContext().getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    // When no app handles the market scheme, the same intent is retried with the
                    // store's web address so that a browser can open it.
                    goToMarket.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getActivity().getApplicationContext().getPackageName()));
                    startActivity(goToMarket);
                }
                break;
            case R.id.aboutUsBtn:
                startActivity(HTMLActivity.newIntent(getContext(), getString(R.string.text_about_us), "https://www.fitness-portal.example/about"));
                break;
            case R.id.logOutBtn:
                // Logout needs a confirmation. Yes calls MainActivity.logOut, and No is given no
                // listener.
                if (activity != null) {
                    MDSUtilities.showGenericAlert(getContext(), "", getString(R.string.dialog_message_logout),
                            getString(R.string.all_yes), (dialog1, which) -> activity.logOut(), getString(R.string.all_no), null);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume after onViewCreated only clears isInitial, because the switches were
        // just synced. Later resumes, for example after coming back from an authorization page or
        // another settings screen, resync all four switches silently and call checkAccount.
        if (isInitial) {
            isInitial = false;
        } else {
            setGfitSwitch(false);
            setMmrSwitch(false);
            setGarminSwitch(false);
            setCorosSwitch(false);

            checkAccount();
        }
    }
}
