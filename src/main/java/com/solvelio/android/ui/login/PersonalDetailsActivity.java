/*
 * Collects a user's name, height, weight, gender, date of birth and timezone on one form, sends
 * them to the profile update API and then opens the main screen. onCreate fills the fields from
 * the cached current profile and falls back to the field defaults (165 cm, 81 kg, male, device
 * timezone). Each click handler opens a popup, dialog, date picker or bottom sheet that writes
 * back to both a field and its view. The Done button validates and submits the fields, not the
 * view text, for height, weight, gender, dob and timezone. onTimeZoneSelected depends on
 * bottomSheetDialogFragment having been set by the earlier timezone tap.
 */
package com.solvelio.android.ui.login;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import cn.carbswang.android.numberpickerview.library.NumberPickerView;

import com.solvelio.android.R;
import com.solvelio.android.helper.MDSUtilities;
import com.solvelio.android.helper.Utilities;
import com.solvelio.android.model.Profile;
import com.solvelio.android.model.ProfileManager;
import com.solvelio.android.network.ApiProvider;
import com.solvelio.android.ui.base.BaseActivity;
import com.solvelio.android.ui.base.BaseApplication;
import com.solvelio.android.ui.login.fragment.TimezoneSelectionBottomSheetDialogFragment;
import com.solvelio.android.ui.main.activity.MainActivity;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.TimeZone;

public class PersonalDetailsActivity extends BaseActivity implements View.OnClickListener, TimezoneSelectionBottomSheetDialogFragment.OnTimeZoneSelectedListener {

    EditText  firstNameET, lastNameET, genderET;
    TextView heightTV, weightTV, dobTV, timezoneTV;

