package com.solvelio.android.helper

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.text.format.DateUtils
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.solvelio.android.R
import com.solvelio.android.fit.FitStepStore
import com.solvelio.android.model.SessionManager
import com.solvelio.android.model.StepAttributes
import com.solvelio.android.model.StepList
import com.solvelio.android.network.ApiProvider
import com.solvelio.android.ui.base.BaseApplication
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import timber.log.Timber

/**
 * Links Google Fit (the connectedToGfit flag of the session) and sends its daily step counts to
 * the server through StepsHelper. Reading steps needs the ACTIVITY_RECOGNITION permission, which
 * the screens request with code 100 and hand back through onRequestPermissionResult.
 */
class GoogleFitHelper {

    /**
     * FAILED also covers cancelling the dialog, unlinking and a refused permission, not only a
     * failed sync.
     */
    enum class SyncResult {
        SYNC_SUCCESS,
        NO_DATA,
        FAILED
    }

    companion object {
        /**
         * Must match the code the screens request with. onRequestPermissionResult ignores every
         * other code.
         */
        private const val PERMISSION_REQUEST_CODE = 100
        /**
         * onActivityResult acts only on this code, from whichever fragment or activity started the
         * settings screen.
         */
        private const val SETTINGS_REQUEST_CODE = 101

        /**
         * How far back the first sync reads, when no sync time is stored yet.
         */
        private const val FIRST_SYNC_DAYS = 30

        interface OnResultCallback {
            /**
             * error is set only for a refused permission, or when passed on from a failed step
             * sync.
             */
            fun onCompleted(result: SyncResult, error: String? = null)
        }

        interface OnPermissionNotGrantedCallback {
            fun requestPermission()
        }

        /**
         * Asks to link (link true) or unlink Google Fit. Linking without the permission asks for it
         * through permissionCallback; with it, the link is made and steps are synced. Cancelling
         * and unlinking report FAILED, since no sync ran, so the caller re-reads the flag.
         */
        fun displayGFitLinkDialog(
            activity: Activity,
            fragment: Fragment?,
            showLoading: Boolean,
            link: Boolean,
            permissionCallback: OnPermissionNotGrantedCallback,
            resultCallback: OnResultCallback
        ) {
            // A button click dismisses without cancelling, so Cancel and a back press or outside
            // tap each report FAILED once.
            val builder = AlertDialog.Builder(activity, R.style.AlertDialogCustom)
                .setTitle(R.string.gfit_dialog_title)
                .setMessage(if (link) R.string.gfit_link_message else R.string.gfit_unlink_message)
                .setNegativeButton(R.string.dialog_btn_cancel) { _, _ -> resultCallback.onCompleted(SyncResult.FAILED) }
                .setOnCancelListener { resultCallback.onCompleted(SyncResult.FAILED) }
            if (link) {
                builder.setPositiveButton(R.string.gfit_link) { _, _ ->
                    if (hasPermission(activity)) {
                        connect(activity, showLoading, resultCallback)
                    } else {
                        // No result is reported here. The caller has to pass the permission
                        // outcome to onRequestPermissionResult.
                        permissionCallback.requestPermission()
                    }
                }
            } else {
                builder.setPositiveButton(R.string.gfit_unlink) { _, _ ->
                    FitStepStore.unsubscribe(activity)
                    // Unlinking clears both the session flag and the stored preference.
                    setConnected(activity, false)
                    resultCallback.onCompleted(SyncResult.FAILED)
                }
            }
            builder.show()
        }

        /**
         * For request code 100: links and syncs when the permission was granted. A refusal shows
         * the app's message, which can open the app's settings (the result comes back through
         * onActivityResult of the fragment, or of the activity without one), and reports FAILED.
         */
        fun onRequestPermissionResult(
            activity: Activity,
            fragment: Fragment?,
            showLoading: Boolean,
            requestCode: Int,
            callback: OnResultCallback
        ) {
            // Returns at once for other codes, so one handler can forward every permission result.
            if (requestCode != PERMISSION_REQUEST_CODE) return

            if (hasPermission(activity)) {
                connect(activity, showLoading, callback)
            } else {
                AlertDialog.Builder(activity, R.style.AlertDialogCustom)
                    .setMessage(R.string.gfit_permission_denied)
                    .setPositiveButton(R.string.all_ok, null)
                    .setNeutralButton(R.string.gfit_open_settings) { _, _ ->
                        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", activity.packageName, null))
                        if (fragment != null) {
                            fragment.startActivityForResult(intent, SETTINGS_REQUEST_CODE)
                        } else {
                            activity.startActivityForResult(intent, SETTINGS_REQUEST_CODE)
                        }
                    }
                    .show()
                // FAILED is reported while the message is still open. Opening settings later gives
                // a second report through onActivityResult.
                callback.onCompleted(SyncResult.FAILED, activity.getString(R.string.gfit_permission_denied))
            }
        }

        /**
         * On return from the app's settings: links and syncs if the permission is now granted.
         */
        fun onActivityResult(
            activity: Activity,
            showLoading: Boolean,
            requestCode: Int,
            data: Intent?,
            callback: OnResultCallback
        ) {
            // Other codes are ignored, so every activity result can be forwarded here.
            if (requestCode != SETTINGS_REQUEST_CODE) return

            if (hasPermission(activity)) {
                connect(activity, showLoading, callback)
            } else {
                callback.onCompleted(SyncResult.FAILED, activity.getString(R.string.gfit_permission_denied))
            }
        }

        /**
         * Sends the daily step counts since the day of the last sync, then stores the server's
         * steps in the local database before reporting, so the caller can list them.
         */
        fun readAndSyncSteps(context: Context, showLoading: Boolean, callback: OnResultCallback) {
            FitStepStore.subscribe(context)

            val now = System.currentTimeMillis()
            // 0 means no sync time stored yet.
            val lastSync = SPManager.getLong(context, SPManager.kLastSyncSteps, 0L)
            // The first sync reads 30 × 86,400,000 = 2,592,000,000 ms back. The product is a Long,
            // since DAY_IN_MILLIS is one.
            val from = if (lastSync > 0) lastSync else now - FIRST_SYNC_DAYS * DateUtils.DAY_IN_MILLIS
            // Without a stored GUID, the steps go out with an empty device id.
            val deviceId = SPManager.getGUID(context) ?: ""
            // Formatted in UTC, so the literal 'Z' suffix holds. The local formatter is not shared
            // across threads.
            val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            dateFormat.timeZone = TimeZone.getTimeZone("UTC")

            val steps = ArrayList<StepAttributes>()
            // An empty range gives an empty list, which is still sent.
            for (day in FitStepStore.readDailySteps(context, from, now)) {
                steps.add(StepAttributes().apply {
                    stepsCount = day.steps
                    date = dateFormat.format(Date(day.dayStart))
                    this.deviceId = deviceId
                })
            }

            StepsHelper.syncStepsToServer(context, showLoading, steps, object : OnResultCallback {
                override fun onCompleted(result: SyncResult, error: String?) {
                    // Only FAILED stops here. NO_DATA and success both go on to fetch the server's
                    // steps.
                    if (result == SyncResult.FAILED) {
                        callback.onCompleted(result, error)
                        return
                    }
                    // A failed fetch is only logged. The caller still gets the sync result, and
                    // the local steps stay as they were.
                    ApiProvider.getSharedInstance().getSteps(context, false, 1, object : ApiProvider.APICompletionStep {
                        override fun onSuccess(stepList: StepList) {
                            // Written before the callback, so the caller reads the fresh steps.
                            BaseApplication.getDbAdapter().createOrUpdateStep(stepList.steps)
                            callback.onCompleted(result)
                        }

                        override fun onFailure(handleError: Boolean?, statusCode: Int?, errorMessage: String?) {
                            Timber.d("Getting steps failed: %s", errorMessage)
                            callback.onCompleted(result)
                        }
                    })
                }
            })
        }

        private fun connect(activity: Activity, showLoading: Boolean, callback: OnResultCallback) {
            // The flag is set before syncing, so a failed sync still leaves Google Fit linked.
            setConnected(activity, true)
            readAndSyncSteps(activity, showLoading, callback)
        }

        private fun setConnected(context: Context, connected: Boolean) {
            // Needs a current session with its data and attributes loaded.
            SessionManager.getSharedInstance().currentSession.data.attributes.connectedToGfit = connected
            SPManager.save(context, SPManager.kConnectedToGfit, connected)
        }

        private fun hasPermission(context: Context): Boolean {
            // Below Android 10, activity recognition is not a runtime permission, so it counts as
            // granted.
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION) ==
                PackageManager.PERMISSION_GRANTED
        }
    }
}
