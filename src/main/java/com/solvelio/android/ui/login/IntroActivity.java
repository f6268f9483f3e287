/*
 * Entry screen that sends the user to sign-in or registration and, once those return, on to
 * profile creation or the main screen. For a logged-in session a delayed task opens MainActivity.
 * onCreate also calls checkCallback, which sends a launching intent carrying an "apple" sign-in or
 * register extra straight to the matching activity. onActivityResult reads the stored profile to
 * choose between PersonalDetailsActivity, CreateProfileActivity and MainActivity, and each route
 * it takes finishes this activity.
 */
package com.solvelio.android.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import com.solvelio.android.R;
import com.solvelio.android.helper.Utilities;
import com.solvelio.android.model.BiibManager;
import com.solvelio.android.model.Profile;
import com.solvelio.android.model.ProfileManager;
import com.solvelio.android.model.SessionManager;
import com.solvelio.android.ui.base.BaseActivity;
import com.solvelio.android.ui.base.BaseApplication;
import com.solvelio.android.ui.main.activity.MainActivity;

public class IntroActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Boolean extra passed on to the next screens; it is set true on every route that follows a
     * sign-in or registration result here.
     */
    public static final String EXTRA_LOGIN = "extra_login";

    Button registerBtn, loginBtn;
    /**
     * Request codes tell onActivityResult which child returned; RESULT_CREATE_PROFILE is a custom
     * result code, kept apart from RESULT_OK (-1) and RESULT_CANCELED (0).
     */
    static final int REGISTER_INTENT = 100;
    static final int SIGN_IN_INTENT = 200;
    static final int RESULT_CREATE_PROFILE = 5000;

    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        toolbarTitle.setText(getResources().getString(R.string.text_toolbar_intro));

        registerBtn = findViewById(R.id.registerBtn);
        loginBtn = findViewById(R.id.loginBtn);

        registerBtn.setOnClickListener(this);
        loginBtn.setOnClickListener(this);

        // Already logged in: go to the main screen after a short delay
        if (SessionManager.getSharedInstance().isUserLoggedIn(this)) {

            // Runs once after 1000 ms. Both outcomes of getLastBiib start MainActivity without
            // EXTRA_LOGIN and finish this screen, while checkCallback below still runs right away.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (BiibManager.getSharedInstance().getLastBiib(IntroActivity.this)) {
                        Intent intent = new Intent(IntroActivity.this, MainActivity.class);

                        startActivity(intent);
                        finish();
                    } else {
                        Intent intent = new Intent(IntroActivity.this, MainActivity.class);

                        startActivity(intent);
                        finish();
                    }
                }
            }, 1000);
        }

        checkCallback();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.registerBtn: {
                Intent intent = new Intent(this, RegisterSelectActivity.class);
                startActivityForResult(intent, REGISTER_INTENT);
                break;
            }
            case R.id.loginBtn: {
                Intent intent = new Intent(this, SignInActivity.class);
                startActivityForResult(intent, SIGN_IN_INTENT);
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REGISTER_INTENT: {
                if (resultCode == RESULT_OK) {
                    // needCreateProfile chooses between the details screen and MainActivity;
                    // unlike the sign-in branch, profileData is not checked first.
                    Profile profile = ProfileManager.getSharedInstance().getCurrentProfile(BaseApplication.getContext());

                    if (Utilities.needCreateProfile(profile)) {
                        Intent intent = new Intent(this, PersonalDetailsActivity.class);
                        intent.putExtra(EXTRA_LOGIN, true);

                        startActivity(intent);
                        finish();
                    } else {
                        Intent intent = new Intent(this, MainActivity.class);
                        intent.putExtra(EXTRA_LOGIN, true);

                        startActivity(intent);
                        finish();
                    }
                } else if (resultCode == RESULT_CREATE_PROFILE) {
                    createProfile();
                }
                break;
            }
            case SIGN_IN_INTENT: {
                if (resultCode == RESULT_OK) {
                    Profile profile = ProfileManager.getSharedInstance().getCurrentProfile(BaseApplication.getContext());

                    // A profile with no profileData goes to CreateProfileActivity and skips the
                    // needCreateProfile check.
                    if (profile.profileData != null) {
                        if (Utilities.needCreateProfile(profile)) {
                            Intent intent = new Intent(this, PersonalDetailsActivity.class);
                            intent.putExtra(EXTRA_LOGIN, true);

                            startActivity(intent);
                            finish();
                        } else {
                            Intent intent = new Intent(this, MainActivity.class);
                            intent.putExtra(EXTRA_LOGIN, true);

                            startActivity(intent);
                            finish();
                        }
                    } else createProfile();
                } else if (resultCode == RESULT_CREATE_PROFILE) {
                    createProfile();
                }
                break;
            }
        }
    }

    /**
     * Shared by both branches: it opens CreateProfileActivity with EXTRA_LOGIN true and closes
     * this screen.
     */
    private void createProfile() {
        Intent intent = new Intent(this, CreateProfileActivity.class);
        intent.putExtra(IntroActivity.EXTRA_LOGIN, true);

        startActivity(intent);
        finish();
    }

    private void checkCallback() {

        Intent intent = getIntent();

        // Only the value "apple" triggers a forward; any other value, or neither key, leaves the
        // intro screen as it is. All extras of the launching intent are copied, so the child gets
        // the same data.
        if (intent.hasExtra("extra_signin")) {
            String signInMode = intent.getStringExtra("extra_signin");
            if ("apple".equals(signInMode)) {
                Intent signInIntent = new Intent(this, SignInActivity.class);
                signInIntent.putExtras(intent);
                startActivityForResult(signInIntent, SIGN_IN_INTENT);
            }

        } else if (intent.hasExtra("extra_register")) {
            String registerMode = intent.getStringExtra("extra_register");
            if ("apple".equals(registerMode)) {
                Intent registerIntent = new Intent(this, RegisterSelectActivity.class);
                registerIntent.putExtras(intent);
                // Uses SIGN_IN_INTENT, so the registration result is handled by the sign-in branch
                // of onActivityResult, including its profileData check.
                startActivityForResult(registerIntent, SIGN_IN_INTENT);
            }
        }
    }
}
