/*
 * Maps a Google Play services error code to a message and a button label, then builds an
 * AlertDialog from them. When the button is pressed, it asks GoogleApiAvailability for an intent
 * that resolves the error and starts it for a result with the caller's request code. If there is
 * no such intent, or no activity can handle it, the dialog is cancelled instead, so the caller
 * learns of the failure through the same cancel listener that handles back.
 */
package com.solvelio.android.ui.custom;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.solvelio.android.R;

/**
 * Builds the dialog shown when Google Play services is missing, out of date or disabled, in the
 * app's own dialog theme. Its button opens what Google Play offers to fix the error, with the given
 * request code; backing out of the dialog reaches the cancel listener.
 */
public class GooglePlayDialogHelper {

    /**
     * themeResId is passed straight to the builder; requestCode comes back in the activity's
     * onActivityResult.
     */
    public static Dialog getErrorDialog(final Activity activity, final int errorCode, final int requestCode,
                                        DialogInterface.OnCancelListener cancelListener, int themeResId) {
        final int messageRes;
        final int buttonRes;
        // Three codes get their own text; every other code gets a generic message with a plain OK
        // button, and pressing it still tries for a resolution intent.
        switch (errorCode) {
            case ConnectionResult.SERVICE_MISSING:
                messageRes = R.string.gps_dialog_message_missing;
                buttonRes = R.string.gps_dialog_button_install;
                break;
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                messageRes = R.string.gps_dialog_message_update;
                buttonRes = R.string.gps_dialog_button_update;
                break;
            case ConnectionResult.SERVICE_DISABLED:
                messageRes = R.string.gps_dialog_message_disabled;
                buttonRes = R.string.gps_dialog_button_enable;
                break;
            default:
                messageRes = R.string.gps_dialog_message_unknown;
                buttonRes = android.R.string.ok;
                break;
        }

        AlertDialog dialog = new AlertDialog.Builder(activity, themeResId)
                .setTitle(R.string.gps_dialog_title)
                .setMessage(messageRes)
                .setOnCancelListener(cancelListener)
                .setPositiveButton(buttonRes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Returns null for error codes that Google Play cannot resolve.
                        Intent intent = GoogleApiAvailability.getInstance().getErrorResolutionIntent(activity, errorCode, null);
                        if (intent != null) {
                            try {
                                activity.startActivityForResult(intent, requestCode);
                            } catch (ActivityNotFoundException e) {
                                // cancel rather than dismiss, so the cancel listener runs and the
                                // caller knows the error was not resolved.
                                dialogInterface.cancel();
                            }
                        } else {
                            dialogInterface.cancel();
                        }
                    }
                })
                .create();
        // Only back or the button can close it; a tap outside does not.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
