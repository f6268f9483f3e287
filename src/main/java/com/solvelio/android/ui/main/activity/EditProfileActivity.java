/*
 * Lets the user edit the current profile's picture, first and last name, gender, date of birth,
 * height, weight and timezone, then send the changes to the server. onCreate copies the stored
 * profile from ProfileManager into working fields and views. Click handlers, picker dialogs, the
 * gallery result and the timezone sheet callback then change only those fields. On save and on
 * back, the fields are compared with the stored profile. Unchanged data simply finishes; changed
 * data is validated and confirmed before ApiProvider.updateUserProfile, or confirmed as a discard
 * on back. A picked picture is decoded, scaled and rotated into currentImage, and a non-null
 * currentImage alone counts as a change.
 */
package com.solvelio.android.ui.main.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import cn.carbswang.android.numberpickerview.library.NumberPickerView;

import com.solvelio.android.R;
import com.solvelio.android.helper.MDSUtilities;
import com.solvelio.android.helper.Utilities;
import com.solvelio.android.model.Profile;
import com.solvelio.android.model.ProfileManager;
import com.solvelio.android.network.ApiProvider;
import com.solvelio.android.ui.base.BaseActivity;
import com.solvelio.android.ui.base.BaseApplication;
import com.solvelio.android.ui.custom.CircleTransform;
import com.solvelio.android.ui.custom.GalleryActivity;
import com.solvelio.android.ui.login.fragment.TimezoneSelectionBottomSheetDialogFragment;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.squareup.picasso.Picasso;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.TimeZone;

import icepick.State;

import org.apache.commons.lang3.StringUtils;

public class EditProfileActivity extends BaseActivity implements View.OnClickListener, TimezoneSelectionBottomSheetDialogFragment.OnTimeZoneSelectedListener {

    /**
     * Working copies of the profile attributes; the handlers edit these, and the save and back
     * checks compare them with the stored profile.
     */
    String imageUrl = "";
    String firstName = "";
    String lastName = "";
    String gender = "";
    String dob = "";
    String timezone = "";
    /**
     * Extra key under which the gallery result carries the chosen picture's Uri.
     */
    public static final String PICTURE_URI = "pictureURI";
    /**
     * Request code that ties the gallery launch to its result in onActivityResult.
     */
    private static final int CHANGE_PROFILE_PICTURE = 666;
    ImageView profileIV;
    ImageView changePictureBtn;
    EditText firstNameET;
    EditText lastNameET;
    TextView genderTV;
    TextView dobTV;
    TextView heightTV;
    TextView weightTV;
    TextView timezoneTV;
    /**
     * Zone sent on save; set in onCreate and replaced by onTimeZoneSelected.
     */
    TimeZone currentTimezone;
    /**
     * Bitmap of a newly picked picture, passed to updateUserProfile; null means the picture has
     * not been changed on this screen.
     */
    Bitmap currentImage = null;
    Profile profile;

    /**
     * Height and weight in whole centimetres and kilograms, kept across recreation by the
     * generated Icepick injector.
     */
    @State
    int height;
    @State
    int weight;

    BottomSheetDialogFragment bottomSheetDialogFragment;
    /**
     * Bounds of the height picker in centimetres; the weight picker uses its own literal bounds.
     */
    int minValue = 89;
    int maxValue = 241;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        toolbarTitle.setText(getResources().getString(R.string.text_edit_profile_activity));
        toolbarBtnRightText.setText(R.string.profile_save);
        toolbarBtnRightText.setVisibility(View.VISIBLE);
        initBackButton();

        profileIV = findViewById(R.id.profileIV);
        changePictureBtn = findViewById(R.id.changePictureBtn);
        firstNameET = findViewById(R.id.firstNameET);
        lastNameET = findViewById(R.id.lastNameET);
        genderTV = findViewById(R.id.genderTV);
        dobTV = findViewById(R.id.dobTV);
        heightTV = findViewById(R.id.heightTV);
        weightTV = findViewById(R.id.weightTV);
        timezoneTV = findViewById(R.id.timezoneTV);

