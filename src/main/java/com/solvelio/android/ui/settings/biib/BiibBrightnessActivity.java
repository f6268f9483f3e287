/*
 * Lets the user pick one of four brightness levels, each shown as a row with a tick image beside
 * it. Taps go to onClick, which keeps one row selected with its tick showing and then passes a
 * two-character code for that level to writeToBiiB from the base activity. onCreate binds the
 * views, registers this activity as the click listener for the four rows, and calls initUI last.
 * As a result the screen always opens with no level selected and no tick shown, whatever level was
 * sent before.
 */
package com.solvelio.android.ui.settings.biib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.solvelio.android.R;
import com.solvelio.android.ui.base.BaseActivity;

public class BiibBrightnessActivity extends BaseActivity implements View.OnClickListener {

    /**
     * These rows are the click targets. Their selected state drives how they look, and onClick
     * also uses it to decide whether a tap should send anything.
     */
    View brightnessNone, brightnessLow, brightnessMedium, brightnessHigh;
    /**
     * One tick image per row; its visibility is the only mark of the chosen level.
     */
    ImageView selectNone, selectLow, selectMedium, selectHigh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_biib_brightness);
        toolbarTitle.setText(getString(R.string.text_biib_brightness_activity));
        initBackButton();
        brightnessNone = findViewById(R.id.brightnessNone);
        brightnessLow = findViewById(R.id.brightnessLow);
        brightnessMedium = findViewById(R.id.brightnessMedium);
        brightnessHigh = findViewById(R.id.brightnessHigh);
        selectNone = findViewById(R.id.selectNone);
        selectLow = findViewById(R.id.selectLow);
        selectMedium = findViewById(R.id.selectMedium);
        selectHigh = findViewById(R.id.selectHigh);
        brightnessNone.setOnClickListener(this);
        brightnessLow.setOnClickListener(this);
        brightnessMedium.setOnClickListener(this);
        brightnessHigh.setOnClickListener(this);
        initUI();
    }


    final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {

            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {

            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {

            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {

            }
        }
    };

    /**
     * Clears every row's selection and hides every tick. Because this runs at the end of onCreate,
     * the first tap on any row passes the isSelected guard in onClick and sends that row's code.
     */
    private void initUI() {
        brightnessNone.setSelected(false);
        brightnessLow.setSelected(false);
        brightnessMedium.setSelected(false);
        brightnessHigh.setSelected(false);
        selectNone.setVisibility(View.INVISIBLE);
        selectLow.setVisibility(View.INVISIBLE);
        selectMedium.setVisibility(View.INVISIBLE);
        selectHigh.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Every case follows the same steps: return if the tapped row is already selected,
        // otherwise select it and deselect the rest, show only its tick, then write its code. The
        // mapping is None "00", Low "01", Medium "10", High "11". For example, tapping Low while
        // Medium is selected deselects Medium, shows selectLow and writes "01".
        switch (v.getId()) {
            case R.id.brightnessNone:
                // Because of this guard, tapping the current level again sends nothing and leaves
                // the screen unchanged.
                if (!brightnessNone.isSelected()) {
                    brightnessNone.setSelected(true);
                    brightnessLow.setSelected(false);
                    brightnessMedium.setSelected(false);
                    brightnessHigh.setSelected(false);

                    selectNone.setVisibility(View.VISIBLE);
                    selectLow.setVisibility(View.INVISIBLE);
                    selectMedium.setVisibility(View.INVISIBLE);
                    selectHigh.setVisibility(View.INVISIBLE);

                    writeToBiiB("00");
                }
                break;
            case R.id.brightnessLow:
                if (!brightnessLow.isSelected()) {
                    brightnessNone.setSelected(false);
                    brightnessLow.setSelected(true);
                    brightnessMedium.setSelected(false);
                    brightnessHigh.setSelected(false);

                    selectNone.setVisibility(View.INVISIBLE);
                    selectLow.setVisibility(View.VISIBLE);
                    selectMedium.setVisibility(View.INVISIBLE);
                    selectHigh.setVisibility(View.INVISIBLE);

                    writeToBiiB("01");
                }
                break;
            case R.id.brightnessMedium:
                if (!brightnessMedium.isSelected()) {
                    brightnessNone.setSelected(false);
                    brightnessLow.setSelected(false);
                    brightnessMedium.setSelected(true);
                    brightnessHigh.setSelected(false);

                    selectNone.setVisibility(View.INVISIBLE);
                    selectLow.setVisibility(View.INVISIBLE);
                    selectMedium.setVisibility(View.VISIBLE);
                    selectHigh.setVisibility(View.INVISIBLE);

                    writeToBiiB("10");
                }
                break;
            case R.id.brightnessHigh:
                if (!brightnessHigh.isSelected()) {
                    brightnessNone.setSelected(false);
                    brightnessLow.setSelected(false);
                    brightnessMedium.setSelected(false);
                    brightnessHigh.setSelected(true);

                    selectNone.setVisibility(View.INVISIBLE);
                    selectLow.setVisibility(View.INVISIBLE);
                    selectMedium.setVisibility(View.INVISIBLE);
                    selectHigh.setVisibility(View.VISIBLE);

                    writeToBiiB("11");
                }
                break;
        }
    }
}
