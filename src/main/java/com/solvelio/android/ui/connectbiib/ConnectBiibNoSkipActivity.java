/*
 * Lists nearby Bluetooth devices found by classic discovery, lets the user pick one and asks the
 * BLE service held by BaseActivity to connect to it, then leaves for the main screen or goes back.
 * onCreate checks for an adapter and for location permission, and only then calls initBluetooth.
 * initBluetooth starts discovery or asks the user to turn Bluetooth on. bluetoothReceiver fills
 * deviceItemArrayList, which the list adapter shares, and tapping a row enables the connect
 * button. mGattUpdateReceiver switches the indicator and the buttons as connect and disconnect
 * broadcasts arrive. Both receivers are registered in onResume and unregistered in onPause, each
 * only when BLE support is reported.
 */
package com.solvelio.android.ui.connectbiib;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.solvelio.android.R;
import com.solvelio.android.adapter.DeviceItemAdapter;
import com.solvelio.android.helper.MDSUtilities;
import com.solvelio.android.ui.base.BaseActivity;
import com.solvelio.android.ui.main.activity.MainActivity;

import java.util.ArrayList;

import timber.log.Timber;

public class ConnectBiibNoSkipActivity extends BaseActivity implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    static final String TAG = "ConnectBiibNoSkipActivity";
    /**
     * Request code for the enable-Bluetooth prompt; it is matched in onActivityResult.
     */
    static final int REQUEST_BLUETOOTH = 1;
    /**
     * Request code for the location permission request; it is matched in
     * onRequestPermissionsResult.
     */
    static final int LOCATION_REQUEST_CODE = 100;

    ListView deviceListView;
    Button connectBtn, proceedBtn;
    View circleIndicator;
    TextView textIndicator, emptyListTV, noBluetoothTV;
    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Written only by bluetoothReceiver and displayed by deviceItemAdapter, so list positions
     * equal ListView positions. That is why onClick can index this list with the checked position.
     */
    ArrayList<BluetoothDevice> deviceItemArrayList = new ArrayList<>();
    DeviceItemAdapter deviceItemAdapter;
    BluetoothAdapter bluetoothAdapter;
    /**
     * Built in initUI during onCreate and used in onResume, which always runs after onCreate, so
     * it is set before registration.
     */
    IntentFilter bluetoothFilter;


    Handler biibHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_biib);
        // toolbarTitle and toolbarBtnRightText are not declared here; they come from BaseActivity.
        toolbarTitle.setText(getResources().getString(R.string.text_connect_activity));
        toolbarBtnRightText.setVisibility(View.VISIBLE);
        toolbarBtnRightText.setText(getResources().getString(R.string.button_skip));

        deviceListView = (ListView) findViewById(R.id.deviceListView);

        circleIndicator = findViewById(R.id.circle_indicator);
        textIndicator = (TextView) findViewById(R.id.text_indicator);
        emptyListTV = (TextView) findViewById(R.id.emptyListTV);
        noBluetoothTV = (TextView) findViewById(R.id.noBluetoothTV);

        connectBtn = (Button) findViewById(R.id.connectBtn);
        proceedBtn = (Button) findViewById(R.id.proceedBtn);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);

        toolbarBtnRightText.setOnClickListener(this);
        deviceListView.setOnItemClickListener(this);
        connectBtn.setOnClickListener(this);
        proceedBtn.setOnClickListener(this);
        swipeRefreshLayout.setOnRefreshListener(this);

        deviceItemAdapter = new DeviceItemAdapter(deviceItemArrayList, this);
        deviceListView.setAdapter(deviceItemAdapter);

        // Null when the device has no Bluetooth. In that case only an alert is shown and no scan
        // starts, and onRefresh and onPause both guard against the null.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            MDSUtilities.showGenericAlert(this, "", getResources().getString(R.string.error_no_bluetooth));
        } else {
            // A scan starts only once fine location is granted. Otherwise it waits for the user's
            // answer in onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                initBluetooth();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST_CODE);
            }
        }

        // Runs on every path, including no adapter or a pending permission. It sets the starting
        // visibility and builds the receiver filter.
        initUI();
    }

    private void initUI() {
        emptyListTV.setVisibility(View.GONE);
        noBluetoothTV.setVisibility(View.GONE);
        // Connect stays disabled until a row is tapped in onItemClick.
        connectBtn.setEnabled(false);
        proceedBtn.setVisibility(View.GONE);

        //Actions handled by the Bluetooth BroadcastReceiver
        bluetoothFilter = new IntentFilter();
        bluetoothFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        bluetoothFilter.addAction(BluetoothDevice.ACTION_FOUND);
        bluetoothFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        bluetoothFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
    }

    private void initBluetooth() {
        // Called before the enabled check, so when Bluetooth is off this start has no effect.
        // Discovery starts again once ACTION_STATE_CHANGED reports Bluetooth as on.
        bluetoothAdapter.startDiscovery();

        //Prompt user to turn on Bluetooth
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBTIntent, REQUEST_BLUETOOTH);
        } else {
            noBluetoothTV.setVisibility(View.GONE);
        }
    }

    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // Every action is ignored unless BLE support is reported.
            if (MDSUtilities.hasBluetoothLeSupport(getApplicationContext())) {
                String action = intent.getAction();
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // contains deduplicates repeated ACTION_FOUND reports of the same device, so a
                    // device seen three times is added once. Devices whose major class is
                    // UNCATEGORIZED are never listed.
                    if (!deviceItemArrayList.contains(device) && device.getBluetoothClass().getMajorDeviceClass() != BluetoothClass.Device.Major.UNCATEGORIZED) {
                        // fetchUuidsWithSdp only starts an SDP query and returns a boolean, and
                        // that boolean is what gets logged.
                        Timber.d("Device: %s %d %s %d %d", device.getName(), device.getType(), String.valueOf(device.fetchUuidsWithSdp()), device.getBluetoothClass().getDeviceClass(), device.getBluetoothClass().getMajorDeviceClass());
                        deviceItemArrayList.add(device);
                    }
                    deviceItemAdapter.notifyDataSetChanged();
                } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                    Timber.i("Bluetooth discovery started");
                    deviceListView.setItemChecked(-1, true); // unselect after refreshing
                    // Each new scan empties the list and disables connect, so a position chosen in
                    // the previous scan is not used against the new contents.
                    deviceItemArrayList.clear();
                    deviceItemAdapter.notifyDataSetChanged();

                    connectBtn.setEnabled(false);
                    // The spinner also shows for scans that were not started by a swipe, such as
                    // the one after Bluetooth is turned on.
                    swipeRefreshLayout.setRefreshing(true);

                    emptyListTV.setVisibility(View.GONE);
                    noBluetoothTV.setVisibility(View.GONE);
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    Timber.i("Bluetooth discovery finished");
                    swipeRefreshLayout.setRefreshing(false);
                    deviceListView.setEnabled(true);
                    // The empty message appears only after a finished scan found nothing, never
                    // while a scan is still running.
                    if (deviceItemArrayList.size() == 0) {
                        emptyListTV.setVisibility(View.VISIBLE);
                    } else {
                        emptyListTV.setVisibility(View.GONE);
                    }
                } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    // Turning Bluetooth off stops the scan. Turning it on, including from the
                    // enable prompt, restarts it, and the resulting DISCOVERY_STARTED clears the
                    // list.
                    if (!bluetoothAdapter.isEnabled()) {
                        bluetoothAdapter.cancelDiscovery();
                    } else {
                        bluetoothAdapter.startDiscovery();
                    }
                }
                // The adapter is refreshed after every action, not only after ACTION_FOUND.
                deviceItemAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        if (MDSUtilities.hasBluetoothLeSupport(this)) {
            // gattUpdateFilter and mGattUpdateReceiver's service come from BaseActivity.
            // Registration uses the same condition as unregistration in onPause.
            registerReceiver(bluetoothReceiver, bluetoothFilter);
            registerReceiver(mGattUpdateReceiver, gattUpdateFilter);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (bluetoothAdapter != null) {
            // Discovery is cancelled while the activity is paused, and onResume does not restart
            // it. Only a swipe refresh or a Bluetooth state change starts a new scan.
            bluetoothAdapter.cancelDiscovery();
        }

        if (MDSUtilities.hasBluetoothLeSupport(this)) {
            try {
                unregisterReceiver(bluetoothReceiver);
                unregisterReceiver(mGattUpdateReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The checked position is what onClick reads to choose which device to connect.
        deviceListView.setItemChecked(position, true);
        connectBtn.setEnabled(true);
    }

    @Override
    public void onRefresh() {
        // startDiscovery returns false when a scan cannot start, for example with Bluetooth off,
        // so the spinner is stopped here. Otherwise DISCOVERY_FINISHED stops it.
        if (bluetoothAdapter == null || !bluetoothAdapter.startDiscovery()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.connectBtn:
                // Connects only when the service reference is non-null. The indicator shows
                // pairing in blue until mGattUpdateReceiver reports the outcome.
                if (MDSUtilities.hasBluetoothLeSupport(this) && mBluetoothLeService != null) {
                    mBluetoothLeService.connect(deviceItemArrayList.get(deviceListView.getCheckedItemPosition()).getAddress());
                    textIndicator.setText(getResources().getString(R.string.text_pairing_biib));
                    circleIndicator.setBackground(ContextCompat.getDrawable(this, R.drawable.circle_blue));

                }
                break;

            case R.id.proceedBtn:
                // getBoolean returns false when the extra is absent. With the flag set, the screen
                // just goes back. Without it, MainActivity starts and this activity finishes, so
                // Back will not return here.
                if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("cancelconnectbiib")) {
                    onBackPressed();
                } else {
                    startActivity(new Intent(this, MainActivity.class));
                    finish();
                }
                break;

            // The toolbar's skip button leaves the screen in exactly the same way as proceed.
            case R.id.toolbarBtnRightText:
                if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("cancelconnectbiib")) {
                    onBackPressed();
                } else {
                    startActivity(new Intent(this, MainActivity.class));
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_BLUETOOTH:
                // After the user agrees, Bluetooth is on, so initBluetooth starts discovery and
                // hides noBluetoothTV. A refusal shows the no-Bluetooth message instead.
                if (resultCode == RESULT_OK) {
                    initBluetooth();
                } else {
                    noBluetoothTV.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case LOCATION_REQUEST_CODE:
                // This re-checks the permission instead of reading grantResults, so a cancelled
                // request with empty results is treated as a denial.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    initBluetooth();
                } else {
                    MDSUtilities.showGenericAlert(this, "", getString(R.string.error_permission_location_bluetooth));
                }
                break;
        }
    }

    final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (MDSUtilities.hasBluetoothLeSupport(getApplicationContext())) {
                // Actions are matched by literal strings, which must equal the ones the BLE
                // service broadcasts.
                if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                    textIndicator.setText(getResources().getString(R.string.text_biib_connected));
                    circleIndicator.setBackground(ContextCompat.getDrawable(ConnectBiibNoSkipActivity.this, R.drawable.circle_green));
                    connectBtn.setVisibility(View.GONE);
                    proceedBtn.setVisibility(View.VISIBLE);
                    // The skip button is hidden once connected. The disconnect branch does not
                    // show it again, so proceed becomes the only way forward.
                    toolbarBtnRightText.setVisibility(View.GONE);
                    deviceItemAdapter.notifyDataSetChanged();

                } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                    // On disconnect, connect reappears and proceed hides, letting the user retry
                    // with the device still checked.
                    textIndicator.setText(getResources().getString(R.string.text_biib_not_connected));
                    circleIndicator.setBackground(ContextCompat.getDrawable(ConnectBiibNoSkipActivity.this, R.drawable.circle_red));
                    connectBtn.setVisibility(View.VISIBLE);
                    proceedBtn.setVisibility(View.GONE);
                    deviceItemAdapter.notifyDataSetChanged();

                } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                }
            }
        }
    };
}
