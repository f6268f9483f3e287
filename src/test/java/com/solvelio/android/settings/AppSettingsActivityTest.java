/*
 * Checks that sending diagnostics from the app settings screen uploads a document to the server's
 * diagnostics database, with the run database and the log file attached, and then deletes the
 * local log. The test creates both files, waits for the send row to become visible, clicks it and
 * waits for the completion toast. It then reads every stored document back over HTTP to find the
 * one for its own account.
 */
package com.solvelio.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.View;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvelio.android.R;
import com.solvelio.android.helper.LogUtil;
import com.solvelio.android.ui.settings.app.AppSettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsActivityTest {
    private String email;
    private AppSettingsActivity screen;

    @Before
    public void open() {
        email = SignedIn.user();
        screen = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
    }

    @Test
    public void sendingDiagnosticsStoresTheDocumentOnTheServer() throws Exception {
        // The run database as the app keeps it (its shared helper may belong to an earlier test's app).
        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(screen.getDatabasePath("RunDB"), null);
        // A table makes the file a real SQLite database, and the check on the downloaded
        // attachment's header relies on that.
        database.execSQL("CREATE TABLE IF NOT EXISTS RunTable (_id INTEGER PRIMARY KEY)");
        database.close();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LogUtil.startLogging(screen);
        // get(0) throws if logging produced no file, so this also asserts that a log exists.
        File log = LogUtil.retrieveLogs(screen).get(0);
        // The row shows once the postman and support calls say so.
        View send = screen.findViewById(R.id.ll_send_diagnostic);
        SignedIn.waitFor(() -> send.getVisibility() == View.VISIBLE);

        send.performClick();
        String sent = screen.getString(R.string.send_diagnostic_completed);
        SignedIn.waitFor(() -> sent.equals(ShadowToast.getTextOfLatestToast()));

        JsonObject doc = null;
        // All documents are scanned because the database also holds those of other tests. The
        // email under sharedPreferences picks this account's document and the last match wins;
        // with no match, doc stays null and the next line throws.
        for (JsonElement row : JsonParser.parseString(SignedIn.get("/db/diagnostics/_all_docs?include_docs=true", null))
                .getAsJsonObject().getAsJsonArray("rows")) {
            JsonObject candidate = row.getAsJsonObject().getAsJsonObject("doc");
            JsonObject preferences = candidate.getAsJsonObject("sharedPreferences");
            if (preferences != null && email.equals(preferences.get("email").getAsString())) doc = candidate;
        }
        JsonObject attachments = doc.getAsJsonObject("_attachments");
        assertEquals("application/x-sqlite3", attachments.getAsJsonObject("RunDB").get("content_type").getAsString());
        assertTrue(attachments.has(log.getName()));
        // Downloads the attachment named RunDB of the document found above.
        String sentDatabase = SignedIn.get("/db/diagnostics/" + doc.get("_id").getAsString() + "/RunDB", null);
        assertTrue(sentDatabase.startsWith("SQLite format 3"));
        // Logs are dropped once they are sent.
        assertFalse(log.exists());
    }
}
