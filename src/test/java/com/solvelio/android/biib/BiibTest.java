/*
 * Drives the app's biib screens under Robolectric, using Biib's Bluetooth shadows and RunDevice's
 * launch, idle and next helpers. Biib.setUp runs before every test: it clears BiibManager's shared
 * connection state and binds one BluetoothLeService. A test usually first remembers or finds the
 * biib, then launches a screen, and then lets Biib.accepts complete the GATT connection. The
 * shadows in @Config stand in for Play services, location settings, GPS listeners and service
 * starts. Assertions read the screens' texts, the saved preferences, and the last bytes written to
 * the biib's characteristic.
 */
package com.solvelio.android.biib;

import static com.solvelio.android.biib.Biib.app;
import static com.solvelio.android.biib.Biib.lastWritten;
import static com.solvelio.android.run.RunDevice.idle;
import static com.solvelio.android.run.RunDevice.launch;
import static com.solvelio.android.run.RunDevice.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.solvelio.android.R;
import com.solvelio.android.helper.SPManager;
import com.solvelio.android.helper.Utilities;
import com.solvelio.android.model.BiibManager;
import com.solvelio.android.run.PlayServices;
import com.solvelio.android.run.RunDevice;
import com.solvelio.android.ui.connectbiib.ConnectBiibNoSkipActivity;
import com.solvelio.android.ui.login.SplashActivity;
import com.solvelio.android.ui.main.activity.MainActivity;
import com.solvelio.android.ui.run.RunActivity2;
import com.solvelio.android.ui.settings.biib.BiibBrightnessActivity;
import com.solvelio.android.ui.settings.biib.BiibManualCommandActivity;
import com.solvelio.android.ui.settings.biib.BiibSettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 15: the biib wearable, found, connected, set up and written to. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlayServices.Installed.class, PlayServices.LocationSettings.class, RunDevice.GpsStatusListeners.class,
        RunDevice.ServiceStarts.class})
public class BiibTest {
    // Built with the same Utilities calls the app uses for a colour. The run test can then compare
    // the colour prefix without spelling out its bytes.
    private static final String RED = Utilities.binaryToAscii(Utilities.hexToRGB("ff0000"));

    @Before
    public void setUp() {
        // BiibManager is a shared instance, so a connection flag or address left over from an
        // earlier test would otherwise carry into this one.
        Biib.setUp();
    }

    @Test
    public void connectScreenFindsConnectsAndRemembersTheBiib() {
        // The scan broadcasts are sent only after the screen is up. A broadcast reaches only
        // receivers already registered, so the list would otherwise stay empty.
        ConnectBiibNoSkipActivity connect = launch(ConnectBiibNoSkipActivity.class, null);
        Biib.found();
        ListView devices = connect.findViewById(R.id.deviceListView);
        assertEquals(1, devices.getCount());
        assertEquals("biib", ((TextView) devices.getChildAt(0).findViewById(R.id.deviceNameTV)).getText().toString());
        // Connect stays disabled until a row is picked; the item click just below is what allows
        // the click on it.
        assertFalse(connect.findViewById(R.id.connectBtn).isEnabled());

        shadowOf(devices).performItemClick(0);
        connect.findViewById(R.id.connectBtn).performClick();
        // Between the connect click and the biib accepting, the indicator shows the pairing text.
        assertEquals(app().getString(R.string.text_pairing_biib), text(connect, R.id.text_indicator));
        Biib.accepts();
        assertEquals(app().getString(R.string.text_biib_connected), text(connect, R.id.text_indicator));
        assertEquals(View.VISIBLE, connect.findViewById(R.id.proceedBtn).getVisibility());
        // Saving the address under "biibAddress" on connect is what the remembered and restart
        // tests below rely on.
        assertEquals(Biib.ADDRESS, SPManager.getString(app(), "biibAddress"));

        // Each idle(1) lets the next queued write go out: first "1", then "A". Only the latest
        // write can be read, so each is checked before the next idle.
        idle(1);
        assertEquals("1", lastWritten()); // turned on
        idle(1);
        assertEquals("A", lastWritten());
        connect.findViewById(R.id.proceedBtn).performClick();
        assertEquals(MainActivity.class.getName(), next(connect).getComponent().getClassName());
    }

