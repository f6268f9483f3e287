/*
 * Lets the user pick a run duration, held in milliseconds, either from six preset rows of 5 to 30
 * minutes in steps of 5 or as a custom hours-and-minutes value, and returns it to the caller.
 * onCreate reads the starting value from the "time" intent extra, binds the rows, and then calls
 * initUI and refreshUI. Each tap in onClick, and the Set button in the custom dialog, writes the
 * shared time field and calls refreshUI, so that field alone decides which row is shown as chosen.
 * Done sends time back under the same "time" key with RESULT_OK and finishes. Utilities handles
 * the formatting and splitting of custom values.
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
import com.solvelio.android.helper.Utilities;
import com.solvelio.android.ui.base.BaseActivity;

import timber.log.Timber;

/**
 * Serves as the click listener for all seven rows and the Done button; onClick tells them apart by
 * view id.
 */
public class RunSetTimeActivity extends BaseActivity implements View.OnClickListener {


    /**
     * Rows one through six stand for 5, 10, 15, 20, 25 and 30 minutes, and customLayout covers any
     * other duration.
     */
    View customLayout, oneLayout, twoLayout, threeLayout, fourLayout, fiveLayout, sixLayout;

    TextView customTimeTV;

    ImageView selectCustom, selectOneIV, selectTwoIV, selectThreeIV, selectFourIV, selectFiveIV, selectSixIV;

    Button doneBtn;

