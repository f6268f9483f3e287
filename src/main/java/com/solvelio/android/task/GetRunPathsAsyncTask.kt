/*
 * Loads the RunPath records for one run id on a background thread and passes them to the callback.
 * Only the first id is used; with no ids or a null first id the callback gets an empty list, never
 * null.
 */
package com.solvelio.android.task

import android.os.AsyncTask
import com.solvelio.android.callback.RunPathsTaskCompleted
import com.solvelio.android.model.RunPath
import com.solvelio.android.ui.base.BaseApplication

class GetRunPathsAsyncTask(private val onTaskCompleted: RunPathsTaskCompleted)
    : AsyncTask<Int, Void, List<RunPath>>() {

    override fun doInBackground(vararg runIds: Int?): List<RunPath>? {
        val runPaths = ArrayList<RunPath>()
        val dbAdapter = BaseApplication.getDbAdapter()
        if (runIds.isNotEmpty()) {
            runIds[0]?.let {
                runPaths.addAll(dbAdapter.getRunPaths(it))
            }
        }
        return runPaths
    }

    override fun onPostExecute(result: List<RunPath>?) {
        onTaskCompleted.setResults(result)
    }
}
