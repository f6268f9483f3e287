/*
 * Lets the user pick a run distance, held in meters, either from five preset rows or as a custom
 * whole-kilometer value, and returns it to the caller. onCreate reads the starting value from the
 * "distance" intent extra, binds the rows, and then calls initUI and refreshUI. Each tap in
 * onClick, and the Set button of the custom dialog, writes the shared distance field and calls
 * refreshUI again, so that field alone decides what the screen shows. The Done button sends
 * distance back under the same "distance" key with RESULT_OK and closes the screen.
 */
package com.solvelio.android.ui.run;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.carbswang.android.numberpickerview.library.NumberPickerView;

import com.solvelio.android.R;
import com.solvelio.android.ui.base.BaseActivity;

import timber.log.Timber;

/**
 * Serves as the click listener for all six rows and the Done button; onClick tells them apart by
 * view id.
 */
public class RunSetPaceActivity extends BaseActivity implements View.OnClickListener {


    /**
     * These are the tappable rows, and refreshUI sets each one's selected state so that only the
     * row matching distance is selected. twentyFourKmLayout is bound to the view whose id is
     * twentyOneKmLayout, and onClick maps that id to 24000.
     */
    View customLayout, oneKmLayout, twoKmLayout, fiveKmLayout, fourteenKmLayout, twentyFourKmLayout;

    TextView customDistanceTV;

    /**
     * Check-mark images, one per row; refreshUI leaves exactly one of them visible.
     */
    ImageView selectCustom, select1KmIV, select2KmIV, select5KmIV, select14KmIV, select24KmIV;

    Button doneBtn;

