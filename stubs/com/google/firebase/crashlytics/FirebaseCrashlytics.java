// Small replacement for Firebase Crashlytics (not served by Maven Central): a plain local
// stand-in that sends nothing anywhere. It keeps the user id and custom keys and, while
// collection is enabled, writes each recorded exception with them to the device log.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseCrashlytics {
    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final Map<String, String> customKeys = new LinkedHashMap<>();
    private boolean collectionEnabled = true;
    private String userId = "";

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public synchronized void setCrashlyticsCollectionEnabled(boolean enabled) {
        // Kept only in memory; Crashlytics keeps this setting across app launches.
        collectionEnabled = enabled;
    }

    public synchronized void setCustomKey(String key, int value) {
        customKeys.put(key, String.valueOf(value));
    }

    public synchronized void setCustomKey(String key, String value) {
        customKeys.put(key, value);
    }

    public synchronized void setUserId(String identifier) {
        userId = identifier;
    }

    public synchronized void recordException(Throwable throwable) {
        if (collectionEnabled) {
            Log.w(TAG, "Non-fatal for user '" + userId + "', keys " + customKeys, throwable);
        }
    }
}
