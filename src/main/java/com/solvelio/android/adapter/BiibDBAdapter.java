/*
 * Stores recorded runs, their GPS path points, their per-event achievement rows and synced step
 * counts in one SQLite database, and converts rows to and from the app's model objects. A single
 * process-wide helper creates the schema and steps older databases forward one version at a time.
 * Every adapter instance shares that helper and the connection it hands out. The data methods
 * reopen the writable connection themselves when the field is null or closed, so calling open()
 * first is optional. Path and achievement rows point at a run's local autoincrement id and are
 * removed with it through cascading foreign keys, while text flags on the run row record which
 * parts have reached the server.
 */
package com.solvelio.android.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solvelio.android.contracts.StepContract;
import com.solvelio.android.helper.Utilities;
import com.solvelio.android.model.Achievement;
import com.solvelio.android.model.Activities;
import com.solvelio.android.model.Run;
import com.solvelio.android.model.RunPath;
import com.solvelio.android.model.StepAttributes;
import com.solvelio.android.model.StepData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import timber.log.Timber;

/**
 * Instances hold only a reference to the shared helper and the last connection taken from it, and
 * keep no row data between calls. Several instances can therefore work side by side on the same
 * database.
 */
public class BiibDBAdapter {

    // Database version. In case of updates, you can increment the database version
    private static final int DATABASE_VERSION = 20;

    /**
     * File name handed to the helper. Because it is public, other code can refer to the same
     * database file by it.
     */
    public static final String DATABASE_NAME = "RunDB";
    private static final String RUN_TABLE = "RunTable";
    private static final String PATH_TABLE = "PathTable";
    private static final String ACHIEVEMENT_TABLE = "AchievementTable";

    private static final String TAG = "RunPathDBAdapter";

    /**
     * Each COL_ constant of the run table is a position inside RUN_ALL_KEYS, not inside the table,
     * and every run reader indexes its cursor with these constants. A new column needs its key
     * added to RUN_ALL_KEYS at the position its COL_ value names. KEY_ID is also the primary key
     * name of the path and achievement tables.
     */
    private static final String KEY_ID = "id";
    private static final int COL_ID = 0;

    /**
     * Holds the server-side id of a run, as opposed to the local autoincrement id. Both
     * updateRun(int, Activities) and getRunByRunId match on this column.
     */
    private static final String KEY_RUN_ID = "run_id";
    private static final int COL_RUN_ID = 1;

    private static final String KEY_GEAR_ID = "gear_id";
    private static final int COL_GEAR_ID = 2;

    private static final String KEY_CATEGORY = "category";
    private static final int COL_CATEGORY = 3;

    private static final String KEY_START_AT = "start_at";
    private static final int COL_START_AT = 4;

    private static final String KEY_END_AT = "end_at";
    private static final int COL_END_AT = 5;

    private static final String KEY_PAUSE_AT = "pause_at";
    private static final int COL_PAUSE_AT = 6;

    private static final String KEY_MAP_URL = "map_url";
    private static final int COL_MAP_URL = 7;

    private static final String KEY_DURATION = "duration";
    private static final int COL_DURATION = 8;

    private static final String KEY_DISTANCE = "distance";
    private static final int COL_DISTANCE = 9;

    private static final String KEY_CALORIES_BURNT = "calories_burnt";
    private static final int COL_CALORIES_BURNT = 10;

    private static final String KEY_AVERAGE_PACE = "average_pace";
    private static final int COL_AVERAGE_PACE = 11;

    /**
     * The run table's sync columns hold the text 'yes' or 'no' rather than integers. getAllUnsync
     * compares them against the literal 'no'.
     */
    private static final String KEY_SYNC_ACTIVITY = "sync_activity";
    private static final int COL_SYNC_ACTIVITY = 12;

    private static final String KEY_SYNC_METRIC = "sync_metric";
    private static final int COL_SYNC_METRIC = 13;

    private static final String KEY_SYNC_GPS = "sync_gps";
    private static final int COL_SYNC_GPS = 14;

    /**
     * Fraud flags are stored as 0 or 1. The readers pass the raw int on to Run instead of
     * converting it to a boolean.
     */
    private static final String KEY_FRAUD_DETECTED = "fraud_detected";
    private static final int COL_FRAUD_DETECTED = 15;

    private static final String KEY_FRAUD_VERIFIED = "fraud_verified";
    private static final int COL_FRAUD_VERIFIED = 16;

    private static final String KEY_UPDATED_AT = "updated_at";
    private static final int COL_UPDATED_AT = 17;

    /**
     * Starts as a random UUID for runs begun on the device, or as the server's value for runs
     * copied down. hasRunWithSyncToken looks runs up by it.
     */
    private static final String KEY_SYNC_TOKEN = "sync_token";
    private static final int COL_SYNC_TOKEN = 18;

    /**
     * The run table keeps this column, but no insert or update here writes it and no reader
     * fetches it. Event links are written to the achievement table instead.
     */
    private static final String KEY_EVENT_ID = "event_id";
    private static final int COL_EVENT_ID = 19;

    /**
     * In the run table this is a text 'yes'/'no' summary over all of a run's achievement rows. The
     * achievement table reuses the same name for an integer 0/1 column.
     */
    private static final String KEY_SYNC_ACHIEVEMENT = "sync_achievement";
    private static final int COL_SYNC_ACHIEVEMENT = 20;

    /**
     * Ids from external activity services are kept as text, so any id format fits. They arrive
     * from server data through createRun and updateRun(int, Activities).
     */
    private static final String KEY_STRAVA_ACTIVITY_ID = "strava_activity_id";
    private static final int COL_STRAVA_ACTIVITY_ID = 21;

    private static final String KEY_SUBMISSION_ID = "submission_id";
    private static final int COL_SUBMISSION_ID = 22;

    private static final String KEY_MAPMYRUN_ACTIVITY_ID = "mapmyrun_activity_id";
    private static final int COL_MAPMYRUN_ACTIVITY_ID = 23;

    private static final String KEY_GARMIN_ACTIVITY_ID = "garmin_activity_id";
    private static final int COL_GARMIN_ACTIVITY_ID = 24;

    private static final String KEY_COROS_ACTIVITY_ID = "coros_activity_id";
    private static final int COL_COROS_ACTIVITY_ID = 25;

    /**
     * Projection shared by all run readers. Its order fixes the meaning of the COL_ positions
     * above, so the two must be changed together.
     */
    private static final String[] RUN_ALL_KEYS = new String[] { KEY_ID, KEY_RUN_ID, KEY_GEAR_ID, KEY_CATEGORY, KEY_START_AT,
            KEY_END_AT, KEY_PAUSE_AT, KEY_MAP_URL, KEY_DURATION, KEY_DISTANCE, KEY_CALORIES_BURNT, KEY_AVERAGE_PACE,
            KEY_SYNC_ACTIVITY, KEY_SYNC_METRIC, KEY_SYNC_GPS, KEY_FRAUD_DETECTED, KEY_FRAUD_VERIFIED, KEY_UPDATED_AT, KEY_SYNC_TOKEN,
            KEY_EVENT_ID, KEY_SYNC_ACHIEVEMENT, KEY_STRAVA_ACTIVITY_ID, KEY_SUBMISSION_ID, KEY_MAPMYRUN_ACTIVITY_ID, KEY_GARMIN_ACTIVITY_ID,
            KEY_COROS_ACTIVITY_ID};

    /**
     * Fresh installs get this schema in one step. Its column order matches the order in which
     * onUpgrade appends columns, so new and upgraded databases end with the same physical layout.
     * getMonthDistance depends on that layout, because it reads position 9 from an all-column
     * query. updated_at and sync_token are NOT NULL with an empty default, so the short createRun,
     * which sets neither updated_at nor a server token, still inserts.
     */
    private static final String CREATE_RUN_TABLE =
            "CREATE TABLE "
                    + RUN_TABLE + " ("
                    + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + KEY_RUN_ID + " INTEGER, "
                    + KEY_GEAR_ID + " INTEGER, "
                    + KEY_CATEGORY + " TEXT, "
                    + KEY_START_AT + " TEXT, "
                    + KEY_END_AT + " TEXT, "
                    + KEY_PAUSE_AT + " TEXT, "
                    + KEY_MAP_URL + " TEXT, "
                    + KEY_DURATION + " TEXT, "
                    + KEY_DISTANCE + " INTEGER, "
                    + KEY_CALORIES_BURNT + " INTEGER, "
                    + KEY_AVERAGE_PACE + " FLOAT, "
                    + KEY_SYNC_ACTIVITY + " TEXT, "
                    + KEY_SYNC_METRIC + " TEXT, "
                    + KEY_SYNC_GPS + " TEXT, "
                    + KEY_FRAUD_DETECTED + " INTEGER DEFAULT 0, "
                    + KEY_FRAUD_VERIFIED + " INTEGER DEFAULT 0, "
                    + KEY_UPDATED_AT + " TEXT NOT NULL DEFAULT '', "
                    + KEY_SYNC_TOKEN + " TEXT NOT NULL DEFAULT '', "
                    + KEY_EVENT_ID + " INTEGER, "
                    + KEY_SYNC_ACHIEVEMENT + " TEXT, "
                    + KEY_STRAVA_ACTIVITY_ID + " TEXT, "
                    + KEY_SUBMISSION_ID + " TEXT, "
                    + KEY_MAPMYRUN_ACTIVITY_ID + " TEXT, "
                    + KEY_GARMIN_ACTIVITY_ID + " TEXT, "
                    + KEY_COROS_ACTIVITY_ID + " TEXT"
                    + " );";