    /**
     * The chosen distance in meters. The presets are exact multiples of 1000, and the custom
     * picker also yields whole kilometers.
     */
    int distance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_run_set_distance);

        toolbarTitle.setText(getResources().getString(R.string.text_set_distance));
        initBackButton();

        // Bundle.getInt returns 0 when the key is absent. Since 0 matches no preset, it falls to
        // refreshUI's custom branch.
        distance = getIntent().getExtras().getInt("distance");

        customLayout = findViewById(R.id.customLayout);
        customDistanceTV = (TextView) findViewById(R.id.customDistanceTV);
        selectCustom = (ImageView) findViewById(R.id.selectCustom);

        oneKmLayout = findViewById(R.id.oneKmLayout);
        select1KmIV = (ImageView) findViewById(R.id.select1KmIV);
        twoKmLayout = findViewById(R.id.twoKmLayout);
        select2KmIV = (ImageView) findViewById(R.id.select2KmIV);
        fiveKmLayout = findViewById(R.id.fiveKmLayout);
        select5KmIV = (ImageView) findViewById(R.id.select5KmIV);
        fourteenKmLayout = findViewById(R.id.fourteenKmLayout);
        select14KmIV = (ImageView) findViewById(R.id.select14KmIV);
        twentyFourKmLayout = findViewById(R.id.twentyOneKmLayout);
        select24KmIV = (ImageView) findViewById(R.id.select21KmIV);

        doneBtn = (Button) findViewById(R.id.doneBtn);

        customLayout.setOnClickListener(this);
        oneKmLayout.setOnClickListener(this);
        twoKmLayout.setOnClickListener(this);
        fiveKmLayout.setOnClickListener(this);
        fourteenKmLayout.setOnClickListener(this);
        twentyFourKmLayout.setOnClickListener(this);
        doneBtn.setOnClickListener(this);

        // initUI starts from all marks hidden and empty custom text; refreshUI then reveals the
        // mark that matches distance.
        initUI();

        refreshUI();
    }

    private void initUI() {
        customDistanceTV.setVisibility(View.INVISIBLE);
        customDistanceTV.setText("");
        selectCustom.setVisibility(View.INVISIBLE);
        select1KmIV.setVisibility(View.INVISIBLE);
        select2KmIV.setVisibility(View.INVISIBLE);
        select5KmIV.setVisibility(View.INVISIBLE);
        select14KmIV.setVisibility(View.INVISIBLE);
        select24KmIV.setVisibility(View.INVISIBLE);
    }

    /**
     * Maps distance onto the screen. An exact match with 1000, 2000, 5000, 14000 or 24000 shows
     * that row's mark and selects that row, and any other value goes to the custom row. Each
     * branch sets every mark and every row's selected state, so no stale selection survives a
     * change.
     */
    private void refreshUI() {
        if (distance == 1000) {
            customDistanceTV.setVisibility(View.INVISIBLE);
            selectCustom.setVisibility(View.INVISIBLE);
            select1KmIV.setVisibility(View.VISIBLE);
            select2KmIV.setVisibility(View.INVISIBLE);
            select5KmIV.setVisibility(View.INVISIBLE);
            select14KmIV.setVisibility(View.INVISIBLE);
            select24KmIV.setVisibility(View.INVISIBLE);

            customLayout.setSelected(false);
            oneKmLayout.setSelected(true);
            twoKmLayout.setSelected(false);
            fiveKmLayout.setSelected(false);
            fourteenKmLayout.setSelected(false);
            twentyFourKmLayout.setSelected(false);
        } else if (distance == 2000) {
            customDistanceTV.setVisibility(View.INVISIBLE);
            selectCustom.setVisibility(View.INVISIBLE);
            select1KmIV.setVisibility(View.INVISIBLE);
            select2KmIV.setVisibility(View.VISIBLE);
            select5KmIV.setVisibility(View.INVISIBLE);
            select14KmIV.setVisibility(View.INVISIBLE);
            select24KmIV.setVisibility(View.INVISIBLE);

            customLayout.setSelected(false);
            oneKmLayout.setSelected(false);
            twoKmLayout.setSelected(true);
            fiveKmLayout.setSelected(false);
            fourteenKmLayout.setSelected(false);
            twentyFourKmLayout.setSelected(false);
        } else if (distance == 5000) {
            customDistanceTV.setVisibility(View.INVISIBLE);
            selectCustom.setVisibility(View.INVISIBLE);
            select1KmIV.setVisibility(View.INVISIBLE);
            select2KmIV.setVisibility(View.INVISIBLE);
            select5KmIV.setVisibility(View.VISIBLE);
            select14KmIV.setVisibility(View.INVISIBLE);
            select24KmIV.setVisibility(View.INVISIBLE);

            customLayout.setSelected(false);
            oneKmLayout.setSelected(false);
            twoKmLayout.setSelected(false);
            fiveKmLayout.setSelected(true);
            fourteenKmLayout.setSelected(false);
            twentyFourKmLayout.setSelected(false);
        } else if (distance == 14000) {
            customDistanceTV.setVisibility(View.INVISIBLE);
            selectCustom.setVisibility(View.INVISIBLE);
            select1KmIV.setVisibility(View.INVISIBLE);
            select2KmIV.setVisibility(View.INVISIBLE);
            select5KmIV.setVisibility(View.INVISIBLE);
            select14KmIV.setVisibility(View.VISIBLE);
            select24KmIV.setVisibility(View.INVISIBLE);

            customLayout.setSelected(false);
            oneKmLayout.setSelected(false);
            twoKmLayout.setSelected(false);
            fiveKmLayout.setSelected(false);
            fourteenKmLayout.setSelected(true);
            twentyFourKmLayout.setSelected(false);
        } else if (distance == 24000) {
            customDistanceTV.setVisibility(View.INVISIBLE);
            selectCustom.setVisibility(View.INVISIBLE);
            select1KmIV.setVisibility(View.INVISIBLE);
            select2KmIV.setVisibility(View.INVISIBLE);
            select5KmIV.setVisibility(View.INVISIBLE);
            select14KmIV.setVisibility(View.INVISIBLE);
            select24KmIV.setVisibility(View.VISIBLE);

            customLayout.setSelected(false);
            oneKmLayout.setSelected(false);
            twoKmLayout.setSelected(false);
            fiveKmLayout.setSelected(false);
            fourteenKmLayout.setSelected(false);
            twentyFourKmLayout.setSelected(true);
        } else {
            // Integer division truncates to whole kilometers, so 7000 shows "7 Kilometers" and
            // 3500 would show "3 Kilometers". This text is set only here; the preset branches just
            // hide it.
            customDistanceTV.setText(distance / 1000 + " Kilometers");
            customDistanceTV.setVisibility(View.VISIBLE);
            selectCustom.setVisibility(View.VISIBLE);
            select1KmIV.setVisibility(View.INVISIBLE);
            select2KmIV.setVisibility(View.INVISIBLE);
            select5KmIV.setVisibility(View.INVISIBLE);
            select14KmIV.setVisibility(View.INVISIBLE);
            select24KmIV.setVisibility(View.INVISIBLE);

            customLayout.setSelected(true);
            oneKmLayout.setSelected(false);
            twoKmLayout.setSelected(false);
            fiveKmLayout.setSelected(false);
            fourteenKmLayout.setSelected(false);
            twentyFourKmLayout.setSelected(false);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.customLayout:
                // A fresh dialog is built on every tap of the custom row, and its listeners
                // capture this dialog and its picker.
                final Dialog setDistanceDialog = new Dialog(this);
                // Android requires the no-title feature to be requested before setContentView adds
                // the content.
                setDistanceDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                setDistanceDialog.setContentView(R.layout.dialog_set_distance);

                final NumberPickerView numberPickerView = (NumberPickerView) setDistanceDialog.findViewById(R.id.picker);
                View cancelBtn = setDistanceDialog.findViewById(R.id.cancelBtn);

                // The picker covers 1 to 99 km and opens at the current whole-kilometer count, so
                // 5000 opens at 5.
                numberPickerView.setMinValue(1);
                numberPickerView.setMaxValue(99);
                numberPickerView.setValue(distance / 1000);

                cancelBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setDistanceDialog.dismiss();
                    }
                });

                // Set converts the picked kilometers back to meters and redraws. A pick of 7 gives
                // 7000, which shows as custom. A pick of 5 gives 5000, which matches a preset and
                // selects the 5 km row instead of custom.
                setDistanceDialog.findViewById(R.id.setBtn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        distance = numberPickerView.getValue() * 1000;
                        refreshUI();
                        setDistanceDialog.dismiss();

                        Timber.d("Distance: %s", String.valueOf(distance));
                    }
                });

                // With cancelable off, back presses and outside taps do not close the dialog; only
                // Cancel or Set do, and Cancel leaves distance unchanged.
                setDistanceDialog.setCancelable(false);
                setDistanceDialog.show();
                break;
            case R.id.oneKmLayout:
                distance = 1000;
                refreshUI();
                break;
            case R.id.twoKmLayout:
                distance = 2000;
                refreshUI();
                break;
            case R.id.fiveKmLayout:
                distance = 5000;
                refreshUI();
                break;
            case R.id.fourteenKmLayout:
                distance = 14000;
                refreshUI();
                break;
            // This id belongs to the row stored in twentyFourKmLayout, and tapping it sets 24000
            // meters.
            case R.id.twentyOneKmLayout:
                distance = 24000;
                refreshUI();
                break;
            // Returns the current distance, preset or custom, under the same key it was read from.
            case R.id.doneBtn:
                Intent intent = new Intent();
                intent.putExtra("distance", distance);
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }
}
