/*
 * Collects a new user's profile (name, gender, birth date, height, weight, time zone), sends it
 * through ApiProvider.createUserProfile and, on success, replaces itself with MainActivity.
 * onCreate binds the views and fills in defaults, then onClick handles each tap: gender comes from
 * a popup menu, the birth date from a dialog built by MDSUtilities, height and weight from
 * number-picker dialogs, and the time zone from a bottom sheet that reports back through
 * onTimeZoneSelected. The chosen values are held in the fields below and are read only when the
 * next button passes validation. The EXTRA_LOGIN flag read in getExtras is passed on unchanged to
 * MainActivity.
 */
package com.solvelio.android.ui.login;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import cn.carbswang.android.numberpickerview.library.NumberPickerView;

import com.solvelio.android.R;
import com.solvelio.android.helper.MDSUtilities;
import com.solvelio.android.helper.Utilities;
import com.solvelio.android.network.ApiProvider;
import com.solvelio.android.ui.base.BaseActivity;
import com.solvelio.android.ui.login.fragment.TimezoneSelectionBottomSheetDialogFragment;
import com.solvelio.android.ui.main.activity.MainActivity;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.TimeZone;

public class CreateProfileActivity  extends BaseActivity implements View.OnClickListener, TimezoneSelectionBottomSheetDialogFragment.OnTimeZoneSelectedListener {

    /**
     * Value of IntroActivity.EXTRA_LOGIN from the launching intent; false when the extra or the
     * intent is absent.
     */
    boolean newLogin;

    EditText firstNameET, lastNameET;
    TextView genderTV, dobTV, weightTV, heightTV, timezoneTV;
    Button nextBtn;

    /**
     * Defaults shown before any picker is used, and sent as they are if the user never opens the
     * dialogs; they match the pickers' start values.
     */
    int height = 165;
    int weight = 81;
    /**
     * Empty strings mean "not chosen yet"; the next button rejects the form while either one is
     * still empty.
     */
    String gender = "";
    String dob = "";

