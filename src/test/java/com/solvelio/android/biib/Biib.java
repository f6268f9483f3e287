package com.solvelio.android.biib;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Parcel;

import com.solvelio.android.model.BiibManager;
import com.solvelio.android.service.BluetoothLeService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The biib as the tests stand in for it, through Robolectric's Bluetooth shadows: a phone with
 * Bluetooth LE switched on, a device named "biib" that its scan finds, and a GATT connection that
 * offers the biib's serial characteristic and keeps what is written to it. The app's own
 * BluetoothLeService runs as the system runs it: one instance, its binder handed to every bind.
 */
final class Biib {
    static final String ADDRESS = "00:11:22:33:44:55";

    private Biib() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static BluetoothDevice setUp() {
        // BiibManager's shared instance outlives each test, so its connection flag and address are
        // cleared before anything else runs.
        BiibManager.getSharedInstance().biibConnection = false;
        BiibManager.getSharedInstance().biibAddress = null;
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // One service instance is created here, and its binder is what every bindService for this
        // intent receives. Every screen in a test therefore talks to the same BluetoothLeService.
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(new Intent(app(), BluetoothLeService.class),
                new ComponentName(app(), BluetoothLeService.class), service.onBind(null));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("biib");
        // BluetoothClass is built by reading it back from a parcel that holds only the wearable
        // wrist-watch device class.
        Parcel wristWatch = Parcel.obtain();
        wristWatch.writeInt(BluetoothClass.Device.WEARABLE_WRIST_WATCH);
        // This rewinds the parcel so that createFromParcel reads the int just written, not the end
        // of the data.
        wristWatch.setDataPosition(0);
        shadowOf(device).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(wristWatch));
        return device;
    }

    static BluetoothDevice device() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
    }

    /** The biib connected before: its saved address, as the app loads it when it starts. */
    static void remembered() {
        BiibManager.getSharedInstance().saveBiibAddress(app(), ADDRESS);
        BiibManager.getSharedInstance().getLastBiib(app());
    }

    /** The phone's Bluetooth scan finds the biib: the broadcasts the system sends during discovery. */
    static void found() {
        app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        app().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device()));
        app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // Sending a broadcast only queues it; the main looper must idle for the receivers to see
        // the three intents in order.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The biib takes the connection the app opened and offers its serial service. */
    static void accepts() {
        BluetoothGattService serial = new BluetoothGattService(BluetoothLeService.UUID_BIIB_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        serial.addCharacteristic(new BluetoothGattCharacteristic(BluetoothLeService.UUID_BIIB_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        // The serial service is put on the connection before it reports connected, so it is there
        // when the app looks for it.
        shadowOf(gatt()).addDiscoverableService(serial);
        shadowOf(device()).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static BluetoothGatt gatt() {
        List<BluetoothGatt> gatts = shadowOf(device()).getBluetoothGatts();
        // This takes the newest connection: every reconnect adds one to the list. It throws if the
        // app never opened a connection to the device.
        return gatts.get(gatts.size() - 1);
    }

    /** The last command the biib got, as text. */
    static String lastWritten() {
        byte[] bytes = shadowOf(gatt()).getLatestWrittenBytes();
        // ISO-8859-1 maps each byte to exactly one char, so any byte value reads back unchanged.
        // Returns null when nothing has been written yet.
        return bytes == null ? null : new String(bytes, StandardCharsets.ISO_8859_1);
    }
}
