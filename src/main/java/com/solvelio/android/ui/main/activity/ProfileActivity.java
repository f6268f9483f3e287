/*
 * Shows the signed-in user's profile twice, as a large header and a compact bar, and cross-fades
 * between the two as the page scrolls. onCreate binds the views and registers this activity as the
 * single click and scroll listener. It then blanks the text fields with initUI and fills them from
 * the shared ProfileManager with refreshUI. Clicks open run history, a GraphActivity for one of
 * three totals, or the edit screen. When the edit screen returns RESULT_OK, onActivityResult runs
 * refreshUI again so both headers show the new values.
 */
package com.solvelio.android.ui.main.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.solvelio.android.R;
import com.solvelio.android.helper.Utilities;
import com.solvelio.android.model.Profile;
import com.solvelio.android.model.ProfileManager;
import com.solvelio.android.ui.base.BaseActivity;
import com.solvelio.android.ui.custom.CircleTransform;
import com.solvelio.android.ui.datapresentation.GraphActivity;
import com.solvelio.android.ui.run.RunHistoryActivity;
import com.squareup.picasso.Picasso;

public class ProfileActivity extends BaseActivity implements NestedScrollView.OnScrollChangeListener, View.OnClickListener {

    NestedScrollView profileSV;
    RelativeLayout totalDuration, totalDistance, totalCaloriesBurnt;
    View topLayout, profileLayout, profileSmallLayout, bar1, bar2, bar3, bar4, bar5, bar6, bar7, bar8, bar9, bar10, bar11, bar12, bar13, bar14, bar15;
    ViewGroup runHistoryLayout, fastestPaceLayout;
    ImageView profileIV, profileSmallIV;
    TextView userNameTV, userNameSmallTV, heightTV, heightSmallTV, weightTV, weightSmallTV, genderTV, genderSmallTV, levelTV;
    /**
     * Request code for the edit screen; onActivityResult matches it so that results from other
     * launches never trigger a refresh.
     */
    static final int INTENT_EDIT_PROFILE = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile);
        // toolbarTitle and toolbarBtnRightText are inherited from BaseActivity, so they can only
        // be used after setContentView has built the layout.
        toolbarTitle.setText(getResources().getString(R.string.text_profile_activity));
        toolbarBtnRightText.setText(R.string.profile_edit);
        // The right-hand toolbar text is made visible because it is the only way into
        // EditProfileActivity, through the onClick case for toolbarBtnRightText.
        toolbarBtnRightText.setVisibility(View.VISIBLE);
        initBackButton();

        totalDuration = (RelativeLayout)findViewById(R.id.totalDurationLayout);
        totalDistance = (RelativeLayout)findViewById(R.id.totalDistanceLayout);
        totalCaloriesBurnt = (RelativeLayout)findViewById(R.id.totalCaloriesBurntLayout);
        profileSV = (NestedScrollView)findViewById(R.id.profileSV);
        topLayout = findViewById(R.id.topLayout);
        profileLayout = findViewById(R.id.profileLayout);
        profileSmallLayout = findViewById(R.id.profileSmallLayout);
        runHistoryLayout = (ViewGroup)findViewById(R.id.runHistoryLayout);
        fastestPaceLayout = (ViewGroup)findViewById(R.id.fastestPaceLayout);
        profileIV = (ImageView)findViewById(R.id.profileIV);
        profileSmallIV = (ImageView)findViewById(R.id.profileSmallIV);;
        userNameTV = (TextView)findViewById(R.id.userNameTV);
        userNameSmallTV = (TextView)findViewById(R.id.userNameSmallTV);
        heightTV = (TextView)findViewById(R.id.heightTV);
        heightSmallTV = (TextView)findViewById(R.id.heightSmallTV);
        weightTV = (TextView)findViewById(R.id.weightTV);
        weightSmallTV = (TextView)findViewById(R.id.weightSmallTV);
        genderTV = (TextView)findViewById(R.id.genderTV);
        genderSmallTV = (TextView)findViewById(R.id.genderSmallTV);
        levelTV = (TextView)findViewById(R.id.levelTV);
        bar1 = findViewById(R.id.bar1);
        bar2 = findViewById(R.id.bar2);
        bar3 = findViewById(R.id.bar3);
        bar4 = findViewById(R.id.bar4);
        bar5 = findViewById(R.id.bar5);
        bar6 = findViewById(R.id.bar6);
        bar7 = findViewById(R.id.bar7);
        bar8 = findViewById(R.id.bar8);
        bar9 = findViewById(R.id.bar9);
        bar10 = findViewById(R.id.bar10);
        bar11 = findViewById(R.id.bar11);
        bar12 = findViewById(R.id.bar12);
        bar13 = findViewById(R.id.bar13);
        bar14 = findViewById(R.id.bar14);
        bar15 = findViewById(R.id.bar15);

        // One listener serves every clickable view; onClick tells them apart by view id, so a new
        // clickable view needs both a registration here and a case there.
        toolbarBtnRightText.setOnClickListener(this);
        profileSV.setOnScrollChangeListener(this);
        runHistoryLayout.setOnClickListener(this);
        totalDuration.setOnClickListener(this);
        totalDistance.setOnClickListener(this);
        totalCaloriesBurnt.setOnClickListener(this);

        // Fields are blanked before they are filled, so a field that refreshUI skips never keeps
        // text from the layout.
        initUI();
        refreshUI();
    }


    /**
     * Clears the eight paired large and small text fields; levelTV is left alone because refreshUI
     * always overwrites it.
     */
    private void initUI()
    {
        userNameTV.setText("");
        userNameSmallTV.setText("");
        heightTV.setText("");
        heightSmallTV.setText("");
        weightTV.setText("");
        weightSmallTV.setText("");
        genderTV.setText("");
        genderSmallTV.setText("");
    }


    /**
     * Expects getCurrentProfile to return a profile whose profileData.attributes is non-null, and
     * a non-null gender; a null at any of these throws. Height and weight get fixed unit suffixes,
     * e.g. 180 becomes "180 CM".
     */
    private void refreshUI()
    {
        Profile profile = ProfileManager.getSharedInstance().getCurrentProfile(this);

        String name = profile.profileData.attributes.firstName + " " + profile.profileData.attributes.lastName;
        String height = profile.profileData.attributes.height + " CM";
        String weight = profile.profileData.attributes.weight + " KG";
        String gender = profile.profileData.attributes.gender;
        int level = profile.profileData.attributes.level;

        // No image load is started for a null or empty URL, so both image views keep whatever
        // they already show.
        if (profile.profileData.attributes.image_url != null && !profile.profileData.attributes.image_url.isEmpty()) {
            Picasso.with(this).load(profile.profileData.attributes.image_url).transform(new CircleTransform())
                    .placeholder(R.drawable.ic_placeholder).into(profileIV);
            Picasso.with(this).load(profile.profileData.attributes.image_url).transform(new CircleTransform())
                    .placeholder(R.drawable.ic_placeholder).into(profileSmallIV);
        }

        userNameTV.setText(name);
        userNameSmallTV.setText(name);
        heightTV.setText(height);
        heightSmallTV.setText(height);
        weightTV.setText(weight);
        weightSmallTV.setText(weight);

        // Gender is hidden when it is empty or equals prefer_not_to_say in any letter case, so
        // "PREFER_NOT_TO_SAY" also shows blank.
        if (!gender.isEmpty() && !"prefer_not_to_say".equalsIgnoreCase(gender))
        {
            // Only the first character is upper-cased and the rest is kept as is, e.g. "female"
            // becomes "Female" and "mALE" becomes "MALE".
            String regexGender = String.valueOf(gender.charAt(0)).toUpperCase() + gender.subSequence(1, gender.length());
            genderTV.setText(regexGender);
            genderSmallTV.setText(regexGender);
        }
        else
        {
            genderTV.setText("");
            genderSmallTV.setText("");
        }

        // The label assumes a 15-step scale, e.g. level 7 reads "Level 7 / 15". The fifteen bar
        // views are handed to Utilities.setLevel in order.
        levelTV.setText("Level " + String.valueOf(level) + " / 15");
        Utilities.setLevel(level, bar1, bar2, bar3, bar4, bar5, bar6, bar7, bar8, bar9, bar10, bar11, bar12, bar13, bar14, bar15);
    }


    @Override
    public void onClick(View view)
    {
        switch(view.getId())
        {
            case R.id.runHistoryLayout:
                startActivity(new Intent(this, RunHistoryActivity.class));
                break;
            case R.id.totalDurationLayout:
                Intent intentDuration = new Intent(this, GraphActivity.class);
                // The three total tiles open the same GraphActivity and differ only in the "type"
                // extra: "duration", "distance" or "calories".
                intentDuration.putExtra("type", "duration");
                startActivity(intentDuration);
                break;
            case R.id.totalDistanceLayout:
                Intent intentDistance = new Intent(this, GraphActivity.class);
                intentDistance.putExtra("type", "distance");
                startActivity(intentDistance);
                break;
            case R.id.totalCaloriesBurntLayout:
                Intent intentCalories = new Intent(this, GraphActivity.class);
                intentCalories.putExtra("type", "calories");
                startActivity(intentCalories);
                break;
            case R.id.toolbarBtnRightText:
                // Started for a result so that onActivityResult can refresh the screen after
                // editing.
                startActivityForResult(new Intent(this, EditProfileActivity.class), INTENT_EDIT_PROFILE);
                break;
        }
    }


    /**
     * With L = topLayout height / 1.5, the header follows the scroll until it is L pixels up. Take
     * a 300 px header, so L is 200. At scrollY 100 the header is at -100, the big profile alpha is
     * 0.5 and the small one's is 0.5. From scrollY 200 on, the alphas are 0 and 1. The big profile
     * moves at half the scroll speed. The small bar starts 200 px lower and rises at half speed,
     * reaching 0 at scrollY 400.
     */
    @Override
    public void onScrollChange(NestedScrollView nestedScrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        topLayout.setTranslationY(Math.max(-scrollY, (float) -(topLayout.getHeight()/1.5)));
        profileLayout.setAlpha(1 + (Math.max(-scrollY, (float) -(topLayout.getHeight()/1.5)) / (float) (topLayout.getHeight()/1.5)));
        profileLayout.setTranslationY(-scrollY / 2);
        profileSmallLayout.setAlpha(-Math.max(-scrollY, (float) -(topLayout.getHeight()/1.5)) / (float) (topLayout.getHeight()/1.5));
        profileSmallLayout.setTranslationY(200 - -Math.max(-scrollY / 2, -200));
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed edit leaves the current values on screen.
        if (requestCode == INTENT_EDIT_PROFILE && resultCode == RESULT_OK)
            refreshUI();
    }
}
