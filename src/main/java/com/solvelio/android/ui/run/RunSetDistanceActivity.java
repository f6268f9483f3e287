/*
 * Lets the user pick a target distance, kept in metres, from six preset rows or a custom value,
 * and returns it to the caller. onCreate reads the starting value from the "distance" extra. Every
 * change, whether a preset tap or the dialog's Set button, writes the distance field and then
 * calls refreshUI. refreshUI builds the whole screen from that one field, so the field is the only
 * state to keep in step. The Done button sends the value back with RESULT_OK and finishes.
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

public class RunSetDistanceActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Target distance in metres; 1000 is 1 km. The preset rows match 1000, 2000, 5000, 14000,
     * 21000 and 42000 exactly, and any other value counts as custom.
     */
    int distance;


    /**
     * Each row layout pairs with an ImageView checkmark; refreshUI sets the row's selected state
     * and the mark's visibility together.
     */
    View customLayout;
    ImageView selectCustom;
    TextView customDistanceTV;
    View oneKmLayout;
    ImageView select1KmIV;
    View twoKmLayout;
    ImageView select2KmIV;
    View fiveKmLayout;
    ImageView select5KmIV;
    View fourteenKmLayout;
    ImageView select14KmIV;
    View twentyOneKmLayout;
    ImageView select21KmIV;
    View fortyTwoKmLayout;
    ImageView select42KmIV;
    Button doneBtn;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_run_set_distance);
        toolbarTitle.setText(getResources().getString(R.string.text_set_distance));
        initBackButton();

        // A missing extra gives 0 from Bundle.getInt. That matches no preset, so the custom row
        // opens selected and shows "0 Kilometers".
        distance = getIntent().getExtras().getInt("distance");

        customLayout = findViewById(R.id.customLayout);
        customDistanceTV = findViewById(R.id.customDistanceTV);
        selectCustom = findViewById(R.id.selectCustom);
        oneKmLayout = findViewById(R.id.oneKmLayout);
        select1KmIV = findViewById(R.id.select1KmIV);
        twoKmLayout = findViewById(R.id.twoKmLayout);
        select2KmIV = findViewById(R.id.select2KmIV);
        fiveKmLayout = findViewById(R.id.fiveKmLayout);
        select5KmIV = findViewById(R.id.select5KmIV);
        fourteenKmLayout = findViewById(R.id.fourteenKmLayout);
        select14KmIV = findViewById(R.id.select14KmIV);
        twentyOneKmLayout = findViewById(R.id.twentyOneKmLayout);
        select21KmIV = findViewById(R.id.select21KmIV);
        fortyTwoKmLayout = findViewById(R.id.fortyTwoKmLayout);
        select42KmIV = findViewById(R.id.select42KmIV);
        doneBtn = findViewById(R.id.doneBtn);



        customLayout.setOnClickListener(this);
        oneKmLayout.setOnClickListener(this);
        twoKmLayout.setOnClickListener(this);
        fiveKmLayout.setOnClickListener(this);
        fourteenKmLayout.setOnClickListener(this);
        twentyOneKmLayout.setOnClickListener(this);
        fortyTwoKmLayout.setOnClickListener(this);
        doneBtn.setOnClickListener(this);

        // Initial UI
        initUI();

        // initUI hides all marks and empties the custom text, then refreshUI sets each mark and
        // row again. What initUI leaves behind is the empty custom text for preset values.
        refreshUI();



    }

    /**
     * Hides every checkmark and clears the custom label; it is called once, before the first
     * refreshUI.
     */
    private void initUI() {
        customDistanceTV.setVisibility(View.INVISIBLE);
        customDistanceTV.setText("");
        selectCustom.setVisibility(View.INVISIBLE);
        select1KmIV.setVisibility(View.INVISIBLE);
        select2KmIV.setVisibility(View.INVISIBLE);
        select5KmIV.setVisibility(View.INVISIBLE);
        select14KmIV.setVisibility(View.INVISIBLE);
        select21KmIV.setVisibility(View.INVISIBLE);
        select42KmIV.setVisibility(View.INVISIBLE);
    }

    /**
     * Picks one of seven states from distance. In each branch exactly one row is selected and only
     * its checkmark is shown, and the custom label is visible only in the custom branch. When a
     * preset is chosen later, the label is hidden but keeps its old text.
     */
    private void refreshUI() {

        if (distance == 1000) {
            customDistanceTV.setVisibility(View.INVISIBLE);
            selectCustom.setVisibility(View.INVISIBLE);
            select1KmIV.setVisibility(View.VISIBLE);
            select2KmIV.setVisibility(View.INVISIBLE);
            select5KmIV.setVisibility(View.INVISIBLE);
            select14KmIV.setVisibility(View.INVISIBLE);
            select21KmIV.setVisibility(View.INVISIBLE);
            select42KmIV.setVisibility(View.INVISIBLE);
            customLayout.setSelected(false);
            oneKmLayout.setSelected(true);
            twoKmLayout.setSelected(false);
            fiveKmLayout.setSelected(false);
            fourteenKmLayout.setSelected(false);
            twentyOneKmLayout.setSelected(false);
            fortyTwoKmLayout.setSelected(false);

        } else if (distance == 2000) {
            customDistanceTV.setVisibility(View.INVISIBLE);
            selectCustom.setVisibility(View.INVISIBLE);
            select1KmIV.setVisibility(View.INVISIBLE);
            select2KmIV.setVisibility(View.VISIBLE);
            select5KmIV.setVisibility(View.INVISIBLE);
            select14KmIV.setVisibility(View.INVISIBLE);
            select21KmIV.setVisibility(View.INVISIBLE);
            select42KmIV.setVisibility(View.INVISIBLE);
            customLayout.setSelected(false);
            oneKmLayout.setSelected(false);
            twoKmLayout.setSelected(true);
            fiveKmLayout.setSelected(false);
            fourteenKmLayout.setSelected(false);
            twentyOneKmLayout.setSelected(false);
            fortyTwoKmLayout.setSelected(false);

        } else if (distance == 5000) {
            customDistanceTV.setVisibility(View.INVISIBLE);
            selectCustom.setVisibility(View.INVISIBLE);
            select1KmIV.setVisibility(View.INVISIBLE);
            select2KmIV.setVisibility(View.INVISIBLE);
            select5KmIV.setVisibility(View.VISIBLE);
            select14KmIV.setVisibility(View.INVISIBLE);
            select21KmIV.setVisibility(View.INVISIBLE);
            select42KmIV.setVisibility(View.INVISIBLE);
            customLayout.setSelected(false);
            oneKmLayout.setSelected(false);
            twoKmLayout.setSelected(false);
            fiveKmLayout.setSelected(true);
            fourteenKmLayout.setSelected(false);
            twentyOneKmLayout.setSelected(false);
            fortyTwoKmLayout.setSelected(false);

        } else if (distance == 14000) {
            customDistanceTV.setVisibility(View.INVISIBLE);
            selectCustom.setVisibility(View.INVISIBLE);
            select1KmIV.setVisibility(View.INVISIBLE);
            select2KmIV.setVisibility(View.INVISIBLE);
            select5KmIV.setVisibility(View.INVISIBLE);
            select14KmIV.setVisibility(View.VISIBLE);
            select21KmIV.setVisibility(View.INVISIBLE);
            select42KmIV.setVisibility(View.INVISIBLE);
            customLayout.setSelected(false);
            oneKmLayout.setSelected(false);
            twoKmLayout.setSelected(false);
            fiveKmLayout.setSelected(false);
            fourteenKmLayout.setSelected(true);
            twentyOneKmLayout.setSelected(false);
            fortyTwoKmLayout.setSelected(false);

        } else if (distance == 21000) {
            customDistanceTV.setVisibility(View.INVISIBLE);
            selectCustom.setVisibility(View.INVISIBLE);
            select1KmIV.setVisibility(View.INVISIBLE);
            select2KmIV.setVisibility(View.INVISIBLE);
            select5KmIV.setVisibility(View.INVISIBLE);
            select14KmIV.setVisibility(View.INVISIBLE);
            select21KmIV.setVisibility(View.VISIBLE);
            select42KmIV.setVisibility(View.INVISIBLE);
            customLayout.setSelected(false);
            oneKmLayout.setSelected(false);
            twoKmLayout.setSelected(false);
            fiveKmLayout.setSelected(false);
            fourteenKmLayout.setSelected(false);
            twentyOneKmLayout.setSelected(true);
            fortyTwoKmLayout.setSelected(false);

        } else if (distance == 42000) {
            customDistanceTV.setVisibility(View.INVISIBLE);
            selectCustom.setVisibility(View.INVISIBLE);
            select1KmIV.setVisibility(View.INVISIBLE);
            select2KmIV.setVisibility(View.INVISIBLE);
            select5KmIV.setVisibility(View.INVISIBLE);
            select14KmIV.setVisibility(View.INVISIBLE);
            select21KmIV.setVisibility(View.INVISIBLE);
            select42KmIV.setVisibility(View.VISIBLE);
            customLayout.setSelected(false);
            oneKmLayout.setSelected(false);
            twoKmLayout.setSelected(false);
            fiveKmLayout.setSelected(false);
            fourteenKmLayout.setSelected(false);
            twentyOneKmLayout.setSelected(false);
            fortyTwoKmLayout.setSelected(true);

        } else {
            // Integer division drops the remainder: 2500 shows "2 Kilometers" and 999 shows "0
            // Kilometers", while distance keeps its exact value.
            customDistanceTV.setText((distance/1000) +" Kilometers");
            customDistanceTV.setVisibility(View.VISIBLE);
            selectCustom.setVisibility(View.VISIBLE);
            select1KmIV.setVisibility(View.INVISIBLE);
            select2KmIV.setVisibility(View.INVISIBLE);
            select5KmIV.setVisibility(View.INVISIBLE);
            select14KmIV.setVisibility(View.INVISIBLE);
            select21KmIV.setVisibility(View.INVISIBLE);
            select42KmIV.setVisibility(View.INVISIBLE);
            customLayout.setSelected(true);
            oneKmLayout.setSelected(false);
            twoKmLayout.setSelected(false);
            fiveKmLayout.setSelected(false);
            fourteenKmLayout.setSelected(false);
            twentyOneKmLayout.setSelected(false);
            fortyTwoKmLayout.setSelected(false);
        }
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.customLayout:
                // Custom Dialog
                final Dialog setDistanceDialog = new Dialog(this);
                // A new dialog is built from the dialog_set_distance layout, without a title bar,
                // each time the custom row is tapped.
                setDistanceDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                setDistanceDialog.setContentView(R.layout.dialog_set_distance);
                // Number Picker
                final NumberPickerView numberPickerView = setDistanceDialog.findViewById(R.id.picker);
                // The picker runs from 1 to 99 kilometres, so the custom dialog can only produce
                // distances from 1000 to 99000 in steps of 1000.
                numberPickerView.setMinValue(1);
                numberPickerView.setMaxValue(99);
                // Shown in kilometers. A distance below 1000, such as 0, starts at the picker
                // minimum of 1.
                numberPickerView.setValue(Math.max(1, distance / 1000));
                // Action
                setDistanceDialog.findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setDistanceDialog.dismiss();
                    }
                });
                setDistanceDialog.findViewById(R.id.setBtn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The picked kilometres become metres: 7 gives 7000, shown as custom "7
                        // Kilometers". Picking 5 gives 5000, which refreshUI treats as the 5 km
                        // preset, so that row is selected instead of custom.
                        distance = numberPickerView.getValue() * 1000;
                        refreshUI();
                        setDistanceDialog.dismiss();
                        Timber.d("Distance %s", String.valueOf(distance));

                    }
                });

                // show
                setDistanceDialog.setCancelable(false);
                // Because setCancelable(false) is applied, back and taps outside do not close the
                // dialog. Only Cancel, which leaves distance unchanged, or Set close it.
                setDistanceDialog.show();
                break;


            // Each preset tap replaces distance and redraws. Tapping the row that is already
            // selected redraws the same state.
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
            case R.id.twentyOneKmLayout:
                distance = 21000;
                refreshUI();
                break;
            case R.id.fortyTwoKmLayout:
                distance = 42000;
                refreshUI();
                break;
            // Hands distance back to the activity that started this one for a result, under the
            // same "distance" key the starting value was read from, then closes.
            case R.id.doneBtn:
                Intent intent = new Intent();
                intent.putExtra("distance", distance);
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }
}
