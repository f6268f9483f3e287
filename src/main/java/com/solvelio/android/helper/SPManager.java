/*
 * Stores the app's settings and run state in two private SharedPreferences files, always opened
 * through the application context. The main file holds everything keyed by the k* constants, and
 * the device file holds only the GUID. The typed save overloads are chosen by the static type of
 * the value, and each writes with apply(). The matching getters fall back to fixed defaults when a
 * key is absent: false, null, 0, 0f, 0L and null. Clearing the main file leaves the device file
 * and its GUID untouched; deleteAllPreferences clears both.
 */
package com.solvelio.android.helper;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

public class SPManager {

    /**
     * There are two separate files. The first backs every generic save, get and remove. The second
     * is touched only by the GUID methods and deleteDevicePreference, so clearing one never
     * empties the other.
     */
    public static final String SHARED_PREFS_FILE_NAME = "neu_plus_shared_prefs";
    public static final String SHARED_PREFS_DEVICE = "neu_plus_device_prefs";

    /**
     * Each constant's string value is the key actually written to disk. Changing a value leaves
     * previously stored data unreachable under the new name, while renaming only the Java constant
     * changes nothing on disk.
     */
    public static final String kKeyToken = "token";
    public static final String kId = "id";
    /**
     * kGuid is read and written in the device file by saveGUID and getGUID. Passing it to the
     * generic save or getString touches a separate entry in the main file instead.
     */
    public static final String kGuid = "guid";
    public static final String kTargetKM = "targetKM";
    public static final String kPace = "pace";
    public static final String kCurrentRunTotalDistance = "totalDistance";
    public static final String kCurrentRunStartTime = "startTime";
    public static final String kCurrentRunStartAt = "runStartAt";
    public static final String kCurrentRunUpdatedTime = "updatedTime";
    public static final String kCurrentRunPaths = "runPaths";
    public static final String kCurrentRunId = "currentRunId";
    public static final String kCurrentRunIsRunningPause = "isRunningPause";
    public static final String kCurrentRunIsManuallyPause = "isManuallyPause";
    public static final String kCurrentRunIsAddedPause = "isAddedPause";
    public static final String kCurrentRunTypeUi = "currentRunTypeUi";
    public static final String kCumulativePast30 = "cumulativePast30";
    public static final String kTotalCumulative = "totalCumulative";
    public static final String kPersonalBest = "personalBest";
    public static final String kTargetPace = "targetPace";
    public static final String kProbabilityHitTarget = "probabilityHitTarget";
    public static final String kShowConnectBiibOnStartUp = "showConnectBiibOnStartUp";
    public static final String kAutoPauseRun = "autoPauseRun";
    public static final String kPauseRunForCall = "pauseRunForCall";
    public static final String kVoiceFeedback = "voiceFeedback";
    public static final String kRunCountdown = "runCountdown";
    public static final String kDistanceUnit = "distanceUnit";
    public static final String kLockscreen = "lockscreen";
    public static final String kStravaUserId = "stravaUserId";
    public static final String kMapmyrunUserId = "mapmyrunUserId";
    public static final String kGarminUserId = "garminUserId";
    public static final String kCorosUserId = "corosUserId";
    public static final String kCurrentRunElevationList = "elevationList";
    public static final String kConnectedToGarmin = "connectedToGarmin";
    public static final String kConnectedToGfit = "connectedToGfit";
    public static final String kConnectedToMapmyrun = "connectedToMapMyRun";
    public static final String kConnectedToCoros = "connectedToCoros";
    public static final String biibAddress = "biibAddress";
    public static final String kAdvertiserName = "advertiserName";
    public static final String kImpersonate = "impersonate";
    public static final String kEmail = "email";
    public static final String kType = "type";
    public static final String kCurrentRunPauseAtTimestamps = "pauseAtTimestamps";
    public static final String kCurrentRunCurrentPace = "currentPace";
    public static final String kCurrentRunTimeSwapBuff = "timeSwapBuff";
    public static final String kCurrentRunShownFraudFast = "shownFraudFast";
    public static final String kCurrentRunShownFraudNotify = "shownFraudNotify";
    public static final String kCurrentRunIsNotificationShowing = "isNotificationShowing";
    public static final String kSupermanFraudFast = "supermanFraudFast";
    public static final String kSupermanFraudNotify = "supermanFraudNotify";
    public static final String kSupermanFraudStartTime = "supermanFraudStartTime";
    public static final String kCurrentProfile = "profile";
    public static final String kCurrentMetric = "metric";
    public static final String kLastSyncActivity = "lastSyncActivity";
    public static final String kLastSyncSteps = "lastSyncSteps";
    public static final String kSatelliteConnection = "satelliteConnection";
    public static final String kDeviceRegistered = "deviceRegistered";
    public static final String kNotifySyncActivity = "notifySyncActivity";
    public static final String kCheckDevice = "CheckDevice";
    public static final String kAppVersion = "appVersion";
    public static final String kLoginVia = "loginVia";
    public static final String kInitSettings = "initSettings";
    public static final String kInitBiib = "initBiib";
    public static final String kLanguage = "language";
    public static final String kVerifyBackgroundStatus = "verifyBackgroundStatus";

