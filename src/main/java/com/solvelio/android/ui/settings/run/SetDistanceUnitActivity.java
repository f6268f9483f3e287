/*
 * Lets the user pick kilometers or miles. The stored unit is read once in onCreate into
 * unitDistance. Tapping either row changes only that field and repaints the screen. Done is the
 * only path that saves it under "distanceUnit" before closing.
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

public class SetDistanceUnitActivity extends BaseActivity implements View.OnClickListener {

    ViewGroup kilometerBtn, milesBtn;
    ImageView kilometerSelectIV, milesSelectIV;
    Button doneBtn;
    /**
     * Holds the pending unit: "KM" or "MILES" after any tap, and before a tap, the stored value as
     * it was read.
     */
    String unitDistance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_distance_unit);
        toolbarTitle.setText(getString(R.string.text_run_settings_unit));
        initBackButton();
        unitDistance = SPManager.getString(this, "distanceUnit");
        kilometerBtn = findViewById(R.id.kilometerBtn);
        kilometerSelectIV = findViewById(R.id.kilometerSelectIV);
        milesBtn = findViewById(R.id.milesBtn);
        milesSelectIV = findViewById(R.id.milesSelectIV);
        doneBtn = findViewById(R.id.doneBtn);
        kilometerBtn.setOnClickListener(this);
        milesBtn.setOnClickListener(this);
        doneBtn.setOnClickListener(this);
        initUI();
        refreshUI();
    }

    private void initUI() {
        // Both ticks start hidden because refreshUI changes nothing when the unit is neither
        // choice, for example when no unit has been saved yet. In that case no tick shows until a
        // row is tapped.
        kilometerSelectIV.setVisibility(View.INVISIBLE);
        milesSelectIV.setVisibility(View.INVISIBLE);
    }

    private void refreshUI() {
        // The matches ignore case, so a stored "km" also selects the kilometer row.
        if ("KM".equalsIgnoreCase(unitDistance)) {
            kilometerBtn.setSelected(true);
            milesBtn.setSelected(false);
            kilometerSelectIV.setVisibility(View.VISIBLE);
            milesSelectIV.setVisibility(View.INVISIBLE);
        } else if ("MILES".equalsIgnoreCase(unitDistance)) {
            kilometerBtn.setSelected(false);
            milesBtn.setSelected(true);
            kilometerSelectIV.setVisibility(View.INVISIBLE);
            milesSelectIV.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.kilometerBtn:
                unitDistance = "KM";
                refreshUI();
                break;
            case R.id.milesBtn:
                unitDistance = "MILES";
                refreshUI();
                break;
            case R.id.doneBtn:
                // If no row was tapped, this writes back the same value that was read in onCreate.
                SPManager.save(this, "distanceUnit", unitDistance);
                finish();
                break;
        }
    }
}
