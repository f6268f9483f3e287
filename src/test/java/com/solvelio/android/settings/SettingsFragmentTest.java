/*
 * Tests the settings tab of MainActivity for a freshly signed-in account. It checks that each row
 * starts its screen and that linking a service goes through an authorization page whose redirect
 * brings the tab back linked. It also checks that unlinking another service calls the server, and
 * that the account fetch resets stored switches from the server's data. The tab is opened either
 * through extras naming it or through a deep link, and started intents are read from Robolectric's
 * queue.
 */
package com.solvelio.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.solvelio.android.R;
import com.solvelio.android.helper.DeeplinkUtil;
import com.solvelio.android.model.SessionManager;
import com.solvelio.android.ui.main.activity.MainActivity;
import com.solvelio.android.ui.settings.CheckDeviceActivity;
import com.solvelio.android.ui.settings.HTMLActivity;
import com.solvelio.android.ui.settings.account.AccountSettingsActivity;
import com.solvelio.android.ui.settings.app.AppSettingsActivity;
import com.solvelio.android.ui.settings.run.RunSettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    @Before
    public void signIn() {
        SignedIn.user();
    }

    private MainActivity openSettings(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The tab may not be in place right after setup, so this polls until the run settings row
        // exists.
        SignedIn.waitFor(() -> main.findViewById(R.id.runSettingsBtn) != null);
        return main;
    }

    private static Intent settingsIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("extra_main", "settings")
                .putExtra(MainActivity.SETTINGS_DISPLAY_DEPRECATED_BANNER, true);
    }

    private static String clickAndNext(MainActivity main, int id) {
        main.findViewById(id).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        // Gives the started class name, or the action for an intent with no component (as the
        // rating link's ACTION_VIEW shows), or null when nothing started.
        return next == null ? null : next.getComponent() == null ? next.getAction() : next.getComponent().getClassName();
    }

    @Test
    public void eachSettingsScreenOpensFromTheSettingsTab() {
        MainActivity main = openSettings(settingsIntent());

        // Each click's intent is taken off the queue at once, so every assertion sees only that
        // row's intent.
        assertEquals(RunSettingsActivity.class.getName(), clickAndNext(main, R.id.runSettingsBtn));
        assertEquals(AccountSettingsActivity.class.getName(), clickAndNext(main, R.id.accountSettingBtn));
        assertEquals(AppSettingsActivity.class.getName(), clickAndNext(main, R.id.appSettingBtn));
        assertEquals(CheckDeviceActivity.class.getName(), clickAndNext(main, R.id.btn_checkDevice));
        assertEquals(HTMLActivity.class.getName(), clickAndNext(main, R.id.aboutUsBtn));
        assertEquals(Intent.ACTION_VIEW, clickAndNext(main, R.id.rateUsBtn));
    }

    @Test
    public void linkingOpensTheAuthorizationPageAndItsRedirectLinksTheService() {
        MainActivity main = openSettings(settingsIntent());
        SwitchMaterial garmin = main.findViewById(R.id.swi_garmin_sync);
        assertFalse(garmin.isChecked());

        // The switch asks for confirmation first, and the positive button starts the authorization
        // page in HTMLActivity.
        garmin.performClick();
        SignedIn.clickDialog(DialogInterface.BUTTON_POSITIVE);
        Intent page = shadowOf(main).getNextStartedActivity();
        HTMLActivity html = Robolectric.buildActivity(HTMLActivity.class, page).setup().get();
        WebView web = html.findViewById(R.id.webView);
        Uri loaded = Uri.parse(shadowOf(web).getLastLoadedUrl());
        // Only the path is checked here; the query also carries the redirect address used below.
        assertEquals("/me/garmin/authorize_url", loaded.getPath());

        // The portal ends on its mobile_redirect_uri, which the page hands to the settings tab.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, loaded.getQueryParameter("mobile_redirect_uri"));
        // Handing the redirect to the page's client finishes the page and starts MainActivity with
        // the intent read on the next line.
        assertTrue(html.isFinishing());
        MainActivity back = openSettings(shadowOf(html).getNextStartedActivity());
        assertTrue(((SwitchMaterial) back.findViewById(R.id.swi_garmin_sync)).isChecked());
        // Both the switch and the cached session record the link, and a toast confirms it.
        assertTrue(SessionManager.getSharedInstance().currentSession.data.attributes.connectedToGarmin);
        assertEquals(main.getString(R.string.settings_garmin_linked), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unlinkingCallsTheServer() {
        // The tab is opened by deep link instead of extras, so the link's routing to the settings
        // tab is covered as well; for this account the switch starts on.
        MainActivity main = openSettings(DeeplinkUtil.getIntent(RuntimeEnvironment.getApplication(),
                "biib://deeplink-host.example/settings/mapmyrun"));
        SwitchMaterial mmr = main.findViewById(R.id.swi_mmr_sync);
        assertTrue(mmr.isChecked());

        mmr.performClick();
        SignedIn.clickDialog(DialogInterface.BUTTON_POSITIVE);
        String unlinked = main.getString(R.string.settings_mmr_unlinked);
        // Unlinking waits on a server call, so the test polls for the unlinked toast before
        // checking state.
        SignedIn.waitFor(() -> unlinked.equals(ShadowToast.getTextOfLatestToast()));

        assertFalse(mmr.isChecked());
        assertFalse(SessionManager.getSharedInstance().currentSession.data.attributes.connectedToMapMyRun);
    }

    @Test
    public void theAccountFetchBringsTheSwitchesInLineWithTheServer() {
        SessionManager sessions = SessionManager.getSharedInstance();
        // The stored session is edited before the tab opens, marking two services linked so the
        // account fetch has something to correct.
        sessions.loadCurrentSession(RuntimeEnvironment.getApplication());
        sessions.currentSession.data.attributes.connectedToCoros = true;
        sessions.currentSession.data.attributes.connectedToGfit = true;
        sessions.updateSessionParam(RuntimeEnvironment.getApplication(), sessions.currentSession);

        MainActivity main = openSettings(settingsIntent());
        SwitchMaterial coros = main.findViewById(R.id.swi_coros_sync);
        // Polls until the account fetch turns this switch off.
        SignedIn.waitFor(() -> !coros.isChecked());

        // Google Fit is linked on the device only, so the server's account leaves it on.
        assertTrue(((SwitchMaterial) main.findViewById(R.id.swi_gfit_sync)).isChecked());
        assertFalse(SessionManager.getSharedInstance().currentSession.data.attributes.connectedToCoros);
    }
}
