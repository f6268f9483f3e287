/*
 * Fetches, on a background thread, the Float that the adapter's getMonthDistance returns for two
 * date strings and passes it to the callback. Execute with the start date first and the end date
 * second.
 */
package com.solvelio.android.task

import android.os.AsyncTask
import com.solvelio.android.callback.DistanceTaskCompleted
import com.solvelio.android.ui.base.BaseApplication

class GetMonthDistanceAsyncTask(private val onTaskCompleted: DistanceTaskCompleted)
    : AsyncTask<String, Void, Float>() {

    override fun doInBackground(vararg dates: String?): Float? {
        val initialDate = dates[0]
        val finalDate = dates[1]
        return BaseApplication.getDbAdapter().getMonthDistance(initialDate, finalDate)
    }

    override fun onPostExecute(result: Float) {
        onTaskCompleted.setResults(result)
    }
}