        toolbarBtnRightText.setOnClickListener(this);
        changePictureBtn.setOnClickListener(this);
        genderTV.setOnClickListener(this);
        dobTV.setOnClickListener(this);
        heightTV.setOnClickListener(this);
        weightTV.setOnClickListener(this);
        timezoneTV.setOnClickListener(this);

        // Seeds every working field from the stored profile; the save handler reads the profile
        // again so its change check uses the current stored values.
        profile = ProfileManager.getSharedInstance().getCurrentProfile(BaseApplication.getContext());
        imageUrl = profile.profileData.attributes.image_url;
        firstName = profile.profileData.attributes.firstName;
        lastName = profile.profileData.attributes.lastName;
        gender = profile.profileData.attributes.gender;
        dob = profile.profileData.attributes.dob;
        timezone = profile.profileData.attributes.timezone;
        // The attributes are strings that may carry decimals; parsing as float and casting
        // truncates toward zero, so "175.8" becomes 175. The same conversion is repeated in the
        // change checks, so an unedited value compares equal.
        height = (int) Float.parseFloat(profile.profileData.attributes.height);
        weight = (int) Float.parseFloat(profile.profileData.attributes.weight);

        // Only a non-empty URL is loaded; otherwise profileIV keeps whatever image the layout
        // gives it.
        if (imageUrl != null && !imageUrl.isEmpty()) {
            Picasso.with(this)
                    .load(imageUrl)
                    .transform(new CircleTransform())
                    .placeholder(R.drawable.ic_placeholder)
                    .into(profileIV);
        }

        firstNameET.setText(firstName);
        lastNameET.setText(lastName);
        // Any gender other than male, including null or empty, is shown as female, but the gender
        // field keeps the raw value, so an empty one still fails validation on save.
        if ("male".equalsIgnoreCase(profile.profileData.attributes.gender)) {
            genderTV.setText(getString(R.string.personalDetails_gender_male));
        } else {
            genderTV.setText(getString(R.string.personalDetails_gender_female));
        }
        dobTV.setText(dob);
        heightTV.setText(String.valueOf(height) + " cm");
        weightTV.setText(String.valueOf(weight) + " kg");

        // A null or empty zone falls back to the device zone, and its ID is stored so the save
        // comparison sees a real value.
        if (timezone != null && !"".equals(timezone)) {
            currentTimezone = TimeZone.getTimeZone(timezone);
        } else {
            currentTimezone = TimeZone.getDefault();
            timezone = currentTimezone.getID();
        }

