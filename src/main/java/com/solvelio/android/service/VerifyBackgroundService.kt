/*
 * Sticky service that tests whether it stays alive fifteen minutes, saving "success" under
 * verifyBackgroundStatus through SPManager if it does. onCreate takes a partial wake lock, each
 * start command posts the delayed save on the service's handler, and onDestroy drops pending saves
 * and releases the lock. Repeated starts post several saves. Binding returns a LocalBinder that
 * exposes the running service instance.
 */
package com.solvelio.android.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.PowerManager
import com.solvelio.android.helper.SPManager

private const val TAG = "VerifyBackgroundService"
/**
 * Delay in milliseconds: 1000 * 60 * 15 = 900000.
 */
private const val NOTIFICATION_SERVICE_VERIFY_BACKGROUND_RUNNING = (1000 * 60 * 15).toLong()

class VerifyBackgroundService : Service() {

    private var wakeLock: PowerManager.WakeLock? = null
    private lateinit var powerManager: PowerManager
    private var binder: Binder? = LocalBinder()
    private val handler = Handler()

    override fun onCreate() {
        super.onCreate()
        powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
            TAG
        )
        // Timeout of 1000 * 60 * 20 = 1200000 ms, five minutes past the check delay, so the lock
        // lapses by itself even if onDestroy never runs.
        wakeLock!!.acquire((1000 * 60 * 20).toLong())
    }

    override fun onBind(intent: Intent): IBinder? {
        return binder
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        verifyServiceNotKilled()
        // START_STICKY asks the system to recreate the service after it is killed; the restart
        // calls onStartCommand again and posts a new check.
        return Service.START_STICKY
    }

    private fun verifyServiceNotKilled() {
        // The save runs only if the service is still alive after the delay. A stored "success"
        // therefore shows the service survived 15 minutes.
        handler.postDelayed(object : Runnable{
            override fun run() {
                SPManager.save(this@VerifyBackgroundService,
                        "verifyBackgroundStatus", "success")
            }
        }, NOTIFICATION_SERVICE_VERIFY_BACKGROUND_RUNNING.toLong())
    }

    override fun onDestroy() {
        super.onDestroy()
        stopForeground(true)
        // A check cut short leaves no late "success".
        handler.removeCallbacksAndMessages(null)
        // The isHeld test skips a lock whose timeout already released it; any error from release
        // is ignored.
        if (wakeLock!!.isHeld) {
            try {
                wakeLock!!.release()
            } catch (e: Throwable) {
            }
        }
    }

    inner class LocalBinder : Binder() {
        val serviceInstance: VerifyBackgroundService
            get() = this@VerifyBackgroundService
    }
}