    @Test
    public void rememberedBiibTakesBrightnessAndTypedCommands() {
        BiibSettingsActivity settings = launch(BiibSettingsActivity.class, null);
        settings.findViewById(R.id.biibBrightnessSetting).performClick();
        // With no biib connected, the brightness row only shows a toast and starts no screen.
        assertEquals(app().getString(R.string.text_biib_not_connected), ShadowToast.getTextOfLatestToast());
        assertNull(next(settings));

        Biib.remembered();
        // Relaunching is needed because only a screen created after the address was remembered
        // connects to it.
        settings = launch(BiibSettingsActivity.class, null); // binding the service connects to the remembered biib
        Biib.accepts();
        settings.findViewById(R.id.biibBrightnessSetting).performClick();
        // Launched from the intent the settings screen actually started, so it gets exactly that
        // screen's extras.
        BiibBrightnessActivity brightness = launch(BiibBrightnessActivity.class, next(settings));
        brightness.findViewById(R.id.brightnessHigh).performClick();
        // High and low each write a two-character command straight away, with no idle in between.
        assertEquals("11", lastWritten());
        brightness.findViewById(R.id.brightnessLow).performClick();
        assertEquals("01", lastWritten());

        settings.findViewById(R.id.biibManualCommandSetting).performClick();
        BiibManualCommandActivity manual = launch(BiibManualCommandActivity.class, next(settings));
        TextView command = manual.findViewById(R.id.commandET);
        command.setText("p[Hello]");
        manual.findViewById(R.id.sendBtn).performClick();
        assertEquals("p[Hello]", lastWritten());
        // The typed command is cleared once it has been sent.
        assertEquals("", command.getText().toString());
    }

    @Test
    public void droppedBiibIsConnectedAgainTenSecondsLater() {
        Biib.remembered();
        BiibManualCommandActivity manual = launch(BiibManualCommandActivity.class, null);
        Biib.accepts();
        // Lets the writes that follow a connection finish before the drop is simulated.
        idle(2);

        shadowOf(Biib.device()).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        // One tick after the drop, the flag and the status text both show the biib as
        // disconnected.
        idle(1);
        assertFalse(BiibManager.getSharedInstance().biibConnection);
        assertEquals(app().getString(R.string.text_biib_status_disconnected), text(manual, R.id.biibConnectionTV));
        // Ten more ticks are needed before the app has reconnected on its own.
        idle(10);
        assertTrue(BiibManager.getSharedInstance().biibConnection);
        assertEquals(app().getString(R.string.text_biib_status_connected), text(manual, R.id.biibConnectionTV));
    }

    @Test
    public void leavingTheMainScreenTurnsTheBiibOff() {
        RunDevice.signIn();
        Biib.remembered();
        MainActivity main = launch(MainActivity.class, null);
        Biib.accepts();
        idle(2);
        // Back on the main screen asks for confirmation first. Its positive button starts the
        // turn-off sequence "C", "B", "2", one write per tick. The screen finishes only after "2",
        // which is why it must not be finishing after "B".
        main.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("C", lastWritten());
        idle(1);
        assertEquals("B", lastWritten());
        assertFalse(main.isFinishing());
        idle(1);
        assertEquals("2", lastWritten());
        assertTrue(main.isFinishing());
    }

    @Test
    public void theSavedBiibIsConnectedAgainAfterARestart() {
        RunDevice.signIn();
        BiibManager.getSharedInstance().saveBiibAddress(app(), Biib.ADDRESS); // as BaseActivity saved it before the restart
        SplashActivity splash = launch(SplashActivity.class, null);
        Intent[] route = new Intent[1];
        // Polls until the splash screen has started its next screen, because its routing does not
        // happen synchronously during launch.
        RunDevice.waitUntil(() -> (route[0] = next(splash)) != null);
        assertEquals(MainActivity.class.getName(), route[0].getComponent().getClassName());
        launch(MainActivity.class, route[0]);
        Biib.accepts();
        // After a restart, accepting the connection is enough to set the flag; no scan or pick is
        // involved.
        assertTrue(BiibManager.getSharedInstance().biibConnection);
    }

    @Test
    public void withoutBluetoothTheConnectScreenSaysSo() {
        // Both the adapter's support and the BLE feature are switched off, so the connect screen
        // opens its no-Bluetooth dialog instead of scanning.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        launch(ConnectBiibNoSkipActivity.class, null);
        assertEquals(app().getString(R.string.error_no_bluetooth),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void runShowsStartThenTheRunnersNameAndTimeOnTheBiib() {
        RunDevice.setUp();
        RunDevice.signIn();
        Biib.remembered();
        launch(BiibSettingsActivity.class, null);
        Biib.accepts();
        idle(2);

        // Set before the run screen starts, so that one tick after launch the first write is
        // already the START message.
        SPManager.save(app(), "runCountdown", 0);
        RunDevice.service();
        launch(RunActivity2.class, new Intent(app(), RunActivity2.class).putExtra("runType", 1));
        idle(1);
        // The colour bytes come first, followed by the bracketed text.
        assertEquals(RED + "[START!!]", lastWritten());
        idle(5);
        assertEquals("C[Ann]", lastWritten());
        idle(3);
        // Only the prefix is checked, because the elapsed seconds depend on how long the ticks
        // took.
        assertTrue(lastWritten(), lastWritten().startsWith("L[Elapsed 00:00:"));
    }

    // Reads the text of a view found anywhere on the given screen.
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
