/*
 * Shows the saved run settings and lets the user edit them. The three switches write straight to
 * SPManager storage. The countdown and distance unit rows open SetRunCountdownActivity and
 * SetDistanceUnitActivity, and those screens save their own choice. refreshUI reads all five keys
 * and paints them; because it runs in onResume, the summary picks up whatever those screens saved
 * once the user comes back. The keys "runCountdown" and "distanceUnit" are shared by string name
 * with those screens, so renaming a key on one side breaks the link.
 */
package com.solvelio.android.ui.settings.run;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.solvelio.android.R;
import com.solvelio.android.helper.SPManager;
import com.solvelio.android.ui.base.BaseActivity;

public class RunSettingsActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    ViewGroup runCountdownBtn, distanceUnitBtn;
    RelativeLayout runFeedbackBtn;
    TextView runCountdownTV, distanceUnitTV;
    Switch voiceFeedbackSwitch, pauseRunForCallSwitch, autoPauseRunSwitch;

    /**
     * These hold copies of the stored values, refilled on every refreshUI; this screen only reads
     * them and never writes them back.
     */
    int runCountDown;
    String distanceUnit;
    boolean voiceFeedback, pauseRunForCall, autoPauseRun;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_run_settings);
        toolbarTitle.setText(R.string.text_run_settings_activity);
        initBackButton();
        runFeedbackBtn = findViewById(R.id.runFeedbackBtn);
        runCountdownBtn = findViewById(R.id.runCountdownBtn);
        runCountdownTV = findViewById(R.id.runCountdownTV);
        distanceUnitBtn = findViewById(R.id.distanceUnitBtn);
        distanceUnitTV = findViewById(R.id.totalDistanceUnitTV);
        voiceFeedbackSwitch = findViewById(R.id.voiceFeedbackSwitch);
        pauseRunForCallSwitch = findViewById(R.id.pauseRunForCallSwitch);
        autoPauseRunSwitch = findViewById(R.id.autoPauseRunSwitch);
        initUI();
        runCountdownBtn.setOnClickListener(this);
        distanceUnitBtn.setOnClickListener(this);
        voiceFeedbackSwitch.setOnCheckedChangeListener(this);
        pauseRunForCallSwitch.setOnCheckedChangeListener(this);
        autoPauseRunSwitch.setOnCheckedChangeListener(this);

    }


    @Override
    protected void onResume() {
        super.onResume();
        refreshUI();

    }

    private void initUI() {
        // The labels stay blank until the first refreshUI, which also keeps them blank if the
        // stored unit is not recognised.
        runCountdownTV.setText("");
        distanceUnitTV.setText("");
    }

    private void refreshUI() {
        runCountDown = SPManager.getInt(this, "runCountdown");
        distanceUnit = SPManager.getString(this, "distanceUnit");
        voiceFeedback = SPManager.getBoolean(this, "voiceFeedback");
        pauseRunForCall = SPManager.getBoolean(this, "pauseRunForCall");
        autoPauseRun = SPManager.getBoolean(this, "autoPauseRun");

        // A value of 0 is shown as "None"; any other value is shown as a number of seconds, so 5
        // becomes "5 seconds".
        if (runCountDown == 0) {
            runCountdownTV.setText("None");
        } else {
            runCountdownTV.setText(runCountDown + " seconds");
        }

        // The literal is on the left, so a unit that was never saved does not throw. A unit
        // matching neither choice leaves the label as it was, which is blank on first display.
        if ("KM".equalsIgnoreCase(distanceUnit)) {
            distanceUnitTV.setText(getString(R.string.text_kilometer));
        } else if ("MILES".equalsIgnoreCase(distanceUnit)) {
            distanceUnitTV.setText(getString(R.string.text_miles));
        }


        // setChecked calls onCheckedChanged only when the state actually changes. Since the
        // listeners were attached in onCreate, before onResume, any such call re-saves the value
        // just read, so storage ends up unchanged.
        voiceFeedbackSwitch.setChecked(voiceFeedback);
        pauseRunForCallSwitch.setChecked(pauseRunForCall);
        autoPauseRunSwitch.setChecked(autoPauseRun);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Each switch is saved the moment it flips, under its own key; unlike the other two
        // settings, there is no Done step.
        switch (compoundButton.getId()) {
            case R.id.voiceFeedbackSwitch:
                SPManager.save(this, "voiceFeedback", b);
                break;
            case R.id.pauseRunForCallSwitch:
                SPManager.save(this, "pauseRunForCall", b);
                break;
            case R.id.autoPauseRunSwitch:
                SPManager.save(this, "autoPauseRun", b);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.runCountdownBtn:
                startActivity(new Intent(this, SetRunCountdownActivity.class));
                break;
            case R.id.distanceUnitBtn:
                startActivity(new Intent(this, SetDistanceUnitActivity.class));
                break;
        }
    }
}
