package com.solvelio.android.ui.run;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.solvelio.android.R;
import com.solvelio.android.helper.Utilities;
import com.solvelio.android.ui.base.BaseActivity;

/**
 * Picks a run type and opens RunSetupActivity with "runType" 1, 2 or 3.
 */
public class RunSelectActivity extends BaseActivity implements View.OnClickListener {



    View basicRunBtn;
    View timeRunBtn;
    View distanceRunBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // intercept if already running and intent to retake to run setup.
        if (Utilities.userIsRunning(this)) {
            Intent intent = new Intent(this, RunSetupActivity.class);
            intent.putExtra("runType", 1); // 1 is free run 2 is time run 3 is distance run
            startActivity(intent);
        }

        setContentView(R.layout.activity_run_select);
        toolbarTitle.setText(getResources().getString(R.string.text_start_run_activity));
        initBackButton();

        basicRunBtn = findViewById(R.id.basicRunBtn);
        timeRunBtn = findViewById(R.id.timeRunBtn);
        distanceRunBtn = findViewById(R.id.distanceRun);


        basicRunBtn.setOnClickListener(this);
        timeRunBtn.setOnClickListener(this);
        distanceRunBtn.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case  R.id.basicRunBtn:
                intent = new Intent(this, RunSetupActivity.class);
                intent.putExtra("runType", 1); // 1 is free run 2 is time run 3 is distance run
                startActivity(intent);
                break;
            case R.id.timeRunBtn:
                intent = new Intent(this, RunSetupActivity.class);
                intent.putExtra("runType", 2); // 1 is free run 2 is time run 3 is distance run
                startActivity(intent);
                break;
            case R.id.distanceRun:
                intent = new Intent(this, RunSetupActivity.class);
                intent.putExtra("runType", 3); // 1 is free run 2 is time run 3 is distance run
                startActivity(intent);
                break;
        }
    }
}
