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
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.sellera.neondot.DotsView;
import com.solvelio.android.R;
import com.solvelio.android.ui.custom.GalleryActivity;
import com.solvelio.android.ui.datapresentation.GraphActivity;
import com.solvelio.android.ui.main.activity.EditProfileActivity;
import com.solvelio.android.ui.main.activity.ProfileActivity;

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

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Before
    public void setUp() {
        SignedIn.newUser();
    }

    @Test
    public void profileShowsTheUserAndItsTilesOpenTheGraphs() {
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertEquals("Ann Runner", ((TextView) profile.findViewById(R.id.userNameTV)).getText().toString());
        assertEquals("Female", ((TextView) profile.findViewById(R.id.genderTV)).getText().toString());

        profile.findViewById(R.id.totalDistanceLayout).performClick();
        Intent graph = shadowOf(profile).getNextStartedActivity();
        assertEquals(GraphActivity.class.getName(), graph.getComponent().getClassName());
        assertEquals("distance", graph.getStringExtra("type"));
    }

    @Test
    public void graphShowsTheServersMetricsWeekByWeek() {
        LocalDate today = LocalDate.now();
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
            columns.clear();
            collect(graph.findViewById(R.id.viewPager), columns);
            return columns.size() == expected;
        }, "dot graphs");

        graph.findViewById(R.id.btn_graph_previous).performClick();
        SignedIn.waitUntil(() -> "02.00 KM".equals(total.getText().toString()), "the week before");
    }

    @Test
    public void editProfileWithoutFirstNameIsRefused() {
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        ((EditText) edit.findViewById(R.id.firstNameET)).setText("");
        edit.toolbarBtnRightText.performClick();

        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(edit.getString(R.string.error_first_name),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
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
        shadowOf(edit).receiveResult(galleryIntent, Activity.RESULT_OK, picked);

        edit.toolbarBtnRightText.performClick();
        SignedIn.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        SignedIn.waitUntil(edit::isFinishing, "save");
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

        JsonObject attributes = SignedIn.api("GET", "me/profile", null).getAsJsonObject("data").getAsJsonObject("attributes");
        assertEquals("Anna", attributes.get("first_name").getAsString());
        assertTrue(attributes.get("image_url").getAsString().contains("/files/avatars/"));
    }

    /** A picture saved on the device (as a camera app does), then GalleryActivity run over it and tapped; answers its result. */
    private static Intent pickInGallery(Intent galleryIntent) throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "picture.png");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
        Uri saved = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        File picture;
        try (Cursor row = resolver.query(saved, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            row.moveToFirst();
            picture = new File(row.getString(0));
        }
        picture.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);

        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, galleryIntent).setup().get();
        GridView grid = gallery.findViewById(R.id.galleryGV);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        assertTrue(gallery.isFinishing());
        Intent result = shadowOf(gallery).getResultIntent();
        assertEquals(Uri.fromFile(picture), result.getParcelableExtra(GalleryActivity.PICTURE_URI));
        return result;
    }

    private static void addServerRun(LocalDate day, double km) {
        JsonObject run = SignedIn.api("POST", "me/activities",
                "{\"data\":{\"attributes\":{\"start_at\":\"" + day + "T12:00:00.000Z\",\"category\":\"basic_run\"}}}");
        String id = run.getAsJsonObject("data").get("id").getAsString();
        SignedIn.api("POST", "me/activities/" + id + "/activity_metric",
                "{\"data\":{\"attributes\":{\"duration\":\"00:30:00\",\"distance\":" + km + ",\"calories_burnt\":300,\"pace\":6}}}");
    }

    private static void collect(android.view.View view, List<DotsView> into) {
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
