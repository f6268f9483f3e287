/*
 * Covers sharing a run's picture. A finished run with a route is written to the local database,
 * and its details screen starts the share flow. Once a route map or a gallery photo is chosen, the
 * test checks the composed preview and the picture that an ACTION_SEND intent carries to another
 * app. An e-bib picture is also saved to shared storage. Screens pass data through sticky EventBus
 * events and started intents, which the helpers read off Robolectric's queue to build the next
 * activity. NATIVE graphics mode gives bitmaps real pixels, which the size and colour checks need.
 */
package com.solvelio.android.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.solvelio.android.R;
import com.solvelio.android.TestServer;
import com.solvelio.android.adapter.BiibDBAdapter;
import com.solvelio.android.event.RunEvent;
import com.solvelio.android.event.ShareEvent;
import com.solvelio.android.helper.Utilities;
import com.solvelio.android.model.Share;
import com.solvelio.android.sync.RunFixture;
import com.solvelio.android.ui.base.BaseApplication;
import com.solvelio.android.ui.custom.GalleryActivity;
import com.solvelio.android.ui.run.RunDetailsActivity;
import com.solvelio.android.ui.share.EditShareActivity;
import com.solvelio.android.ui.share.SelectShareActivity;
import com.solvelio.android.ui.share.ShareActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.UUID;

