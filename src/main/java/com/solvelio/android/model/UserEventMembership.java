/*
 * A Gson model that maps the JSON "data" member onto an EventMembership. It is pre-filled with an
 * empty one, so the field is not null when the member is absent.
 */
package com.solvelio.android.model;

import com.google.gson.annotations.SerializedName;

public class UserEventMembership {
    @SerializedName("data")
    public EventMembership activitySummaryData;

    public UserEventMembership() {
        activitySummaryData = new EventMembership();
    }
}
