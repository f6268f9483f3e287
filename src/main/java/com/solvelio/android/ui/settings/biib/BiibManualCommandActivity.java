/*
 * Sends free-text commands typed by the user through writeToBiiB and shows the connection status
 * that arrives by broadcast. The send button passes the field's text exactly as typed, without
 * trimming it or checking for empty text. It sends only when MDSUtilities reports Bluetooth LE
 * support. The status receiver is registered in onResume and unregistered in onPause under the
 * same support check, so the indicator is updated only while this screen is in the foreground.
 * Until the first connect or disconnect broadcast arrives, the indicator keeps the look set in the
 * layout.
 */
package com.solvelio.android.ui.settings.biib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.solvelio.android.R;
import com.solvelio.android.helper.MDSUtilities;
import com.solvelio.android.ui.base.BaseActivity;

public class BiibManualCommandActivity extends BaseActivity {

    View biibConnectionIndicator;
    TextView biibConnectionTV;
    EditText commandET;
    Button sendBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_biib_manual_command);
        initBackButton();
        toolbarTitle.setText("Manual Command");
        biibConnectionIndicator = findViewById(R.id.biibConnectionIndicator);
        biibConnectionTV = findViewById(R.id.biibConnectionTV);
        commandET = findViewById(R.id.commandET);
        sendBtn = findViewById(R.id.sendBtn);
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(MDSUtilities.hasBluetoothLeSupport(BiibManualCommandActivity.this)) {
                    writeToBiiB(commandET.getText().toString());
                }
                // The field is cleared even when nothing was sent, so on a device without LE
                // support the typed command is discarded.
                commandET.setText("");
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(MDSUtilities.hasBluetoothLeSupport(this)) {
            // gattUpdateFilter comes from the base activity and decides which actions reach the
            // receiver.
            registerReceiver(mGattUpdateReceiver,gattUpdateFilter);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(MDSUtilities.hasBluetoothLeSupport(this)){
            try {
                unregisterReceiver(mGattUpdateReceiver);
            } catch (IllegalArgumentException e){
                e.printStackTrace();
            }
        }
    }

    final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // A connect broadcast sets the green circle and the connected text; a disconnect sets
            // the red circle and the disconnected text. The other two actions change nothing on
            // screen.
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                biibConnectionIndicator.setBackground(ContextCompat.getDrawable(BiibManualCommandActivity.this,R.drawable.circle_green));
                biibConnectionTV.setText(getString(R.string.text_biib_status_connected));
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                biibConnectionIndicator.setBackground(ContextCompat.getDrawable(BiibManualCommandActivity.this,R.drawable.circle_red));
                biibConnectionTV.setText(getString(R.string.text_biib_status_disconnected));
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {

            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {

            }
        }
    };
}