    /**
     * Going through the application context lets a Context from an activity or a service resolve
     * to the same file. The lookup is repeated on every access instead of being kept in a field.
     */
    private static SharedPreferences getPrefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(SHARED_PREFS_FILE_NAME, Context.MODE_PRIVATE);
    }

    private static SharedPreferences getDevicePrefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(SHARED_PREFS_DEVICE, Context.MODE_PRIVATE);
    }

    /**
     * Shared Preference
     */
    @Deprecated
    public static void deleteAllPreferences(Context c) {
        // Clears the main file first and then the device file, so the GUID is erased as well. Each
        // clear is applied asynchronously, and neither waits for the other to reach disk.
        deleteSharedPreference(c);
        deleteDevicePreference(c);
    }

    /**
     * Empties only the main file, so the GUID stored in the device file survives.
     */
    public static void deleteSharedPreference(Context c) {
        getPrefs(c).edit().clear().apply();
    }

    /**
     * This is package-private, so code outside this package can clear the device file only through
     * deleteAllPreferences.
     */
    static void deleteDevicePreference(Context c) {
        getDevicePrefs(c).edit().clear().apply();
    }

    /**
     * Clear preference for ONE key
     */
    public static void remove(Context c, String key) {
        // Removes the key from the main file only. Removing an absent key does nothing, and later
        // reads return the getter's default.
        getPrefs(c).edit().remove(key).apply();
    }

    /**
     * boolean
     */
    private static final boolean DEFAULT_BOOLEAN = false;

    /**
     * Every save overload writes with apply(): the next get sees the new value at once, but the
     * disk write happens later in the background. Overload resolution picks the typed put, e.g.
     * save(c, k, 5) stores an int and save(c, k, 5L) stores a long.
     */
    public static void save(Context c, String key, boolean value) {
        getPrefs(c).edit().putBoolean(key, value).apply();
    }

    @SuppressWarnings("WeakerAccess")
    public static boolean getBoolean(Context c, String key) {
        // Returns false when the key is absent. If the key holds another type, for example an int
        // written by save(c, k, 1), SharedPreferences throws ClassCastException instead of
        // returning the default.
        return getPrefs(c).getBoolean(key, DEFAULT_BOOLEAN);
    }

    public static boolean getBoolean(Context c, String key, boolean defValue) {
        return getPrefs(c).getBoolean(key, defValue);
    }


    /**
     * String
     */
    private static final String DEFAULT_STRING = null;

    public static void save(Context c, String key, String value) {
        // SharedPreferences treats a null string as removing the key, so a later getString returns
        // the supplied default.
        getPrefs(c).edit().putString(key, value).apply();
    }

    @SuppressWarnings("WeakerAccess")
    public static String getString(Context c, String key) {
        // The default is null, so callers must null-check the result for a missing key.
        return getPrefs(c).getString(key, DEFAULT_STRING);
    }

    public static String getString(Context c, String key, String defValue) {
        return getPrefs(c).getString(key, defValue);
    }

    /**
     * GUID
     */
    public static void saveGUID(Context c, String value) {
        // Writes to the device file under the kGuid key name, using apply() as the other writes
        // do.
        getDevicePrefs(c).edit().putString(kGuid, value).apply();
    }

    public static String getGUID(Context c) {
        // Returns null until saveGUID has run, and still returns the stored value after
        // deleteSharedPreference.
        return getDevicePrefs(c).getString(kGuid, DEFAULT_STRING);
    }

    /**
     * int
     */
    private static final int DEFAULT_INT = 0;

    public static void save(Context c, String key, int value) {
        getPrefs(c).edit().putInt(key, value).apply();
    }

    @SuppressWarnings("WeakerAccess")
    public static int getInt(Context c, String key) {
        // A missing key reads as 0 and cannot be told apart from a stored 0. Use the defValue
        // overload with a sentinel when the difference matters.
        return getPrefs(c).getInt(key, DEFAULT_INT);
    }

    public static int getInt(Context c, String key, int defValue) {
        return getPrefs(c).getInt(key, defValue);
    }

    /**
     * float
     */
    @SuppressWarnings("unused")
    private static final float DEFAULT_FLOAT = 0f;

    public static void save(Context c, String key, float value) {
        getPrefs(c).edit().putFloat(key, value).apply();
    }

    @SuppressWarnings("unused, WeakerAccess")
    public static float getFloat(Context c, String key) {
        // Returns 0f when the key is absent. Ints and floats are stored as distinct types, so a
        // value saved through the int overload cannot be read here.
        return getPrefs(c).getFloat(key, DEFAULT_FLOAT);
    }

    @SuppressWarnings("unused")
    public static float getFloat(Context c, String key, float defValue) {
        return getPrefs(c).getFloat(key, defValue);
    }

    /**
     * long
     */
    @SuppressWarnings("unused")
    private static final long DEFAULT_LONG = 0L;

    @SuppressWarnings("unused")
    public static void save(Context c, String key, long value) {
        getPrefs(c).edit().putLong(key, value).apply();
    }

    @SuppressWarnings("unused, WeakerAccess")
    public static long getLong(Context c, String key) {
        // Returns 0L when the key is absent. A key written through the int overload is not
        // readable as a long.
        return getPrefs(c).getLong(key, DEFAULT_LONG);
    }

    @SuppressWarnings("unused")
    public static long getLong(Context c, String key, long defValue) {
        return getPrefs(c).getLong(key, defValue);
    }

    /**
     * Set<String>
     */
    @SuppressWarnings("unused")
    private static final Set<String> DEFAULT_STRING_SET = null;

    public static void save(Context c, String key, Set<String> value) {
        getPrefs(c).edit().putStringSet(key, value).apply();
    }

    @SuppressWarnings("unused, WeakerAccess")
    public static Set<String> getStringSet(Context c, String key) {
        // Returns null when the key is absent. The returned set belongs to SharedPreferences and
        // must not be modified, so copy it before changing it and saving it back.
        return getPrefs(c).getStringSet(key, DEFAULT_STRING_SET);
    }

    @SuppressWarnings("unused")
    public static Set<String> getStringSet(Context c, String key, Set<String> defValue) {
        return getPrefs(c).getStringSet(key, defValue);
    }
}
