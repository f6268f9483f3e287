/*
 * Runs email registration as two pages in a pager that cannot be swiped: the first page gathers
 * name, email and passwords, and the second gathers the remaining details. setRegisterEmail1Page
 * stores the first page's values in fields and moves to page two. finishRegister signs up with the
 * stored email and password and, only if that succeeds, creates the profile from the stored names
 * plus the second page's values. The fields survive recreation through the saved instance state,
 * and currentFragment follows the page-two fragment so timezone picks from the bottom sheet reach
 * it.
 */
package com.solvelio.android.ui.login;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.solvelio.android.R;
import com.solvelio.android.model.SessionManager;
import com.solvelio.android.network.ApiProvider;
import com.solvelio.android.ui.base.BaseActivity;
import com.solvelio.android.ui.custom.NoSwipeViewPager;
import com.solvelio.android.ui.login.fragment.RegisterEmail1Fragment;
import com.solvelio.android.ui.login.fragment.RegisterEmail2Fragment;
import com.solvelio.android.ui.login.fragment.TimezoneSelectionBottomSheetDialogFragment;

import java.util.TimeZone;

import timber.log.Timber;

public class RegisterEmailActivity extends BaseActivity implements TimezoneSelectionBottomSheetDialogFragment.OnTimeZoneSelectedListener {

    NoSwipeViewPager registerViewPager;
    RegisterAdapter registerAdapter;
    Fragment currentFragment;
    /**
     * Values from page one, held here until finishRegister uses them.
     */
    String firstName, lastName, email, password, confirmPassword;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_email);

        // Restored only on recreation; on first launch these stay null until page one submits.
        if (savedInstanceState != null) {
            firstName = savedInstanceState.getString("firstName");
            lastName = savedInstanceState.getString("lastName");
            email = savedInstanceState.getString("email");
            password = savedInstanceState.getString("password");
            confirmPassword = savedInstanceState.getString("confirmPassword");
        }

        toolbarTitle.setText(getResources().getString(R.string.text_register_activity));
        initBackButton();

        registerViewPager = (NoSwipeViewPager) findViewById(R.id.registerVP);
        // With paging off, the page changes only through setCurrentItem calls in this class.
        registerViewPager.setPagingEnabled(false);

        initUI();
    }

    private void initUI() {
        registerAdapter = new RegisterAdapter(getSupportFragmentManager());
        registerViewPager.setAdapter(registerAdapter);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("firstName", firstName);
        outState.putString("lastName", lastName);
        outState.putString("email", email);
        outState.putString("password", password);
        outState.putString("confirmPassword", confirmPassword);
    }

    @Override
    public void onBackPressed() {
        // Back on page two returns to page one instead of closing the activity.
        if (registerViewPager.getCurrentItem() == 1) {
            registerViewPager.setCurrentItem(0);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * pass data to next page
     */
    public void setRegisterEmail1Page(String firstName, String lastName, String email, String password, String confirmPassword) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.password = password;
        this.confirmPassword = confirmPassword;
        registerViewPager.setCurrentItem(1);
    }

    public void finishRegister(String gender, String dob, int height, int weight, String timezone) {

        // createUserProfile runs only inside signUp's success callback, so a profile is never
        // created without a successful sign-up.
        ApiProvider.getSharedInstance().signUp(RegisterEmailActivity.this, email, password, confirmPassword, "email", new ApiProvider.APICompletionGeneral() {
            @Override
            public void onSuccess() {
                // On success create the user profile
                ApiProvider.getSharedInstance().createUserProfile(RegisterEmailActivity.this, true, firstName, lastName, "", "", "", ""
                        , gender, dob, "", String.valueOf(height), String.valueOf(weight), timezone, new ApiProvider.APICompletionGeneral() {
                            @Override
                            public void onSuccess() {
                                // RESULT_OK tells the launching activity that registration and
                                // profile creation both succeeded.
                                setResult(RESULT_OK);
                                finish();
                            }

                            @Override
                            public void onFailure(Boolean useCache, Integer errorCode, String errorString) {
                                // If profile creation fails after sign-up, the SessionManager
                                // state is cleared.
                                SessionManager.getSharedInstance().clear(RegisterEmailActivity.this);
                            }
                        });
            }

            @Override
            public void onFailure(Boolean useCache, Integer errorCode, String errorString) {

            }
        });
    }

    public class RegisterAdapter extends FragmentPagerAdapter {
        private final String[] TITLES = {"Register 1", "Register 2"};
        public RegisterAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getCount is 2, so only positions 0 and 1 are requested.
            switch (position % 5) {
                case 0:
                    RegisterEmail1Fragment fr1 = new RegisterEmail1Fragment();
                    // The pager may create both pages ahead of time, so currentFragment ends as
                    // whichever page was created last.
                    currentFragment = fr1;
                    return fr1;
                case 1:
                    RegisterEmail2Fragment fr2 = new RegisterEmail2Fragment();
                    currentFragment = fr2;
                    return fr2;
                default:
                    return null;
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super returns either a new fragment from getItem or one the FragmentManager already
            // holds.
            Object item = super.instantiateItem(container, position);
            // A restored pager returns the existing fragment here without calling getItem.
            if (item instanceof RegisterEmail2Fragment) {
                currentFragment = (Fragment) item;
            }
            return item;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }
    }


    @Override
    public void onTimeZoneSelected(TimeZone currentTimeZone) {
        try{
            // When currentFragment is the page-one fragment, the cast throws, and the exception is
            // logged and the pick dropped.
            RegisterEmail2Fragment timeZoneFrag = (RegisterEmail2Fragment) currentFragment;
            timeZoneFrag.setTimezone(currentTimeZone);
        }catch (ClassCastException ex){
            Timber.e(ex);
        }
    }
}
