/*
 * Checks the steps history screen against the server: linking gfit uploads the locally stored step
 * entries and lists them under month headers, and a refused activity-recognition permission leaves
 * the settings switch off. Each test reads its results back through the views, the server's steps
 * endpoint and the SPManager flags.
 */
package com.solvelio.android.steps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.solvelio.android.R;
import com.solvelio.android.fit.FitStepStore;
import com.solvelio.android.helper.SPManager;
import com.solvelio.android.network.ApiProvider;
import com.solvelio.android.settings.SignedIn;
import com.solvelio.android.ui.main.activity.MainActivity;
import com.solvelio.android.ui.steps.StepsHistoryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StepsHistoryActivityTest {
    private Application app;

    @Before
    public void signIn() {
        SignedIn.user();
        app = RuntimeEnvironment.getApplication();
    }

    /** How many rows of the laid-out list hold a view with this id. */
    private static int rows(RecyclerView list, int id) {
        // Until it is measured and laid out, the RecyclerView may have no child views, so
        // getChildCount would give 0. The 5000 px height leaves room for every row of these short
        // lists.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 5000);
        int found = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(id) != null) found++;
        }
        return found;
    }

    @Test
    public void linkingGoogleFitSyncsTheDeviceStepsAndListsThemByMonth() throws Exception {
        // Granted up front, so linking needs no permission request in this test.
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        long now = System.currentTimeMillis();
        // The last sync mark is set 40 days back, so both entries below, from now and from 35 days
        // ago, come after it and are due for upload.
        SPManager.save(app, SPManager.kLastSyncSteps, now - 40 * DateUtils.DAY_IN_MILLIS);
        FitStepStore.INSTANCE.addSteps(app, now, 4200);
        // Entries 35 days apart always fall in different months, since no month has more than 31
        // days. That is why two headers are expected.
        FitStepStore.INSTANCE.addSteps(app, now - 35 * DateUtils.DAY_IN_MILLIS, 3100);
        StepsHistoryActivity screen = Robolectric.buildActivity(StepsHistoryActivity.class).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_stepshistory_empty).getVisibility());

        screen.findViewById(R.id.btn_stepshistory_gfit).performClick();
        SignedIn.clickDialog(DialogInterface.BUTTON_POSITIVE);
        String synced = screen.getString(R.string.text_steps_synced);
        // The synced toast marks the end of the upload. Its text is read before the wait so the
        // lambda compares against a fixed string.
        SignedIn.waitFor(() -> synced.equals(ShadowToast.getTextOfLatestToast()));

        List<Integer> onServer = new ArrayList<>();
        for (JsonElement step : JsonParser.parseString(SignedIn.get("/api/v1/me/steps", ApiProvider.Authorization(app)))
                .getAsJsonObject().getAsJsonArray("data")) {
            onServer.add(step.getAsJsonObject().getAsJsonObject("attributes").get("steps_count").getAsInt());
        }
        // The server must hold exactly the two counts, 4200 and 3100; the size check catches a
        // duplicate upload.
        assertTrue(onServer.contains(4200) && onServer.contains(3100) && onServer.size() == 2);
        RecyclerView list = screen.findViewById(R.id.rcv_stepshistory_container);
        assertEquals(2, rows(list, R.id.tv_stepshistory_item_header));
        assertEquals(2, rows(list, R.id.stepsHistoryCountTV));
        assertEquals(View.GONE, screen.findViewById(R.id.ll_stepshistory_empty).getVisibility());
        assertTrue(SPManager.getBoolean(app, SPManager.kConnectedToGfit));
    }

    @Test
    public void aRefusedPermissionLeavesTheSwitchOffWithTheMessage() {
        // The "settings" extra opens the main screen on its settings page.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("extra_main", "settings")).setup().get();
        // The switch is absent until the settings content is attached, so the test waits for it.
        SignedIn.waitFor(() -> main.findViewById(R.id.swi_gfit_sync) != null);
        SwitchMaterial gfit = main.findViewById(R.id.swi_gfit_sync);

        gfit.performClick();
        SignedIn.clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Reuses the request code of the permission request the switch triggered, so the denial
        // reaches the same handler.
        int request = shadowOf((Activity) main).getLastRequestedPermission().requestCode;
        main.onRequestPermissionsResult(request, new String[]{Manifest.permission.ACTIVITY_RECOGNITION},
                new int[]{PackageManager.PERMISSION_DENIED});
        // Drains the main looper so the queued reaction to the denial, including its dialog, has
        // run before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(main.getString(R.string.gfit_permission_denied), SignedIn.dialogMessage());
        assertFalse(gfit.isChecked());
        assertFalse(SPManager.getBoolean(app, SPManager.kConnectedToGfit));
    }
}
