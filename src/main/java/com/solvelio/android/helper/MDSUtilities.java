package com.solvelio.android.helper;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.solvelio.android.R;
import com.solvelio.android.model.AppInfo;
import com.solvelio.android.network.ApiProvider;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

/**
 * Shared UI helpers: alerts and toasts, the retry prompt for requests made while offline, form
 * checks, the date of birth picker, the app update check and a few conversions.
 */
public class MDSUtilities {

    /**
     * Text form of a date of birth, as shown in the profile rows and sent to the server.
     */
    private static final String DOB_FORMAT = "%04d-%02d-%02d";
    /**
     * lookingAt only anchors at the start, so "1990-5-3" and "1990-05-03T00:00" both match. Month
     * and day take one or two digits.
     */
    private static final Pattern DOB_PATTERN = Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2})");

    /**
     * Prepended with asDataUri so the text can be used directly as an image source.
     */
    private static final String BASE64_IMAGE_PREFIX = "data:image/png;base64,";

    public interface RetryCallback {
        void OnRetry();
    }

    public interface OnDateSetCallback {
        /**
         * @param month    zero-based, as DatePicker gives it
         * @param strValue the picked date as yyyy-MM-dd
         */
        void onDateSet(DatePicker datePicker, int year, int month, int day, String strValue);
    }

    public interface CheckUpdateCallback {
        /**
         * Called when the app may go on: no update is required, or the check could not be made.
         */
        void onContinue();
    }

    public interface SelectItemCallback {
        /**
         * @param itemsChecked one flag per item, in the order the items were given
         */
        void onSelected(boolean[] itemsChecked);

        void onCancel();
    }

    /**
     * Dialogs need a live Activity; other contexts get the message as a toast instead.
     */
    private static boolean canShowDialog(Context context) {
        // A finishing Activity can no longer host a dialog window, so it is treated like a
        // non-Activity context.
        return context instanceof Activity && !((Activity) context).isFinishing();
    }

    public static void showGenericAlert(Context context, String title, String message) {
        // With a null context the button text is null too, but the full overload returns before
        // using it.
        showGenericAlert(context, title, message, context == null ? null : context.getString(R.string.all_ok), null, null, null);
    }

    public static void showGenericAlert(Context context, String title, String message,
                                        String positiveText, DialogInterface.OnClickListener positiveListener,
                                        String negativeText, DialogInterface.OnClickListener negativeListener) {
        showGenericAlert(context, title, message, positiveText, positiveListener, negativeText, negativeListener, null, null);
    }

    /**
     * Shows an alert with a positive button and, for each of negativeText and neutralText that is
     * given, one more button. A null or empty title shows no title; a null listener just closes
     * the dialog.
     */
    public static void showGenericAlert(Context context, String title, String message,
                                        String positiveText, DialogInterface.OnClickListener positiveListener,
                                        String negativeText, DialogInterface.OnClickListener negativeListener,
                                        String neutralText, DialogInterface.OnClickListener neutralListener) {
        if (context == null) {
            return;
        }
        if (!canShowDialog(context)) {
            // A finishing Activity gets neither a dialog nor a toast. Only non-Activity contexts
            // fall back to a toast.
            if (!(context instanceof Activity) && message != null) {
                Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogCustom)
                .setMessage(message)
                .setPositiveButton(positiveText, positiveListener);
        // showGenericResultUnsuccessfulAlert passes "" here to get an alert without a title.
        if (title != null && !title.isEmpty()) {
            builder.setTitle(title);
        }
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, negativeListener);
        }
        if (neutralText != null) {
            builder.setNeutralButton(neutralText, neutralListener);
        }
        builder.show();
    }

    public static void showGenericResultUnsuccessfulAlert(Context context) {
        if (context != null) {
            showGenericAlert(context, "", context.getString(R.string.mds_result_unsuccessful));
        }
    }

    public static void showConnectionErrorToast(Context context) {
        showToast(context, R.string.mds_connection_error);
    }

    /**
     * For uploads of a run: the run stays on the device and is sent with a later sync.
     */
    public static void showConnectionErrorNotSyncToast(Context context) {
        showToast(context, R.string.mds_connection_error_not_synced);
    }

    private static void showToast(Context context, int messageId) {
        if (context != null) {
            // The application context keeps the toast from holding on to an Activity.
            Toast.makeText(context.getApplicationContext(), messageId, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Tells the user there is no connection and offers to send the request again.
     */
    public static void PromptAndRetry(Activity activity, final RetryCallback retryCallback) {
        if (!canShowDialog(activity)) {
            return;
        }
        // The dialog is not cancelable, so the user must pick a button. Cancel only closes it and
        // never calls retryCallback.
        new AlertDialog.Builder(activity, R.style.AlertDialogCustom)
                .setTitle(R.string.mds_no_connection_title)
                .setMessage(R.string.mds_no_connection_message)
                .setCancelable(false)
                .setPositiveButton(R.string.mds_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        retryCallback.OnRetry();
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .show();
    }

    /**
     * Shown once while a run's speed stays above a running speed.
     */
    public static AlertDialog showTooFastAlert(Context context, DialogInterface.OnClickListener okListener) {
        // Returns null when no dialog can be shown, so callers must check before using the result.
        if (!canShowDialog(context)) {
            return null;
        }
        return new AlertDialog.Builder(context, R.style.AlertDialogCustom)
                .setTitle(R.string.mds_too_fast_title)
                .setMessage(R.string.mds_too_fast_message)
                .setCancelable(false)
                .setPositiveButton(R.string.all_ok, okListener)
                .show();
    }

    /**
     * Shown once the speed has stayed too high for long enough that the run is flagged.
     */
    public static void showNotifyAdministratorAlert(Context context, DialogInterface.OnClickListener okListener) {
        if (!canShowDialog(context)) {
            return;
        }
        new AlertDialog.Builder(context, R.style.AlertDialogCustom)
                .setTitle(R.string.mds_too_fast_title)
                .setMessage(R.string.mds_notify_administrator_message)
                .setCancelable(false)
                .setPositiveButton(R.string.all_ok, okListener)
                .show();
    }

    /**
     * A multiple-choice list. OK hands back the checked flags; Cancel or closing the dialog calls
     * onCancel.
     */
    public static void showListAlert(Context context, String title, String[] items, final SelectItemCallback callback) {
        if (!canShowDialog(context)) {
            // The caller always gets an answer, even when no dialog can be shown.
            callback.onCancel();
            return;
        }
        // All items start unchecked. The same array is kept up to date by the listener and handed
        // to onSelected.
        final boolean[] itemsChecked = new boolean[items.length];
        new AlertDialog.Builder(context, R.style.AlertDialogCustom)
                .setTitle(title)
                .setMultiChoiceItems(items, itemsChecked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        itemsChecked[which] = isChecked;
                    }
                })
                .setPositiveButton(R.string.all_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onSelected(itemsChecked);
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The Cancel button dismisses rather than cancels, so the cancel listener
                        // below does not fire again. onCancel runs once either way.
                        callback.onCancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Runs on back press or a touch outside the dialog.
                        callback.onCancel();
                    }
                })
                .show();
    }

    /**
     * @return true when the field is empty or holds only blanks
     */
    public static boolean checkEditText(EditText editText) {
        return editText.getText() == null || editText.getText().toString().trim().isEmpty();
    }

    public static boolean isEmail(String text) {
        // Surrounding blanks are accepted here, so callers should send the trimmed text.
        return text != null && Patterns.EMAIL_ADDRESS.matcher(text.trim()).matches();
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            // With no focused view, the decor view's window token still lets the keyboard be
            // hidden.
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Uses the system display metrics, for callers without a context.
     */
    public static int convertDipToPixels(int dip) {
        // Rounded to the nearest pixel. For example, 1 dip at density 1.5 gives 1.5, which becomes
        // 2.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, Resources.getSystem().getDisplayMetrics()));
    }

    public static int convertDipToPixels(Context context, int dip) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics()));
    }

    /**
     * Builds (does not show) a date picker that starts at dob when it holds a yyyy-MM-dd date, and
     * at today otherwise.
     */
    public static DatePickerDialog createDatePickerDialog(Context context, String dob, final OnDateSetCallback callback) {
        Calendar calendar = Calendar.getInstance();
        Matcher matcher = DOB_PATTERN.matcher(dob == null ? "" : dob);
        if (matcher.lookingAt()) {
            // The text month is 1-based and Calendar's is 0-based, so "1990-05-03" sets (1990, 4,
            // 3). Calendar is lenient by default, so an out-of-range month or day rolls into the
            // next month or year.
            calendar.set(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)) - 1, Integer.parseInt(matcher.group(3)));
        }
        return new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                callback.onDateSet(view, year, month, dayOfMonth,
                        String.format(Locale.US, DOB_FORMAT, year, month + 1, dayOfMonth));
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    public static boolean hasBluetoothLeSupport(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * PNG bytes of the bitmap as Base64 text, finished by postProcessingOfByteArrayToString.
     */
    public static String encodeBitmapToBase64(Bitmap bitmap, boolean asDataUri) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return postProcessingOfByteArrayToString(asDataUri, Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT));
    }

    /**
     * Drops the line breaks that Base64.DEFAULT puts in and, with asDataUri, prefixes the text as a
     * PNG data URI.
     */
    public static String postProcessingOfByteArrayToString(boolean asDataUri, String base64) {
        // Base64.DEFAULT wraps its output every 76 characters. The breaks are removed so the text
        // is a single line.
        String text = base64.replace("\n", "").replace("\r", "");
        return asDataUri ? BASE64_IMAGE_PREFIX + text : text;
    }

    /**
     * Asks the back end for the minimum and recommended app versions. Below the minimum, the user
     * can only go to the store. Below the recommended version, and only with
     * showRecommendedUpdate, the user may update or go on. In every other case, and when the
     * check fails, callback.onContinue is called.
     */
    public static void checkUpdate(final Context context, final boolean showRecommendedUpdate, final CheckUpdateCallback callback) {
        final String currentVersion;
        try {
            currentVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Timber.d(e);
            callback.onContinue();
            return;
        }

        ApiProvider.getSharedInstance().getAppInfo(context, new ApiProvider.APICompletionAppInfo() {
            @Override
            public void onSuccess(AppInfo appInfo) {
                String minimumVersion = appInfo.data == null || appInfo.data.attributes == null ? null : appInfo.data.attributes.minimumVersion;
                String recommendedVersion = appInfo.data == null || appInfo.data.attributes == null ? null : appInfo.data.attributes.recommendedVersion;

                // canShowDialog is part of each condition. When no dialog can be shown, even a
                // required update ends in onContinue.
                if (minimumVersion != null && compareVersions(currentVersion, minimumVersion) < 0 && canShowDialog(context)) {
                    new AlertDialog.Builder(context, R.style.AlertDialogCustom)
                            .setTitle(R.string.mds_update_required_title)
                            .setMessage(context.getString(R.string.mds_update_required_message, context.getString(R.string.app_name)))
                            .setCancelable(false)
                            .setPositiveButton(R.string.mds_update_now, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // A required update never calls onContinue. The app leaves for
                                    // the store, and the Activity is finished. The cast holds
                                    // because canShowDialog confirmed an Activity.
                                    openStore(context);
                                    ((Activity) context).finish();
                                }
                            })
                            .show();
                } else if (showRecommendedUpdate && recommendedVersion != null
                        && compareVersions(currentVersion, recommendedVersion) < 0 && canShowDialog(context)) {
                    new AlertDialog.Builder(context, R.style.AlertDialogCustom)
                            .setTitle(R.string.mds_update_recommended_title)
                            .setMessage(context.getString(R.string.mds_update_recommended_message, context.getString(R.string.app_name)))
                            .setCancelable(false)
                            .setPositiveButton(R.string.mds_update_now, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    openStore(context);
                                    // After a recommended update the caller still goes on, as the
                                    // store opens on top.
                                    callback.onContinue();
                                }
                            })
                            .setNegativeButton(R.string.mds_update_later, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    callback.onContinue();
                                }
                            })
                            .show();
                } else {
                    callback.onContinue();
                }
            }

            @Override
            public void onFailure(Boolean isFailure, Integer statusCode, String message) {
                Timber.d("Update check failed: %s %s", statusCode, message);
                callback.onContinue();
            }
        });
    }

    private static void openStore(Context context) {
        String packageName = context.getPackageName();
        try {
            // The market scheme opens the store app. Without an app that handles it, the same page
            // opens as a web URL.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Compares dotted versions part by part as numbers, so "1.10" is above "1.9". Missing parts
     * count as 0 and only the leading digits of a part are read ("2-beta" is 2).
     */
    static int compareVersions(@NonNull String first, @NonNull String second) {
        String[] a = first.trim().split("\\.");
        String[] b = second.trim().split("\\.");
        // "1.10" against "1.9" compares 10 with 9 and gives 1. "1.2" against "1.2.0" pads the
        // missing part with 0 and gives 0.
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? leadingNumber(a[i]) : 0;
            int y = i < b.length ? leadingNumber(b[i]) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    private static int leadingNumber(String part) {
        // Keeps the run of leading digits, so "beta" gives "" and then 0.
        String digits = part.replaceAll("^(\\d*).*$", "$1");
        try {
            return digits.isEmpty() ? 0 : Integer.parseInt(digits);
        } catch (NumberFormatException e) {
            // A digit run beyond the int range, such as "99999999999", also counts as 0.
            return 0;
        }
    }
}
