/*
 * Sets activity_run_achievement as the content view and does nothing more.
 */
package com.solvelio.android.ui.run;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.solvelio.android.R;

public class RunAchievementActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_run_achievement);
    }

}
