/*
 * Callback contract for a Run's sync: progress, success and failure.
 */
package com.solvelio.android.helper

import com.solvelio.android.model.Run

interface SyncingCompleted {

    fun onSyncActivity(run: Run)
    fun onSuccess(run: Run)
    fun onFailure(run: Run)
}