    /**
     * Public positions within PATH_ALL_KEYS, so callers holding the cursors returned by getAllPath
     * and getPath can index them. COL_ID, position 0, is shared with the run table.
     */
    public static final int COL_LOCAL_RUN_ID = 1;

    public static final int COL_TIMESTAMP = 2;
    public static final int COL_LATITUDE = 3;
    public static final int COL_LONGITUDE = 4;
    public static final int COL_DISTANCE_AB = 5;
    public static final int COL_DISTANCE_CMLTV = 6;
    public static final int COL_ELEVATION = 7;
    public static final int COL_PACE = 8;
    public static final int COL_PAUSE = 9;

    /**
     * Path and achievement rows link to a run through its local autoincrement id, not through
     * run_id.
     */
    private static final String KEY_LOCAL_RUN_ID = "local_run_id";

    private static final String KEY_TIMESTAMP = "timestamp";
    private static final String KEY_LATITUDE = "latitude";
    private static final String KEY_LONGITUDE = "longitude";
    private static final String KEY_DISTANCE_AB = "distanceAB";
    private static final String KEY_DISTANCE_CMLTV = "distanceCumulative";
    private static final String KEY_ELEVATION = "elevation";
    private static final String KEY_PACE = "pace";
    private static final String KEY_PAUSE = "pause";

    /**
     * Order must match the public path COL_ constants, since getRunPaths and getLastPathRecord
     * read by position.
     */
    private static final String[] PATH_ALL_KEYS = new String[] { KEY_ID, KEY_LOCAL_RUN_ID, KEY_TIMESTAMP, KEY_LATITUDE, KEY_LONGITUDE,
            KEY_DISTANCE_AB, KEY_DISTANCE_CMLTV, KEY_ELEVATION, KEY_PACE, KEY_PAUSE };

    /**
     * Every measurement column is NOT NULL, so createPath needs a non-null elevation or the insert
     * returns -1. The foreign key deletes a run's points along with the run row, provided onOpen
     * has switched foreign keys on for that connection.
     */
    private static final String CREATE_PATH_TABLE =
            "CREATE TABLE "
                    + PATH_TABLE + " ("
                    + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + KEY_LOCAL_RUN_ID + " INTEGER NOT NULL, "
                    + KEY_TIMESTAMP + " LONG, "
                    + KEY_LATITUDE + " DOUBLE NOT NULL, "
                    + KEY_LONGITUDE + " DOUBLE NOT NULL, "
                    + KEY_DISTANCE_AB + " FLOAT NOT NULL, "
                    + KEY_DISTANCE_CMLTV + " FLOAT NOT NULL, "
                    + KEY_ELEVATION + " DOUBLE NOT NULL, "
                    + KEY_PACE + " FLOAT NOT NULL, "
                    + KEY_PAUSE + " INTEGER NOT NULL, "
                    + "FOREIGN KEY (" + KEY_LOCAL_RUN_ID + ") REFERENCES " + RUN_TABLE + "(" + KEY_ID + ") ON DELETE CASCADE ON UPDATE CASCADE"
                    + ");";

    private static final String KEY_EVENT_EBIB = "event_ebib";

    /**
     * Positions in this projection are the COL_ACHIEVEMENT_ constants below, with KEY_ID at 0.
     */
    private static final String[] ACHIEVEMENT_ALL_KEYS = new String[] { KEY_ID, KEY_LOCAL_RUN_ID, KEY_EVENT_ID,
            KEY_SYNC_ACHIEVEMENT };

    /**
     * Holds one row per link between a local run and an event, with sync_achievement as an integer
     * 0 or 1. The schema does not stop the same run and event pair from being inserted twice.
     */
    private static final String CREATE_ACHIEVEMENT_TABLE =
            "CREATE TABLE "
                    + ACHIEVEMENT_TABLE + " ("
                    + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + KEY_LOCAL_RUN_ID + " INTEGER NOT NULL, "
                    + KEY_EVENT_ID + " INTEGER NOT NULL, "
                    + KEY_SYNC_ACHIEVEMENT + " INTEGER NOT NULL, "
                    + "FOREIGN KEY (" + KEY_LOCAL_RUN_ID + ") REFERENCES " + RUN_TABLE + "(" + KEY_ID + ") ON DELETE CASCADE ON UPDATE CASCADE"
                    + ");";

    /**
     * Positions inside ACHIEVEMENT_ALL_KEYS, used by getRunAchievements and
     * getLocalRunIdFromAchievement.
     */
    public static final int COL_ACHIEVEMENT_LOCAL_RUN_ID = 1;
    public static final int COL_ACHIEVEMENT_EVENT_ID = 2;
    public static final int COL_ACHIEVEMENT_SYNCED = 3;

    /**
     * The framework calls onCreate for a missing database, or onUpgrade when the stored version is
     * below DATABASE_VERSION, during the first getWritableDatabase call on this helper.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * Lazily built and kept for the life of the process, so all adapters share one helper and
         * one underlying connection.
         */
        private static DatabaseHelper sInstance;

        /**
         * Synchronized so two threads making the first call at the same time still end up with one
         * instance.
         */
        public static synchronized DatabaseHelper getInstance(Context context) {

            // Use the application context, which will ensure that you don't accidentally leak an Activity's context.
            if (sInstance == null) {
                sInstance = new DatabaseHelper(context.getApplicationContext());
            }
            return sInstance;
        }

