/*
 * Callback contract for storing and retrieving a nullable list of calendar events.
 */
package com.solvelio.android.callbacks

import com.p_v.flexiblecalendar.entity.CalendarEvent

interface CalendarEventsTaskCompleted {
    fun getResults(): ArrayList<CalendarEvent>?
    fun setResults(events: java.util.ArrayList<CalendarEvent>?)
}
