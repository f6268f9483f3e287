// Small replacement for the FlexibleCalendar library (not served by Maven Central): an event
// marker on a calendar day, shown in its colour.
package com.p_v.flexiblecalendar.entity;

public class CalendarEvent {
    private final int color;

    public CalendarEvent(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }
}
