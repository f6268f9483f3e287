/*
 * Gson mapping for a user's membership in an event: user and event ids, target and completed
 * distance and step counts, and two ebib image URLs.
 */
package com.solvelio.android.model;

import com.google.gson.annotations.SerializedName;

public class EventMembershipAttributes {

    @SerializedName("user_id")
    public int userId;
    @SerializedName("event_id")
    public int eventId;
    /**
     * Distances and step counts stay as strings, so callers must parse them before doing
     * arithmetic.
     */
    @SerializedName("to_complete_distance")
    public String toCompleteDistance;
    @SerializedName("completed_distance")
    public String completedDistance;
    @SerializedName("to_complete_steps")
    public String toCompleteSteps;
    @SerializedName("completed_steps")
    public String completedSteps;
    @SerializedName("ebib_url")
    public String ebib_url;

    @SerializedName("ebib_small_url")
    public String ebib_small_url;

    /**
     * Output is labelled Attributes rather than with the class name.
     */
    @Override
    public String toString() {
        return "Attributes{" +
                "userId=" + userId +
                ", eventId=" + eventId +
                ", toCompleteDistance='" + toCompleteDistance + '\'' +
                ", completedDistance='" + completedDistance + '\'' +
                ", toCompleteSteps='" + toCompleteSteps + '\'' +
                ", completedSteps='" + completedSteps + '\'' +
                ", ebib_url='" + ebib_url + '\'' +
                ", ebib_small_url='" + ebib_small_url + '\'' +
                '}';
    }
}