    /**
     * Whole centimetres, kept when the profile has no attributes or stores "0.0", and sent as a
     * plain integer string such as "165".
     */
    int height = 165; //cm
    int weight = 81; //kg
    /**
     * Holds the lowercase "male"/"female" token, never the localized label shown in genderET.
     */
    String gender = "male";
    /**
     * A TimeZone ID; onCreate always leaves it non-empty, from the profile or from the device
     * default.
     */
    String timezone = "";
    /**
     * Empty means no date chosen yet, and Done refuses to submit while it stays empty.
     */
    String dob = "";
    TimeZone currentTimezone;
    /**
     * Read from the "extra_login" intent extra and passed unchanged to MainActivity after a
     * successful save.
     */
    boolean newLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_details);

        getExtras();

        toolbarTitle.setText(getResources().getString(R.string.text_details));
        toolbarBtnRightText.setVisibility(View.VISIBLE);
        toolbarBtnRightText.setText(getResources().getString(R.string.text_done));

        firstNameET = findViewById(R.id.firstNameET);
        lastNameET = findViewById(R.id.lastNameET);
        heightTV = findViewById(R.id.heightTV);
        weightTV = findViewById(R.id.weightTV);
        genderET = findViewById(R.id.genderET);
        dobTV = findViewById(R.id.dobTV);
        timezoneTV = findViewById(R.id.timezoneTV);

        toolbarBtnRightText.setOnClickListener(this);
        heightTV.setOnClickListener(this);
        weightTV.setOnClickListener(this);
        genderET.setOnClickListener(this);
        // With focus disabled, a tap opens the gender popup instead of the keyboard, so the text
        // only changes through the menu.
        genderET.setFocusable(false);
        dobTV.setOnClickListener(this);
        timezoneTV.setOnClickListener(this);

        // Shown on every onCreate, including when the activity is recreated.
        MDSUtilities.showGenericAlert(this, "We'd Like To Help", "Neu+ would like to help you with your progress and positive results of your runs. Please fill in your personal details to get started.");

        // initView with current user profile data
        Profile profile = ProfileManager.getSharedInstance().getCurrentProfile(BaseApplication.getContext());
        if(hasProfileDataAndAttributes(profile)){
            String firstName = profile.profileData.attributes.firstName;
            String lastName = profile.profileData.attributes.lastName;
            // Names are copied only when non-empty, so empty profile values leave the inputs
            // blank.
            if (firstName != null && !firstName.isEmpty()) {
                firstNameET.setText(firstName);
            }
            if (lastName != null && !lastName.isEmpty()) {
                lastNameET.setText(lastName);
            }
        }

        // "0.0" counts as unset; otherwise the value is parsed as a double and truncated by the
        // cast, so "172.6" becomes 172.
        if (hasProfileDataAndAttributes(profile) && !"0.0".equals(profile.profileData.attributes.height)) {
            height = (int)Double.parseDouble(profile.profileData.attributes.height);
        }
        heightTV.setText(height + " cm");

        if (hasProfileDataAndAttributes(profile) && !"0.0".equals(profile.profileData.attributes.weight)) {
            weight = (int)Double.parseDouble(profile.profileData.attributes.weight);
        }
        weightTV.setText(weight + " kg");

        // Any stored value other than a case-insensitive "male" shows the female label, and the
        // raw stored value is kept and lowercased only at submit.
        if (hasProfileDataAndAttributes(profile) && !"".equals(profile.profileData.attributes.gender)) {
            gender = profile.profileData.attributes.gender;
            if ("male".equalsIgnoreCase(gender)) {
                genderET.setText(getString(R.string.personalDetails_gender_male));
            }else{
                genderET.setText(getString(R.string.personalDetails_gender_female));
            }
        }else{
            if ("male".equalsIgnoreCase(gender)) {
                genderET.setText(getString(R.string.personalDetails_gender_male));
            }else{
                genderET.setText(getString(R.string.personalDetails_gender_female));
            }
        }

        if (hasProfileDataAndAttributes(profile) && !"".equals(profile.profileData.attributes.dob)) {
            dob = profile.profileData.attributes.dob;
            dobTV.setText(dob);
        }

        // For an ID it does not recognize, TimeZone.getTimeZone returns GMT, which is what the
        // label shows, while timezone keeps the stored string that gets submitted.
        if (hasProfileDataAndAttributes(profile) && !"".equals(profile.profileData.attributes.timezone)) {
            timezone = profile.profileData.attributes.timezone;
            currentTimezone = TimeZone.getTimeZone(timezone);
        }else{
            // With no stored timezone, the device default and its ID are used.
            currentTimezone = TimeZone.getDefault();
            timezone = currentTimezone.getID();
        }
        timezoneTV.setText(Utilities.getPrettyTimeZone(currentTimezone));
    }

    /**
     * True only when both profileData and its attributes are non-null; profile itself is
     * dereferenced, so the caller must pass a non-null profile.
     */
    private boolean hasProfileDataAndAttributes(Profile profile) {
        return profile.profileData != null && profile.profileData.attributes != null;
    }


    /**
     * The only way out is a successful Done, which finishes the activity after starting
     * MainActivity.
     */
    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen
    }

    /**
     * newLogin stays false when there is no intent or the extra is missing.
     */
    private void getExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            newLogin = intent.getBooleanExtra("extra_login", false);
        }
    }

    /**
     * Kept as a field so onTimeZoneSelected can dismiss it; each timezone tap replaces it with a
     * new instance.
     */
    BottomSheetDialogFragment bottomSheetDialogFragment;
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.dobTV:
                showDatePicker();
                break;
            case R.id.genderET:
                PopupMenu popup = new PopupMenu(PersonalDetailsActivity.this, genderET);
                popup.getMenuInflater().inflate(R.menu.gender_menu, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        genderET.setText(item.getTitle());
                        // The menu title is mapped back to a token by comparing it with the same
                        // string resources, case-insensitively; a title matching neither leaves
                        // gender unchanged.
                        if (getString(R.string.personalDetails_gender_male).equalsIgnoreCase(String.valueOf(item.getTitle()))) {
                            gender = "male";
                        } else if (getString(R.string.personalDetails_gender_female).equalsIgnoreCase(String.valueOf(item.getTitle()))) {
                            gender = "female";
                        }
                        return true;
                    }
                });
                popup.show();
                break;
            case R.id.heightTV:
                final Dialog setDistanceDialog = new Dialog(this);
                setDistanceDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                setDistanceDialog.setContentView(R.layout.dialog_set_height);

                // The height layout also uses the pickerWeight id for its picker.
                final NumberPickerView pickerHeight = (NumberPickerView) setDistanceDialog.findViewById(R.id.pickerWeight);
                // Range 89 to 241 cm, opened at 165.
                pickerHeight.setMinValue(89);
                pickerHeight.setMaxValue(241);
                pickerHeight.setValue(165);

                setDistanceDialog.findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setDistanceDialog.dismiss();
                    }
                });

                setDistanceDialog.findViewById(R.id.setBtn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only Set writes height; Cancel closes the dialog and leaves the earlier
                        // value in place.
                        height = pickerHeight.getValue();
                        heightTV.setText(String.valueOf(height) + " cm");
                        setDistanceDialog.dismiss();
                    }
                });

                // Not cancelable, so only the Cancel or Set buttons close it.
                setDistanceDialog.setCancelable(false);
                setDistanceDialog.show();
                break;
            case R.id.weightTV:
                final Dialog setDistanceDialog2 = new Dialog(this);
                setDistanceDialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
                setDistanceDialog2.setContentView(R.layout.dialog_set_weight);

                final NumberPickerView pickerWeight = (NumberPickerView) setDistanceDialog2.findViewById(R.id.pickerWeight);
                // Range 27 to 226 kg, opened at 81.
                pickerWeight.setMinValue(27);
                pickerWeight.setMaxValue(226);
                pickerWeight.setValue(81);

                setDistanceDialog2.findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setDistanceDialog2.dismiss();
                    }
                });

                setDistanceDialog2.findViewById(R.id.setBtn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        weight = pickerWeight.getValue();
                        weightTV.setText(String.valueOf(weight) + " kg");
                        setDistanceDialog2.dismiss();
                    }
                });

                setDistanceDialog2.setCancelable(false);
                setDistanceDialog2.show();
                break;

            case R.id.timezoneTV:
                // This activity implements the sheet's OnTimeZoneSelectedListener, and
                // onTimeZoneSelected dismisses this instance.
                bottomSheetDialogFragment = new TimezoneSelectionBottomSheetDialogFragment();
                bottomSheetDialogFragment.show(getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
                break;

            case R.id.toolbarBtnRightText:
                String firstName = firstNameET.getText().toString();
                String lastName = lastNameET.getText().toString();
                // This local copies the gender field. The "male"/"female" value, lowercased, is
                // what gets sent, not the label text.
                String gender = PersonalDetailsActivity.this.gender;
                // Checks run in order and stop at the first failure, which shows its alert; last
                // name is never checked and may be sent empty.
                if (MDSUtilities.checkEditText(firstNameET)) {
                    MDSUtilities.showGenericAlert(PersonalDetailsActivity.this, "", getResources().getString(R.string.error_first_name));
                } else if (MDSUtilities.checkEditText(genderET)) {
                    MDSUtilities.showGenericAlert(PersonalDetailsActivity.this, "", getResources().getString(R.string.error_gender));
                } else if ("".equals(dob)) {
                    MDSUtilities.showGenericAlert(PersonalDetailsActivity.this, "", getResources().getString(R.string.error_dob));
                } else if ("".equals(timezone)) {
                    MDSUtilities.showGenericAlert(PersonalDetailsActivity.this, "", getResources().getString(R.string.error_timezone));
                } else {
                    // Lowercasing turns a stored value such as "Male" into "male" before sending.
                    String tmpGender = gender.toLowerCase();
                    // Unused positions get empty strings or null, and height and weight go out as
                    // integer strings, for example "172" and "81".
                    ApiProvider.getSharedInstance().updateUserProfile(PersonalDetailsActivity.this
                            , true, firstName, lastName, "", "", "", "", tmpGender, dob, null
                            , String.valueOf(height), String.valueOf(weight), timezone, new ApiProvider.APICompletionGeneral() {
                                @Override
                                public void onSuccess() {
                                    // Go to the main screen
                                    Intent refreshActivity = new Intent(PersonalDetailsActivity.this, MainActivity.class);
                                    refreshActivity.putExtra("extra_login", newLogin);
                                    startActivity(refreshActivity);
                                    // Finishing removes this screen from the back stack, so back
                                    // from MainActivity does not return here.
                                    PersonalDetailsActivity.this.finish();
                                }

                                @Override
                                public void onFailure(Boolean authFailure, Integer responseCode, String responseString) {

                                }
                            });
                }
        }
    }

    /**
     * The current dob is handed to the dialog, and the callback's DOBString is stored as-is and
     * later submitted unchanged.
     */
    private void showDatePicker() {
        MDSUtilities.createDatePickerDialog(this, dob, new MDSUtilities.OnDateSetCallback() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth, String DOBString) {
                dob = DOBString;
                dobTV.setText(dob);
            }
        }).show();
    }




    @Override
    public void onTimeZoneSelected(TimeZone currentTimeZone) {
        // Updates the label and both timezone fields together, so the submitted ID matches the
        // displayed zone.
        timezoneTV.setText(Utilities.getPrettyTimeZone(currentTimeZone));
        currentTimezone = currentTimeZone;
        timezone = currentTimeZone.getID();
        // bottomSheetDialogFragment must already have been set by a timezone tap, or this call
        // fails.
        bottomSheetDialogFragment.dismiss();
    }
}
