/*
 * Shows a menu of three BiiB settings rows, and onClick opens the matching screen for each. The
 * brightness row opens only while BiibManager's shared instance reports biibConnection as true;
 * otherwise a short toast says the device is not connected and nothing opens. The connection and
 * manual command rows open their screens with no check, so the manual command screen can be
 * reached while disconnected.
 */
package com.solvelio.android.ui.settings.biib;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.solvelio.android.R;
import com.solvelio.android.model.BiibManager;
import com.solvelio.android.ui.base.BaseActivity;
import com.solvelio.android.ui.connectbiib.ConnectBiibNoSkipActivity;

public class BiibSettingsActivity extends BaseActivity implements View.OnClickListener{

    View biibBrightnessSettings,biibConnectionSetting,biibManualCommandSetting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_biib_settings);
        toolbarTitle.setText(getString(R.string.text_biib_settings_activity));
        initBackButton();
        biibBrightnessSettings = findViewById(R.id.biibBrightnessSetting);
        biibConnectionSetting=findViewById(R.id.biibConnectionSetting);
        biibManualCommandSetting=findViewById(R.id.biibManualCommandSetting);
        biibBrightnessSettings.setOnClickListener(this);
        biibConnectionSetting.setOnClickListener(this);
        biibManualCommandSetting.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.biibBrightnessSetting:
                // The flag is read at the moment of the tap, so a connection change made after
                // this screen opened still counts.
                if(BiibManager.getSharedInstance().biibConnection) {
                    startActivity(new Intent(this, BiibBrightnessActivity.class));
                }
                else {
                    Toast.makeText(this,getString(R.string.text_biib_not_connected), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.biibConnectionSetting:
                startActivity(new Intent(this, ConnectBiibNoSkipActivity.class));
                break;
            case R.id.biibManualCommandSetting:
                startActivity(new Intent(this,BiibManualCommandActivity.class));
                break;
        }
    }
}