        /**
         * Private so getInstance is the only way in, which keeps the single-helper rule.
         */
        private DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
            if (!db.isReadOnly()) {
                db.execSQL("PRAGMA foreign_keys=YES;");
            }
        }

        /**
         * Builds all four tables at the current version. The StepTable statement is repeated word
         * for word in the version 17 upgrade step, and the two must stay identical so fresh and
         * upgraded databases agree.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_RUN_TABLE);
            db.execSQL(CREATE_PATH_TABLE);
            db.execSQL(CREATE_ACHIEVEMENT_TABLE);
            db.execSQL("CREATE TABLE StepTable (_id INTEGER PRIMARY KEY AUTOINCREMENT, stepId TEXT NOT NULL, stepsCount INTEGER NOT NULL, deviceId TEXT NOT NULL, date TEXT NOT NULL, sourceType TEXT NOT NULL);");
        }

        /**
         * The switch enters at the stored version and falls through every later case, applying
         * each step once and in order. For example, a stored version of 15 runs the steps for 15,
         * 16, 17, 18 and 19 and ends on the version 20 layout. newVersion is only logged.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            switch (oldVersion) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    // Use case statement without break intentionally to search through ALL cases
                    // so that upgrading from any version earlier than 9 will destroy the data
                    // and recreate the tables, otherwise previous data would keep the old scheme
                    // and could cause errors
                    Timber.d("Upgrading application's database from version %d to %d, which will destroy all old data!",
                            oldVersion, newVersion);
                    // Only the run and path tables are dropped. onCreate then builds those two
                    // together with the achievement and step tables at the newest layout.
                    db.execSQL("DROP TABLE IF EXISTS " + RUN_TABLE);
                    db.execSQL("DROP TABLE IF EXISTS " + PATH_TABLE);
                    onCreate(db);
                    // Stops here because onCreate has already built the newest schema. Falling
                    // into case 9 would try to add fraud columns that already exist, and that
                    // ALTER would throw.
                    break;
                case 9:
                    Timber.d("Upgrading application's database from version %d to %d, add fraud flag", oldVersion, newVersion);
                    // The defaults of 0 make existing runs read as not flagged and not verified.
                    db.execSQL("ALTER TABLE " + RUN_TABLE + " ADD COLUMN " + KEY_FRAUD_DETECTED + " INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE " + RUN_TABLE + " ADD COLUMN " + KEY_FRAUD_VERIFIED + " INTEGER DEFAULT 0");
                    // Use case statement without break intentionally to search through ALL higher cases so that each case will be updated
                case 10:
                    Timber.d("Upgrading application's database from version %d to %d, add updated_at to determine if mobile should get update from server", oldVersion, newVersion);
                    // SQLite refuses to add a NOT NULL column without a non-null default, so the
                    // empty-string default is needed. Existing rows receive ''.
                    db.execSQL("ALTER TABLE " + RUN_TABLE + " ADD COLUMN " + KEY_UPDATED_AT + " TEXT NOT NULL DEFAULT ''");
                    // Use case statement without break intentionally to search through ALL higher cases so that each case will be updated
                case 11:
                    Timber.d("Upgrading application's database from version %d to %d, add sync_token to sync between mobile and server", oldVersion, newVersion);
                    db.execSQL("ALTER TABLE " + RUN_TABLE + " ADD COLUMN " + KEY_SYNC_TOKEN + " TEXT NOT NULL DEFAULT ''");
                    // Use case statement without break intentionally to search through ALL higher cases so that each case will be updated
                case 12:
                    Timber.d("Upgrading application's database from version %d to %d, add event_id col to tie an activity to an event", oldVersion, newVersion);
                    // Existing runs get 0 here, whereas CREATE_RUN_TABLE gives event_id no
                    // default. Those 0 values pass the event_id > -1 filter of the version 14
                    // copy.
                    db.execSQL("ALTER TABLE " + RUN_TABLE + " ADD COLUMN " + KEY_EVENT_ID + " INTEGER DEFAULT 0");
                    // Use case statement without break intentionally to search through ALL higher cases so that each case will be updated
                case 13:
                    Timber.d("Upgrading application's database from version %d to %d, add sync_achievement col to determine if achievement has been synced", oldVersion, newVersion);
                    // No default is given, so existing runs hold NULL. getAllUnsync's ='no' test
                    // does not match NULL.
                    db.execSQL("ALTER TABLE " + RUN_TABLE + " ADD COLUMN " + KEY_SYNC_ACHIEVEMENT + " TEXT");
                    // Use case statement without break intentionally to search through ALL higher cases so that each case will be updated
                case 14:
                    Timber.d("Upgrading application's database from version %d to %d, create a new achievement table to allow for multiple events", oldVersion, newVersion);
                    // The table must exist before the copy below fills it.
                    db.execSQL(CREATE_ACHIEVEMENT_TABLE);
                    // Copies the run table's single event link into achievement rows and turns the
                    // text flag into 0 or 1. For example, a run with id 7, event_id 3 and
                    // sync_achievement 'yes' becomes the row (7, 3, 1), while 'no' or NULL gives
                    // 0. Runs whose event_id is NULL fail the > -1 test and are not copied.
                    db.execSQL("INSERT INTO " + ACHIEVEMENT_TABLE + " (" + KEY_LOCAL_RUN_ID + ", " +
                            KEY_EVENT_ID + ", " +
                            KEY_SYNC_ACHIEVEMENT + ") " +
                            "SELECT " +
                            KEY_ID + ", " + KEY_EVENT_ID + ", CASE " + KEY_SYNC_ACHIEVEMENT + " WHEN 'yes' THEN " + 1 + " ELSE " + 0 + " END has_set_event FROM " + RUN_TABLE + " WHERE " + KEY_EVENT_ID + " > -1");
                    // Use case statement without break intentionally to search through ALL higher cases so that each case will be updated
                case 15:
                    Timber.d("Upgrading application's database from version %d to %d, add strava activity id and submission id", oldVersion, newVersion);
                    db.execSQL("ALTER TABLE " + RUN_TABLE + " ADD COLUMN " + KEY_STRAVA_ACTIVITY_ID + " TEXT");
                    db.execSQL("ALTER TABLE " + RUN_TABLE + " ADD COLUMN " + KEY_SUBMISSION_ID + " TEXT");
                    // Use case statement without break intentionally to search through ALL higher cases so that each case will be updated
                case 16:
                    Timber.d("Upgrading application's database from version %d to %d, add mapmyrun activity id", oldVersion, newVersion);
                    db.execSQL("ALTER TABLE " + RUN_TABLE + " ADD COLUMN " + KEY_MAPMYRUN_ACTIVITY_ID + " TEXT");
                    // Use case statement without break intentionally to search through ALL higher cases so that each case will be updated
                case 17:
                    Timber.d("Upgrading application's database from version %d to %d, add STEP table to store all synced steps", oldVersion, newVersion);
                    // Must stay identical to the StepTable statement in onCreate.
                    db.execSQL("CREATE TABLE StepTable (_id INTEGER PRIMARY KEY AUTOINCREMENT, stepId TEXT NOT NULL, stepsCount INTEGER NOT NULL, deviceId TEXT NOT NULL, date TEXT NOT NULL, sourceType TEXT NOT NULL);");
                    // Use case statement without break intentionally to search through ALL higher cases so that each case will be updated
                case 18:
                    Timber.d("Upgrading application's database from version %d to %d, add garmin activity id", oldVersion, newVersion);
                    db.execSQL("ALTER TABLE " + RUN_TABLE + " ADD COLUMN " + KEY_GARMIN_ACTIVITY_ID + " TEXT");
                    // Use case statement without break intentionally to search through ALL higher cases so that each case will be updated
                case 19:
                    Timber.d("Upgrading application's database from version %d to %d, add coros activity id", oldVersion, newVersion);
                    // Last step. A future version adds its case after this one without a break.
                    db.execSQL("ALTER TABLE " + RUN_TABLE + " ADD COLUMN " + KEY_COROS_ACTIVITY_ID + " TEXT");
            }
        }
    }

    /**
     * Connection taken from the shared helper. Each data method reopens it when null or closed,
     * which matters after close() on any adapter, since all adapters share one helper.
     */
    private SQLiteDatabase db;
    /**
     * Shared singleton, so every instance reads and writes the same database file.
     */
    private DatabaseHelper DBHelper;

    // Constructor
    public BiibDBAdapter(Context ctx) {
        // Opens nothing. The database is created or upgraded on the first open, whether that comes
        // from open() or from a data method.
        DBHelper = DatabaseHelper.getInstance(ctx);
    }

    // Open the database connection.
    public BiibDBAdapter open() {
        // The first call on the helper triggers onCreate or onUpgrade. Returning this allows
        // chained use such as new BiibDBAdapter(ctx).open().
        db = DBHelper.getWritableDatabase();
        return this;
    }

    // Close the database connection.
    public void close() {

        // Closes the helper's connection, which every adapter shares. Later calls on any adapter
        // reopen it through their isOpen checks.
        DBHelper.close();
    }

    //---insert a run---
    public long createRun(String start_at, String category) {
        // Starts a run recorded on the device. run_id, end time and metrics stay null until later
        // updates, all four sync flags are 'no' so getAllUnsync picks the run up, and a fresh
        // random UUID becomes its sync token.
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_START_AT, start_at);
        initialValues.put(KEY_CATEGORY, category);
        initialValues.put(KEY_SYNC_ACTIVITY, "no");
        initialValues.put(KEY_SYNC_METRIC, "no");
        initialValues.put(KEY_SYNC_GPS, "no");
        initialValues.put(KEY_FRAUD_DETECTED, 0);
        initialValues.put(KEY_FRAUD_VERIFIED, 0);
        initialValues.put(KEY_SYNC_TOKEN, UUID.randomUUID().toString());
        initialValues.put(KEY_SYNC_ACHIEVEMENT, "no");

        if(db == null || !db.isOpen()) open();
        // insert returns the new local row id, or -1 on failure. The value passes through an int
        // cast before being returned as long.
        return (int) db.insert(RUN_TABLE, null, initialValues);
    }

    //---insert a run together with its achievement; returns the run's row id, or -1 on failure---
    public long createRun(int run_id, String start_at, String end_at, String pause_at, String map_url, int gear_id,
                          String category, boolean fraud_detected, boolean fraud_verified, String updated_at,
                          String sync_token, int event_id, String strava_activity_id, String submission_id,
                          String mapmyrun_activity_id,
                          String garminActivityId, String corosActivityId) {
        // Stores a run that already exists on the server. Activity and achievement flags start as
        // 'yes', while metric and GPS flags start as 'no' until createRunMetric fills the metrics.
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_RUN_ID, run_id);
        initialValues.put(KEY_START_AT, start_at);
        initialValues.put(KEY_END_AT, end_at);
        initialValues.put(KEY_PAUSE_AT, pause_at);
        initialValues.put(KEY_MAP_URL, map_url);
        initialValues.put(KEY_GEAR_ID, gear_id);
        initialValues.put(KEY_CATEGORY, category);
        initialValues.put(KEY_SYNC_ACTIVITY, "yes");
        initialValues.put(KEY_SYNC_METRIC, "no");
        initialValues.put(KEY_SYNC_GPS, "no");
        initialValues.put(KEY_FRAUD_DETECTED, fraud_detected ? 1 : 0);
        initialValues.put(KEY_FRAUD_VERIFIED, fraud_verified ? 1 : 0);
        initialValues.put(KEY_UPDATED_AT, updated_at);
        initialValues.put(KEY_SYNC_TOKEN, sync_token);
        initialValues.put(KEY_SYNC_ACHIEVEMENT, "yes");
        initialValues.put(KEY_STRAVA_ACTIVITY_ID, strava_activity_id);
        initialValues.put(KEY_SUBMISSION_ID, submission_id);
        initialValues.put(KEY_MAPMYRUN_ACTIVITY_ID, mapmyrun_activity_id);
        initialValues.put(KEY_GARMIN_ACTIVITY_ID, garminActivityId);
        initialValues.put(KEY_COROS_ACTIVITY_ID, corosActivityId);

        if(db == null || !db.isOpen()) open();
        // The local id returned here is what path and achievement rows refer to.
        int local_run_id = (int) db.insert(RUN_TABLE, null, initialValues);
        // Only a successful insert gets an achievement row. That row is marked synced and links
        // the new local id to event_id, and its own insert result is not checked.
        if(local_run_id > -1) {
            createAchievement(local_run_id, event_id, true);
        }

        return local_run_id;
    }

    /**
     * Fills the metric columns and sets both the metric and GPS flags to 'yes' in one update,
     * keyed by local id. Returns false when no row has that id. Distance goes into an
     * INTEGER-declared column, and SQLite's column affinity keeps a fractional value such as 5.25
     * as a real, which readers fetch with getFloat.
     */
    public boolean createRunMetric(int id_local, String duration, float distance, int calories, float pace) {
        // The id is an int, so concatenating it into the clause cannot change the clause's shape.
        String where = KEY_ID + "=" + id_local;
        ContentValues args = new ContentValues();
        args.put(KEY_DURATION, duration);
        args.put(KEY_DISTANCE, distance);
        args.put(KEY_CALORIES_BURNT, calories);
        args.put(KEY_AVERAGE_PACE, pace);
        args.put(KEY_SYNC_METRIC, "yes");
        args.put(KEY_SYNC_GPS, "yes");
        if(db == null || !db.isOpen()) open();
        return db.update(RUN_TABLE, args, where, null) != 0;
    }

    /**
     * Stores the server id against the local row. Returns whether any row matched.
     */
    public boolean updateRunId(int id, int run_id) {
        String where = KEY_ID + "=" + id;
        ContentValues args = new ContentValues();
        args.put(KEY_RUN_ID, run_id);
        if(db == null || !db.isOpen()) open();
        return db.update(RUN_TABLE, args, where, null) != 0;
    }

    /**
     * Replaces the token chosen at insert time, keyed by local id.
     */
    public boolean updateSyncToken(int id, String sync_token) {
        String where = KEY_ID + "=" + id;
        ContentValues args = new ContentValues();
        args.put(KEY_SYNC_TOKEN, sync_token);
        if(db == null || !db.isOpen()) open();
        return db.update(RUN_TABLE, args, where, null) != 0;
    }

    //---tells whether a local run holds this sync token---
    public boolean hasRunWithSyncToken(String sync_token) {
        if(db == null || !db.isOpen()) open();
        Cursor c = db.query(RUN_TABLE, new String[]{KEY_ID}, KEY_SYNC_TOKEN + "=?", new String[]{sync_token}, null, null, null);
        boolean found = c.getCount() > 0;
        c.close();
        return found;
    }

    /**
     * Writes 'yes' or 'no' to the activity flag of the run with this local id and reports whether
     * a row changed. Setting it to 'no' makes the run show up in getAllUnsync again.
     */
    public boolean updateActivitySync(int id, boolean synced) {
        String where = KEY_ID + "=" + id;
        ContentValues args = new ContentValues();
        args.put(KEY_SYNC_ACTIVITY, synced ? "yes" : "no");
        if(db == null || !db.isOpen()) open();
        return db.update(RUN_TABLE, args, where, null) != 0;
    }

    /**
     * Keyed by local id. Returns false when no run has that id.
     */
    public boolean updateMapUrl(int id, String map_url) {
        String where = KEY_ID + "=" + id;
        ContentValues args = new ContentValues();
        args.put(KEY_MAP_URL, map_url);
        if(db == null || !db.isOpen()) open();
        return db.update(RUN_TABLE, args, where, null) != 0;
    }

    /**
     * Same pattern as updateActivitySync, for the metric flag.
     */
    public boolean updateMetricSync(int id, boolean synced) {
        String where = KEY_ID + "=" + id;
        ContentValues args = new ContentValues();
        args.put(KEY_SYNC_METRIC, synced ? "yes" : "no");
        if(db == null || !db.isOpen()) open();
        return db.update(RUN_TABLE, args, where, null) != 0;
    }

    /**
     * Same pattern as updateActivitySync, for the GPS flag.
     */
    public boolean updateGPSSync(int id, boolean synced) {
        String where = KEY_ID + "=" + id;
        ContentValues args = new ContentValues();
        args.put(KEY_SYNC_GPS, synced ? "yes" : "no");
        if(db == null || !db.isOpen()) open();
        return db.update(RUN_TABLE, args, where, null) != 0;
    }

    /**
     * Called only from checkAndUpdateMainAchievementSync, always with true, once every achievement
     * row of the run is synced.
     */
    private boolean updateMainAchievementSync(int id, boolean synced) {
        String where = KEY_ID + "=" + id;
        ContentValues args = new ContentValues();
        args.put(KEY_SYNC_ACHIEVEMENT, synced ? "yes" : "no");
        if(db == null || !db.isOpen()) open();
        return db.update(RUN_TABLE, args, where, null) != 0;
    }

    /**
     * Despite the parameter name, this writes the fraud-detected flag as 1 for true and 0 for
     * false.
     */
    public boolean updateFraudDetected(int id, boolean synced) {
        String where = KEY_ID + "=" + id;
        ContentValues args = new ContentValues();
        args.put(KEY_FRAUD_DETECTED, synced ? 1 : 0);
        if(db == null || !db.isOpen()) open();
        return db.update(RUN_TABLE, args, where, null) != 0;
    }

    //---updates a run---
    public boolean updateRun(int id, String end_at, String pause_at) {
        String where = KEY_ID + "=" + id;
        ContentValues args = new ContentValues();
        args.put(KEY_END_AT, end_at);
        args.put(KEY_PAUSE_AT, pause_at);
        if(db == null || !db.isOpen()) open();
        return db.update(RUN_TABLE, args, where, null) != 0;
    }

    //---updates a run---
    public boolean updateRun(int id, Activities activity) {
        String where = KEY_RUN_ID + "=" + id;
        ContentValues args = new ContentValues();
        args.put(KEY_GEAR_ID, activity.activitySummaryData.attributes.gearId);
        args.put(KEY_CATEGORY, activity.activitySummaryData.attributes.category);
        args.put(KEY_START_AT, activity.activitySummaryData.attributes.startAt);
        args.put(KEY_END_AT, activity.activitySummaryData.attributes.endAt);
        args.put(KEY_PAUSE_AT, activity.activitySummaryData.attributes.pauseAt);
        args.put(KEY_MAP_URL, activity.activitySummaryData.attributes.mapUrl);
        args.put(KEY_FRAUD_DETECTED, activity.activitySummaryData.attributes.fraudDetected);
        args.put(KEY_FRAUD_VERIFIED, activity.activitySummaryData.attributes.fraudVerified);
        args.put(KEY_STRAVA_ACTIVITY_ID, activity.activitySummaryData.attributes.stravaActivityId);
        args.put(KEY_SUBMISSION_ID, activity.activitySummaryData.attributes.submissionId);
        args.put(KEY_MAPMYRUN_ACTIVITY_ID, activity.activitySummaryData.attributes.mapmyrunActivityId);
        args.put(KEY_GARMIN_ACTIVITY_ID, activity.activitySummaryData.attributes.garminActivityId);
        args.put(KEY_COROS_ACTIVITY_ID, activity.activitySummaryData.attributes.corosActivityId);

        // When several included entries match, each overwrites the previous values, so the last
        // match wins.
        for (Activities.Included included : activity.activityIncluded) {
            if (included.attributes.biibActivity.activityId == id) {
                args.put(KEY_DURATION, included.attributes.duration);
                args.put(KEY_DISTANCE, included.attributes.distance);
                args.put(KEY_CALORIES_BURNT, included.attributes.caloriesBurnt);
                args.put(KEY_AVERAGE_PACE, included.attributes.pace);
            }
        }

        if(db == null || !db.isOpen()) open();
        return db.update(RUN_TABLE, args, where, null) != 0;
    }

    //---updates a run---
    public boolean updateRunCategory(int id, String category) {
        String where = KEY_ID + "=" + id;
        ContentValues args = new ContentValues();
        args.put(KEY_CATEGORY, category);

        if(db == null || !db.isOpen()) open();
        return db.update(RUN_TABLE, args, where, null) != 0;
    }

    //---updates a run---
    public boolean updateRunMetric(int id, String duration, float distance, int calories, float pace) {
        String where = KEY_ID + "=" + id;
        ContentValues args = new ContentValues();
        args.put(KEY_DURATION, duration);
        args.put(KEY_DISTANCE, distance);
        args.put(KEY_CALORIES_BURNT, calories);
        args.put(KEY_AVERAGE_PACE, pace);
        if(db == null || !db.isOpen()) open();
        return db.update(RUN_TABLE, args, where, null) != 0;
    }

    //---deletes a run---
    public boolean deleteRun(int index) {
        String where = KEY_ID + "=" + index;
        if(db == null || !db.isOpen()) open();
        return db.delete(RUN_TABLE, where, null) != 0;
    }

    //---deletes all run---
    public void deleteAllRun() {
        if(db == null || !db.isOpen()) open();
        db.delete(RUN_TABLE, null, null);
        db.delete(PATH_TABLE, null, null);
        db.delete(ACHIEVEMENT_TABLE, null, null);
    }

    //---retrieves all the run---
    public ArrayList<Run> getAllRun() {
        ArrayList<Run> list = new ArrayList<>();

        if(db == null || !db.isOpen()) open();
        // The distinct flag cannot merge rows here, because the projection includes the unique id.
        Cursor c = db.query(true, RUN_TABLE, RUN_ALL_KEYS,
                null, null, null, null, null, null, null);

        if (c != null) {

            if (c.moveToFirst()) {
                do {
                    // Get the field values
                    int id = c.getInt(COL_ID);
                    int run_id = c.getInt(COL_RUN_ID);
                    int gear_id = c.getInt(COL_GEAR_ID);
                    String category = Utilities.checkIsNull(c, COL_CATEGORY);
                    String start_at = Utilities.checkIsNull(c, COL_START_AT);
                    String end_at = Utilities.checkIsNull(c, COL_END_AT);
                    String pause_at = Utilities.checkIsNull(c, COL_PAUSE_AT);
                    String map_url = Utilities.checkIsNull(c, COL_MAP_URL);
                    String duration = Utilities.checkIsNull(c, COL_DURATION);
                    float distance = c.getFloat(COL_DISTANCE);
                    int calories_burnt = c.getInt(COL_CALORIES_BURNT);
                    float average_pace = c.getFloat(COL_AVERAGE_PACE);
                    String sync_activity = Utilities.checkIsNull(c, COL_SYNC_ACTIVITY);
                    String sync_metric = Utilities.checkIsNull(c, COL_SYNC_METRIC);
                    String sync_gps = Utilities.checkIsNull(c, COL_SYNC_GPS);
                    int fraud_detected = c.getInt(COL_FRAUD_DETECTED);
                    int fraud_verified = c.getInt(COL_FRAUD_VERIFIED);
                    String updatedAt = Utilities.checkIsNull(c, COL_UPDATED_AT);
                    String syncToken = Utilities.checkIsNull(c, COL_SYNC_TOKEN);
                    String syncAchievement = Utilities.checkIsNull(c, COL_SYNC_ACHIEVEMENT);
                    String stravaActivityId = Utilities.checkIsNull(c, COL_STRAVA_ACTIVITY_ID);
                    String submissionId = Utilities.checkIsNull(c, COL_SUBMISSION_ID);
                    String mapmyrunActivityId = Utilities.checkIsNull(c, COL_MAPMYRUN_ACTIVITY_ID);
                    String garminActivityId = Utilities.checkIsNull(c, COL_GARMIN_ACTIVITY_ID);
                    String corosActivityId = Utilities.checkIsNull(c, COL_COROS_ACTIVITY_ID);

                    // Fills the run's event links, and hasAchievement is true when at least one
                    // exists.
                    List<Achievement> achievements = getRunAchievements(id);
                    boolean hasAchievement = hasSetAchievement(achievements);

                    // Newest run first
                    list.add(0, new Run(id, run_id, gear_id, category, start_at, end_at, pause_at, map_url, duration, distance,
                            calories_burnt, average_pace, sync_activity, sync_metric, sync_gps, fraud_detected, fraud_verified,
                            updatedAt, syncToken, achievements, syncAchievement, hasAchievement, stravaActivityId,
                            submissionId, mapmyrunActivityId, garminActivityId, corosActivityId));
                } while (c.moveToNext());
            }
            c.close();
        }

        return list;
    }

    //---retrieves all the runs that are not fully synced---
    public ArrayList<Run> getAllUnsync() {
        ArrayList<Run> list = new ArrayList<>();

        if(db == null || !db.isOpen()) open();
        Cursor c = db.query(true, RUN_TABLE, RUN_ALL_KEYS,
                KEY_SYNC_ACTIVITY + "='" + "no" + "' OR " + KEY_SYNC_METRIC + "='" + "no" + "' OR " + KEY_SYNC_GPS + "='" + "no" + "' OR " + KEY_SYNC_ACHIEVEMENT + "='" + "no" + "'",
                null, null, null, null, null, null);

        if (c != null) {

            if (c.moveToFirst()) {
                do {
                    // Get the field values
                    int id = c.getInt(COL_ID);
                    int run_id = c.getInt(COL_RUN_ID);
                    int gear_id = c.getInt(COL_GEAR_ID);
                    String category = Utilities.checkIsNull(c, COL_CATEGORY);
                    String start_at = Utilities.checkIsNull(c, COL_START_AT);
                    String end_at = Utilities.checkIsNull(c, COL_END_AT);
                    String pause_at = Utilities.checkIsNull(c, COL_PAUSE_AT);
                    String map_url = Utilities.checkIsNull(c, COL_MAP_URL);
                    String duration = Utilities.checkIsNull(c, COL_DURATION);
                    float distance = c.getFloat(COL_DISTANCE);
                    int calories_burnt = c.getInt(COL_CALORIES_BURNT);
                    float average_pace = c.getFloat(COL_AVERAGE_PACE);
                    String sync_activity = Utilities.checkIsNull(c, COL_SYNC_ACTIVITY);
                    String sync_metric = Utilities.checkIsNull(c, COL_SYNC_METRIC);
                    String sync_gps = Utilities.checkIsNull(c, COL_SYNC_GPS);
                    int fraud_detected = c.getInt(COL_FRAUD_DETECTED);
                    int fraud_verified = c.getInt(COL_FRAUD_VERIFIED);
                    String updatedAt = Utilities.checkIsNull(c, COL_UPDATED_AT);
                    String syncToken = Utilities.checkIsNull(c, COL_SYNC_TOKEN);
                    String syncAchievement = Utilities.checkIsNull(c, COL_SYNC_ACHIEVEMENT);
                    String stravaActivityId = Utilities.checkIsNull(c, COL_STRAVA_ACTIVITY_ID);
                    String submissionId = Utilities.checkIsNull(c, COL_SUBMISSION_ID);
                    String mapmyrunActivityId = Utilities.checkIsNull(c, COL_MAPMYRUN_ACTIVITY_ID);
                    String garminActivityId = Utilities.checkIsNull(c, COL_GARMIN_ACTIVITY_ID);
                    String corosActivityId = Utilities.checkIsNull(c, COL_COROS_ACTIVITY_ID);

                    List<Achievement> achievements = getRunAchievements(id);
                    boolean hasAchievement = hasSetAchievement(achievements);

                    list.add(new Run(id, run_id, gear_id, category, start_at, end_at, pause_at, map_url, duration, distance,
                            calories_burnt, average_pace, sync_activity, sync_metric, sync_gps, fraud_detected, fraud_verified,
                            updatedAt, syncToken, achievements, syncAchievement, hasAchievement, stravaActivityId,
                            submissionId, mapmyrunActivityId, garminActivityId, corosActivityId));
                } while (c.moveToNext());
            }
            c.close();
        }

        return list;
    }

    //---retrieves a particular run---
    Run getRun(int rowIndex) {
        Run run = new Run();
        String where = KEY_ID + "=" + rowIndex;
        if(db == null || !db.isOpen()) open();
        Cursor c = db.query(true, RUN_TABLE, RUN_ALL_KEYS,
                where, null, null, null, null, null, null);

        if (c != null) {

            if (c.moveToFirst()) {
                int id = c.getInt(COL_ID);
                int run_id = c.getInt(COL_RUN_ID);
                int gear_id = c.getInt(COL_GEAR_ID);
                String category = Utilities.checkIsNull(c, COL_CATEGORY);
                String start_at = Utilities.checkIsNull(c, COL_START_AT);
                String end_at = Utilities.checkIsNull(c, COL_END_AT);
                String pause_at = Utilities.checkIsNull(c, COL_PAUSE_AT);
                String map_url = Utilities.checkIsNull(c, COL_MAP_URL);
                String duration = Utilities.checkIsNull(c, COL_DURATION);
                float distance = c.getFloat(COL_DISTANCE);
                int calories_burnt = c.getInt(COL_CALORIES_BURNT);
                float average_pace = c.getFloat(COL_AVERAGE_PACE);
                String sync_activity = Utilities.checkIsNull(c, COL_SYNC_ACTIVITY);
                String sync_metric = Utilities.checkIsNull(c, COL_SYNC_METRIC);
                String sync_gps = Utilities.checkIsNull(c, COL_SYNC_GPS);
                int fraud_detected = c.getInt(COL_FRAUD_DETECTED);
                int fraud_verified = c.getInt(COL_FRAUD_VERIFIED);
                String updatedAt = Utilities.checkIsNull(c, COL_UPDATED_AT);
                String syncToken = Utilities.checkIsNull(c, COL_SYNC_TOKEN);
                String syncAchievement = Utilities.checkIsNull(c, COL_SYNC_ACHIEVEMENT);
                String stravaActivityId = Utilities.checkIsNull(c, COL_STRAVA_ACTIVITY_ID);
                String submissionId = Utilities.checkIsNull(c, COL_SUBMISSION_ID);
                String mapmyrunActivityId = Utilities.checkIsNull(c, COL_MAPMYRUN_ACTIVITY_ID);
                String garminActivityId = Utilities.checkIsNull(c, COL_GARMIN_ACTIVITY_ID);
                String corosActivityId = Utilities.checkIsNull(c, COL_COROS_ACTIVITY_ID);

                List<Achievement> achievements = getRunAchievements(id);
                boolean hasAchievement = hasSetAchievement(achievements);

                run = new Run(id, run_id, gear_id, category, start_at, end_at, pause_at, map_url, duration, distance,
                        calories_burnt, average_pace, sync_activity, sync_metric, sync_gps, fraud_detected, fraud_verified,
                        updatedAt, syncToken, achievements, syncAchievement, hasAchievement, stravaActivityId,
                        submissionId, mapmyrunActivityId, garminActivityId, corosActivityId);
            }
            c.close();
        }

        return run;
    }

    //---retrieves a particular run---
    public Run getRunByRunId(int rowIndex) {
        String where = KEY_RUN_ID + "=" + rowIndex;
        if(db == null || !db.isOpen()) open();
        Cursor c = db.query(true, RUN_TABLE, RUN_ALL_KEYS,
                where, null, null, null, null, null, null);
        Run run = null;

        if (c != null) {

            if (c.moveToFirst()) {
                // Get the field values
                int id = c.getInt(COL_ID);
                int run_id = c.getInt(COL_RUN_ID);
                int gear_id = c.getInt(COL_GEAR_ID);
                String category = Utilities.checkIsNull(c, COL_CATEGORY);
                String start_at = Utilities.checkIsNull(c, COL_START_AT);
                String end_at = Utilities.checkIsNull(c, COL_END_AT);
                String pause_at = Utilities.checkIsNull(c, COL_PAUSE_AT);
                String map_url = Utilities.checkIsNull(c, COL_MAP_URL);
                String duration = Utilities.checkIsNull(c, COL_DURATION);
                float distance = c.getFloat(COL_DISTANCE);
                int calories_burnt = c.getInt(COL_CALORIES_BURNT);
                float average_pace = c.getFloat(COL_AVERAGE_PACE);
                String sync_activity = Utilities.checkIsNull(c, COL_SYNC_ACTIVITY);
                String sync_metric = Utilities.checkIsNull(c, COL_SYNC_METRIC);
                String sync_gps = Utilities.checkIsNull(c, COL_SYNC_GPS);
                int fraud_detected = c.getInt(COL_FRAUD_DETECTED);
                int fraud_verified = c.getInt(COL_FRAUD_VERIFIED);
                String updatedAt = Utilities.checkIsNull(c, COL_UPDATED_AT);
                String syncToken = Utilities.checkIsNull(c, COL_SYNC_TOKEN);
                String syncAchievement = Utilities.checkIsNull(c, COL_SYNC_ACHIEVEMENT);
                String stravaActivityId = Utilities.checkIsNull(c, COL_STRAVA_ACTIVITY_ID);
                String submissionId = Utilities.checkIsNull(c, COL_SUBMISSION_ID);
                String mapmyrunActivityId = Utilities.checkIsNull(c, COL_MAPMYRUN_ACTIVITY_ID);
                String garminActivityId = Utilities.checkIsNull(c, COL_GARMIN_ACTIVITY_ID);
                String corosActivityId = Utilities.checkIsNull(c, COL_COROS_ACTIVITY_ID);

                List<Achievement> achievements = getRunAchievements(id);
                boolean hasAchievement = hasSetAchievement(achievements);

                run = new Run(id, run_id, gear_id, category, start_at, end_at, pause_at, map_url, duration, distance,
                        calories_burnt, average_pace, sync_activity, sync_metric, sync_gps, fraud_detected, fraud_verified,
                        updatedAt, syncToken, achievements, syncAchievement, hasAchievement, stravaActivityId,
                        submissionId, mapmyrunActivityId, garminActivityId, corosActivityId);
            }
            c.close();
        }

        return run;
    }

    //---retrieves the runs started between two dates---
    public ArrayList<Run> getRunsByDate(String start_at, String end_at) {
        ArrayList<Run> list = new ArrayList<>();
        String where = "DATETIME(" + KEY_START_AT + ") BETWEEN DATETIME(?) AND DATETIME(?)";
        String[] whereArgs = {start_at, end_at};
        if(db == null || !db.isOpen()) open();
        Cursor c = db.query(RUN_TABLE, RUN_ALL_KEYS,
                where, whereArgs, null, null, null, null);

        if (c != null) {

            if (c.moveToFirst()) {
                do {
                    // Get the field values
                    int id = c.getInt(COL_ID);
                    int run_id = c.getInt(COL_RUN_ID);
                    int gear_id = c.getInt(COL_GEAR_ID);
                    String category = Utilities.checkIsNull(c, COL_CATEGORY);
                    String start_at2 = Utilities.checkIsNull(c, COL_START_AT);
                    String end_at2 = Utilities.checkIsNull(c, COL_END_AT);
                    String pause_at = Utilities.checkIsNull(c, COL_PAUSE_AT);
                    String map_url = Utilities.checkIsNull(c, COL_MAP_URL);
                    String duration = Utilities.checkIsNull(c, COL_DURATION);
                    float distance = c.getFloat(COL_DISTANCE);
                    int calories_burnt = c.getInt(COL_CALORIES_BURNT);
                    float average_pace = c.getFloat(COL_AVERAGE_PACE);
                    String sync_activity = Utilities.checkIsNull(c, COL_SYNC_ACTIVITY);
                    String sync_metric = Utilities.checkIsNull(c, COL_SYNC_METRIC);
                    String sync_gps = Utilities.checkIsNull(c, COL_SYNC_GPS);
                    int fraud_detected = c.getInt(COL_FRAUD_DETECTED);
                    int fraud_verified = c.getInt(COL_FRAUD_VERIFIED);
                    String updatedAt = Utilities.checkIsNull(c, COL_UPDATED_AT);
                    String syncToken = Utilities.checkIsNull(c, COL_SYNC_TOKEN);
                    String syncAchievement = Utilities.checkIsNull(c, COL_SYNC_ACHIEVEMENT);
                    String stravaActivityId = Utilities.checkIsNull(c, COL_STRAVA_ACTIVITY_ID);
                    String submissionId = Utilities.checkIsNull(c, COL_SUBMISSION_ID);
                    String mapmyrunActivityId = Utilities.checkIsNull(c, COL_MAPMYRUN_ACTIVITY_ID);
                    String garminActivityId = Utilities.checkIsNull(c, COL_GARMIN_ACTIVITY_ID);
                    String corosActivityId = Utilities.checkIsNull(c, COL_COROS_ACTIVITY_ID);

                    List<Achievement> achievements = getRunAchievements(id);
                    boolean hasAchievement = hasSetAchievement(achievements);

                    list.add(new Run(id, run_id, gear_id, category, start_at2, end_at2, pause_at, map_url, duration, distance,
                            calories_burnt, average_pace, sync_activity, sync_metric, sync_gps, fraud_detected, fraud_verified,
                            updatedAt, syncToken, achievements, syncAchievement, hasAchievement, stravaActivityId,
                            submissionId, mapmyrunActivityId, garminActivityId, corosActivityId));
                } while (c.moveToNext());
            }
            c.close();
        }

        return list;
    }

    /**
     * Same inclusive time filter as getRunsByDate, but only whether at least one row matches is
     * returned.
     */
    public boolean getHaveRun(String start_at, String end_at) {
        String where = "DATETIME(" + KEY_START_AT + ") BETWEEN DATETIME(?) AND DATETIME(?)";
        String[] whereArgs = {start_at, end_at};
        if(db == null || !db.isOpen()) open();
        Cursor c = db.query(RUN_TABLE, RUN_ALL_KEYS,
                where, whereArgs, null, null, null, null);

        if (c != null && c.getCount() > 0) {
            c.close();
            return true;
        } else {
            if (c != null) {
                c.close();
            }
            return false;
        }
    }

    //---get-distance of each month---
    public float getMonthDistance(String start_at, String end_at) {
        float distance = 0;
        String where = "DATETIME(" + KEY_START_AT + ") BETWEEN DATETIME(?) AND DATETIME(?)";
        String[] whereArgs = {start_at, end_at};
        if(db == null || !db.isOpen()) open();
        Cursor c = db.query(RUN_TABLE, null,
                where, whereArgs, null, null, null, null);

        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    distance += c.getFloat(COL_DISTANCE);
                } while (c.moveToNext());
            }
            c.close();
        }
        return distance;
    }

    //---retrieves last run---
    public Run getLastRecord() {
        Run run = new Run();
        if(db == null || !db.isOpen()) open();
        Cursor c = db.query(true, RUN_TABLE, RUN_ALL_KEYS,
                null, null, null, null, null, null, null);
        if (c.getCount() == 0) {
            c.close();
            return run;
        }
        c.moveToPosition(c.getCount() - 1);

        // Get the field values
        int id = c.getInt(COL_ID);
        int run_id = c.getInt(COL_RUN_ID);
        int gear_id = c.getInt(COL_GEAR_ID);
        String category = Utilities.checkIsNull(c, COL_CATEGORY);
        String start_at = Utilities.checkIsNull(c, COL_START_AT);
        String end_at = Utilities.checkIsNull(c, COL_END_AT);
        String pause_at = Utilities.checkIsNull(c, COL_PAUSE_AT);
        String map_url = Utilities.checkIsNull(c, COL_MAP_URL);
        String duration = Utilities.checkIsNull(c, COL_DURATION);
        float distance = c.getFloat(COL_DISTANCE);
        int calories_burnt = c.getInt(COL_CALORIES_BURNT);
        float average_pace = c.getFloat(COL_AVERAGE_PACE);
        String sync_activity = Utilities.checkIsNull(c, COL_SYNC_ACTIVITY);
        String sync_metric = Utilities.checkIsNull(c, COL_SYNC_METRIC);
        String sync_gps = Utilities.checkIsNull(c, COL_SYNC_GPS);
        int fraud_detected = c.getInt(COL_FRAUD_DETECTED);
        int fraud_verified = c.getInt(COL_FRAUD_VERIFIED);
        String updatedAt = Utilities.checkIsNull(c, COL_UPDATED_AT);
        String syncToken = Utilities.checkIsNull(c, COL_SYNC_TOKEN);
        String syncAchievement = Utilities.checkIsNull(c, COL_SYNC_ACHIEVEMENT);
        String stravaActivityId = Utilities.checkIsNull(c, COL_STRAVA_ACTIVITY_ID);
        String submissionId = Utilities.checkIsNull(c, COL_SUBMISSION_ID);
        String mapmyrunActivityId = Utilities.checkIsNull(c, COL_MAPMYRUN_ACTIVITY_ID);
        String garminActivityId = Utilities.checkIsNull(c, COL_GARMIN_ACTIVITY_ID);
        String corosActivityId = Utilities.checkIsNull(c, COL_COROS_ACTIVITY_ID);

        List<Achievement> achievements = getRunAchievements(id);
        boolean hasAchievement = hasSetAchievement(achievements);

        run = new Run(id, run_id, gear_id, category, start_at, end_at, pause_at, map_url, duration, distance, calories_burnt,
                average_pace, sync_activity, sync_metric, sync_gps, fraud_detected, fraud_verified, updatedAt, syncToken, achievements,
                syncAchievement, hasAchievement, stravaActivityId,
                submissionId, mapmyrunActivityId, garminActivityId, corosActivityId);
        c.close();

        return run;
    }

    //---insert a path---
    public long createPath(int local_run_id, long time, double latitude, double longitude, float distance_ab, float distance_cmltv, Double elevation, float pace, int pause) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_LOCAL_RUN_ID, local_run_id);
        initialValues.put(KEY_TIMESTAMP, time);
        initialValues.put(KEY_LATITUDE, latitude);
        initialValues.put(KEY_LONGITUDE, longitude);
        initialValues.put(KEY_DISTANCE_AB, distance_ab);
        initialValues.put(KEY_DISTANCE_CMLTV, distance_cmltv);
        initialValues.put(KEY_ELEVATION, elevation);
        initialValues.put(KEY_PACE, pace);
        initialValues.put(KEY_PAUSE, pause);
        if(db == null || !db.isOpen()) open();
        return db.insert(PATH_TABLE, null, initialValues);
    }

    //---deletes the path of a run---
    public boolean deletePath(int rowIndex) {
        String where = KEY_LOCAL_RUN_ID + "=" + rowIndex;
        if(db == null || !db.isOpen()) open();
        return db.delete(PATH_TABLE, where, null) != 0;
    }

    //---delete all path---
    public void deleteAllPath() {
        Cursor c = getAllPath();
        // Looked up by name rather than by COL_LOCAL_RUN_ID, and throws if the projection ever
        // lacks the column.
        int localRunIdIndex = c.getColumnIndexOrThrow(KEY_LOCAL_RUN_ID);
        if (c.moveToFirst()) {
            do {
                deletePath(c.getInt(localRunIdIndex));
            } while (c.moveToNext());
        }
        c.close();
    }

    //---get all path---
    public Cursor getAllPath() {
        if(db == null || !db.isOpen()) open();
        Cursor c = db.query(true, PATH_TABLE,
                PATH_ALL_KEYS, null, null, null, null, null, null, null);
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    /**
     * Builds one RunPath per point in cursor order, including paused points. The list is empty
     * when the run has none.
     */
    public List<RunPath> getRunPaths(int localRunId) {
        List<RunPath> list = new ArrayList<>();
        String where = KEY_LOCAL_RUN_ID + "=" + localRunId;
        if(db == null || !db.isOpen()) open();
        Cursor c = db.query(true, PATH_TABLE,
                PATH_ALL_KEYS, where, null, null, null, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    RunPath path = new RunPath(c.getLong(COL_TIMESTAMP), c.getDouble(COL_LATITUDE),
                            c.getDouble(COL_LONGITUDE), c.getFloat(COL_DISTANCE_AB),
                            c.getFloat(COL_DISTANCE_CMLTV), c.getDouble(COL_ELEVATION), c.getFloat(COL_PACE),
                            c.getInt(COL_PAUSE) != 0);
                    list.add(path);
                } while (c.moveToNext());
            }
            c.close();
        }
        return list;
    }

    //---get last path---
    public RunPath getLastPathRecord(int localRunId) {
        String where = KEY_LOCAL_RUN_ID + "=" + localRunId + " AND " + KEY_PAUSE + "=0";
        if(db == null || !db.isOpen()) open();
        Cursor c = db.query(true, PATH_TABLE,
                PATH_ALL_KEYS, where, null, null, null, null, null, null);
        if (c != null && c.getCount() > 0) {
            c.moveToPosition(c.getCount() - 1);
            RunPath path = new RunPath(c.getLong(COL_TIMESTAMP), c.getDouble(COL_LATITUDE),
                    c.getDouble(COL_LONGITUDE), c.getFloat(COL_DISTANCE_AB),
                    c.getFloat(COL_DISTANCE_CMLTV), c.getDouble(COL_ELEVATION), c.getFloat(COL_PACE),
                    c.getInt(COL_PAUSE) != 0);
            c.close();
            return path;
        } else {
            return null;
        }
    }

    //---get path by local run id---
    public Cursor getPath(int rowIndex) {
        if(db == null || !db.isOpen()) open();
        String where = KEY_LOCAL_RUN_ID + "=" + rowIndex;
        Cursor c = db.query(true, PATH_TABLE,
                PATH_ALL_KEYS, where, null, null, null, null, null, null);
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    /**
     * The synced flag is stored as 1 or 0. Returns the new achievement row id, or -1 when the
     * insert fails.
     */
    private long createAchievement(int localRunId, int eventId, boolean synced) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_LOCAL_RUN_ID, localRunId);
        initialValues.put(KEY_EVENT_ID, eventId);
        initialValues.put(KEY_SYNC_ACHIEVEMENT, synced ? 1 : 0);
        if(db == null || !db.isOpen()) open();
        return db.insert(ACHIEVEMENT_TABLE, null, initialValues);
    }

    /**
     * Writes each new row id back onto the passed Achievement object, so the caller can later call
     * updateAchievementSync with it. A failed insert leaves that object's id unchanged, and an
     * empty list writes nothing. The run row's sync_achievement text is not changed here.
     */
    public void createAchievements(int localRunId, List<Achievement> achievements) {
        for (Achievement achievement : achievements) {
            long result = createAchievement(localRunId, achievement.getEventId(), achievement.getHasSynced());
            if(result > -1) {
                achievement.setId((int) result);
            }
        }
    }

    /**
     * Returns -1 when no achievement row has the id.
     */
    private long getLocalRunIdFromAchievement(int achievementId) {
        long localRunId = -1;
        String where = KEY_ID + "=" + achievementId;
        if(db == null || !db.isOpen()) open();
        Cursor c = db.query(true, ACHIEVEMENT_TABLE, ACHIEVEMENT_ALL_KEYS,
                where, null, null, null, null, null, null);
        if (c != null && c.getCount() > 0) {
            c.moveToPosition(c.getCount() - 1);
            localRunId = c.getInt(COL_ACHIEVEMENT_LOCAL_RUN_ID);
            c.close();
        }
        return localRunId;
    }

    /**
     * True only when the list holds at least one achievement row.
     */
    private boolean hasSetAchievement(List<Achievement> achievements) {
        return (achievements != null && achievements.size() > 0);
    }

    /**
     * Returns full Achievement rows with their ids, not only event ids.
     */
    private List<Achievement> getRunAchievements(int localRunId) {
        // Each row yields an Achievement built from local run id, event id and a synced flag true
        // for any value above 0, and then given its row id.
        String where = KEY_LOCAL_RUN_ID + "=" + localRunId;
        List<Achievement> achievements = new ArrayList<>();
        if(db == null || !db.isOpen()) open();
        Cursor c = db.query(true, ACHIEVEMENT_TABLE, ACHIEVEMENT_ALL_KEYS,
                where, null, null, null, null, null, null);

        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    boolean hasSynced = c.getInt(COL_ACHIEVEMENT_SYNCED) > 0;
                    Achievement achievement = new Achievement(c.getInt(COL_ACHIEVEMENT_LOCAL_RUN_ID), c.getInt(COL_ACHIEVEMENT_EVENT_ID), hasSynced);
                    achievement.setId(c.getInt(COL_ID));
                    achievements.add(achievement);
                } while (c.moveToNext());
            }
            c.close();
        }

        return achievements;
    }

    /**
     * The id is the achievement row id, not a run id. Returns whether that row existed.
     */
    public boolean updateAchievementSync(int id, boolean synced) {
        String where = KEY_ID + "=" + id;
        ContentValues args = new ContentValues();
        args.put(KEY_SYNC_ACHIEVEMENT, synced ? 1 : 0);
        if(db == null || !db.isOpen()) open();
        int rows = db.update(ACHIEVEMENT_TABLE, args, where, null);
        // The run-level check runs only when a row changed. Even after marking an achievement
        // unsynced, the check can only set the run flag to 'yes', never back to 'no'.
        if(rows > 0) {
            checkAndUpdateMainAchievementSync(id);
        }
        boolean didUpdate = (rows != 0);
        return didUpdate;
    }

    /**
     * Recomputes the run-level flag from all of the run's achievements. For example, a run with
     * achievement A synced and B unsynced keeps its flag. Once B is marked synced, both pass and
     * the run's sync_achievement becomes 'yes'.
     */
    private void checkAndUpdateMainAchievementSync(int id) {
        int localRunId = (int) getLocalRunIdFromAchievement(id);
        List<Achievement> achievements = getRunAchievements(localRunId);
        if(hasAllSynced(achievements)) {
            updateMainAchievementSync(localRunId, true);
        }
    }

    /**
     * A null or empty list counts as all synced. The loop stops at the first unsynced entry.
     */
    private boolean hasAllSynced(List<Achievement> achievements) {
        boolean hasAllSynced = true;
        if(achievements != null) {
            for (int i = 0; i < achievements.size(); i++) {
                if (!achievements.get(i).getHasSynced()) {
                    hasAllSynced = false;
                    break;
                }
            }
        }
        return hasAllSynced;
    }

    /**
     * Upserts each step entry keyed by stepId and returns how many writes succeeded. For example,
     * one existing id updated plus two new ids inserted gives 3, and an empty list gives 0. Each
     * entry runs its own lookup and write, with no enclosing transaction.
     */
    public int createOrUpdateStep(ArrayList<StepData> stepList) {
        int dataCount = 0;
        if(db == null || !db.isOpen()) open();
        for(StepData step : stepList) {
            StepAttributes attributes = step.getAttributes();
            String stepId = step.getStepId();

            ContentValues values = new ContentValues();
            values.put("stepId", stepId);
            values.put("stepsCount", attributes.getStepsCount());
            values.put("deviceId", attributes.getDeviceId());
            values.put("date", attributes.getDate());
            values.put("sourceType", attributes.getSourceType());

            // A lookup picks between update and insert, so a repeated stepId replaces the stored
            // row rather than adding a second one.
            if(stepEntryExists(stepId)) {
                if(updateStep(stepId, values)) {
                    dataCount++;
                }
            } else {
                if(db.insert("StepTable", null, values) != -1) {
                    dataCount++;
                }
            }
        }

        return dataCount;
    }

    /**
     * The id is bound as an argument. String.valueOf turns a null id into the four-letter text
     * null, which is then matched literally.
     */
    private boolean stepEntryExists(String stepId) {
        String where = "stepId=?";
        String[] whereArgs = {String.valueOf(stepId)};
        if(db == null || !db.isOpen()) open();
        Cursor c = db.query("StepTable", StepContract.StepEntry.STEP_ALL_KEYS,
                where, whereArgs, null, null, null, null);

        if (c != null && c.getCount() > 0) {
            c.close();
            return true;
        } else {
            if (c != null) {
                c.close();
            }
            return false;
        }
    }

    /**
     * Overwrites all five value columns, including stepId itself with the same value, on every row
     * carrying that stepId.
     */
    private boolean updateStep(String stepId, ContentValues values) {
        String where = "stepId=?";
        String[] whereArgs = {String.valueOf(stepId)};
        if(db == null || !db.isOpen()) open();
        return db.update("StepTable", values, where, whereArgs) != 0;
    }

    /**
     * Reads positions 1 to 5, so the projection must list stepId, stepsCount, deviceId, date and
     * sourceType in those slots. The list comes back in reverse cursor order.
     */
    public ArrayList<StepData> getAllSteps() {
        ArrayList<StepData> steps = new ArrayList<>();

        if(db == null || !db.isOpen()) open();
        Cursor c = db.query(true, "StepTable", StepContract.StepEntry.STEP_ALL_KEYS,
                null, null, null, null, null, null, null);

        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    String stepId = c.getString(1);
                    int stepsCount = c.getInt(2);
                    String deviceId = c.getString(3);
                    String date = c.getString(4);
                    String sourceType = c.getString(5);

                    StepData stepData = new StepData();
                    stepData.setStepId(stepId);

                    StepAttributes attributes = new StepAttributes();
                    attributes.setDeviceId(deviceId);
                    attributes.setStepsCount(stepsCount);
                    attributes.setDate(date);
                    attributes.setSourceType(sourceType);

                    stepData.setAttributes(attributes);

                    // Newest entry first
                    steps.add(0, stepData);
                } while (c.moveToNext());
            }
            c.close();
        }

        return steps;
    }

    /**
     * Returns the count of the first row whose date text equals the argument exactly, or 0 when
     * none matches. When several entries share the date, only the first is read and the rest are
     * not added.
     */
    public int getStepCountForDay(String date) {
        int stepCount = 0;
        String selection = "date=?";
        String[] selectionArgs = {String.valueOf(date)};

        if(db == null || !db.isOpen()) open();

        Cursor c = db.query("StepTable", null,
                selection, selectionArgs, null, null, null, null);

        if(c != null) {
            if (c.moveToFirst()) {
                // With a null projection the cursor follows the table's own order, where position
                // 2 is stepsCount.
                stepCount = c.getInt(2);
            }
            c.close();
        }

        return stepCount;
    }
}
