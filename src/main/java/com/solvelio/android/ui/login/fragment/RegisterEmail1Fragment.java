/*
 * Collects name, email and password on the first registration step and checks them in a fixed
 * order. When all checks pass, it hands the values to the hosting RegisterEmailActivity through
 * setRegisterEmail1Page. onCreateView binds the fields and routes the next button to onClick.
 * onClick shows an alert for the first rule that fails and stops there, so each tap shows at most
 * one error.
 */
package com.solvelio.android.ui.login.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.solvelio.android.R;
import com.solvelio.android.helper.MDSUtilities;
import com.solvelio.android.ui.login.RegisterEmailActivity;
import com.google.android.material.textfield.TextInputEditText;

public class RegisterEmail1Fragment extends Fragment implements View.OnClickListener {
    RegisterEmailActivity activity;

    EditText firstNameET, lastNameET, emailET;
    TextInputEditText passwordET, confirmPasswordET;

    Button nextBtn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register_email_1, container, false);

        // The host must be a RegisterEmailActivity or this cast throws; the reference is kept so
        // onClick can pass the checked values on.
        activity = (RegisterEmailActivity) getActivity();

        firstNameET = view.findViewById(R.id.firstNameET);
        lastNameET = view.findViewById(R.id.lastNameET);
        emailET = view.findViewById(R.id.emailET);
        passwordET = view.findViewById(R.id.passwordET);
        confirmPasswordET = view.findViewById(R.id.confirmPasswordET);
        nextBtn = view.findViewById(R.id.nextBtn);

        nextBtn.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view) {
        // getContext and getResources need an attached fragment, so clicks that arrive after
        // detachment are ignored.
        if (isAdded()) {
            switch (view.getId()) {
                case R.id.nextBtn:
                    // All five values are read before any check; lastName is passed on as typed
                    // and is not among the checks below.
                    String firstName = firstNameET.getText().toString();
                    String lastName = lastNameET.getText().toString();
                    String email = emailET.getText().toString();
                    String password = passwordET.getText().toString();
                    String confirmPassword = confirmPasswordET.getText().toString();

                    // A true result from checkEditText counts as a failure; every alert here uses
                    // an empty title.
                    if (MDSUtilities.checkEditText(firstNameET)) {
                        MDSUtilities.showGenericAlert(getContext(), "", getResources().getString(R.string.error_first_name));
                    } else if (MDSUtilities.checkEditText(emailET)) {
                        MDSUtilities.showGenericAlert(getContext(), "", getResources().getString(R.string.error_email));
                    } else if (!MDSUtilities.isEmail(email)) {
                        MDSUtilities.showGenericAlert(getContext(), "", getResources().getString(R.string.error_email_format));
                    } else if (MDSUtilities.checkEditText(passwordET)) {
                        MDSUtilities.showGenericAlert(getContext(), "", getResources().getString(R.string.error_password));
                    } else if (password.length() < 8) {
                        MDSUtilities.showGenericAlert(getContext(), "", getResources().getString(R.string.error_password_too_short));
                    } else if (MDSUtilities.checkEditText(confirmPasswordET)) {
                        MDSUtilities.showGenericAlert(getContext(), "", getResources().getString(R.string.error_password));
                    } else if (!password.equals(confirmPassword)) {
                        MDSUtilities.showGenericAlert(getContext(), "", getResources().getString(R.string.error_confirm_password));
                    } else {
                        // Reached only when every check passed; with no host activity the input
                        // goes nowhere.
                        if (activity != null) {
                            activity.setRegisterEmail1Page(firstName, lastName, email, password, confirmPassword);
                        }
                    }
                    break;
            }
        }
    }
}
