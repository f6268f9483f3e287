/*
 * Sets up process-wide services once when the app process starts: a security provider and TLS 1.2
 * context, default fonts through ViewPump, image loading, Firebase with crash reporting, and
 * Bridge saved state backed by Icepick. Static fields expose the application instance and a lazily
 * created BiibDBAdapter to code that has no Context. Logging goes through a Timber tree that
 * forwards only warnings and more severe entries to Crashlytics.
 */
package com.solvelio.android.ui.base;

import android.os.Bundle;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.solvelio.android.R;
import com.solvelio.android.adapter.BiibDBAdapter;
import com.solvelio.android.model.Profile;
import com.solvelio.android.model.ProfileManager;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.livefront.bridge.Bridge;
import com.livefront.bridge.SavedStateHandler;
import com.squareup.leakcanary.LeakCanary;
import com.yayandroid.locationmanager.LocationManager;

import icepick.Icepick;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import timber.log.Timber;

/**
 * Base Application
 */
public class BaseApplication extends MultiDexApplication {
    /**
     * Set in onCreate after the LeakCanary check, so it stays null in the heap-analysis process
     * and before onCreate runs.
     */
    private static BaseApplication instance;

    /**
     * One adapter shared by the whole process; onTerminate closes it if it was ever created.
     */
    private static BiibDBAdapter dbAdapter;

    @Override
    public void onTerminate() {
        super.onTerminate();
        if (dbAdapter != null) {
            dbAdapter.close();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // Updates the security provider through Play services; any of the four caught
            // exceptions is only printed, and startup carries on.
            ProviderInstaller.installIfNeeded(getApplicationContext());
            SSLContext sslContext;
            // Null arguments give a TLS 1.2 context with the default key managers, trust managers
            // and random source.
            sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, null, null);
            sslContext.createSSLEngine();
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }

        if (LeakCanary.isInAnalyzerProcess(this)) {
            // This process is dedicated to LeakCanary for heap analysis.
            // You should not init your app in this process.
            return;
        }
        instance = this;
        Fresco.initialize(this);

        // Sets the default font for views inflated through a ViewPump-wrapped context, as
        // BaseActivity provides.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/OpenSans-Regular.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());

        // Firebase Messaging gives the push token; its options come from the google_app_id resources.
        FirebaseApp.initializeApp(this);
        // Turns crash collection on at startup.
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        LocationManager.enableLog(false);
        // Every Timber call in the app, including those in BaseActivity, passes through this tree.
        Timber.plant(new CrashlyticsTree());

        // Bridge calls back into Icepick to write and read annotated fields when BaseActivity
        // saves and restores state.
        Bridge.initialize(getApplicationContext(), new SavedStateHandler() {
            @Override
            public void saveInstanceState(Object target, Bundle state) {
                Icepick.saveInstanceState(target, state);
            }

            @Override
            public void restoreInstanceState(Object target, Bundle state) {
                Icepick.restoreInstanceState(target, state);
            }
        });
    }

    /**
     * Returns null if called before onCreate has run, or in the LeakCanary analyzer process.
     */
    public static BaseApplication getContext() {
        return instance;
    }

    /**
     * The adapter is created only once, but open is called on every call, so each caller receives
     * an opened adapter.
     */
    public static BiibDBAdapter getDbAdapter() {
        if(dbAdapter == null){
            dbAdapter = new BiibDBAdapter(getContext());
        }
        dbAdapter.open();
        return dbAdapter;
    }

    /**
     * Turns warn, error and assert log calls into Crashlytics custom keys plus a recorded
     * non-fatal exception.
     */
    private static class CrashlyticsTree extends Timber.DebugTree {
        private static final String CRASHLYTICS_KEY_PRIORITY = "priority";
        private static final String CRASHLYTICS_KEY_TAG = "tag";
        private static final String CRASHLYTICS_KEY_MESSAGE = "message";
        private static final String CRASHLYTICS_KEY_GIT_SHA = "git_sha";
        private static final String CRASHLYTICS_KEY_BUILD_TIME = "build_time";

        @Override
        protected void log(int priority, String tag, String message, Throwable t) {
            // Example: Timber.d and Timber.i calls from BaseActivity end here and reach
            // Crashlytics only as nothing; Timber.w and Timber.e pass on.
            if (priority == Log.VERBOSE || priority == Log.DEBUG || priority == Log.INFO) {
                return;
            }

            // Custom keys are overwritten on each call, so a report carries the priority, tag and
            // message of the last forwarded log.
            FirebaseCrashlytics.getInstance().setCustomKey(CRASHLYTICS_KEY_PRIORITY, priority);

            if (tag != null) {
                FirebaseCrashlytics.getInstance().setCustomKey(CRASHLYTICS_KEY_TAG, tag);
            }

            if (message != null) {
                FirebaseCrashlytics.getInstance().setCustomKey(CRASHLYTICS_KEY_MESSAGE, message);
            }

            // Fixed build identifiers are attached with every forwarded log.
            FirebaseCrashlytics.getInstance().setCustomKey(CRASHLYTICS_KEY_GIT_SHA, "c90cb9a8");
            FirebaseCrashlytics.getInstance().setCustomKey(CRASHLYTICS_KEY_BUILD_TIME, "27-07-2021 2:18:41 PM SGT");

            Profile currentProfile = ProfileManager.getSharedInstance().getCurrentProfile(BaseApplication.getContext());
            // A profile id of 0 is treated as no signed-in user, so no user id is set in that
            // case.
            if (currentProfile != null && currentProfile.profileData != null && currentProfile.profileData.id != 0) {
                FirebaseCrashlytics.getInstance().setUserId(String.valueOf(currentProfile.profileData.id));
            }

            if (t == null) {
                // Without a throwable, the message is wrapped in a new Exception so that it is
                // still recorded; its stack trace then starts in this method.
                FirebaseCrashlytics.getInstance().recordException(new Exception(message));
            } else {
                FirebaseCrashlytics.getInstance().recordException(t);
            }
        }
    }
}
