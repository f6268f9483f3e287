/*
 * Robolectric tests for the profile, graph and edit-profile screens of a new signed-in account,
 * checked against what the server holds. Runs are created on the server with SignedIn.api in two
 * calls, one for the activity and one for its metric. GraphActivity's totals, averages and dot
 * columns are then read back, once with Joda-Time's clock fixed so that the screen's today is
 * known. The edit tests check that an empty first name is refused, and that a name and a picture
 * chosen through GalleryActivity reach the server.
 */
package com.solvelio.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.sellera.neondot.DotsView;
import com.solvelio.android.R;
import com.solvelio.android.ui.custom.GalleryActivity;
import com.solvelio.android.ui.datapresentation.GraphActivity;
import com.solvelio.android.ui.main.activity.EditProfileActivity;
import com.solvelio.android.ui.main.activity.ProfileActivity;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Before
    public void setUp() {
        SignedIn.newUser();
    }

    @Test
    public void profileShowsTheUserAndItsTilesOpenTheGraphs() {
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // Name and gender are those of the user set up before each test.
        assertEquals("Ann Runner", ((TextView) profile.findViewById(R.id.userNameTV)).getText().toString());
        assertEquals("Female", ((TextView) profile.findViewById(R.id.genderTV)).getText().toString());

        profile.findViewById(R.id.totalDistanceLayout).performClick();
        // The distance tile opens GraphActivity with "distance" as its type extra.
        Intent graph = shadowOf(profile).getNextStartedActivity();
        assertEquals(GraphActivity.class.getName(), graph.getComponent().getClassName());
        assertEquals("distance", graph.getStringExtra("type"));
    }

    @Test
    public void graphShowsTheServersMetricsWeekByWeek() {
        LocalDate today = LocalDate.now();
        // The runs one and two days ago add up to the expected 8 km; the 2 km run eight days back
        // is what the previous page must show.
        addServerRun(today.minusDays(1), 5.0);
        addServerRun(today.minusDays(2), 3.0);
        addServerRun(today.minusDays(8), 2.0);

        GraphActivity graph = Robolectric.buildActivity(GraphActivity.class,
                new Intent().putExtra("type", GraphActivity.DISTANCE)).setup().get();
        TextView total = graph.findViewById(R.id.totalAccumulatedTV);
        SignedIn.waitUntil(() -> total.getText().length() > 0, "totals");
        assertEquals("08.00 KM", total.getText().toString());

        // One dot column per day of the week, per day of the month and per month of the year.
        int expected = 7 + today.lengthOfMonth() + 12;
        List<DotsView> columns = new ArrayList<>();
        SignedIn.waitUntil(() -> {
            // The list is cleared on every poll, so each attempt counts the pager's current views
            // afresh.
            columns.clear();
            collect(graph.findViewById(R.id.viewPager), columns);
            return columns.size() == expected;
        }, "dot graphs");

        graph.findViewById(R.id.btn_graph_previous).performClick();
        SignedIn.waitUntil(() -> "02.00 KM".equals(total.getText().toString()), "the week before");
    }

    /** Runs with seconds, on both sides of two years' ends; the screen's "today" is 10 February 2025. */
    @Test
    public void graphFiguresKeepSecondsAndEachYearsOwnRuns() {
        addServerRun(LocalDate.of(2023, 12, 10), 1.0, "00:45:45");
        addServerRun(LocalDate.of(2024, 12, 2), 1.0, "00:20:00");
        addServerRun(LocalDate.of(2024, 12, 30), 1.0, "01:10:15");
        // February's two runs make 38:00 + 25:30 = 01:03:30; the two December 2024 runs make 20:00
        // + 1:10:15 = 01:30:15.
        addServerRun(LocalDate.of(2025, 2, 3), 1.0, "00:38:00");
        addServerRun(LocalDate.of(2025, 2, 5), 1.0, "00:25:30");
        // The screen takes "today" from Joda-Time's clock.
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2025, 2, 10, 12, 0).getMillis());
        // The finally block puts Joda-Time back on the system clock, even when an assertion fails.
        try {
            GraphActivity graph = Robolectric.buildActivity(GraphActivity.class,
                    new Intent().putExtra("type", GraphActivity.DURATION)).setup().get();
            ViewPager pager = graph.findViewById(R.id.viewPager);
            TextView total = graph.findViewById(R.id.totalAccumulatedTV);
            TextView average = graph.findViewById(R.id.averageTV);
            View previous = graph.findViewById(R.id.btn_graph_previous);
            // 30 December 2024 comes with 2025's runs (the days page's late December) but is not 2025's.
            waitFor(() -> topFigure(pager, 2), "01:03:30", "2025's graph, February on top");

            // Page 1 is the month page, whose figures are shown under the graph.
            pager.setCurrentItem(1);
            waitFor(total::getText, "01:03:30", "February 2025");
            // 3810 seconds over February's 28 days is about 136 seconds each, shown as 00:02:16.
            waitFor(average::getText, "00:02:16", "February's average over 28 days");
            previous.performClick();
            // January 2025 has no runs, so its total is zero.
            waitFor(total::getText, "00:00:00", "January 2025");
            previous.performClick();  // into 2024, of which only the last days are loaded
            waitFor(total::getText, "01:30:15", "all of December 2024");

            pager.setCurrentItem(2);
            previous.performClick();  // 2023: the month page goes to December 2023
            // On the year page, one step back reaches 2023, whose only run lasted 00:45:45.
            waitFor(total::getText, "00:45:45", "2023");
            // The month page followed to December 2023, and its highest column carries that single
            // run.
            waitFor(() -> topFigure(pager, 1), "00:45:45", "December 2023's graph");
        } finally {
            DateTimeUtils.setCurrentMillisSystem();
        }
    }

    @Test
    public void editProfileWithoutFirstNameIsRefused() {
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        ((EditText) edit.findViewById(R.id.firstNameET)).setText("");
        // The toolbar's right text button saves the edit; with an empty first name it shows the
        // error alert instead.
        edit.toolbarBtnRightText.performClick();

        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(edit.getString(R.string.error_first_name),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // The refusal sent nothing: the server still has the old first name.
        assertEquals("Ann", SignedIn.api("GET", "me/profile", null).getAsJsonObject("data")
                .getAsJsonObject("attributes").get("first_name").getAsString());
    }

    @Test
    public void editProfileWithAGalleryPictureChangesItOnTheServer() throws Exception {
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        ((EditText) edit.findViewById(R.id.firstNameET)).setText("Anna");

        edit.findViewById(R.id.changePictureBtn).performClick();
        Intent galleryIntent = shadowOf(edit).getNextStartedActivity();
        Intent picked = pickInGallery(galleryIntent);
        // The gallery's result is handed back to the edit screen as if GalleryActivity had
        // returned it.
        shadowOf(edit).receiveResult(galleryIntent, Activity.RESULT_OK, picked);

        edit.toolbarBtnRightText.performClick();
        // Saving asks for confirmation first; its positive button sends the profile and the
        // picture.
        SignedIn.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        SignedIn.waitUntil(edit::isFinishing, "save");
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

        JsonObject attributes = SignedIn.api("GET", "me/profile", null).getAsJsonObject("data").getAsJsonObject("attributes");
        assertEquals("Anna", attributes.get("first_name").getAsString());
        // The uploaded picture is served from an avatars path on the server.
        assertTrue(attributes.get("image_url").getAsString().contains("/files/avatars/"));
    }

    /** A picture saved on the device (as a camera app does), then GalleryActivity run over it and tapped; answers its result. */
    private static Intent pickInGallery(Intent galleryIntent) throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "picture.png");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
        // Inserting a MediaStore row assigns a file path, which the DATA column below reads back.
        Uri saved = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        File picture;
        try (Cursor row = resolver.query(saved, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            row.moveToFirst();
            picture = new File(row.getString(0));
        }
        // The parent directory may not exist yet, so it is created before the file is written.
        picture.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A small 40 by 30 PNG is enough for the gallery to list and for the upload.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Granting READ_MEDIA_IMAGES lets GalleryActivity query the saved picture.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);

        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, galleryIntent).setup().get();
        GridView grid = gallery.findViewById(R.id.galleryGV);
        // Clicking the first item picks the only picture, and the gallery then finishes with it as
        // its result.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        assertTrue(gallery.isFinishing());
        Intent result = shadowOf(gallery).getResultIntent();
        // The result must carry the file's own URI under PICTURE_URI.
        assertEquals(Uri.fromFile(picture), result.getParcelableExtra(GalleryActivity.PICTURE_URI));
        return result;
    }

    private static void addServerRun(LocalDate day, double km) {
        addServerRun(day, km, "00:30:00");
    }

    private static void addServerRun(LocalDate day, double km, String duration) {
        JsonObject run = SignedIn.api("POST", "me/activities",
                "{\"data\":{\"attributes\":{\"start_at\":\"" + day + "T12:00:00.000Z\",\"category\":\"basic_run\"}}}");
        // The new activity's id is needed for the second call, which attaches the metric to it.
        String id = run.getAsJsonObject("data").get("id").getAsString();
        SignedIn.api("POST", "me/activities/" + id + "/activity_metric",
                "{\"data\":{\"attributes\":{\"duration\":\"" + duration + "\",\"distance\":" + km + ",\"calories_burnt\":300,\"pace\":6}}}");
    }

    /** Waits until the screen shows the expected text, else fails with what it shows. */
    private static void waitFor(Supplier<CharSequence> shown, String expected, String what) {
        try {
            SignedIn.waitUntil(() -> expected.equals(shown.get().toString()), what);
        } catch (AssertionError timedOut) {
            assertEquals(what, expected, shown.get().toString());
        }
    }

    /** The figure over the highest dots of a page's graph (0 days, 1 month, 2 year), "" until drawn. */
    private static String topFigure(ViewPager pager, int page) {
        FragmentPagerAdapter pages = (FragmentPagerAdapter) pager.getAdapter();
        // There is no view before the adapter is set or before the page's fragment has drawn, and
        // then the result is "".
        View view = pages == null ? null : pages.getItem(page).getView();
        ViewGroup dots = view == null ? null : view.findViewById(R.id.dotGraphView);
        // The first TextView among the graph's children holds the figure; the loop ends at once if
        // there is no graph view.
        for (int i = 0; dots != null && i < dots.getChildCount(); i++) {
            if (dots.getChildAt(i) instanceof TextView) return ((TextView) dots.getChildAt(i)).getText().toString();
        }
        return "";
    }

    private static void collect(android.view.View view, List<DotsView> into) {
        // A DotsView is collected whole; the search goes on through ViewGroups only.
        if (view instanceof DotsView) {
            into.add((DotsView) view);
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), into);
            }
        }
    }
}