    /**
     * Kept so onTimeZoneSelected can dismiss the same sheet that was shown.
     */
    BottomSheetDialogFragment bottomSheetDialogFragment;
    TimeZone currentTimezone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_profile);

        toolbarTitle.setText("Create Profile");

        // Must run before any tap can reach the next button, since onSuccess forwards newLogin.
        getExtras();

        firstNameET = findViewById(R.id.firstNameET);
        lastNameET = findViewById(R.id.lastNameET);
        genderTV = findViewById(R.id.genderTV);
        dobTV = findViewById(R.id.dobTV);
        weightTV = findViewById(R.id.weightTV);
        heightTV = findViewById(R.id.heightTV);
        timezoneTV = findViewById(R.id.timezoneTV);
        nextBtn = findViewById(R.id.nextBtn);

        genderTV.setOnClickListener(this);
        dobTV.setOnClickListener(this);
        weightTV.setOnClickListener(this);
        heightTV.setOnClickListener(this);
        timezoneTV.setOnClickListener(this);
        nextBtn.setOnClickListener(this);

        heightTV.setText(String.valueOf(height) + " cm");
        weightTV.setText(String.valueOf(weight) + " kg");

        // Starts with the device's default zone, so the time zone check on submit passes even if
        // the sheet is never opened.
        currentTimezone = TimeZone.getDefault();
        timezoneTV.setText(Utilities.getPrettyTimeZone(currentTimezone));
    }

    private void getExtras() {
        Intent intent = getIntent();

        if (intent != null) {
            newLogin = intent.getBooleanExtra(IntroActivity.EXTRA_LOGIN, false);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.genderTV:
                PopupMenu dropDownMenu = new PopupMenu(this, genderTV);
                //Inflating the Popup using xml file
                dropDownMenu.getMenuInflater().inflate(R.menu.gender_menu, dropDownMenu.getMenu());

                //registering popup with OnMenuItemClickListener
                dropDownMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The label shows any item title, but gender is set only for the exact
                        // titles "Male" and "Female"; any other title changes the text and leaves
                        // gender as it was.
                        genderTV.setText(item.getTitle());
                        if("Male".equals(item.getTitle())) {
                            gender = "male";
                        } else if("Female".equals(item.getTitle())) {
                            gender = "female";
                        }
                        return true;
                    }
                });

                dropDownMenu.show();
                break;
            case R.id.dobTV:
                showDatePicker();
                break;
            case R.id.heightTV:
                final Dialog setDistanceDialog = new Dialog(this);
                setDistanceDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                setDistanceDialog.setContentView(R.layout.dialog_set_height);

                // The picker spans 89 to 241 cm inclusive and opens at 165 each time; height
                // changes only when the set button is pressed.
                final NumberPickerView pickerHeight = setDistanceDialog.findViewById(R.id.pickerWeight);
                pickerHeight.setMinValue(89);
                pickerHeight.setMaxValue(241);
                pickerHeight.setValue(165);

                setDistanceDialog.findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setDistanceDialog.dismiss();
                    }
                });
                setDistanceDialog.findViewById(R.id.setBtn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        height = pickerHeight.getValue();
                        heightTV.setText(String.valueOf(height) + " cm");
                        setDistanceDialog.dismiss();
                    }
                });

                // Not cancelable, so the dialog closes only through its cancel or set button;
                // cancel leaves height unchanged.
                setDistanceDialog.setCancelable(false);
                setDistanceDialog.show();
                break;
            case R.id.weightTV:
                final Dialog setDistanceDialog1 = new Dialog(this);
                setDistanceDialog1.requestWindowFeature(Window.FEATURE_NO_TITLE);
                setDistanceDialog1.setContentView(R.layout.dialog_set_weight);

                final NumberPickerView pickerWeight = setDistanceDialog1.findViewById(R.id.pickerWeight);
                // Weight range is 27 to 226 kg, starting at 81; as with height, only the set
                // button writes the field.
                pickerWeight.setMinValue(27);
                pickerWeight.setMaxValue(226);
                pickerWeight.setValue(81);

                setDistanceDialog1.findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setDistanceDialog1.dismiss();
                    }
                });
                setDistanceDialog1.findViewById(R.id.setBtn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        weight = pickerWeight.getValue();
                        weightTV.setText(String.valueOf(weight) + " kg");
                        setDistanceDialog1.dismiss();
                    }
                });

                setDistanceDialog1.setCancelable(false);
                setDistanceDialog1.show();
                break;
            case R.id.timezoneTV:
                // A new sheet is created on each tap and replaces the stored reference.
                bottomSheetDialogFragment = new TimezoneSelectionBottomSheetDialogFragment();
                bottomSheetDialogFragment.show(getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
                break;
            case R.id.nextBtn:
                String firstName = firstNameET.getText().toString();
                String lastName = lastNameET.getText().toString();

                // Checks run in order, and the first failure shows its alert and stops; last name
                // is never checked and may be empty.
                if(MDSUtilities.checkEditText(firstNameET)) {
                    MDSUtilities.showGenericAlert(this, "", getResources().getString(R.string.error_first_name));
                    return;
                } else if ("".equals(gender)) {
                    MDSUtilities.showGenericAlert(this, "", getResources().getString(R.string.error_gender));
                    return;
                } else if ("".equals(dob)) {
                    MDSUtilities.showGenericAlert(this, "", getResources().getString(R.string.error_dob));
                    return;
                } else if (currentTimezone == null) {
                    MDSUtilities.showGenericAlert(this, "", getResources().getString(R.string.error_timezone));
                    return;
                }

                gender = gender.toLowerCase();

                // Height and weight go as decimal strings (for example "165" and "81") and the
                // zone goes by its ID, such as "Europe/Berlin"; the empty-string arguments are
                // sent as given.
                ApiProvider.getSharedInstance().createUserProfile(this, true, firstName, lastName, "", "", "", "", gender, dob, "", String.valueOf(height), String.valueOf(weight), currentTimezone.getID(), new ApiProvider.APICompletionGeneral() {
                    @Override
                    public void onSuccess() {
                        Intent intent = new Intent(CreateProfileActivity.this, MainActivity.class);
                        intent.putExtra(IntroActivity.EXTRA_LOGIN, newLogin);

                        startActivity(intent);
                        // finish removes this screen, so back from MainActivity does not return to
                        // the form.
                        finish();
                    }

                    @Override
                    public void onFailure(Boolean b, Integer integer, String s) {
                    }
                });
                break;
        }
    }

    private void showDatePicker() {
        // The current dob is handed to the helper, and on selection the callback's date string
        // becomes dob verbatim, so the format sent to the server is whatever the helper produces.
        Dialog datePickerDialog = MDSUtilities.createDatePickerDialog(this, dob,
                new MDSUtilities.OnDateSetCallback() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day, String date) {
                        dob = date;
                        dobTV.setText(dob);
                    }
                });
        datePickerDialog.show();
    }


    @Override
    public void onTimeZoneSelected(TimeZone currentTimezone) {
        timezoneTV.setText(Utilities.getPrettyTimeZone(currentTimezone));
        this.currentTimezone = currentTimezone;
        bottomSheetDialogFragment.dismiss();
    }

    @Override
    public void onBackPressed() {
    }
}
