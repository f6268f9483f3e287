package com.solvelio.android.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.solvelio.android.model.BiibManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.UUID;

import timber.log.Timber;

/**
 * Bound service that keeps the GATT connection to the biib and writes the display commands to its
 * serial characteristic. Connection changes, discovered services and data notified by the biib are
 * broadcast inside the app with the ACTION_* actions below. Writes are queued and sent one at a
 * time, because GATT runs a single operation at once. The address of a device is handed to
 * BiibManager only once the connection to it is confirmed.
 */
public class BluetoothLeService extends Service {
    /**
     * Receivers register for these exact strings, and renaming them silently cuts them off.
     * Delivery is limited to this app's package.
     */
    public static final String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    public static final String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";

    /**
     * The biib's serial service and the characteristic that takes its commands.
     */
    public static final UUID UUID_BIIB_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_BIIB_CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /**
     * This is the Client Characteristic Configuration descriptor. Writing
     * ENABLE_NOTIFICATION_VALUE to it makes the biib send notifications.
     */
    private static final UUID UUID_CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    private final IBinder mBinder = new LocalBinder();

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private String mBluetoothDeviceAddress;
    private int mConnectionState = STATE_DISCONNECTED;

    private BluetoothGattCharacteristic mCustomCharacteristic;
    /**
     * This field and those below change only inside synchronized methods, because GATT callbacks
     * arrive on a binder thread.
     */
    private final Queue<byte[]> writeQueue = new ArrayDeque<>();
    /**
     * True while a characteristic or descriptor write waits for its completion callback. Only one
     * GATT operation runs at a time.
     */
    private boolean operationInProgress;

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The last client is gone: release the connection so the biib is free again.
        close();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        close();
        super.onDestroy();
    }

    /**
     * Gets the Bluetooth adapter.
     *
     * @return false when the device has no Bluetooth.
     */
    public boolean initialize() {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Timber.e("Unable to initialize BluetoothManager.");
                return false;
            }
        }

        // connect() returns false until this has set the adapter.
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Timber.e("Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    /**
     * Connects to the device with the given address. A connection to another device is closed
     * first; an open connection to the same device is kept. The result comes as
     * ACTION_GATT_CONNECTED or ACTION_GATT_DISCONNECTED.
     *
     * @return true when the connection was started or already exists.
     */
    public synchronized boolean connect(final String address) {
        if (mBluetoothAdapter == null || address == null) {
            Timber.w("BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // For the same device, the existing BluetoothGatt is reused with connect() instead of
        // opening a second connection.
        if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
            if (mConnectionState == STATE_CONNECTED) {
                return true;
            }
            Timber.d("Trying to use an existing mBluetoothGatt for connection.");
            if (mBluetoothGatt.connect()) {
                mConnectionState = STATE_CONNECTING;
                return true;
            }
            return false;
        }

        final BluetoothDevice device;
        try {
            // getRemoteDevice throws on a malformed address.
            device = mBluetoothAdapter.getRemoteDevice(address);
        } catch (IllegalArgumentException e) {
            Timber.w("Invalid device address %s", address);
            return false;
        }

        if (mBluetoothGatt != null) {
            // close() resets the state, so it is read first. A closed connection reports nothing
            // to this callback anymore, so listeners are told here.
            boolean wasConnected = mConnectionState == STATE_CONNECTED;
            close();
            if (wasConnected) {
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }

        // autoConnect false makes a direct connection attempt rather than waiting in the
        // background for the device.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        mBluetoothDeviceAddress = address;
        mConnectionState = STATE_CONNECTING;
        Timber.d("Trying to create a new connection to %s", address);
        return true;
    }

    /**
     * Queues a command for the biib's characteristic. The text is sent one byte per character.
     * Nothing is sent until the biib is connected and its services are discovered.
     */
    public synchronized void writeCustomCharacteristic(String value) {
        if (mBluetoothGatt == null || mCustomCharacteristic == null) {
            Timber.w("BiiB not ready, command dropped: %s", value);
            return;
        }
        // ISO-8859-1 turns each character from U+0000 to U+00FF into one byte. Other characters
        // become '?'.
        writeQueue.add(value.getBytes(StandardCharsets.ISO_8859_1));
        writeNext();
    }

    private synchronized void writeNext() {
        // When a write cannot start, that command is already polled and is dropped. The loop then
        // tries the next one, until a write starts or the queue is empty.
        while (!operationInProgress && !writeQueue.isEmpty() && mBluetoothGatt != null && mCustomCharacteristic != null) {
            mCustomCharacteristic.setValue(writeQueue.poll());
            // Set before the write, because the completion callback may arrive within the call.
            operationInProgress = true;
            if (!mBluetoothGatt.writeCharacteristic(mCustomCharacteristic)) {
                Timber.w("Write to BiiB failed");
                operationInProgress = false;
            }
        }
    }

    private synchronized void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        mBluetoothDeviceAddress = null;
        mConnectionState = STATE_DISCONNECTED;
        clearCharacteristic();
    }

    private synchronized void clearCharacteristic() {
        mCustomCharacteristic = null;
        writeQueue.clear();
        operationInProgress = false;
    }

    private synchronized void onServicesReady(BluetoothGatt gatt) {
        BluetoothGattService service = gatt.getService(UUID_BIIB_SERVICE);
        if (service == null) {
            Timber.w("BiiB service not found");
            return;
        }
        mCustomCharacteristic = service.getCharacteristic(UUID_BIIB_CHARACTERISTIC);
        if (mCustomCharacteristic == null) {
            Timber.w("BiiB characteristic not found");
            return;
        }

        // Ask the biib to notify what it sends back; the replies arrive as ACTION_DATA_AVAILABLE.
        if ((mCustomCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            gatt.setCharacteristicNotification(mCustomCharacteristic, true);
            BluetoothGattDescriptor descriptor = mCustomCharacteristic.getDescriptor(UUID_CLIENT_CHARACTERISTIC_CONFIG);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                // The descriptor write occupies the operation slot, so commands queued meanwhile
                // wait for onDescriptorWrite.
                operationInProgress = true;
                if (!gatt.writeDescriptor(descriptor)) {
                    operationInProgress = false;
                }
            }
        }
    }

    private synchronized void onOperationDone(BluetoothGatt gatt) {
        // Completions from an older, closed connection must not free the slot of the current one.
        if (gatt == mBluetoothGatt) {
            operationInProgress = false;
            writeNext();
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Events from a connection that has since been replaced are ignored.
            if (gatt != mBluetoothGatt) {
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnectionState = STATE_CONNECTED;
                // Only a confirmed connection hands its address to BiibManager.
                BiibManager.getSharedInstance().biibAddress = gatt.getDevice().getAddress();
                Timber.i("Connected to GATT server.");
                broadcastUpdate(ACTION_GATT_CONNECTED);
                // The characteristic is set only after discovery, so commands written before then
                // are dropped.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mConnectionState = STATE_DISCONNECTED;
                // Commands still queued are lost on disconnect.
                clearCharacteristic();
                Timber.i("Disconnected from GATT server.");
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS && gatt == mBluetoothGatt) {
                onServicesReady(gatt);
                // This is broadcast even when the biib service or characteristic was not found, so
                // listeners cannot take it as readiness for writes.
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            } else {
                Timber.w("onServicesDiscovered received: %d", status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Called whatever the status, so a failed write frees the slot and is not retried.
            onOperationDone(gatt);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            onOperationDone(gatt);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] data = characteristic.getValue();
            Intent intent = new Intent(ACTION_DATA_AVAILABLE);
            // Decoded one character per byte, the reverse of how commands are encoded.
            intent.putExtra(EXTRA_DATA, data == null ? "" : new String(data, StandardCharsets.ISO_8859_1));
            sendInAppBroadcast(intent);
        }
    };

    private void broadcastUpdate(final String action) {
        sendInAppBroadcast(new Intent(action));
    }

    private void sendInAppBroadcast(Intent intent) {
        // Limiting the intent to this package keeps other apps from receiving the biib's data.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