        timezoneTV.setText(Utilities.getPrettyTimeZone(currentTimezone));
        // Dims the change-picture button to 200 on the 0 to 255 alpha scale.
        changePictureBtn.setImageAlpha(200);
    }

    @Override
    public void onClick(View view) {
        // One listener serves the save button and every editable field, dispatched on the clicked
        // view's id.
        switch (view.getId()) {
            case R.id.toolbarBtnRightText:
                //perform save changes.
                firstName = firstNameET.getText().toString();
                lastName = lastNameET.getText().toString();
                // Null fields become empty strings so the equals calls below cannot throw, and an
                // empty gender or date then fails validation.
                if (gender == null) {
                    gender = "";
                }
                if (dob == null) {
                    dob = "";
                }
                if (timezone == null) {
                    timezone = "";
                }

                profile = ProfileManager.getSharedInstance().getCurrentProfile(BaseApplication.getContext());
                // With no new picture and every field equal to the stored value, there is nothing
                // to send, so the screen closes without setting a result. Validation is reached
                // only once something differs.
                if (currentImage == null &&
                        firstName.equals(profile.profileData.attributes.firstName) &&
                        lastName.equals(profile.profileData.attributes.lastName) &&
                        gender.equals(profile.profileData.attributes.gender) &&
                        dob.equals(profile.profileData.attributes.dob) &&
                        height == (int) Float.parseFloat(profile.profileData.attributes.height) &&
                        weight == (int) Float.parseFloat(profile.profileData.attributes.weight) &&
                        timezone.equals(profile.profileData.attributes.timezone)) {
                    finish();
                } else if (MDSUtilities.checkEditText(firstNameET)) {
                    MDSUtilities.showGenericAlert(EditProfileActivity.this, "", getResources().getString(R.string.error_first_name));
                } else if ("".equals(gender)) {
                    MDSUtilities.showGenericAlert(EditProfileActivity.this, "", getResources().getString(R.string.error_gender));
                } else if ("".equals(dob)) {
                    MDSUtilities.showGenericAlert(EditProfileActivity.this, "", getResources().getString(R.string.error_dob));
                } else if (currentTimezone == null) {
                    MDSUtilities.showGenericAlert(EditProfileActivity.this, "", getResources().getString(R.string.error_timezone));
                } else {
                    // Gender is sent lower-cased, matching the male and female values the gender
                    // menu assigns.
                    gender = gender.toLowerCase();

                    MDSUtilities.hideKeyboard(EditProfileActivity.this);
                    // The update is sent only after the user taps Yes in this dialog; the No
                    // button is given no listener.
                    MDSUtilities.showGenericAlert(EditProfileActivity.this, "",
                            getString(R.string.profile_message_save),
                            getString(R.string.all_yes), (DialogInterface.OnClickListener) (dialog, which) -> {
                                // Height and weight go as integer strings and the zone as its ID;
                                // the four empty strings fill parameters this screen does not
                                // edit.
                                ApiProvider.getSharedInstance().updateUserProfile(EditProfileActivity.this, true, firstName, lastName, "", "", "", "",
                                        gender, dob, currentImage, String.valueOf(height), String.valueOf(weight), currentTimezone.getID(), new ApiProvider.APICompletionGeneral() {
                                            @Override
                                            public void onSuccess() {
                                                // Only a successful update reports RESULT_OK to the
                                                // caller and closes the screen.
                                                setResult(RESULT_OK);
                                                finish();
                                            }

                                            @Override
                                            public void onFailure(Boolean isNetworkError, Integer errorCode, String errorMsg) {

                                            }
                                        });
                            }, getString(R.string.all_no), null);

                }

                break;
            case R.id.changePictureBtn:
                //change the profile picture
                Intent galleryIntent = GalleryActivity.newIntent(this, 1);
                // The chosen picture comes back through onActivityResult under
                // CHANGE_PROFILE_PICTURE.
                startActivityForResult(galleryIntent, CHANGE_PROFILE_PICTURE);
                break;
            case R.id.genderTV:
                PopupMenu popup = new PopupMenu(this, genderTV);
                MenuInflater inflater = popup.getMenuInflater();

                inflater.inflate(R.menu.gender_menu, popup.getMenu());

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        genderTV.setText(item.getTitle());
                        // The tapped title is matched back to the localized labels, so the field
                        // holds the fixed values male or female in any language. A title matching
                        // neither changes the label but leaves gender as it was.
                        if (getString(R.string.personalDetails_gender_male).contentEquals(item.getTitle())) {
                            gender = "male";
                        } else if (getString(R.string.personalDetails_gender_female).contentEquals(item.getTitle())) {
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
            case R.id.heightTV:   //set Height
                final Dialog setDistanceDialog = new Dialog(this);
                setDistanceDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                setDistanceDialog.setContentView(R.layout.dialog_set_height);

                final NumberPickerView pickerHeight = setDistanceDialog.findViewById(R.id.pickerWeight);
                pickerHeight.setMinValue(minValue);
                pickerHeight.setMaxValue(maxValue);

                // The stored height is clamped into minValue to maxValue before it is shown; for
                // example 250 becomes 241 and 60 becomes 89. The clamped value is written back to
                // height even if the dialog is then cancelled.
                if (height < minValue) {
                    height = minValue;
                } else if (height > maxValue) {
                    height = maxValue;
                }

                pickerHeight.setValue(height);

                //cancel
                setDistanceDialog.findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setDistanceDialog.dismiss();
                    }
                });

                setDistanceDialog.findViewById(R.id.setBtn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only Set copies the picker value into height and refreshes the label;
                        // Cancel keeps the value height had after clamping.
                        height = pickerHeight.getValue();
                        heightTV.setText(String.format("%s cm", String.valueOf(height)));
                        setDistanceDialog.dismiss();
                    }
                });

                // Not cancelable, so the dialog closes only through its Cancel and Set buttons.
                setDistanceDialog.setCancelable(false);
                setDistanceDialog.show();
                break;
            case R.id.weightTV:   //set Weight

                final Dialog weightDialog = new Dialog(this);
                weightDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                weightDialog.setContentView(R.layout.dialog_set_weight);

                final NumberPickerView pickerWeight = weightDialog.findViewById(R.id.pickerWeight);
                pickerWeight.setMinValue(27);
                pickerWeight.setMaxValue(226);

                // The stored weight is clamped into the picker range 27 to 226 before it is shown,
                // because the picker cannot display values outside it.
                if (weight < pickerWeight.getMinValue()) {
                    weight = pickerWeight.getMinValue();
                } else if (weight > pickerWeight.getMaxValue()) {
                    weight = pickerWeight.getMaxValue();
                }

                pickerWeight.setValue(weight);
                //cancel
                weightDialog.findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        weightDialog.dismiss();
                    }
                });

                //set
                weightDialog.findViewById(R.id.setBtn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // As with height, only Set stores the picked weight and refreshes the
                        // label.
                        weight = pickerWeight.getValue();
                        weightTV.setText(String.format("%s kg",String.valueOf(weight)));
                        weightDialog.dismiss();
                    }
                });

                weightDialog.setCancelable(false);
                weightDialog.show();


                break;
            case R.id.timezoneTV:
                // The sheet is kept in a field so onTimeZoneSelected can dismiss it after a zone
                // is chosen.
                bottomSheetDialogFragment = new TimezoneSelectionBottomSheetDialogFragment();
                bottomSheetDialogFragment.show(getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
                break;
        }
    }


    /**
     * Opens a date dialog given the current dob string. The chosen date arrives already formatted
     * as dateOfBirth, and it replaces both dob and the label.
     */
    private void showDatePicker() {
        MDSUtilities.createDatePickerDialog(this, dob, new MDSUtilities.OnDateSetCallback() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day, String dateOfBirth) {
                dob = dateOfBirth;
                dobTV.setText(dob);
            }
        }).show();
    }

    /**
     * Back compares the trimmed field values with the stored profile. It closes at once when
     * nothing differs, and otherwise asks whether to discard the changes.
     */
    @Override
    public void onBackPressed() {
        // defaultString turns a null into an empty string and trim drops surrounding spaces, so "
        // Bob " entered here counts as equal to a stored "Bob".
        firstName = StringUtils.defaultString(firstNameET.getText().toString(), "").trim();
        lastName = StringUtils.defaultString(lastNameET.getText().toString(), "").trim();
        gender =  StringUtils.defaultString(gender, "").trim();
        dob =  StringUtils.defaultString(dob, "").trim();
        if (currentImage == null &&
                firstName.equals(profile.profileData.attributes.firstName) &&
                lastName.equals(profile.profileData.attributes.lastName) &&
                gender.equals(profile.profileData.attributes.gender) &&
                dob.equals(profile.profileData.attributes.dob) &&
                height == (int) Float.parseFloat(profile.profileData.attributes.height) &&
                weight == (int) Float.parseFloat(profile.profileData.attributes.weight)) {

            finish();

        } else {

            MDSUtilities.showGenericAlert(EditProfileActivity.this, "",
                    getString(R.string.dlg_change_discard_message),
                    getString(R.string.all_yes), (dialog, which) -> {
                        finish();
                    }, getString(R.string.all_no), null);

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful return from the gallery request is handled, and the picture's Uri is
        // read from the PICTURE_URI extra.
        if (requestCode == CHANGE_PROFILE_PICTURE && resultCode == RESULT_OK) {
            profile.profileData.attributes.image_url = "";
            Uri imageUri = data.getExtras().getParcelable(PICTURE_URI);

            // The bitmap is decoded and scaled first, then EXIF rotation is applied. The on-screen
            // preview is loaded by Picasso straight from the Uri, not from currentImage.
            currentImage = uriToBitmap(imageUri);
            currentImage = rotateImageIfRequired(currentImage, imageUri);


            Picasso.with(this).load(imageUri).transform(new CircleTransform()).into(profileIV);

        }

    }


    /**
     * Decodes the Uri at the profile image dimension, then scales it so the longer side is 720
     * pixels. If the file cannot be opened, an alert is shown and null is returned, because
     * getResizedBitmap passes null through.
     */
    private Bitmap uriToBitmap(Uri uri) {
        int dimen = getResources().getDimensionPixelSize(R.dimen.profile_image_size);
        Bitmap mBitmap = null;

        try {
            InputStream inputStream = getContentResolver().openInputStream(uri);
            mBitmap = Utilities.getBitmapFromInputStream(inputStream, dimen, dimen);
        } catch (FileNotFoundException e) {
            MDSUtilities.showGenericAlert(this, "", getString(R.string.image_error));
        }
        return getResizedBitmap(mBitmap, 720);
    }

    /**
     * Scales so the longer side equals maxSize while keeping the aspect ratio, enlarging smaller
     * images too. For example, 1000x500 has ratio 2 and becomes 720x360, while 500x1000 has ratio
     * 0.5 and becomes 360x720. A square has ratio 1, takes the else branch and becomes maxSize on
     * both sides. Null in gives null out.
     */
    public Bitmap getResizedBitmap(Bitmap original, int maxSize) {
        if (original != null) {
            int width = original.getWidth();
            int height = original.getHeight();
            float ratio = (float) width / height;

            if (ratio > 1) {
                width = maxSize;
                height = (int) (width / ratio);
            } else {
                height = maxSize;
                width = (int) (height * ratio);
            }

            return Bitmap.createScaledBitmap(original, width, height, true);
        }

        return null;
    }

    /**
     * Reads the EXIF orientation from the Uri's path and rotates by 90, 180 or 270 degrees to
     * match. Any other orientation value, or an IOException while reading the file, returns the
     * bitmap unchanged.
     */
    private static Bitmap rotateImageIfRequired(Bitmap img, Uri selectedImageUri) {
        try {

            ExifInterface ei = new ExifInterface(selectedImageUri.getPath());
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return rotateImage(img, 90);
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return rotateImage(img, 180);
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return rotateImage(img, 270);
                default:
                    return img;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return img;
    }

    /**
     * Builds a rotated copy and recycles the source, so callers must use only the returned bitmap
     * afterwards.
     */
    private static Bitmap rotateImage(Bitmap img, int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap rotatedImg = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
        img.recycle();
        return rotatedImg;
    }

    @Override
    public void onTimeZoneSelected(TimeZone selectedTimezone) {
        // If the screen was recreated, the open sheet is looked up in the fragment manager before
        // it is dismissed.
        timezoneTV.setText(Utilities.getPrettyTimeZone(selectedTimezone));
        // Both the zone and its ID are updated, so the save comparison sees the new ID and the
        // upload sends it.
        currentTimezone = selectedTimezone;
        timezone = selectedTimezone.getID();
        if (bottomSheetDialogFragment == null) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof TimezoneSelectionBottomSheetDialogFragment) {
                    bottomSheetDialogFragment = (BottomSheetDialogFragment) fragment;
                }
            }
        }
        if (bottomSheetDialogFragment != null) {
            bottomSheetDialogFragment.dismiss();
        }
    }
}
