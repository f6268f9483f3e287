/*
 * A deprecated fragment form of the profile screen. It binds its views in onCreateView, blanks the
 * text, and fills it from the shared ProfileManager, showing level only through the fifteen bars.
 * Height and weight use lowercase units, and gender is shown as stored. The scroll handler drives
 * the same collapse and cross-fade of the large and small headers. Only a click on run history
 * leads anywhere.
 */
package com.solvelio.android.ui.main.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.solvelio.android.R;
import com.solvelio.android.helper.Utilities;
import com.solvelio.android.model.Profile;
import com.solvelio.android.model.ProfileManager;
import com.solvelio.android.ui.run.RunHistoryActivity;

@Deprecated
public class ProfileFragment extends Fragment implements NestedScrollView.OnScrollChangeListener, View.OnClickListener {
    NestedScrollView profileSV;
    RelativeLayout fastestPace, longestEndurance, farthestDistance, mostCaloriesBurnt;
    View topLayout, profileLayout, profileSmallLayout, bar1, bar2, bar3, bar4, bar5, bar6, bar7, bar8, bar9, bar10, bar11, bar12, bar13, bar14, bar15;
    ViewGroup runHistoryLayout, fastestPaceLayout;
    TextView userNameTV, userNameSmallTV, heightTV, weightTV, genderTV;

    /**
     * The framework recreates fragments through a public no-argument constructor, so this must
     * stay.
     */
    public ProfileFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        // Views are found on the freshly inflated view, because getView() is still null inside
        // onCreateView.
        fastestPace = (RelativeLayout)view.findViewById(R.id.profileFastestPace);
        longestEndurance = (RelativeLayout)view.findViewById(R.id.profileLongestEndurance);
        farthestDistance = (RelativeLayout)view.findViewById(R.id.totalDistanceLayout);
        mostCaloriesBurnt = (RelativeLayout)view.findViewById(R.id.totalCaloriesBurntLayout);
        profileSV = (NestedScrollView)view.findViewById(R.id.profileSV);
        topLayout = view.findViewById(R.id.topLayout);
        profileLayout = view.findViewById(R.id.profileLayout);
        profileSmallLayout = view.findViewById(R.id.profileSmallLayout);
        runHistoryLayout = (ViewGroup)view.findViewById(R.id.runHistoryLayout);
        fastestPaceLayout = (ViewGroup)view.findViewById(R.id.fastestPaceLayout);
        userNameTV = (TextView)view.findViewById(R.id.userNameTV);
        userNameSmallTV = (TextView)view.findViewById(R.id.userNameSmallTV);
        heightTV = (TextView)view.findViewById(R.id.heightTV);
        weightTV = (TextView)view.findViewById(R.id.weightTV);
        genderTV = (TextView)view.findViewById(R.id.genderTV);
        bar1 = view.findViewById(R.id.bar1);
        bar2 = view.findViewById(R.id.bar2);
        bar3 = view.findViewById(R.id.bar3);
        bar4 = view.findViewById(R.id.bar4);
        bar5 = view.findViewById(R.id.bar5);
        bar6 = view.findViewById(R.id.bar6);
        bar7 = view.findViewById(R.id.bar7);
        bar8 = view.findViewById(R.id.bar8);
        bar9 = view.findViewById(R.id.bar9);
        bar10 = view.findViewById(R.id.bar10);
        bar11 = view.findViewById(R.id.bar11);
        bar12 = view.findViewById(R.id.bar12);
        bar13 = view.findViewById(R.id.bar13);
        bar14 = view.findViewById(R.id.bar14);
        bar15 = view.findViewById(R.id.bar15);

        // Clicks on fastestPaceLayout reach onClick but match no case, so only runHistoryLayout
        // acts.
        profileSV.setOnScrollChangeListener(this);
        runHistoryLayout.setOnClickListener(this);
        fastestPaceLayout.setOnClickListener(this);

        // isAdded is already true during onCreateView, so refreshUI fills the fields before the
        // view is returned.
        initUI();
        refreshUI();

        return view;
    }

    private void initUI()
    {
        userNameTV.setText("");
        userNameSmallTV.setText("");
        heightTV.setText("");
        weightTV.setText("");
        genderTV.setText("");
    }


    private void refreshUI()
    {
        // The guard keeps getActivity from being null. The profile and its attributes must be
        // non-null, e.g. height 180 shows "180 cm".
        if (isAdded()) {
            Profile profile = ProfileManager.getSharedInstance().getCurrentProfile(getActivity());

            String name = profile.profileData.attributes.firstName + " " + profile.profileData.attributes.lastName;
            String height = profile.profileData.attributes.height + " cm";
            String weight = profile.profileData.attributes.weight + " kg";
            String gender = profile.profileData.attributes.gender;
            int level = profile.profileData.attributes.level;

            userNameTV.setText(name);
            userNameSmallTV.setText(name);
            heightTV.setText(height);
            weightTV.setText(weight);
            // Gender is shown exactly as stored, with no capitalisation and no blanking of any
            // special value.
            genderTV.setText(gender);

            // No level label exists here; the level is shown only through the fifteen bars, passed
            // in order.
            Utilities.setLevel(level, bar1, bar2, bar3, bar4, bar5, bar6, bar7, bar8, bar9, bar10, bar11, bar12, bar13, bar14, bar15);
        }
    }


    @Override
    public void onClick(View view)
    {
        // Skipped when detached, because getContext would then be null.
        if (isAdded()) {
            switch(view.getId()) {
                case R.id.runHistoryLayout:
                    startActivity(new Intent(getContext(), RunHistoryActivity.class));
                    break;
            }
        }
    }
    
    
    /**
     * Same math as the activity, with L = topLayout height / 1.5. For a 600 px header, L is 400,
     * and at scrollY 200 the header sits at -200. Both profile alphas are then 0.5 and the small
     * bar is at 100. The small bar reaches 0 at scrollY 400, and the header stops at -400.
     */
    @Override
    public void onScrollChange(NestedScrollView nestedScrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        topLayout.setTranslationY(Math.max(-scrollY, (float) -(topLayout.getHeight()/1.5)));
        profileLayout.setAlpha(1 + (Math.max(-scrollY, (float) -(topLayout.getHeight()/1.5)) / (float) (topLayout.getHeight()/1.5)));
        profileLayout.setTranslationY(-scrollY / 2);
        profileSmallLayout.setAlpha(-Math.max(-scrollY, (float) -(topLayout.getHeight()/1.5)) / (float) (topLayout.getHeight()/1.5));
        profileSmallLayout.setTranslationY(200 - -Math.max(-scrollY / 2, -200));
    }
}
