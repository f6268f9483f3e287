/*
 * Validates the password form on the change-password button, then sends the change through
 * ApiProvider.changePassword. The checks run in a fixed order (current password, new password,
 * then confirmation equal to the new one), and only the first one that fails shows its alert. The
 * request goes out only when all three pass. On success the form is emptied and an alert is shown
 * whose OK button closes the screen.
 */
package com.solvelio.android.ui.settings.account;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.solvelio.android.R;
import com.solvelio.android.helper.MDSUtilities;
import com.solvelio.android.network.ApiProvider;
import com.solvelio.android.ui.base.BaseActivity;

/**
 * Account settings: changes the signed-in user's password (PATCH me/account) with the current
 * password, the new one and its confirmation. The server's own error, such as a wrong current
 * password, is shown by ApiProvider.
 */
public class AccountSettingsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Held as fields so the success callback can empty them once the server accepts the change.
     */
    EditText currentPasswordET, newPasswordET, confirmPasswordET;
    Button changePasswordBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_settings);

        toolbarTitle.setText(getResources().getString(R.string.text_account_settings));
        initBackButton();

        currentPasswordET = findViewById(R.id.currentPasswordET);
        newPasswordET = findViewById(R.id.newPasswordET);
        confirmPasswordET = findViewById(R.id.confirmPasswordET);
        changePasswordBtn = findViewById(R.id.changePasswordBtn);

        // The activity is the click listener, so onClick filters on the view id itself.
        changePasswordBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Clicks from any other view are ignored.
        if (v.getId() != R.id.changePasswordBtn) {
            return;
        }

        // A true result from checkEditText on a field stops here with that field's own message.
        // The confirmation field is never checked this way. It is only compared as an exact string
        // with the new password, so "abc" and "abc " (trailing space) fail at the third step.
        if (MDSUtilities.checkEditText(currentPasswordET)) {
            MDSUtilities.showGenericAlert(this, "", getResources().getString(R.string.account_error_current_password));
        } else if (MDSUtilities.checkEditText(newPasswordET)) {
            MDSUtilities.showGenericAlert(this, "", getResources().getString(R.string.error_password));
        } else if (!newPasswordET.getText().toString().equals(confirmPasswordET.getText().toString())) {
            MDSUtilities.showGenericAlert(this, "", getResources().getString(R.string.error_confirm_password));
        } else {
            // The keyboard is hidden only when every check has passed, just before the request.
            MDSUtilities.hideKeyboard(this);

            // The confirmation is sent as typed; by this point it equals the new password.
            ApiProvider.getSharedInstance().changePassword(this, true,
                    currentPasswordET.getText().toString(),
                    newPasswordET.getText().toString(),
                    confirmPasswordET.getText().toString(),
                    new ApiProvider.APICompletionGeneral() {
                        @Override
                        public void onSuccess() {
                            // The fields are cleared before the alert, so the passwords are gone
                            // from the form even if the alert is dismissed another way.
                            currentPasswordET.setText("");
                            newPasswordET.setText("");
                            confirmPasswordET.setText("");
                            MDSUtilities.showGenericAlert(AccountSettingsActivity.this, "",
                                    getString(R.string.text_password_change_success), getString(R.string.all_ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The screen closes only through the alert's OK
                                            // button.
                                            finish();
                                        }
                                    }, null, null);
                        }

                        @Override
                        public void onFailure(Boolean isNetworkError, Integer errorCode, String errorMsg) {
                        }
                    });
        }
    }
}
