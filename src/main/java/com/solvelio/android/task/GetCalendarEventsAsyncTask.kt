/*
 * Checks on a background thread whether any run falls between two date strings. If one does, the
 * callback gets a list with one red event marker; otherwise it gets null. Execute with the start
 * date first and the end date second; fewer than two dates throws.
 */
package com.solvelio.android.task

import android.os.AsyncTask
import com.solvelio.android.callbacks.CalendarEventsTaskCompleted
import com.solvelio.android.ui.base.BaseApplication
import com.p_v.flexiblecalendar.entity.CalendarEvent

class GetCalendarEventsAsyncTask(private val onTaskCompleted: CalendarEventsTaskCompleted)
    : AsyncTask<String, Void, ArrayList<CalendarEvent>>() {

    override fun doInBackground(vararg dates: String?): ArrayList<CalendarEvent>? {
        val initialDate = dates[0]
        val finalDate = dates[1]
        if (BaseApplication.getDbAdapter().getHaveRun(initialDate, finalDate)) {
            val events = ArrayList<CalendarEvent>()
            events.add(CalendarEvent(android.R.color.holo_red_dark))
            return events
        }
        return null
    }

    override fun onPostExecute(result: ArrayList<CalendarEvent>?) {
        onTaskCompleted.setResults(result)
    }
}