/** Job 9: a run's picture is composed and shared to another app, or saved. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareRunPictureTest {
    private RunDetailsActivity details;

    @Before
    public void setUp() throws Exception {
        TestServer.url();
        RunFixture.reset();
        // FileProvider keeps each authority's folders for the process; every test has other folders.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** The details screen of a finished, synced run with its route, after its share button. */
    private SelectShareActivity shareFromRunDetails() {
        BiibDBAdapter db = BaseApplication.getDbAdapter();
        // The run began an hour ago and ends 1,500,000 ms (25 minutes) later, matching the
        // "00:25:00.000" metric; id 81 is the one read back below.
        long start = System.currentTimeMillis() - 3600_000L;
        int runId = (int) db.createRun(81, Utilities.formatDate(start), Utilities.formatDate(start + 1500_000L), "", "", 0,
                "basic_run", false, false, Utilities.formatDate(start), UUID.randomUUID().toString(), 0, "", "", "", "", "");
        // 4.76 is 25 divided by 5.25, rounded, so the stored figures agree with each other.
        db.createRunMetric(runId, "00:25:00.000", 5.25f, 310, 4.76f);
        // Six points 300,000 ms apart cover minutes 0 to 25. Latitude rises by 0.004 per point and
        // longitude alternates by 0.003, giving the map a zigzag route.
        for (int i = 0; i < 6; i++) {
            db.createPath(runId, start + i * 300_000L, 13.75 + i * 0.004, 100.50 + (i % 2) * 0.003, 0f, 0f, 5.0, 4.8f, 0);
        }
        // The details screen is built without an intent, so the sticky event carrying the run is
        // posted first.
        EventBus.getDefault().postSticky(new RunEvent(db.getRunByRunId(81)));
        details = Robolectric.buildActivity(RunDetailsActivity.class).setup().get();
        View share = details.findViewById(R.id.toolbarBtnRightText);
        // The share button shows only once the screen has finished loading, and
        // RunFixture.waitFor's result tells whether it did in time.
        assertTrue(RunFixture.waitFor(() -> share.getVisibility() == View.VISIBLE));
        share.performClick();
        // A one-element array lets the lambda keep the intent it found for the build below.
        Intent[] next = new Intent[1];
        assertTrue(RunFixture.waitFor(() -> (next[0] = shadowOf(details).getNextStartedActivity()) != null));
        return Robolectric.buildActivity(SelectShareActivity.class, next[0]).setup().get();
    }

    private static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private static Bitmap preview(EditShareActivity edit) {
        return ((BitmapDrawable) ((ImageView) edit.findViewById(R.id.previewIV)).getDrawable()).getBitmap();
    }

    /** Shares to another app through the chooser; returns the picture that the ACTION_SEND intent carries. */
    private static Bitmap sendToOtherApp(EditShareActivity edit) throws Exception {
        edit.findViewById(R.id.shareBtn).performClick();
        ShareActivity share = follow(edit, ShareActivity.class);
        // The chooser wraps the ACTION_SEND intent in EXTRA_INTENT. The picture travels as a
        // content URI in EXTRA_STREAM and is decoded back through the content resolver.
        share.findViewById(R.id.moreShareBtn).performClick();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri picture = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Left open: closing the provider's stream needs reflection that Java 17 refuses here.
        return BitmapFactory.decodeStream(share.getContentResolver().openInputStream(picture));
    }

    @Test
    public void routeMapPictureShowsTheRunAndIsSentToAnotherApp() throws Exception {
        SelectShareActivity select = shareFromRunDetails();
        select.findViewById(R.id.routeBtn).performClick();
        EditShareActivity edit = follow(select, EditShareActivity.class);

        ShareEvent event = EventBus.getDefault().getStickyEvent(ShareEvent.class);
        // The share carries the distance text the details screen shows, and the duration without
        // its milliseconds.
        assertEquals(((TextView) details.findViewById(R.id.distanceRunTV)).getText().toString(), event.currentShare.distance);
        assertEquals("00:25:00", event.currentShare.duration);
        Bitmap picture = preview(edit);
        assertEquals(picture.getWidth(), picture.getHeight());
        // The coloured band at the top holds the distance (colours may differ by rounding).
        int band = picture.getPixel(picture.getWidth() / 2, 2), header = ContextCompat.getColor(edit, R.color.color_header);
        for (int shift = 0; shift < 32; shift += 8) assertEquals(header >>> shift & 0xff, band >>> shift & 0xff, 2);

        // The picture that reaches the other app keeps the preview's width.
        assertEquals(picture.getWidth(), sendToOtherApp(edit).getWidth());
    }

    @Test
    public void galleryPictureGetsTheRunFiguresAndIsSentToAnotherApp() throws Exception {
        SelectShareActivity select = shareFromRunDetails();
        select.findViewById(R.id.galleryBtn).performClick();
        Intent gallery = shadowOf(select).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());

        // A solid blue 1200 by 900 JPEG in the app's own pictures folder is the photo the gallery
        // returns.
        File photo = new File(select.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "beach.jpg");
        Bitmap blue = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            blue.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // Delivers the gallery result with this file's URI as if the user had picked it.
        shadowOf(select).receiveResult(gallery, Activity.RESULT_OK,
                new Intent().putExtra(GalleryActivity.PICTURE_URI, Uri.fromFile(photo)));
        EditShareActivity edit = follow(select, EditShareActivity.class);

        Bitmap picture = preview(edit);
        // Although the source is 900 pixels high, the composed picture is 750 pixels high and the
        // sent one is 750 wide.
        assertEquals(750, picture.getHeight());
        int corner = picture.getPixel(10, 10);
        // The corner stays mostly blue; the loose bounds allow for JPEG colour shifts.
        assertTrue(Color.blue(corner) > 200 && Color.red(corner) < 60);
        assertEquals(750, sendToOtherApp(edit).getWidth());
    }

    @Test
    public void eventEbibIsSharedStraightAwayAndSavedOnTheDevice() throws Exception {
        // Saving to shared pictures needs write permission, granted here so the save goes through.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // As EventProgressActivity's share hands its e-bib picture on.
        Bitmap ebib = Bitmap.createBitmap(640, 320, Bitmap.Config.ARGB_8888);
        ebib.eraseColor(Color.rgb(30, 136, 229));
        Share share = new Share();
        // Utilities.createImageFromBitmap writes the bitmap to a file, and the Share keeps the
        // name it returns.
        share.setFinalBitmapFileName(Utilities.createImageFromBitmap(RuntimeEnvironment.getApplication(), ebib, "finalBitmap"));
        share.isEbib = true;
        EventBus.getDefault().postSticky(new ShareEvent(share));
        ShareActivity shareScreen = Robolectric.buildActivity(ShareActivity.class).setup().get();

        View save = shareScreen.findViewById(R.id.btn_share_saveToDevice);
        assertEquals(View.VISIBLE, save.getVisibility());
        save.performClick();
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                shareScreen.getString(R.string.app_name));
        // Exactly one file with the EBiB_ prefix must land in the app-named folder under shared
        // Pictures, and it must not be empty.
        File[] saved = folder.listFiles((dir, name) -> name.startsWith("EBiB_"));
        assertEquals(1, saved.length);
        assertTrue(saved[0].length() > 0);
        assertEquals(shareScreen.getString(R.string.image_saved_to_device_success, shareScreen.getString(R.string.app_name)),
                ShadowToast.getTextOfLatestToast());
    }
}
