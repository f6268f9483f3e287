/*
 * Queries runs by date range on a background thread and delivers the list to RunsTaskCompleted on
 * the UI thread. dates[0] is the start and dates[1] the end; passing fewer than two throws.
 */
package com.solvelio.android.task

import android.os.AsyncTask
import com.solvelio.android.callback.RunsTaskCompleted
import com.solvelio.android.model.Run
import com.solvelio.android.ui.base.BaseApplication

/**
 * Get history runs between two dates
 */
class GetRunsAsyncTask(private val onTaskCompleted: RunsTaskCompleted) : AsyncTask<String, Void, ArrayList<Run>>() {

    override fun doInBackground(vararg dates: String?): ArrayList<Run> {
        val initialDate = dates[0]
        val finalDate = dates[1]
        return BaseApplication.getDbAdapter().getRunsByDate(initialDate, finalDate)
    }

    override fun onPostExecute(result: ArrayList<Run>?) {
        onTaskCompleted.setResults(result)
    }
}
