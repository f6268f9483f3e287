/*
 * Lets the user choose the countdown before a run, using four rows that map to 0, 3, 5 and 10
 * seconds. The stored value is read into runCountdown in onCreate. A row tap sets that field and
 * calls refreshUI, which selects the matching row and shows only its tick; Done saves the field
 * under "runCountdown" and finishes. refreshUI also runs in onResume, which comes after onCreate,
 * so the stored choice is visible when the screen opens. Because onResume does not reread storage,
 * taps not yet saved survive a pause and resume.
 */
package com.solvelio.android.ui.settings.run;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.solvelio.android.R;
import com.solvelio.android.helper.SPManager;
import com.solvelio.android.ui.base.BaseActivity;

public class SetRunCountdownActivity extends BaseActivity implements View.OnClickListener {
    ViewGroup oneBtn, twoBtn, threeBtn, fourBtn;
    ImageView oneSelectIV, twoSelectIV, threeSelectIV, fourSelectIV;
    Button doneBtn;
    /**
     * Holds a number of seconds, set to 0, 3, 5 or 10 by a tap. The value read from storage is not
     * checked against these.
     */
    int runCountdown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_run_countdown);
        toolbarTitle.setText(getString(R.string.text_run_settings_countdown));
        initBackButton();

        runCountdown = SPManager.getInt(this,"runCountdown");
        oneBtn=findViewById(R.id.oneBtn);
        twoBtn=findViewById(R.id.twoBtn);
        threeBtn=findViewById(R.id.threeBtn);
        fourBtn=findViewById(R.id.fourBtn);
        oneSelectIV=findViewById(R.id.oneSelectIV);
        twoSelectIV=findViewById(R.id.twoSelectIV);
        threeSelectIV=findViewById(R.id.threeSelectIV);
        fourSelectIV=findViewById(R.id.fourSelectIV);
        doneBtn=findViewById(R.id.doneBtn);
        oneBtn.setOnClickListener(this);
        twoBtn.setOnClickListener(this);
        threeBtn.setOnClickListener(this);
        fourBtn.setOnClickListener(this);
        doneBtn.setOnClickListener(this);
        initUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshUI();
    }

    /**
     * All ticks start hidden so that a stored value outside the four choices, such as 7, shows no
     * tick and no selected row.
     */
    private void initUI(){
        oneSelectIV.setVisibility(View.INVISIBLE);
        twoSelectIV.setVisibility(View.INVISIBLE);
        threeSelectIV.setVisibility(View.INVISIBLE);
        fourSelectIV.setVisibility(View.INVISIBLE);
    }
    private void refreshUI() {

        // A value of 0 belongs to the first row, and RunSettingsActivity shows it as "None".
        if (runCountdown==0){
            oneBtn.setSelected(true);
            twoBtn.setSelected(false);
            threeBtn.setSelected(false);
            fourBtn.setSelected(false);
            oneSelectIV.setVisibility(View.VISIBLE);
            twoSelectIV.setVisibility(View.INVISIBLE);
            threeSelectIV.setVisibility(View.INVISIBLE);
            fourSelectIV.setVisibility(View.INVISIBLE);
        }
        else if (runCountdown==3){
            oneBtn.setSelected(false);
            twoBtn.setSelected(true);
            threeBtn.setSelected(false);
            fourBtn.setSelected(false);
            oneSelectIV.setVisibility(View.INVISIBLE);
            twoSelectIV.setVisibility(View.VISIBLE);
            threeSelectIV.setVisibility(View.INVISIBLE);
            fourSelectIV.setVisibility(View.INVISIBLE);

        }
        else if (runCountdown==5){
            oneBtn.setSelected(false);
            twoBtn.setSelected(false);
            threeBtn.setSelected(true);
            fourBtn.setSelected(false);
            oneSelectIV.setVisibility(View.INVISIBLE);
            twoSelectIV.setVisibility(View.INVISIBLE);
            threeSelectIV.setVisibility(View.VISIBLE);
            fourSelectIV.setVisibility(View.INVISIBLE);

        }
        else if (runCountdown==10){
            oneBtn.setSelected(false);
            twoBtn.setSelected(false);
            threeBtn.setSelected(false);
            fourBtn.setSelected(true);
            oneSelectIV.setVisibility(View.INVISIBLE);
            twoSelectIV.setVisibility(View.INVISIBLE);
            threeSelectIV.setVisibility(View.INVISIBLE);
            fourSelectIV.setVisibility(View.VISIBLE);

        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The rows map as oneBtn 0, twoBtn 3, threeBtn 5 and fourBtn 10. For example, tapping
            // threeBtn sets 5, and refreshUI then takes the runCountdown == 5 branch.
            case R.id.oneBtn:
                runCountdown=0;
                refreshUI();
                break;
            case R.id.twoBtn:
                runCountdown=3;
                refreshUI();
                break;
            case R.id.threeBtn:
                runCountdown=5;
                refreshUI();
                break;
            case R.id.fourBtn:
                runCountdown=10;
                refreshUI();
                break;
            case R.id.doneBtn:
                // Saves the field even when it has not changed since the screen opened.
                SPManager.save(this,"runCountdown",runCountdown);
                finish();
                break;
        }
    }
}
