/*
 * Resets a password using a token. onCreate fills the email field from the EMAIL_INTENT extra. The
 * change-password button validates the fields in a fixed order before calling
 * ApiProvider.resetPassword. On success an alert confirms the change, and its OK button returns
 * RESULT_OK with the current email in EMAIL_INTENT before finishing.
 */
package com.solvelio.android.ui.login;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.solvelio.android.R;
import com.solvelio.android.helper.MDSUtilities;
import com.solvelio.android.network.ApiProvider;
import com.solvelio.android.ui.base.BaseActivity;

public class ForgetPasswordActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Extra key used both for the incoming email and for the email returned in the result.
     */
    public static final String EMAIL_INTENT = "emailIntent";

    EditText emailET, tokenET, newPasswordET, confirmPasswordET;
    Button changePasswordBtn;
    String email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);

        toolbarTitle.setText(getResources().getString(R.string.text_forget_password_activity));
        initBackButton();

        // Needs the launching intent to carry an extras bundle; getExtras() returning null would
        // throw here.
        email = getIntent().getExtras().getString(EMAIL_INTENT);

        emailET = findViewById(R.id.emailET);
        tokenET = findViewById(R.id.tokenET);
        newPasswordET = findViewById(R.id.newPasswordET);
        confirmPasswordET = findViewById(R.id.confirmPasswordET);
        changePasswordBtn = findViewById(R.id.changePasswordBtn);

        changePasswordBtn.setOnClickListener(this);

        emailET.setText(email);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.changePasswordBtn: {
                // Each check shows one alert and returns, so only the first problem is reported;
                // an empty confirm field and a mismatch both reuse the same confirm-password
                // message.
                if (MDSUtilities.checkEditText(emailET)) {
                    MDSUtilities.showGenericAlert(this, "", getResources().getString(R.string.error_email));
                    return;
                } else if (!MDSUtilities.isEmail(emailET.getText().toString())) {
                    MDSUtilities.showGenericAlert(this, "", getResources().getString(R.string.error_email_format));
                    return;
                } else if (MDSUtilities.checkEditText(tokenET)) {
                    MDSUtilities.showGenericAlert(this, "", getResources().getString(R.string.error_token));
                    return;
                } else if (MDSUtilities.checkEditText(newPasswordET)) {
                    MDSUtilities.showGenericAlert(this, "", getResources().getString(R.string.error_password));
                    return;
                } else if (MDSUtilities.checkEditText(confirmPasswordET)) {
                    MDSUtilities.showGenericAlert(this, "", getResources().getString(R.string.error_confirm_password));
                    return;
                } else if (!newPasswordET.getText().toString().equalsIgnoreCase(confirmPasswordET.getText().toString())) {
                    MDSUtilities.showGenericAlert(this, "", getResources().getString(R.string.error_confirm_password));
                    return;
                } else {
                    // Hide the keyboard if is shown
                    MDSUtilities.hideKeyboard(this);

                    // Read from the field rather than the extra, so an address the user edited is
                    // the one sent.
                    final String email = emailET.getText().toString();
                    final String token = tokenET.getText().toString();
                    final String password = newPasswordET.getText().toString();
                    final String confirmPassword = confirmPasswordET.getText().toString();

                    // Both the new password and its confirmation are sent.
                    ApiProvider.getSharedInstance().resetPassword(this, true, email, token, password, confirmPassword, new ApiProvider.APICompletionGeneral() {
                        @Override
                        public void onSuccess() {
                            // Show dialog Password change successfully
                            MDSUtilities.showGenericAlert(ForgetPasswordActivity.this, "", getString(R.string.text_password_change_success), getString(R.string.all_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The email goes back to the caller in the result's data.
                                    getIntent().putExtra(EMAIL_INTENT, emailET.getText().toString());

                                    setResult(RESULT_OK, getIntent());
                                    finish();
                                }
                            }, null, null);
                        }

                        @Override
                        public void onFailure(Boolean b, Integer integer, String s) {
                        }
                    });
                }
            }
        }
    }
}