    /**
     * The chosen duration in milliseconds, for example 300000 for 5 minutes. The largest custom
     * value, 12 h 59 min, is 46740000 and fits in an int.
     */
    int time;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_run_set_time);

        toolbarTitle.setText(getResources().getString(R.string.text_set_time));
        initBackButton();

        // Bundle.getInt returns 0 when the key is absent. Since 0 matches no preset, it shows in
        // the custom row, formatted by Utilities.setTime.
        time = getIntent().getExtras().getInt("time");

        customLayout = findViewById(R.id.customLayout);
        customTimeTV = (TextView) findViewById(R.id.customTimeTV);
        selectCustom = (ImageView) findViewById(R.id.selectCustom);

        oneLayout = findViewById(R.id.oneLayout);
        selectOneIV = (ImageView) findViewById(R.id.selectOneIV);
        twoLayout = findViewById(R.id.twoLayout);
        selectTwoIV = (ImageView) findViewById(R.id.selectTwoIV);
        threeLayout = findViewById(R.id.threeLayout);
        selectThreeIV = (ImageView) findViewById(R.id.selectThreeIV);
        fourLayout = findViewById(R.id.fourLayout);
        selectFourIV = (ImageView) findViewById(R.id.selectFourIV);
        fiveLayout = findViewById(R.id.fiveLayout);
        selectFiveIV = (ImageView) findViewById(R.id.selectFiveIV);
        sixLayout = findViewById(R.id.sixLayout);
        selectSixIV = (ImageView) findViewById(R.id.selectSixIV);

        doneBtn = (Button) findViewById(R.id.doneBtn);

        customLayout.setOnClickListener(this);
        oneLayout.setOnClickListener(this);
        twoLayout.setOnClickListener(this);
        threeLayout.setOnClickListener(this);
        fourLayout.setOnClickListener(this);
        fiveLayout.setOnClickListener(this);
        sixLayout.setOnClickListener(this);
        doneBtn.setOnClickListener(this);

        // initUI starts from all marks hidden and empty custom text; refreshUI then reveals the
        // mark that matches time.
        initUI();

        refreshUI();
    }

    private void initUI() {
        customTimeTV.setVisibility(View.INVISIBLE);
        customTimeTV.setText("");
        selectCustom.setVisibility(View.INVISIBLE);
        selectOneIV.setVisibility(View.INVISIBLE);
        selectTwoIV.setVisibility(View.INVISIBLE);
        selectThreeIV.setVisibility(View.INVISIBLE);
        selectFourIV.setVisibility(View.INVISIBLE);
        selectFiveIV.setVisibility(View.INVISIBLE);
        selectSixIV.setVisibility(View.INVISIBLE);
    }

    /**
     * Compares time exactly against the six preset values. Each of 300000, 600000, 900000,
     * 1200000, 1500000 and 1800000 ms selects one row and shows its mark, and any other value
     * selects the custom row. Every branch sets all seven marks and all seven selected states, so
     * the previous choice is cleared.
     */
    private void refreshUI() {
        if (time == 300000) {
            customTimeTV.setVisibility(View.INVISIBLE);
            selectCustom.setVisibility(View.INVISIBLE);
            selectOneIV.setVisibility(View.VISIBLE);
            selectTwoIV.setVisibility(View.INVISIBLE);
            selectThreeIV.setVisibility(View.INVISIBLE);
            selectFourIV.setVisibility(View.INVISIBLE);
            selectFiveIV.setVisibility(View.INVISIBLE);
            selectSixIV.setVisibility(View.INVISIBLE);

            customLayout.setSelected(false);
            oneLayout.setSelected(true);
            twoLayout.setSelected(false);
            threeLayout.setSelected(false);
            fourLayout.setSelected(false);
            fiveLayout.setSelected(false);
            sixLayout.setSelected(false);
        } else if (time == 600000) {
            customTimeTV.setVisibility(View.INVISIBLE);
            selectCustom.setVisibility(View.INVISIBLE);
            selectOneIV.setVisibility(View.INVISIBLE);
            selectTwoIV.setVisibility(View.VISIBLE);
            selectThreeIV.setVisibility(View.INVISIBLE);
            selectFourIV.setVisibility(View.INVISIBLE);
            selectFiveIV.setVisibility(View.INVISIBLE);
            selectSixIV.setVisibility(View.INVISIBLE);

            customLayout.setSelected(false);
            oneLayout.setSelected(false);
            twoLayout.setSelected(true);
            threeLayout.setSelected(false);
            fourLayout.setSelected(false);
            fiveLayout.setSelected(false);
            sixLayout.setSelected(false);
        } else if (time == 900000) {
            customTimeTV.setVisibility(View.INVISIBLE);
            selectCustom.setVisibility(View.INVISIBLE);
            selectOneIV.setVisibility(View.INVISIBLE);
            selectTwoIV.setVisibility(View.INVISIBLE);
            selectThreeIV.setVisibility(View.VISIBLE);
            selectFourIV.setVisibility(View.INVISIBLE);
            selectFiveIV.setVisibility(View.INVISIBLE);
            selectSixIV.setVisibility(View.INVISIBLE);

            customLayout.setSelected(false);
            oneLayout.setSelected(false);
            twoLayout.setSelected(false);
            threeLayout.setSelected(true);
            fourLayout.setSelected(false);
            fiveLayout.setSelected(false);
            sixLayout.setSelected(false);
        } else if (time == 1200000) {
            customTimeTV.setVisibility(View.INVISIBLE);
            selectCustom.setVisibility(View.INVISIBLE);
            selectOneIV.setVisibility(View.INVISIBLE);
            selectTwoIV.setVisibility(View.INVISIBLE);
            selectThreeIV.setVisibility(View.INVISIBLE);
            selectFourIV.setVisibility(View.VISIBLE);
            selectFiveIV.setVisibility(View.INVISIBLE);
            selectSixIV.setVisibility(View.INVISIBLE);

            customLayout.setSelected(false);
            oneLayout.setSelected(false);
            twoLayout.setSelected(false);
            threeLayout.setSelected(false);
            fourLayout.setSelected(true);
            fiveLayout.setSelected(false);
            sixLayout.setSelected(false);
        } else if (time == 1500000) {
            customTimeTV.setVisibility(View.INVISIBLE);
            selectCustom.setVisibility(View.INVISIBLE);
            selectOneIV.setVisibility(View.INVISIBLE);
            selectTwoIV.setVisibility(View.INVISIBLE);
            selectThreeIV.setVisibility(View.INVISIBLE);
            selectFourIV.setVisibility(View.INVISIBLE);
            selectFiveIV.setVisibility(View.VISIBLE);
            selectSixIV.setVisibility(View.INVISIBLE);

            customLayout.setSelected(false);
            oneLayout.setSelected(false);
            twoLayout.setSelected(false);
            threeLayout.setSelected(false);
            fourLayout.setSelected(false);
            fiveLayout.setSelected(true);
            sixLayout.setSelected(false);
        } else if (time == 1800000) {
            customTimeTV.setVisibility(View.INVISIBLE);
            selectCustom.setVisibility(View.INVISIBLE);
            selectOneIV.setVisibility(View.INVISIBLE);
            selectTwoIV.setVisibility(View.INVISIBLE);
            selectThreeIV.setVisibility(View.INVISIBLE);
            selectFourIV.setVisibility(View.INVISIBLE);
            selectFiveIV.setVisibility(View.INVISIBLE);
            selectSixIV.setVisibility(View.VISIBLE);

            customLayout.setSelected(false);
            oneLayout.setSelected(false);
            twoLayout.setSelected(false);
            threeLayout.setSelected(false);
            fourLayout.setSelected(false);
            fiveLayout.setSelected(false);
            sixLayout.setSelected(true);
        } else {
            // The custom text comes from Utilities.setTime and is set only here; the preset
            // branches hide the view but leave its old text in place.
            customTimeTV.setText(Utilities.setTime(time));
            customTimeTV.setVisibility(View.VISIBLE);
            selectCustom.setVisibility(View.VISIBLE);
            selectOneIV.setVisibility(View.INVISIBLE);
            selectTwoIV.setVisibility(View.INVISIBLE);
            selectThreeIV.setVisibility(View.INVISIBLE);
            selectFourIV.setVisibility(View.INVISIBLE);
            selectFiveIV.setVisibility(View.INVISIBLE);
            selectSixIV.setVisibility(View.INVISIBLE);

            customLayout.setSelected(true);
            oneLayout.setSelected(false);
            twoLayout.setSelected(false);
            threeLayout.setSelected(false);
            fourLayout.setSelected(false);
            fiveLayout.setSelected(false);
            sixLayout.setSelected(false);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.customLayout:
                // Like the distance dialog, this dialog is rebuilt on each tap and is not
                // cancelable.
                final Dialog setTimeDialog = new Dialog(this);
                // Android requires the no-title feature to be requested before setContentView adds
                // the content.
                setTimeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                setTimeDialog.setContentView(R.layout.dialog_set_time);

                final NumberPickerView pickerHour = (NumberPickerView) setTimeDialog.findViewById(R.id.pickerHour);
                final NumberPickerView pickerMinutes = (NumberPickerView) setTimeDialog.findViewById(R.id.pickerMinutes);

                View cancelBtn = setTimeDialog.findViewById(R.id.cancelBtn);

                // The hour picker spans 0 to 12 and the minute picker 0 to 59. Both start from the
                // current time as split by Utilities.getHour and Utilities.getMinute.
                pickerHour.setMinValue(0);
                pickerHour.setMaxValue(12);
                pickerHour.setValue(Utilities.getHour(time));

                pickerMinutes.setMinValue(0);
                pickerMinutes.setMaxValue(59);
                pickerMinutes.setValue(Utilities.getMinute(time));

                cancelBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setTimeDialog.dismiss();
                    }
                });

                setTimeDialog.findViewById(R.id.setBtn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Both pickers have a minimum of 0, so each value also works as an index
                        // into that picker's displayed strings; the string found there is parsed
                        // as a number and converted to milliseconds. If those strings are "1" and
                        // "30", time becomes 3600000 + 1800000 = 5400000, which shows as custom.
                        // "0" and "20" give 1200000, which matches a preset and selects the fourth
                        // row rather than custom.
                        int hour = Integer.parseInt(pickerHour.getDisplayedValues()[pickerHour.getValue()]) * 60 * 60 * 1000;
                        int minute = Integer.parseInt(pickerMinutes.getDisplayedValues()[pickerMinutes.getValue()]) * 60 * 1000;
                        time = hour + minute;
                        refreshUI();
                        setTimeDialog.dismiss();

                        Timber.d("Time: %s", String.valueOf(time));
                    }
                });

                // Only Cancel and Set close the dialog, and Cancel keeps the earlier time.
                setTimeDialog.setCancelable(false);
                setTimeDialog.show();
                break;
            // Each preset is minutes times 60000, so 5 minutes gives 300000, matching the
            // constants refreshUI compares against. Changing one side without the other would send
            // that choice to the custom row.
            case R.id.oneLayout:
                time = 1000 * 60 * 5;
                refreshUI();
                break;
            case R.id.twoLayout:
                time = 1000 * 60 * 10;
                refreshUI();
                break;
            case R.id.threeLayout:
                time = 1000 * 60 * 15;
                refreshUI();
                break;
            case R.id.fourLayout:
                time = 1000 * 60 * 20;
                refreshUI();
                break;
            case R.id.fiveLayout:
                time = 1000 * 60 * 25;
                refreshUI();
                break;
            case R.id.sixLayout:
                time = 1000 * 60 * 30;
                refreshUI();
                break;
            // Returns the current time, preset or custom, under the same key it was read from.
            case R.id.doneBtn:
                Intent intent = new Intent();
                intent.putExtra("time", time);
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }
}
