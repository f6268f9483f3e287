/*
 * Second registration step: the user picks gender, date of birth, height, weight and time zone,
 * and the register button sends all of them to the host's finishRegister. Each choice is kept in a
 * field and its label is updated to match. onCreateView binds the views and shows the starting
 * values. onClick opens a popup menu, a date picker, two number-picker dialogs or a time-zone
 * bottom sheet, and each of these writes both its field and its label. The time zone comes back by
 * a separate route: setTimezone stores the chosen zone and closes the sheet this fragment opened.
 */
package com.solvelio.android.ui.login.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import cn.carbswang.android.numberpickerview.library.NumberPickerView;

import com.solvelio.android.R;
import com.solvelio.android.helper.MDSUtilities;
import com.solvelio.android.helper.Utilities;
import com.solvelio.android.ui.login.RegisterEmailActivity;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.TimeZone;

public class RegisterEmail2Fragment extends Fragment implements View.OnClickListener {
    /**
     * Kept so the register button can call finishRegister; it is null only if getActivity returned
     * null when the view was created.
     */
    RegisterEmailActivity activity;

    /**
     * Holds the sheet opened from the time-zone label so setTimezone can dismiss it later; null
     * until the first open.
     */
    BottomSheetDialogFragment bottomSheetDialogFragment;

    TextView genderTV, dobTV, heightTV, weightTV, timezoneTV;
    Button registerBtn;

