/*
 * Background job that asks the database adapter whether any unsynced records exist and broadcasts
 * the answer. Callers queue work through enqueueWork; each onHandleWork builds a fresh broadcast
 * intent before checkForUnsyncActivities fills and sends it, so that order must hold.
 */
package com.solvelio.android.service

import android.content.Context
import android.content.Intent
import androidx.core.app.JobIntentService
import com.solvelio.android.ui.base.BaseApplication

class CheckUnsyncActivitiesService : JobIntentService() {

    lateinit var unsyncIntent: Intent

    override fun onHandleWork(intent: Intent) {
        unsyncIntent = Intent(BROADCAST_UNSYNC)
        checkForUnsyncActivities()
    }

    companion object {
        const val SERVICE_HAS_UNSYNC = "SERVICE_HAS_UNSYNC"
        const val BROADCAST_UNSYNC = "com.solvelio.android.Service.CheckUnsync.Unsync"
        private const val JOB_ID = 1000

        @JvmStatic
        fun enqueueWork(context: Context, work: Intent) {
            enqueueWork(context, CheckUnsyncActivitiesService::class.java, JOB_ID, work)
        }
    }

    /**
     * A null list and an empty list both give false.
     */
    private fun checkForUnsyncActivities() {
        // Put as a plain boolean, the type receivers read with getBoolean.
        unsyncIntent.putExtra(SERVICE_HAS_UNSYNC,
                BaseApplication.getDbAdapter().allUnsync?.isNotEmpty() == true)
        sendBroadcast(unsyncIntent)
    }
}
