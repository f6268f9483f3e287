/*
 * Runs a background check tied to the screen state. When the screen turns off, "verifying" is
 * stored under "verifyBackgroundStatus" through SPManager, and VerifyBackgroundService is started
 * and bound. When the screen turns back on, the stored status is shown, then the service is
 * stopped and the status removed. Only the exact value "success" shows success; any other stored
 * value shows failure. The screen receiver is registered in onCreate and unregistered in
 * onDestroy.
 */
package com.solvelio.android.ui.settings

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.View
import com.solvelio.android.R
import com.solvelio.android.helper.SPManager
import com.solvelio.android.service.VerifyBackgroundService
import com.solvelio.android.ui.base.BaseActivity
import kotlinx.android.synthetic.main.activity_diagnostic.*
import timber.log.Timber

class DiagnosticActivity : BaseActivity() {

    // Background verification service
    private lateinit var verifyServiceIntent: Intent
    /**
     * Set from the local binder once binding completes.
     */
    private var verifyService: VerifyBackgroundService? = null
    /**
     * Guards stopService so that unbind and stop only run after a bind.
     */
    private var isServiceBind = false

    private val verifyServiceConnection = object : ServiceConnection {

        override fun onServiceConnected(componentName: ComponentName, iBinder: IBinder) {
            Timber.d("Service connected")
            // The cast only holds for the in-process LocalBinder returned by
            // VerifyBackgroundService.
            verifyService = (iBinder as VerifyBackgroundService.LocalBinder).serviceInstance
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            Timber.d("Service disconnected")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_diagnostic)
        setupCloseButton()
        setupVerificationService()
        setupScreenBroadcastReceiver()
    }

    private lateinit var screenBroadcastReceiver: BroadcastReceiver

    private fun setupScreenBroadcastReceiver() {
        screenBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {

                when (intent?.action) {

                    Intent.ACTION_SCREEN_ON -> {
                        Timber.d("Screen on")
                        // Reads the status before stopService removes it; the reverse order would
                        // always show the result for "empty", which is failure.
                        updateScreenResult()
                        stopService()
                    }

                    Intent.ACTION_SCREEN_OFF -> {
                        Timber.d("Screen off")
                        // If this value is still "verifying" when the screen turns on, the failure
                        // view is shown.
                        SPManager.save(this@DiagnosticActivity, "verifyBackgroundStatus", "verifying")
                        startService()
                    }
                }
            }
        }

        // Register the broadcast receivers
        val filter = IntentFilter(Intent.ACTION_SCREEN_ON)
        filter.addAction(Intent.ACTION_SCREEN_OFF)
        // Screen on and off broadcasts reach only receivers registered at runtime, so this cannot
        // be declared in the manifest.
        registerReceiver(screenBroadcastReceiver, filter)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onCreate, so the receiver does not outlive the activity.
        unregisterReceiver(screenBroadcastReceiver)
    }

    private fun setupCloseButton() {
        imv_diagnostic_close.setOnClickListener {
            // Stopping first unbinds the service and clears the stored status before the screen
            // closes.
            stopService()
            finish()
        }
    }

    /**
     * The service intent is always prepared, so the result screen can verify again; any status
     * other than "empty", meaning nothing stored, shows the stored result at once.
     */
    private fun setupVerificationService() {
        // Create verification intent
        setupService()
        if (hasVerified(SPManager.getString(this, "verifyBackgroundStatus", "empty"))) {
            // Verification already done, update result
            updateScreenResult()
        }
    }

    private fun updateScreenResult() {
        val verificationStatus = SPManager.getString(this, "verifyBackgroundStatus", "empty")

        // Hide body
        rl_diagnostic_body.visibility = View.GONE

        // Get test result
        if (verifiedSuccess(verificationStatus))
            showSuccess()
        else
            showFailure()
    }

    private fun showFailure() {
        // Show error status
        imv_diagnostic_icon.setImageResource(R.drawable.ic_diagnostic_failed)
        tv_diagnostic_title.text = getString(R.string.diagnostic_message_failed_title)
    }

    private fun showSuccess() {
        // Show success status
        imv_diagnostic_icon.setImageResource(R.drawable.ic_diagnostic_success)
        tv_diagnostic_title.text = getString(R.string.diagnostic_message_success_title)
    }

    /**
     * Exact, case-sensitive match; "verifying" counts as not successful.
     */
    private fun verifiedSuccess(verificationStatus: String): Boolean = "success" == verificationStatus

    private fun hasVerified(verificationStatus: String): Boolean = "empty" != verificationStatus

    private fun setupService() {
        verifyServiceIntent = Intent(this, VerifyBackgroundService::class.java)
    }

    /**
     * Uses the intent that setupService prepared in onCreate.
     */
    private fun startService() {
        // Start and bind service
        startService(verifyServiceIntent)
        // The service is both started and bound, so stopService must both unbind it and stop it.
        bindService(verifyServiceIntent, verifyServiceConnection, Context.BIND_AUTO_CREATE)
        isServiceBind = true
    }

    /**
     * The status is removed even when no bind happened, so closing always resets the check.
     */
    private fun stopService() {
        // Unbind service
        if (isServiceBind) {
            unbindService(verifyServiceConnection)
            stopService(verifyServiceIntent)
            isServiceBind = false
        }

        // Clear the stored verification status
        SPManager.remove(this, "verifyBackgroundStatus")
    }
}
