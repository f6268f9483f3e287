/*
 * Reads every run from the database adapter on a background thread, then hands the list to the
 * RunsTaskCompleted callback on the UI thread.
 */
package com.solvelio.android.task

import android.os.AsyncTask
import com.solvelio.android.callback.RunsTaskCompleted
import com.solvelio.android.model.Run
import com.solvelio.android.ui.base.BaseApplication

/**
 * Get all runs from db task
 */
class GetAllRunsAsyncTask(private val onTaskCompleted: RunsTaskCompleted)
    : AsyncTask<Void, Void, ArrayList<Run>>() {

    override fun doInBackground(vararg arg: Void?): ArrayList<Run> {
        return BaseApplication.getDbAdapter().allRun
    }

    override fun onPostExecute(result: ArrayList<Run>?) {
        onTaskCompleted.setResults(result)
    }
}