    /**
     * gender is a lowercase key, male or female, not the shown label. dob stays null until a date
     * is picked, and finishRegister then receives null.
     */
    String gender, dob;
    /**
     * Starting values shown before any dialog is used; the pickers below also open at these
     * numbers.
     */
    int height = 165, weight = 81;
    TimeZone currentTimezone;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register_email_2, container, false);

        activity = (RegisterEmailActivity) getActivity();

        genderTV = view.findViewById(R.id.genderTV);
        dobTV = view.findViewById(R.id.dobTV);
        heightTV = view.findViewById(R.id.heightTV);
        weightTV = view.findViewById(R.id.weightTV);
        timezoneTV = view.findViewById(R.id.timezoneTV);
        registerBtn = view.findViewById(R.id.registerBtn);

        gender = "male";

        genderTV.setOnClickListener(this);
        dobTV.setOnClickListener(this);
        heightTV.setOnClickListener(this);
        weightTV.setOnClickListener(this);
        timezoneTV.setOnClickListener(this);
        registerBtn.setOnClickListener(this);

        // Each label is the number followed by the unit resource string, e.g. 165 plus the height
        // unit.
        String selectedHeight = height + getString(R.string.all_height_uom);
        String selectedWeight = weight + getString(R.string.all_weight_uom);

        heightTV.setText(selectedHeight);
        weightTV.setText(selectedWeight);

        String maleTitle = getString(R.string.personalDetails_gender_male);
        String femaleTitle = getString(R.string.personalDetails_gender_female);

        // gender holds the lowercase key "male" or "female"; the matching localized label is shown.
        if ("male".equals(gender))
            genderTV.setText(maleTitle);
        else
            genderTV.setText(femaleTitle);

        // Defaults to the device zone, so finishRegister gets a zone ID even if the sheet is never
        // opened.
        currentTimezone = TimeZone.getDefault();
        timezoneTV.setText(Utilities.getPrettyTimeZone(currentTimezone));

        return view;
    }

    @Override
    public void onClick(View view) {
        // getString and getFragmentManager need an attached fragment, so clicks that arrive after
        // detachment are ignored.
        if (isAdded()) {
            switch (view.getId()) {
                case R.id.genderTV:
                    PopupMenu popup = new PopupMenu(getContext(), genderTV);

                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.gender_menu, popup.getMenu());

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            genderTV.setText(item.getTitle());
                            String maleTitle = getString(R.string.personalDetails_gender_male);
                            String femaleTitle = getString(R.string.personalDetails_gender_female);
                            // The tapped title is matched case-insensitively against the localized
                            // labels to recover the key. A title matching neither leaves gender
                            // unchanged, while the label still shows that title.
                            if (maleTitle.equalsIgnoreCase(String.valueOf(item.getTitle()))) {
                                gender = "male";
                            } else if (femaleTitle.equalsIgnoreCase(String.valueOf(item.getTitle()))) {
                                gender = "female";
                            }
                            return true;
                        }
                    });
                    popup.show();
                    break;
                case R.id.dobTV:
                    showDatePicker();
                    break;
                case R.id.heightTV:
                    // A new dialog is built on each tap. The picker covers 89 to 241 inclusive and
                    // starts at 165 whatever height was chosen before.
                    Dialog setDistanceDialog = new Dialog(getContext());
                    setDistanceDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    setDistanceDialog.setContentView(R.layout.dialog_set_height);

                    NumberPickerView pickerHeight = setDistanceDialog.findViewById(R.id.pickerWeight);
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
                            // Only the set button commits, and it changes height and its label
                            // together; cancel leaves both as they were.
                            height = pickerHeight.getValue();
                            String selectedHeight = height + getString(R.string.all_height_uom);
                            heightTV.setText(selectedHeight);
                            setDistanceDialog.dismiss();
                        }
                    });
                    // Not cancelable, so a back press or an outside tap does not close it; only
                    // the cancel and set buttons do.
                    setDistanceDialog.setCancelable(false);
                    setDistanceDialog.show();
                    break;
                case R.id.weightTV:
                    Dialog setWeightDialog = new Dialog(getContext());
                    setWeightDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    setWeightDialog.setContentView(R.layout.dialog_set_weight);

                    NumberPickerView pickerWeight = setWeightDialog.findViewById(R.id.pickerWeight);
                    // Range is 27 to 226 inclusive, starting at 81 on every open.
                    pickerWeight.setMinValue(27);
                    pickerWeight.setMaxValue(226);
                    pickerWeight.setValue(81);

                    setWeightDialog.findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            setWeightDialog.dismiss();
                        }
                    });
                    setWeightDialog.findViewById(R.id.setBtn).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            weight = pickerWeight.getValue();
                            String selectedWeight = weight + getString(R.string.all_weight_uom);
                            weightTV.setText(selectedWeight);
                            setWeightDialog.dismiss();
                        }
                    });
                    setWeightDialog.setCancelable(false);
                    setWeightDialog.show();
                    break;
                case R.id.timezoneTV:
                    // The sheet is shown through the activity's fragment manager, so its onAttach
                    // receives the activity as context and requires it to implement
                    // OnTimeZoneSelectedListener.
                    bottomSheetDialogFragment = new TimezoneSelectionBottomSheetDialogFragment();
                    bottomSheetDialogFragment.show(getFragmentManager(), bottomSheetDialogFragment.getTag());
                    break;
                case R.id.registerBtn:
                    if (activity != null) {
                        // Sends the stored gender key, the date string, whole-number height and
                        // weight, and the zone's ID such as Europe/Paris rather than its display
                        // text.
                        activity.finishRegister(gender, dob, height, weight, currentTimezone.getID());
                    }
                    break;
            }
        }
    }

    private void showDatePicker() {
        if (isAdded()) {
            // The current dob is passed in as the dialog's starting value; the callback's strValue
            // is stored unchanged and shown on the label.
            MDSUtilities.createDatePickerDialog(getActivity(), dob, new MDSUtilities.OnDateSetCallback() {
                @Override
                public void onDateSet(DatePicker datePicker, int year, int month, int day, String strValue) {
                    dob = strValue;
                    dobTV.setText(dob);
                }
            }).show();
        }
    }

    /**
     * Stores the chosen zone, updates the label and closes the open sheet. When the fragment is
     * not added, the whole call is ignored, including the dismiss.
     */
    public void setTimezone(TimeZone timeZone) {
        if (isAdded()) {
            // timezoneTV is null until onCreateView has run, hence the check.
            if (timezoneTV != null)
                timezoneTV.setText(Utilities.getPrettyTimeZone(timeZone));

            this.currentTimezone = timeZone;

            if (bottomSheetDialogFragment != null)
                bottomSheetDialogFragment.dismiss();
        }
    }
}
