/*
 * In-memory event built through its all-fields constructor, with dates and times held as strings
 * plus a distance.
 */
package com.solvelio.android.model;

import com.solvelio.android.helper.Utilities;

public class Event implements Comparable<Event> {
    public int eventId;
    public String eventName;
    public String eventStartDate;
    public String eventEndDate;
    public String eventStartTime;
    public String eventEndTime;
    public int eventType;
    public String onEvent;

    public float distance;

    /**
     * The eventType value named RUN; no other codes are defined here.
     */
    public static final int RUN = 1;

    public Event(int eventId, String eventName, String eventStartDate, String eventEndDate, String eventStartTime, String eventEndTime, int eventType, String onEvent, float distance) {
        this.eventId = eventId;
        this.eventName = eventName;
        this.eventStartDate = eventStartDate;
        this.eventEndDate = eventEndDate;
        this.eventStartTime = eventStartTime;
        this.eventEndTime = eventEndTime;
        this.eventType = eventType;
        this.onEvent = onEvent;
        this.distance = distance;
    }

    /**
     * Compares the values Utilities.parseDate gives for both eventStartDate strings; start times
     * play no part, so events sharing a start date string compare as equal.
     */
    @Override
    public int compareTo(Event o) {
        return Utilities.parseDate(eventStartDate).compareTo(Utilities.parseDate(o.eventStartDate));
    }
}
