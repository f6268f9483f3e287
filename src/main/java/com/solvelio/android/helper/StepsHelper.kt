/*
 * Moves step data between the server and the app. getStepsFromServer fetches one page and stores
 * it in the local database. syncStepsToServer uploads a list and reports the outcome through a
 * GoogleFitHelper callback. Both go through the shared ApiProvider and finish asynchronously in
 * its completion objects.
 */
package com.solvelio.android.helper

import android.content.Context
import com.solvelio.android.model.StepAttributes
import com.solvelio.android.model.StepList
import com.solvelio.android.network.ApiProvider
import com.solvelio.android.ui.base.BaseApplication
import java.util.ArrayList
import java.util.Calendar
import timber.log.Timber

class StepsHelper {

    companion object {
        /**
         * A one-argument call resolves to this overload, which always fetches page 1.
         */
        fun getStepsFromServer(context: Context) {
            getStepsFromServer(context, 1)
        }

        fun getStepsFromServer(context: Context, page: Int = 1) {
            ApiProvider.getSharedInstance().getSteps(context,false, page, object : ApiProvider.APICompletionStep{
                override fun onSuccess(stepList: StepList) {
                    Timber.d("Request to get Steps is successful")
                    Timber.d(stepList.toString())
                    // Hands the page's steps to the database adapter. No caller is notified on
                    // either success or failure.
                    BaseApplication.getDbAdapter().createOrUpdateStep(stepList.steps)
                }

                override fun onFailure(handleError: Boolean, statusCode: Int, errorMessage: String) {
                    Timber.d("Request to get Steps is unsuccessful")
                    Timber.d(errorMessage)
                }
            })
        }

        fun syncStepsToServer(
            context: Context,
            showLoading: Boolean,
            stepAttributes: ArrayList<StepAttributes>,
            onResultCallback: GoogleFitHelper.Companion.OnResultCallback
        ) {
            // An empty list skips the network and reports NO_DATA at once.
            if (stepAttributes.isNotEmpty()) {
                ApiProvider.getSharedInstance()
                    .addSteps(context, showLoading, stepAttributes, object :
                        ApiProvider.APICompletionGeneral{
                        override fun onSuccess() {
                            Timber.d("Request is successful")
                            val lastUpdated = Calendar.getInstance()
                            // The sync time is saved in milliseconds before onCompleted, so the
                            // callback can already read the new lastSyncSteps value.
                            SPManager.save(context, "lastSyncSteps", lastUpdated.timeInMillis)
                            onResultCallback.onCompleted(GoogleFitHelper.SyncResult.SYNC_SUCCESS)
                        }

                        override fun onFailure(handleError: Boolean, statusCode: Int, errorMessage: String) {
                            Timber.d("Request is unsuccessful")
                            Timber.d(errorMessage)

                            // Only this outcome passes the server's error message on.
                            onResultCallback.onCompleted(GoogleFitHelper.SyncResult.FAILED, errorMessage)
                        }
                    })
            }
            else{
                onResultCallback.onCompleted(GoogleFitHelper.SyncResult.NO_DATA)
            }
        }
    }
}
