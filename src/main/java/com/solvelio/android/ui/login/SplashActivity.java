/*
 * Launch screen that seeds default preferences, reloads the last saved biib and runs an update
 * check before it chooses the next screen. The user is routed only after the update check calls
 * onContinue. A logged-in user who is mid-run goes straight to RunActivity2. Another logged-in
 * user reaches MainActivity or CreateProfileActivity after one second, and anyone else goes to
 * IntroActivity with a shared-element transition. Each route finishes the splash so Back does not
 * return to it.
 */
package com.solvelio.android.ui.login;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.transition.Fade;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;

import com.solvelio.android.R;
import com.solvelio.android.helper.DefaultSettings;
import com.solvelio.android.helper.MDSUtilities;
import com.solvelio.android.helper.SPManager;
import com.solvelio.android.helper.Utilities;
import com.solvelio.android.model.BiibManager;
import com.solvelio.android.model.Profile;
import com.solvelio.android.model.ProfileManager;
import com.solvelio.android.model.SessionManager;
import com.solvelio.android.ui.base.BaseApplication;
import com.solvelio.android.ui.main.activity.MainActivity;
import com.solvelio.android.ui.run.RunActivity2;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class SplashActivity extends AppCompatActivity {

    /**
     * Created while the activity is constructed on the main thread, so the delayed routing below
     * runs on the UI thread.
     */
    Handler handler = new Handler();
    /**
     * Shared element for the transition into IntroActivity, matched by the name splash.
     */
    View splashLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Content transitions must be requested before setContentView, and the version check keeps
        // older systems from calling APIs they lack.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            getWindow().setEnterTransition(new Fade());
        }

        setContentView(R.layout.activity_splash);

        splashLayout = findViewById(R.id.splashLayout);

        // Same block as in SignInActivity, so the defaults exist whichever screen runs first.
        if(!SPManager.getBoolean(SplashActivity.this, "initSettings")) {
            SPManager.save(SplashActivity.this, "initSettings", true);
            SPManager.save(SplashActivity.this, "distanceUnit", "KM");
            SPManager.save(SplashActivity.this, "runCountdown", DefaultSettings.RUN_COUNTDOWN);
            SPManager.save(SplashActivity.this, "voiceFeedback", DefaultSettings.VOICE_FEEDBACK);
            SPManager.save(SplashActivity.this, "pauseRunForCall", DefaultSettings.PAUSE_RUN_FOR_CALL);
            SPManager.save(SplashActivity.this, "autoPauseRun", DefaultSettings.AUTO_PAUSE_RUN);
            SPManager.save(SplashActivity.this, "showConnectBiibOnStartUp", DefaultSettings.SHOW_CONNECT_BIIB);
        }
        // initBiib is set on every launch, unlike the defaults above, which are written only once.
        SPManager.save(SplashActivity.this, "initBiib", true);
        // The biib that BaseActivity saved is read back, so the app connects to it again.
        BiibManager.getSharedInstance().getLastBiib(this);

        // Routing waits for the update check; nothing below runs until onContinue is called.
        MDSUtilities.checkUpdate(this, true, new MDSUtilities.CheckUpdateCallback() {
            @Override
            public void onContinue() {
                continueWithAppInitialisation();
            }
        });
    }

    private void continueWithAppInitialisation() {
        if(SessionManager.getSharedInstance().isUserLoggedIn(SplashActivity.this)) {

            // An active run takes priority, and REORDER_TO_FRONT brings an existing run screen
            // forward instead of starting another.
            if(Utilities.userIsRunning(getApplicationContext())) {
                Intent intent = new Intent(this, RunActivity2.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                finish();
            } else {

                // Loaded before the one-second delay, so the delayed check below can read the
                // current profile.
                ProfileManager.getSharedInstance().loadCurrentProfile(this);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // When the flag is false it is written back as false and the app goes to
                        // MainActivity with no profile check. When it is true, a profile with data
                        // and a non-zero id also goes to MainActivity, and any other profile leads
                        // to profile creation. Example: flag true and profileData null lead to
                        // CreateProfileActivity.
                        boolean popupShownOnStartUp = SPManager.getBoolean(SplashActivity.this, "showConnectBiibOnStartUp");

                        if(!popupShownOnStartUp) {
                            SPManager.save(SplashActivity.this, "showConnectBiibOnStartUp", false);
                            Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                            startActivity(intent);
                            finish();
                        }
                        else {
                            Profile profile = ProfileManager.getSharedInstance().getCurrentProfile(BaseApplication.getContext());
                            if(profile.profileData != null) {
                                if (profile.profileData.id != 0) {
                                    Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                                else {
                                    goCreateProfile();
                                }
                            }
                            else {
                                goCreateProfile();
                            }
                        }
                    }
                }, 1000);
            }

        }
        else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(SplashActivity.this, IntroActivity.class);

                    try {
                        // makeSceneTransitionAnimation can throw IllegalArgumentException, and the
                        // catch falls back to a plain start so the user still reaches the intro.
                        ActivityOptionsCompat option = ActivityOptionsCompat.makeSceneTransitionAnimation(SplashActivity.this, splashLayout, "splash");
                        ActivityCompat.startActivity(SplashActivity.this, intent, option.toBundle());
                        finish();
                    } catch (IllegalArgumentException e) {
                        startActivity(intent);
                        finish();
                    }
                }
            }, 1000);
        }
    }

    private void goCreateProfile() {
        Intent intent = new Intent(SplashActivity.this, CreateProfileActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so views inflated in this screen pass through its
        // interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
